/*
 * Supplies a Gson TypeAdapterFactory that reads and writes arrays of double, float, int, long and
 * boolean through dedicated adapters that fill primitive buffers directly. The factory checks the
 * requested type, picks the adapter by component class and, for the two floating-point kinds,
 * probes the Gson instance to learn whether NaN and infinities may be written. Each adapter maps
 * JSON null to a Java null and an empty JSON array to a shared zero-length array. Otherwise it
 * fills a growing buffer and trims it to the element count. For every other type the factory
 * returns null, so Gson keeps looking.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Type adapters for primitive arrays, used instead of Gson default
 * {@link com.google.gson.internal.bind.ArrayTypeAdapter}
 */
public class FastPrimitiveArrayAdapters {
    /**
     * Starting buffer size for every read, so arrays of ten or fewer elements never regrow.
     */
    private static final int INITIAL_CAPACITY = 10;

    /**
     * Builds a new adapter on each call, so the special-value probe runs once per created float or
     * double adapter, not once per value.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

            Type type = typeToken.getType();
            // Accepts both plain array classes such as double[].class and generic array types;
            // anything else returns null so Gson falls through to its other factories.
            if (!(type instanceof GenericArrayType || type instanceof Class<?> && ((Class<?>) type).isArray())) {
                return null;
            }

            // Matching uses the raw component class, so double[][] (component double[]) is left to
            // Gson's own adapter, as are arrays of short, byte, char and objects.
            Type componentType = $Gson$Types.getArrayComponentType(type);
            Class<?> cl = $Gson$Types.getRawType(componentType);
            // The unchecked casts hold because the component check fixes T as the matching
            // primitive array type.
            if (cl == double.class) {
                return (TypeAdapter<T>) new DoubleArrayAdapter(detectSerializeSpecialFloatingPointValues(gson));
            } else if (cl == float.class) {
                return (TypeAdapter<T>) new FloatArrayAdapter(detectSerializeSpecialFloatingPointValues(gson));
            } else if (cl == int.class) {
                return (TypeAdapter<T>) new IntArrayAdapter();
            } else if (cl == long.class) {
                return (TypeAdapter<T>) new LongArrayAdapter();
            } else if (cl == boolean.class) {
                return (TypeAdapter<T>) new BooleanArrayAdapter();
            }
            return null;
        }
    };

    private static class DoubleArrayAdapter extends TypeAdapter<double[]> {
        private static final double[] EMPTY = new double[0];

        private final boolean serializeSpecialFloatingPointValues;

        public DoubleArrayAdapter(boolean serializeSpecialFloatingPointValues) {
            this.serializeSpecialFloatingPointValues = serializeSpecialFloatingPointValues;
        }

        @Override
        public double[] read(JsonReader in) throws IOException {
            // JSON null is consumed and mapped to a Java null, mirroring what write emits for a
            // null array.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            in.beginArray();
            // An empty JSON array returns the shared EMPTY instance instead of allocating, so
            // callers must not expect a distinct array each time.
            if (!in.hasNext()) {
                in.endArray();
                return EMPTY;
            }

            int i = 0;
            double[] a = new double[INITIAL_CAPACITY];
            do {
                if (i >= a.length) {
                    // Grows by a quarter plus one: 10 becomes 13, then 17, then 22; the +1 keeps
                    // growth going even for tiny lengths.
                    a = Arrays.copyOf(a, a.length + (a.length >> 2) + 1);
                }
                // nextDouble also accepts numeric strings and throws on other tokens, which aborts
                // the read part way through the array.
                a[i++] = in.nextDouble();
            } while (in.hasNext());
            in.endArray();
            // Trims the buffer to the i elements read, so the result length equals the JSON array
            // length.
            return Arrays.copyOf(a, i);
        }

        @Override
        public void write(JsonWriter out, double[] values) throws IOException {
            if (values == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            for (double value : values) {
                // When the Gson instance rejects special values, NaN or an infinity throws here
                // after the earlier elements are already written.
                if (!serializeSpecialFloatingPointValues) {
                    checkValidFloatingPoint(value);
                }
                out.value(Double.valueOf(value));
            }
            out.endArray();
        }
    }

    private static class FloatArrayAdapter extends TypeAdapter<float[]> {
        private static final float[] EMPTY = new float[0];

        private final boolean serializeSpecialFloatingPointValues;

        public FloatArrayAdapter(boolean serializeSpecialFloatingPointValues) {
            this.serializeSpecialFloatingPointValues = serializeSpecialFloatingPointValues;
        }

        @Override
        public float[] read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            in.beginArray();
            if (!in.hasNext()) {
                in.endArray();
                return EMPTY;
            }

            int i = 0;
            float[] a = new float[INITIAL_CAPACITY];
            do {
                if (i >= a.length) {
                    a = Arrays.copyOf(a, a.length + (a.length >> 2) + 1);
                }
                // Each element is parsed as a double and narrowed, so values beyond float range
                // become infinities and extra precision is rounded away.
                a[i++] = (float) in.nextDouble();
            } while (in.hasNext());
            in.endArray();
            return Arrays.copyOf(a, i);
        }

        @Override
        public void write(JsonWriter out, float[] values) throws IOException {
            if (values == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            for (float value : values) {
                if (!serializeSpecialFloatingPointValues) {
                    // The float widens to double without loss, so NaN and infinities are still
                    // detected.
                    checkValidFloatingPoint(value);
                }
                out.value(Float.valueOf(value));
            }
            out.endArray();
        }
    }

    private static class IntArrayAdapter extends TypeAdapter<int[]> {

        private static final int[] EMPTY = new int[0];

        @Override
        public int[] read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            in.beginArray();
            if (!in.hasNext()) {
                in.endArray();
                return EMPTY;
            }

            int i = 0;
            int[] a = new int[INITIAL_CAPACITY];
            do {
                if (i >= a.length) {
                    a = Arrays.copyOf(a, a.length + (a.length >> 2) + 1);
                }
                // nextInt throws NumberFormatException for fractional values or values outside int
                // range, such as 3000000000.
                a[i++] = in.nextInt();
            } while (in.hasNext());
            in.endArray();
            return Arrays.copyOf(a, i);
        }

        @Override
        public void write(JsonWriter out, int[] values) throws IOException {
            if (values == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            for (int value : values) {
                out.value(value);
            }
            out.endArray();
        }
    }

    private static class BooleanArrayAdapter extends TypeAdapter<boolean[]> {

        private static final boolean[] EMPTY = new boolean[0];

        @Override
        public boolean[] read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            in.beginArray();
            if (!in.hasNext()) {
                in.endArray();
                return EMPTY;
            }

            int i = 0;
            boolean[] a = new boolean[INITIAL_CAPACITY];
            do {
                if (i >= a.length) {
                    a = Arrays.copyOf(a, a.length + (a.length >> 2) + 1);
                }
                // nextBoolean accepts only JSON true and false tokens; a quoted "true" is a string
                // token and fails.
                a[i++] = in.nextBoolean();
            } while (in.hasNext());
            in.endArray();
            return Arrays.copyOf(a, i);
        }

        @Override
        public void write(JsonWriter out, boolean[] values) throws IOException {
            if (values == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            for (boolean value : values) {
                out.value(value);
            }
            out.endArray();
        }
    }

    private static class LongArrayAdapter extends TypeAdapter<long[]> {

        private static final long[] EMPTY = new long[0];

        @Override
        public long[] read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            in.beginArray();
            if (!in.hasNext()) {
                in.endArray();
                return EMPTY;
            }

            int i = 0;
            long[] a = new long[INITIAL_CAPACITY];
            do {
                if (i >= a.length) {
                    a = Arrays.copyOf(a, a.length + (a.length >> 2) + 1);
                }
                // nextLong rejects fractional values and anything outside long range.
                a[i++] = in.nextLong();
            } while (in.hasNext());
            in.endArray();
            return Arrays.copyOf(a, i);
        }

        @Override
        public void write(JsonWriter out, long[] values) throws IOException {
            if (values == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            for (long value : values) {
                out.value(value);
            }
            out.endArray();
        }
    }
    
    private static void checkValidFloatingPoint(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
          throw new IllegalArgumentException(value
              + " is not a valid double value as per JSON specification. To override this"
              + " behavior, use GsonBuilder.serializeSpecialFloatingPointValues() method.");
        }
      }
    
    /**
     * Serializes positive infinity: Gson throws unless its builder enabled special floating-point
     * values, so success means the option is on. Any exception, not only the expected one, is
     * taken to mean the option is off.
     */
    private static boolean detectSerializeSpecialFloatingPointValues(Gson gson) {
        try {
            gson.toJson(Double.POSITIVE_INFINITY);
            // If exception is not thrown, then we are running with the
            // serializeSpecialFloatingPointValues support.
            return true;
        } catch (Exception e) {
            return false;
        }
      }
}
