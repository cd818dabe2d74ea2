/*
 * Builds five Gson instances lazily from one builder chain and picks one per helper by an int
 * kind. The chain adds fast primitive array adapters, the shared PolyJSON factory and the
 * runtime-registered per-class adapters. The instances differ in how they handle NaN, nulls,
 * pretty printing and @FileTransient fields. stablePrettyJson sorts keys recursively before
 * printing, and deepCopy round-trips an object through a JSON tree.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.utils.polyjson.PolyClassMetadata;
import com.daltetra.dip.utils.polyjson.PolyJSONAdapterFactory;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gson-based JSON (de)serialization shared by the whole program. Every Gson built here honours the
 * {@code @PolyJSON} hierarchies and the adapters registered with {@link #registerAdapter}.
 */
public class JSON {
    /** Serializer and deserializer of one class, registered with {@link #registerAdapter}. */
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {
    }

    /** Fields marked so are left out when an object is written to or read from a file. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FileTransient {
    }

    /**
     * Because the class literal carries String as its element type, parse(s, StringList.class)
     * yields strings rather than a raw list of parsed values.
     */
    public static class StringList extends ArrayList<String> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One instance is shared by all five Gsons and by getPolyJsonMeta, so they all see the same
     * hierarchy metadata.
     */
    private static final PolyJSONAdapterFactory polyFactory = new PolyJSONAdapterFactory();
    /**
     * Concurrent because classes register from their static initializers on any thread while Gsons
     * read it. Gson keeps the adapter it creates for each type, so a registration must happen
     * before that type is first handled.
     */
    private static final Map<Class<?>, Object> adapters = new ConcurrentHashMap<>();

    /** The adapter serves this exact class; JSON.Adapter does both directions, a JsonDeserializer only reading. */
    public static <T> void registerAdapter(Class<T> clazz, JsonDeserializer<T> adapter) {
        // Keyed by the exact class: a second call for the same class replaces the first, and
        // subclasses are not served by it.
        adapters.put(clazz, adapter);
    }

    /**
     * Built together on the first get() and never rebuilt afterwards.
     */
    private static Gson gson, noNaN, noNaNWithNulls, pretty, file;

