/*
 * Gson TypeAdapter for a @PolyJSON hierarchy that turns each object into one flat JSON object
 * carrying a type property. write finds the object's canonical type, puts it first, then flattens
 * the subclass adapter's output into the same object while capturing and checking any type
 * property that adapter writes. read buffers tokens until it finds the type property, resolves the
 * subclass (aliases allowed), rewrites the type to its canonical form, and replays the buffered
 * tokens into the subclass adapter. Subclass adapters come from Gson past this factory and are
 * cached per type string.
 */
package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class PolyJSONAdapter extends TypeAdapter<Object> {

    private final Gson gson;
    /**
     * Keyed by the type string as met, so an alias and its canonical type can each hold an entry
     * for the same subclass adapter.
     */
    private final ConcurrentHashMap<String, TypeAdapter<Object>> adapterCache = new ConcurrentHashMap<>();
    /**
     * The type Gson asked for, which may be the annotated base or one of its subclasses.
     */
    private final Class<?> clazz;
    private final PolyClassMetadata metadata;

    public PolyJSONAdapter(Gson gson, Class<?> clazz, PolyClassMetadata metadata) {
        this.gson = gson;
        this.metadata = metadata;
        this.clazz = clazz;
    }

    @Override
    public void write(JsonWriter jsonWriter, Object object) throws IOException {
        // Null becomes a plain JSON null with no wrapping object or type property.
        if (object == null) {
            jsonWriter.nullValue();
            return;
        }

        Class<?> objClass = object.getClass();
        if (!clazz.isAssignableFrom(objClass)) {
            throw new IllegalArgumentException("Cannot serialize " + objClass.getSimpleName() + ": not a " + clazz.getSimpleName());
        }

        // Only an exact mapped class has a type, so an unmapped subclass of a mapped class fails
        // here.
        String jsonType = metadata.getTypeFromClass(objClass);
        if (jsonType == null) {
            throw new IllegalArgumentException("Cannot serialize " + objClass.getSimpleName() + ": no type mapping declared in " + metadata.getAnnotatedClass().getSimpleName());
        }

        /* Get the correct adapter (cached first) */
        TypeAdapter<Object> adapter = adapterCache.get(jsonType);
        // get and put run without a lock, so two threads may both look up the adapter for the same
        // subclass, and the later put replaces the earlier one.
        if (adapter == null) {
            adapter = lookupSubClassAdapter(objClass);
            adapterCache.put(jsonType, adapter);
        }

        /* Wrap the writer to get flatten and capture support */
        RichJsonWriter richWriter = RichJsonWriter.fromWriter(jsonWriter);

        /* Write the type property first, then flatten the output of the subclass adapter into the same object.
           Any type property written by the subclass adapter is captured and checked, in order to detect a
           broken subclass implementation. */
        richWriter.beginObject();

        /* Inject the type correctly  */
        richWriter.name(metadata.getTypeProperty());
        richWriter.value(jsonType);

        /* Inject the remainder of the class */
        richWriter.beginFlatten();

        richWriter.beginCapture(metadata.getTypeProperty());
        richWriter.writeJsonElement(adapter, object);
        JsonElement receivedType = richWriter.endCapture();

        /* Ensure everything is valid */
        boolean typeIsValid = (receivedType == null);
        // Three cases are accepted: no type written, JSON null, or a string that resolves exactly
        // to objClass. If Foo has type "foo" and alias "f", writing "f" passes, but writing "bar"
        // mapped to Bar throws.
        typeIsValid = typeIsValid || (receivedType.isJsonPrimitive() && receivedType.getAsJsonPrimitive().isString() && metadata.getClassFromType(receivedType.getAsString()) == objClass);
        typeIsValid = typeIsValid || receivedType.isJsonNull();

        if (!typeIsValid) {
            // objClass is used as the base here, so the listed values cover objClass and its
            // mapped descendants.
            List<String> allowedTypes = metadata.getAllPossibleTypesFromBaseClass(objClass).stream().map(type -> "\"" + type + "\"").collect(Collectors.toList());

            throw new IllegalArgumentException("Cannot serialize " + objClass.getSimpleName()
                    + ": " + metadata.getTypeProperty() + " " + receivedType.toString() + " is invalid (allowed " + metadata.getTypeProperty() + " values are: " + String.join(", ", allowedTypes) + ")");
        }

        richWriter.endFlatten();

        richWriter.endObject();
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        // A JSON null is consumed and read as null without looking for a type.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        String declaredType = null;
        RichJsonReader richReader = RichJsonReader.fromReader(jsonReader);
        richReader.beginLookahead();

        /* Read until we found the declared type and copy all tokens met in the
           meantime into the current lookahead buffer (will be replayed later) */
        richReader.beginObject();
        // The scan stops at the first type property, and any later one is left in the stream for
        // the subclass adapter.
        while (richReader.hasNext()) {
            String property = richReader.nextName();

            // Values of other properties are skipped here but stay in the lookahead buffer for
            // replay.
            if (!metadata.getTypeProperty().equals(property)) {
                richReader.skipValue();
                continue;
            }

            JsonToken token = richReader.peek();
            // A number, boolean, object or null type value is rejected rather than coerced.
            if (token != JsonToken.STRING) {
                throw new JsonParseException(
                        "Cannot deserialize " + clazz + ": invalid " + metadata.getTypeProperty() + " (expected " + JsonToken.STRING + " but got " + token + " at " + richReader.getPath() + ")");
            }

            declaredType = richReader.nextString();
            break;
        }

        if (declaredType == null) {
            richReader.endLookahead();
            throw new JsonParseException("Cannot deserialize " + clazz.getSimpleName() + ": missing property \"" + metadata.getTypeProperty() + "\" at " + richReader.getPath());
        }

        /* Retrieve the correct adapter */
        TypeAdapter<Object> adapter = adapterCache.get(declaredType);
        if (adapter == null) {
            // On a cache miss the type is resolved through typeToClass, so aliases are accepted.
            Class<?> subClass = metadata.getClassFromType(declaredType);
            if (subClass == null) {
                // Only types of clazz and its descendants are offered, so reading as a narrower
                // subclass lists fewer values.
                List<String> allowedTypes = metadata.getAllPossibleTypesFromBaseClass(clazz).stream().map(type -> "\"" + type + "\"").collect(Collectors.toList());

                String message;
                if (allowedTypes.isEmpty()) {
                    message = " (no other " + metadata.getTypeProperty() + " is registered)";
                } else {
                    message = " (possible " + metadata.getTypeProperty() + " values are: " + String.join(", ", allowedTypes) + ")";
                }

                throw new JsonParseException("Cannot deserialize " + clazz.getSimpleName() + ": unknown " + metadata.getTypeProperty() + " \""
                        + declaredType + "\" at " + richReader.getPath() + message);
            }

            // The type is known but points outside the requested class. For example, reading as
            // Circle with type "square", which is mapped to Square, fails here.
            if (!clazz.isAssignableFrom(subClass)) {
                throw new JsonParseException("Cannot deserialize " + clazz.getSimpleName() + ": " + metadata.getTypeProperty() + " \""
                        + declaredType + "\" at " + richReader.getPath() + " is declared but is mapped to " + subClass.getSimpleName());
            }
            adapter = lookupSubClassAdapter(subClass);
            adapterCache.put(declaredType, adapter);
        }

        /* Read the object, after having replaced the declared type (possibly an alias) by the canonical one */
        String canonicalType = metadata.getCanonicalType(declaredType);
        richReader.replacePreviousString(canonicalType);

        richReader.endLookahead();
        // The subclass adapter reads the whole object, with the type property included, from the
        // replayed tokens.
        return richReader.nextJsonElement(adapter);
    }

    /** Lookup the adapter for the subclass */
    private TypeAdapter<Object> lookupSubClassAdapter(Class<?> subClass) {
        // getDelegateAdapter skips this factory, so the result is Gson's next adapter for the
        // subclass and not another PolyJSONAdapter, which would recurse without end.
        return (TypeAdapter<Object>) gson.getDelegateAdapter(metadata.getFactory(), TypeToken.get(subClass));
    }
}
