/*
 * Gives a rough byte count for an object graph by walking it reflectively in exploreObject and
 * reporting each node to an ObjectVisitor. Maps, lists, strings, arrays and other objects get
 * their own visitor calls; fields of plain objects are read by reflection, skipping static and
 * transient ones, and nulls are ignored. MemoryEstimationVisitor only sums primitive and structure
 * bytes, while FullDumpVisitor prints an indented tree and keeps a stack so each object or array
 * can report its own bytes and its subtree's. Sizes come from fixed per-kind constants, not
 * measured memory, and no visited set is kept, so a shared reference is counted each time it is
 * reached.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonElement;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CrudeJSONifiableObjectSizeEstimator {

    // Reflection-safe "Get all fields of an object, included inherited fields"
    private static Iterable<Field> getAllFields(Object o) {
        // Collects declared fields, private ones included, from the object's class and every
        // superclass up to Object.
        List<Field> fields = new ArrayList<Field>();
        Class<?> clazz = o.getClass();
        while (clazz != null) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        try {
            // The bulk call is tried first; if it throws, each field is retried alone and only
            // those that open are returned, so unreadable fields simply drop out of the estimate.
            AccessibleObject.setAccessible(fields.toArray(new AccessibleObject[fields.size()]), true);
        } catch (RuntimeException e) {
            // Some fields cannot be opened (e.g. JDK internals): keep only those that can
            List<Field> openFields = new ArrayList<Field>();
            for (Field f : fields) {
                try {
                    f.setAccessible(true);
                    openFields.add(f);
                } catch (RuntimeException ignored) {
                    // field is not inspectable, skip it
                }
            }
            return openFields;
        }
        return fields;
    }

    /**
     * A String "ab" gives "primitives=4 structure=32": two chars at 2 bytes each, plus 32 for the
     * string's structure.
     */
    public static String estimateObjectSize(Object o) {
        MemoryEstimationVisitor v = new MemoryEstimationVisitor();
        try {
            exploreObject(o, v);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException("Failed to estimate object size", e);
        }

        return "primitives=" + v.estimatedPrimitives + " structure=" + v.estimatedStructure;
    }

    public static String dumpObjectStructure(Object o) {
        FullDumpVisitor v = new FullDumpVisitor();
        try {
            exploreObject(o, v);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException("Failed to estimate object size", e);
        }

        return v.sb.toString();
    }

    /**
     * Bytes per primitive type; any non-primitive class gives 0.
     */
    private static int primitiveSize(Class<?> clazz) {
        if (clazz == Integer.TYPE)
            return 4;
        else if (clazz == Byte.TYPE)
            return 1;
        else if (clazz == Short.TYPE)
            return 2;
        else if (clazz == Long.TYPE)
            return 8;
        else if (clazz == Float.TYPE)
            return 4;
        else if (clazz == Double.TYPE)
            return 8;
        else if (clazz == Character.TYPE)
            return 2;
        else if (clazz == Boolean.TYPE)
            return 1;
        else
            return 0;
    }

    /**
     * "abc" gives 3 * 2 + 32 = 38, the same split MemoryEstimationVisitor makes between primitives
     * and structure.
     */
    private static int stringSize(String s) {
        return s.length() * 2 // raw size of the string
                + 16 + 16; // object header + literal size + at least one reference by another object
    }

    /**
     * Counts only the list's own slots, 20 + 4 per element, so 3 elements give 32; the elements
     * are sized separately when explored.
     */
    private static int listStructureSize(List<?> list) {
        return 20 // internal structure of an ArrayList +4 on internal  +16 for header
                + 4 * list.size(); // list index
    }

    /**
     * 32 plus 36 per entry, so 2 entries give 104; keys and values are sized separately.
     */
    private static int mapStructureSize(Map<?, ?> map) {
        return 32 
                + 36 * map.size();
    }

    static class FullDumpVisitor implements ObjectVisitor {

        /**
         * FIELD entries only mark nesting and never accumulate bytes; OBJECT and ARRAY entries do.
         */
        enum StackEltType {
            FIELD,
            OBJECT,
            ARRAY,
        }

        static class StackElt {
            StackElt(StackEltType type) {
                this.type = type;
            }

            /**
             * self holds bytes added while this entry is on top of the stack; deep also holds
             * bytes added anywhere beneath it.
             */
            StackEltType type;
            int self = 0;
            int deep = 0;
        }

        StringBuilder sb = new StringBuilder();
        /**
         * Indentation level, two spaces per step.
         */
        int depth = 0;

        void println(Object x) {
            for (int i = 0; i < depth; i++)
                sb.append("  ");
            sb.append(x);
            sb.append('\n');
        }

        List<FullDumpVisitor.StackElt> stack = new ArrayList<FullDumpVisitor.StackElt>();

        /**
         * Adds est to deep of every non-FIELD entry, and to self only when that entry is the top.
         * With stack [OBJECT A, FIELD f, OBJECT B], 16 goes to A.deep, B.deep and B.self; with
         * [OBJECT A, FIELD f], a 38-byte string goes only to A.deep, because the FIELD on top
         * takes no self.
         */
        void addEstimate(int est) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).type == StackEltType.FIELD)
                    continue;
                stack.get(i).deep += est;
                if (i == stack.size() - 1)
                    stack.get(i).self += est;
            }
        }

        @Override
        public void visitPrimitiveArray(Class<?> elementClass, int length) {
            println("PrimitiveArray type=" + elementClass.getTypeName() + " len=" + length);
            addEstimate(primitiveSize(elementClass) * length);
        }

        @Override
        public void visitString(String s) {
            println("String len=" + s.length());
            addEstimate(stringSize(s));
        }

        @Override
        public void visitPrimitiveField(Field f, Object value) {
            println("PrimitiveField name=" + f.getName() + " type=" + f.getType());
            addEstimate(primitiveSize(f.getType()));
        }

        @Override
        public void enterMap(Map<?, ?> map) {
            println("Map");
            // Pushed before addEstimate so the map's structure bytes land in its own self.
            stack.add(new StackElt(StackEltType.OBJECT));

            depth++;
            addEstimate(mapStructureSize(map));
        }

        @Override
        public void leaveMap() {
            // Maps and lists pop like objects: depth goes down and self and deep are printed.
            leaveObject();
        }

        @Override
        public void enterList(List<?> list) {
            println("List");

            stack.add(new StackElt(StackEltType.OBJECT));

            depth++;
            addEstimate(listStructureSize(list));
        }

        @Override
        public void leaveList() {
            leaveObject();
        }

        @Override
        public void enterObject(Object o) {
            // A JsonElement is printed through JSON.json rather than by class name.
            if (o instanceof JsonElement)
                println("JsonElement " + JSON.json(o));
            else
                println("Object ofClazz=" + o.getClass());

            stack.add(new StackElt(StackEltType.OBJECT));

            depth++;
            addEstimate(16);
        }

        @Override
        public void leaveObject() {
            depth--;
            // Totals are printed before the entry is popped.
            println("EndObject self=" + stack.get(stack.size() - 1).self + " deep=" + stack.get(stack.size() - 1).deep);
            stack.remove(stack.size() - 1);
        }

        @Override
        public void enterArray() {
            // Added before the ARRAY entry is pushed, so these 4 bytes count toward the enclosing
            // element's self, not the array's.
            addEstimate(4);
            println("Array");
            stack.add(new StackElt(StackEltType.ARRAY));

            depth++;
        }

        @Override
        public void leaveArray() {
            depth--;
            println("EndArray self=" + stack.get(stack.size() - 1).self + " deep=" + stack.get(stack.size() - 1).deep);
            stack.remove(stack.size() - 1);
        }

        @Override
        public void enterField(Field f) {
            // The 4-byte reference slot is added before the FIELD marker is pushed, so it counts
            // toward the owning object's self.
            addEstimate(4);
            println("Field name=" + f.getName() + " ofType=" + f.getType());
            stack.add(new StackElt(StackEltType.FIELD));
            depth++;
        }

        @Override
        public void leaveField() {
            // Pops the marker without printing, unlike leaveObject and leaveArray.
            stack.remove(stack.size() - 1);
            depth--;
        }

    }

    /**
     * Keeps two flat counters and no stack, so the leave methods have nothing to undo.
     */
    static class MemoryEstimationVisitor implements ObjectVisitor {
        int estimatedPrimitives = 0, estimatedStructure = 0;

        @Override
        public void visitPrimitiveArray(Class<?> elementClass, int length) {
            estimatedPrimitives += primitiveSize(elementClass) * length;

        }

        @Override
        public void visitPrimitiveField(Field f, Object value) {
            Class<?> elementClass = f.getType();
            estimatedPrimitives += (primitiveSize(elementClass));
        }

        /**
         * Same split as stringSize: 2 bytes per char to primitives and 32 to structure.
         */
        @Override
        public void visitString(String s) {
            estimatedPrimitives += s.length() * 2;
            estimatedStructure += 32;

        }

        @Override
        public void enterObject(Object o) {
            estimatedStructure += 16;
        }

        @Override
        public void leaveObject() {

        }

        @Override
        public void enterArray() {
            estimatedStructure += 4;
        }

        @Override
        public void leaveArray() {

        }

        @Override
        public void enterMap(Map<?, ?> map) {
            estimatedStructure += mapStructureSize(map);
        }

        @Override
        public void leaveMap() {
            leaveObject();
        }

        @Override
        public void enterList(List<?> list) {
            estimatedStructure += listStructureSize(list);
        }

        @Override
        public void leaveList() {
            leaveObject();
        }

        @Override
        public void enterField(Field f) {
            estimatedStructure += 4;

        }

        @Override
        public void leaveField() {

        }

    }

    /**
     * exploreObject calls each enter method with its matching leave method, in nested order;
     * leaveField follows enterField even when the field is null.
     */
    interface ObjectVisitor {
        void visitPrimitiveArray(Class<?> elementClass, int length);

        void visitPrimitiveField(Field f, Object value);

        void visitString(String s);

        void enterObject(Object o);

        void leaveObject();

        void enterArray();

        void leaveArray();

        void enterField(Field f);

        void leaveField();

        void enterMap(Map<?, ?> map);

        void leaveMap();

        void enterList(List<?> list);

        void leaveList();
    }

    /**
     * The branch order matters: a Map or List is sized by its entries and elements only, never by
     * its own fields, and a plain object with an int field and a String field "ab" adds 16 + 4 + 4
     * + 32 to structure and 4 + 4 to primitives.
     */
    private static void exploreObject(Object obj, ObjectVisitor visitor) throws IllegalArgumentException, IllegalAccessException {
        if (obj == null)
            return;
        Class<?> clazz = obj.getClass();
        if (Map.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked") Map<?, ?> m = (Map<Object, Object>) obj;
            visitor.enterMap(m);
            for (Map.Entry<?, ?> me : m.entrySet()) {
                exploreObject(me.getKey(), visitor);
                exploreObject(me.getValue(), visitor);
            }
            visitor.leaveMap();
        } else if (List.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked") List<Object> l = (List<Object>) obj;
            visitor.enterList(l);
            for (Object o : l) {
                exploreObject(o, visitor);
            }
            visitor.leaveList();
        } else if ("java.lang.String".equals(clazz.getName())) {
            visitor.visitString((String) obj);
        } else if (clazz.isArray()) {
            // A primitive array is sized from its length alone, without visiting each element.
            if (clazz.getComponentType().isPrimitive()) {
                visitor.visitPrimitiveArray(clazz.getComponentType(), Array.getLength(obj));
            } else {
                visitor.enterArray();
                // Null elements are passed on and dropped by the null check at the top; the array
                // itself adds only the enterArray cost.
                for (int i = 0; i < Array.getLength(obj); i++) {
                    exploreObject(Array.get(obj, i), visitor);
                }
                visitor.leaveArray();
            }
        } else {
            visitor.enterObject(obj);
            for (Field field : getAllFields(obj)) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                if (field.getType().isPrimitive()) {
                    // The value is read, but both visitors size the field from its declared type
                    // alone.
                    visitor.visitPrimitiveField(field, field.get(obj));
                } else {
                    visitor.enterField(field);
                    Object child = field.get(obj);
                    // A null field still gets enterField and leaveField, so its 4-byte reference
                    // slot is counted.
                    if (child != null) {
                        exploreObject(child, visitor);
                    }
                    visitor.leaveField();
                }
            }
            visitor.leaveObject();
        }

    }
}