    /**
     * Synchronized so that the five instances are built exactly once. Kind 0, or any number other
     * than 1 to 4, gives the plain gson.
     */
    private static synchronized Gson get(int kind) {
        if (gson == null) {
            // With serializeSpecialFloatingPointValues, NaN and Infinity are written as bare NaN
            // or Infinity tokens instead of making Gson throw.
            gson = builder().serializeSpecialFloatingPointValues().create();
            // No serializeNulls here, so null fields are omitted, and a NaN field, which
            // NAN_AS_NULL writes as null, disappears entirely. In noNaNWithNulls the same field
            // appears as "x":null. Inside arrays both write null.
            noNaN = builder().registerTypeAdapterFactory(NAN_AS_NULL).create();
            noNaNWithNulls = builder().registerTypeAdapterFactory(NAN_AS_NULL).serializeNulls().create();
            pretty = builder().serializeSpecialFloatingPointValues().setPrettyPrinting().create();
            ExclusionStrategy fileTransient = new ExclusionStrategy() {
                public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(FileTransient.class) != null; }
                public boolean shouldSkipClass(Class<?> clazz) { return false; }
            };
            // Exclusion strategies apply in both directions, so @FileTransient fields are neither
            // written to nor read from files.
            file = builder().serializeSpecialFloatingPointValues().setPrettyPrinting().setExclusionStrategies(fileTransient).create();
        }
        switch (kind) {
            case 1: return noNaN;
            case 2: return noNaNWithNulls;
            case 3: return pretty;
            case 4: return file;
            default: return gson;
        }
    }

    /**
     * Given that order, REGISTERED_ADAPTERS is consulted before polyFactory, which comes before
     * the primitive array adapters. NAN_AS_NULL, added after builder(), comes before all three.
     * disableHtmlEscaping keeps characters such as < and & as they are.
     */
    private static GsonBuilder builder() {
        // Factories registered last are asked first.
        return new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapterFactory(FastPrimitiveArrayAdapters.FACTORY)
                .registerTypeAdapterFactory(polyFactory)
                .registerTypeAdapterFactory(REGISTERED_ADAPTERS);
    }

    /**
     * Serves the classes given to registerAdapter. Classes register in their static initializer, so a
     * class is initialized before its adapter is looked up.
     */
    private static final TypeAdapterFactory REGISTERED_ADAPTERS = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson g, TypeToken<T> type) {
            Class<?> c = type.getRawType();
            // Primitive and array types are passed straight to the next factory, touching neither
            // forceInit nor the map.
            if (c.isPrimitive() || c.isArray()) {
                return null;
            }
            DKUtils.forceInit(c);
            Object adapter = adapters.get(c);
            if (adapter == null) {
                return null;
            }
            // This is what the later factories would give for this type. It serves null values,
            // and it serves writes for adapters that only deserialize. Because getDelegateAdapter
            // skips this factory, there is no recursion here.
            TypeAdapter<T> delegate = g.getDelegateAdapter(this, type);
            // Both contexts call back into the full Gson, so nested values also go through every
            // factory, registered adapters included.
            JsonSerializationContext sctx = new JsonSerializationContext() {
                public JsonElement serialize(Object src) { return g.toJsonTree(src); }
                public JsonElement serialize(Object src, Type t) { return g.toJsonTree(src, t); }
            };
            JsonDeserializationContext dctx = new JsonDeserializationContext() {
                public <R> R deserialize(JsonElement json, Type t) { return g.fromJson(json, t); }
            };
            return new TypeAdapter<T>() {
                public void write(JsonWriter out, T value) throws IOException {
                    // A null value, or an adapter that is only a JsonDeserializer, falls back to
                    // the delegate's normal writing.
                    if (value == null || !(adapter instanceof JsonSerializer)) {
                        delegate.write(out, value);
                    } else {
                        g.toJson(((JsonSerializer<T>) adapter).serialize(value, type.getType(), sctx), out);
                    }
                }
                public T read(JsonReader in) throws IOException {
                    // The whole value is first parsed into a tree. A JSON null returns null
                    // without the adapter being called.
                    JsonElement json = JsonParser.parseReader(in);
                    return json.isJsonNull() ? null : ((JsonDeserializer<T>) adapter).deserialize(json, type.getType(), dctx);
                }
            };
        }
    };

    /** Writes NaN and infinite floating point values as null instead of failing. */
    private static final TypeAdapterFactory NAN_AS_NULL = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson g, TypeToken<T> type) {
            Class<?> c = type.getRawType();
            // Only float and double, boxed or primitive, are handled here. Every other type
            // returns null and goes to the next factory.
            if (c != Double.class && c != double.class && c != Float.class && c != float.class) {
                return null;
            }
            TypeAdapter<T> delegate = g.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                public void write(JsonWriter out, T value) throws IOException {
                    // Float is widened to double for the test. For example, NaN, 1.0/0 and null
                    // are all written as null, while 1.5 is written as 1.5.
                    if (value == null || !Double.isFinite(((Number) value).doubleValue())) {
                        out.nullValue();
                    } else {
                        out.value((Number) value);
                    }
                }
                public T read(JsonReader in) throws IOException {
                    // Reading is unchanged, so a null written in place of NaN reads back as null,
                    // not as NaN.
                    return delegate.read(in);
                }
            };
        }
    };

    public static Gson gson() {
        return get(0);
    }

    public static PolyClassMetadata getPolyJsonMeta(Class<?> clazz) {
        return polyFactory.getMetadata(clazz);
    }

    /**
     * Uses the plain gson, so NaN and Infinity come out as bare tokens.
     */
    public static String json(Object o) {
        return get(0).toJson(o);
    }

    public static void json(Object o, Writer writer) {
        get(0).toJson(o, writer);
    }

    /**
     * The writer is flushed but not closed, so the stream stays open for the caller to close.
     */
    public static void json(Object o, OutputStream os) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        get(0).toJson(o, w);
        w.flush();
    }

    public static void jsonNoNaN(Object o, Writer writer) {
        get(1).toJson(o, writer);
    }

    public static void jsonWithNoNaNAndNull(Object o, Writer writer) {
        get(2).toJson(o, writer);
    }

    public static String pretty(Object o) {
        return get(3).toJson(o);
    }

    /**
     * Same text as json(o), but reserved for log output.
     */
    public static String log(Object o) {
        return json(o);
    }

    public static String prettyLog(Object o) {
        return pretty(o);
    }

    /** Pretty JSON with object keys sorted, so equal objects always give the same text. */
    public static String stablePrettyJson(Object o) {
        // The tree is built with the plain gson, then sorted, then printed pretty. For example,
        // {"b":1,"a":{"d":2,"c":3}} prints a before b, and inside a, c before d. Array element
        // order is kept.
        return get(3).toJson(sorted(get(0).toJsonTree(o)));
    }

    /**
     * Builds new objects and arrays recursively, leaving the input tree untouched, and returns
     * primitives and nulls as they are. TreeMap uses case-sensitive String order, so "B" sorts
     * before "a".
     */
    private static JsonElement sorted(JsonElement e) {
        if (e.isJsonObject()) {
            TreeMap<String, JsonElement> members = new TreeMap<>();
            e.getAsJsonObject().entrySet().forEach(m -> members.put(m.getKey(), m.getValue()));
            JsonObject ret = new JsonObject();
            members.forEach((k, v) -> ret.add(k, sorted(v)));
            return ret;
        } else if (e.isJsonArray()) {
            JsonArray ret = new JsonArray();
            e.getAsJsonArray().forEach(v -> ret.add(sorted(v)));
            return ret;
        }
        return e;
    }

    public static String prettyAsFile(Object o) {
        return get(4).toJson(o);
    }

    public static byte[] prettyToBytesAsFile(Object o) {
        return prettyAsFile(o).getBytes(StandardCharsets.UTF_8);
    }

    public static void prettyToFile(Object o, File f) throws IOException {
        // Files.write creates the file, or truncates an existing one, before writing.
        Files.write(f.toPath(), prettyToBytesAsFile(o));
    }

    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            // @FileTransient fields present in the file are ignored, and the new object keeps
            // whatever value those fields get on creation.
            return get(4).fromJson(r, clazz);
        }
    }

    public static <T> T parse(String s, Class<T> clazz) {
        return get(0).fromJson(s, clazz);
    }

    public static <T> T parse(String s, TypeToken<T> type) {
        return get(0).fromJson(s, type.getType());
    }

    public static <T> T parse(byte[] data, Class<T> clazz) {
        return parse(new String(data, StandardCharsets.UTF_8), clazz);
    }

    /**
     * The reader is not closed here, so the caller still owns and closes the stream.
     */
    public static <T> T parse(InputStream is, Class<T> clazz) {
        return get(0).fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), clazz);
    }

    public static <T> T parse(InputStream is, TypeToken<T> type) {
        return get(0).fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), type.getType());
    }

    public static Map<String, String> parseToMap(String s) {
        // The anonymous TypeToken subclass captures Map<String, String>, which a class literal
        // cannot express.
        return parse(s, new TypeToken<Map<String, String>>() {});
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) {
            return null;
        }
        Gson g = get(0);
        return (T) g.fromJson(g.toJsonTree(o), o.getClass());
    }

    public static JsonElement toJsonElement(Object o) {
        return get(0).toJsonTree(o);
    }

    public static JsonObject toJsonObject(Object o) {
        // Throws IllegalStateException when o does not serialize to a JSON object, for example a
        // string, a list or null.
        return toJsonElement(o).getAsJsonObject();
    }

    public static JsonArray toJsonArray(Object o) {
        return toJsonElement(o).getAsJsonArray();
    }

    public static HttpEntity toHttpEntity(Object o) {
        // The body comes from the plain gson, so it may contain bare NaN tokens.
        return new StringEntity(json(o), ContentType.APPLICATION_JSON);
    }
}
