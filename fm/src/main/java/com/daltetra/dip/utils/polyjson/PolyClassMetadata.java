/*
 * Holds the type registry for one @PolyJSON abstract base class, which maps type strings to
 * concrete subclasses and back, with an optional enum whose values must match the types.
 * typeToClass holds canonical types and aliases, while classToType holds only each subclass's
 * canonical type, so an alias is made canonical by going through both maps. storeMapping checks
 * and adds entries, and the factory calls compareTypesAndEnumValues once all annotation mappings
 * are stored. Every method that reads or changes the maps is synchronized on the instance, since
 * register can add mappings after the metadata is first built.
 */
package com.daltetra.dip.utils.polyjson;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class PolyClassMetadata {
    private final Class<?> annotatedClass;
    private final String typeProperty;
    private final PolyJSONAdapterFactory factory;

    /**
     * Null when the annotation kept the NoEnumClass default, which means no enum is tied to this
     * hierarchy.
     */
    @Nullable
    private final Class<? extends Enum<?>> enumClass;
    @Nullable
    private final Map<String, Enum<?>> typeToEnum;

    /**
     * Holds canonical types and aliases, so several keys can point to the same subclass.
     */
    private final Map<String, Class<?>> typeToClass = new HashMap<>();
    /**
     * Holds one entry per subclass, always its canonical type and never an alias.
     */
    public final Map<Class<?>, String> classToType = new HashMap<>();

    public PolyClassMetadata(PolyJSONAdapterFactory factory, Class<?> annotatedClass, String typeProperty, Class<? extends Enum<?>> enumClass) {
        this.factory = factory;
        this.annotatedClass = annotatedClass;
        this.typeProperty = typeProperty;
        if (enumClass == PolyJSON.NoEnumClass.class) {
            this.typeToEnum = null;
            this.enumClass = null;
        } else {
            this.typeToEnum = listEnumValues(enumClass);
            this.enumClass = enumClass;
        }
    }

    private static Map<String, Enum<?>> listEnumValues(Class<? extends Enum<?>> enumClass) {
        Enum<?>[] enumValues;
        Map<String, Enum<?>> valueToEnum;

        try {
            // values() is called reflectively because the generic class type offers no static
            // call. Any failure, including toMap's exception on duplicate keys, is wrapped as
            // IllegalArgumentException.
            enumValues = (Enum<?>[]) enumClass.getMethod("values").invoke(null);
            valueToEnum = Arrays.stream(enumValues).collect(Collectors.toMap(Enum::toString, Function.identity()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot list values of enum " + enumClass, e);
        }

        if (valueToEnum.size() != enumValues.length) {
            throw new IllegalArgumentException("Enum " + enumClass + " contains duplicate values: " + StringUtils.join(enumValues, ","));
        }

        return valueToEnum;
    }

    public Class<?> getAnnotatedClass() {
        return annotatedClass;
    }

    public String getTypeProperty() {
        return typeProperty;
    }

    public PolyJSONAdapterFactory getFactory() {
        return factory;
    }

    public synchronized String getTypeFromClass(Class<?> clazz) {
        return classToType.get(clazz);
    }

    /**
     * Returns null when the class is not mapped or no enum is set.
     */
    synchronized Enum<?> getEnumFromClass(Class<?> clazz) {
        String type = getTypeFromClass(clazz);
        if (type == null || typeToEnum == null) {
            return null;
        }
        return typeToEnum.get(type);
    }

    /**
     * Turns an alias into its canonical type: alias "old" maps to Foo, and Foo's canonical type is
     * "foo". An unknown type gives null, because HashMap.get(null) returns null.
     */
    synchronized String getCanonicalType(String type) {
        return classToType.get(typeToClass.get(type));
    }

    public synchronized Class<?> getClassFromType(String type) {
        return typeToClass.get(type);
    }

    /**
     * Includes aliases as well as canonical types, and covers baseClass and every mapped
     * descendant. The order follows HashMap iteration, so it is unspecified.
     */
    public synchronized List<String> getAllPossibleTypesFromBaseClass(Class<?> baseClass) {
        return typeToClass.entrySet()
                .stream()
                .filter(entry -> baseClass.isAssignableFrom(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Returns a new list, so callers can iterate it while other threads register more mappings.
     */
    public synchronized List<Class<?>> listSubClasses() {
        return new ArrayList<>(classToType.keySet());
    }

    /** Store a mapping for this base class **/
    synchronized void storeMapping(String type, String[] typeAliases, Class<?> subClass) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        // Rejects the base class itself, interfaces and abstract classes, since only concrete
        // classes can be built when reading.
        if (subClass == null
                || !annotatedClass.isAssignableFrom(subClass)
                || annotatedClass.equals(subClass)
                || subClass.isInterface()
                || Modifier.isAbstract(subClass.getModifiers())) {
            throw new IllegalArgumentException("Expected " + subClass + " to be a concrete subclass of " + annotatedClass);
        }
        try {
            // A non-static inner class has no no-arg constructor because its constructor takes the
            // outer instance, so it fails here.
            subClass.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(subClass + " should have a default constructor (or cannot be a non-static inner class)");
        }

        // Every check runs before any put, so a rejected registration leaves both maps unchanged.
        Class<?> existingSubclassForType = typeToClass.get(type);
        if (existingSubclassForType != null) {
            throw new IllegalArgumentException("Could not register " + subClass + " because " + existingSubclassForType
                    + " already registered for type \"" + type + "\" in " + annotatedClass);
        }
        for (String typeAlias : typeAliases) {
            existingSubclassForType = typeToClass.get(typeAlias);
            if (existingSubclassForType != null) {
                throw new IllegalArgumentException("Could not register " + subClass + " because " + existingSubclassForType
                        + " already registered for type \"" + type + "\" in " + annotatedClass);
            }
        }
        // A subclass may hold only one canonical type per base class.
        String existingTypeForSubclass = classToType.get(subClass);
        if (existingTypeForSubclass != null) {
            throw new IllegalArgumentException(subClass + " already registered with type \"" + existingTypeForSubclass
                    + "\" in " + annotatedClass);
        }

        typeToClass.put(type, subClass);
        classToType.put(subClass, type);

        // Aliases go only into typeToClass, so writing always emits the canonical type.
        for (String typeAlias : typeAliases) {
            typeToClass.put(typeAlias, subClass);
        }
    }

    /**
     * This method ensures that the values of the "type" property match exactly
     * the string values of the corresponding enum, in both directions
     */
    public synchronized void compareTypesAndEnumValues() {
        if (typeToEnum == null) {
            // There is no enum associated
            return;
        }

        // First direction: every canonical type must be an enum value.
        for (Map.Entry<Class<?>, String> entry : classToType.entrySet()) {
            String type = entry.getValue();
            Class<?> clazz = entry.getKey();
            if (!typeToEnum.containsKey(type)) {
                throw new IllegalArgumentException("Could not register " + clazz + " because enum " + enumClass + " does not contain value " + type + " (expected one of " + StringUtils.join(typeToEnum.keySet(), ",") + ")");
            }
        }

        // Second direction: every enum value must be some class's canonical type, and an alias
        // does not count. With enum {A,B} and Foo mapped to "A" with alias "B", "B" resolves to
        // Foo, but Foo's type is "A", so this throws.
        for (String type : typeToEnum.keySet()) {
            Class<?> clazz = typeToClass.get(type);
            if (clazz == null || !Objects.equals(classToType.get(clazz), type)) {
                throw new IllegalArgumentException("Value \"" + type + "\" in enum " + enumClass + " does not have a correspond mapping in @PolyJSON annotated " + annotatedClass);
            }
        }
    }
}
