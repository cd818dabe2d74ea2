/*
 * Gson TypeAdapterFactory that serves any class whose superclass chain holds exactly one @PolyJSON
 * annotation, placed on an abstract class. The metadata for each annotated base is built once,
 * from its @Mapping entries, inside a synchronized method, and kept in registry; register can add
 * further mappings in code. getType and getEnumType give the type string or enum constant for a
 * class, and successful answers are cached in concurrent maps. For classes outside any such
 * hierarchy, create returns null, so Gson falls through to its other factories.
 */
package com.daltetra.dip.utils.polyjson;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class PolyJSONAdapterFactory implements TypeAdapterFactory {
    /**
     * A plain HashMap, read and written only inside the synchronized initAndLookupRegistry.
     */
    private final Map<Class<?>, PolyClassMetadata> registry = Maps.newHashMap();
    /**
     * Only successful lookups are cached, so an unmapped class is resolved again on every call and
     * throws each time.
     */
    private final Map<Class<?>, Enum<?>> cachedMappingClassToEnum = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> cachedMappingClassToType = new ConcurrentHashMap<>();

    /**
     * Mappings added here carry no aliases. They are not checked against the enum, since
     * compareTypesAndEnumValues runs only when the metadata is first built.
     */
    public <T, U extends T> void register(Class<T> baseClass, Class<U> subClass, String type) {
        PolyClassMetadata metadata = getOrCreateMetadataForClass(baseClass);

        // The lookup walks up to the annotated ancestor, so passing a subclass of that ancestor as
        // baseClass fails here.
        if (metadata.getAnnotatedClass() != baseClass) {
            throw new IllegalArgumentException("Expected " + baseClass + " to have PolyJSON() annotation");
        }

        DKUtils.forceInit(subClass);

        metadata.storeMapping(type, new String[0], subClass);
    }

    public String getType(Object object) {
        return getType(object.getClass());
    }

    public Enum<?> getEnumType(Object object) {
        return getEnumType(object.getClass());
    }

    public PolyClassMetadata getMetadata(Class<?> clazz) {
        // Null when no class in the chain has the annotation.
        Pair<Class<?>, PolyJSON> classAndAnnotation = findAnnotatedClassInHierarchy(clazz);

        if (classAndAnnotation == null) {
            // This class has no @PolyJSON annotation in its hierarchy - bypass the Poly JSON factory
            return null;
        }

        PolyClassMetadata metadata = initAndLookupRegistry(classAndAnnotation.first, classAndAnnotation.second);

        DKUtils.forceInit(clazz);

        /* Force initialization of all mapped subclasses */
        for (Class<?> subClass : metadata.listSubClasses()) {
            DKUtils.forceInit(subClass);
        }

        /* A non-abstract class must itself be declared in the mapping */
        if (!Modifier.isAbstract(clazz.getModifiers())
                && metadata.listSubClasses().stream().noneMatch((Class<?> subClass) -> subClass == clazz)) {
            throw new IllegalArgumentException("Missing @Mapping for non-abstract class "
                    + clazz.getName() + " in @PolyJSON annotation");
        }

        return metadata;
    }

    @Override
    /** {@inheritDoc} */
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The raw class is used, so generic type arguments play no part in the lookup.
        Class<?> clazz = type.getRawType();

        PolyClassMetadata metadata = getMetadata(clazz);
        // Returning null tells Gson this factory does not handle the type.
        if (metadata == null) {
            return null;
        }

        return (TypeAdapter<T>) new PolyJSONAdapter(gson, clazz, metadata);
    }

    /**
     * The walk goes on past the first hit to catch a second annotation higher up. getSuperclass
     * never returns an interface, so the interface check can fire only when aClass starts as one.
     */
    private static Pair<Class<?>, PolyJSON> findAnnotatedClassInHierarchy(Class<?> aClass) {
        Pair<Class<?>, PolyJSON> output = null;

        while (aClass != null) {
            PolyJSON annotation = aClass.getAnnotation(PolyJSON.class);
            if (annotation != null) {
                if (aClass.isInterface()) {
                    throw new IllegalArgumentException("@PolyJSON cannot target interfaces (" + aClass + ")");
                }

                if (output != null) {
                    throw new IllegalArgumentException("Unexpected multiple @PolyJSON annotations in hierarchy (" + aClass + " and " + output.first + ")");
                }

                if (!Modifier.isAbstract(aClass.getModifiers())) {
                    throw new IllegalArgumentException("@PolyJSON can only target abstract classes (" + aClass + ")");
                }

                output = new Pair<>(aClass, annotation);
            }

            aClass = aClass.getSuperclass();
        }

        return output;
    }

    private PolyClassMetadata getOrCreateMetadataForClass(Class<?> clazz) {
        /* Find the superclass that has the @PolyJSON annotation */
        Pair<Class<?>, PolyJSON> classAndAnnotation = findAnnotatedClassInHierarchy(clazz);
        if (classAndAnnotation == null) {
            throw new IllegalArgumentException("Expected " + clazz + " or a parent to have PolyJSON() annotation");
        }

        /* Force the static initializer of this class */
        DKUtils.forceInit(clazz);

        /* Initialize the registry */
        return initAndLookupRegistry(classAndAnnotation.first, classAndAnnotation.second);
    }

    /** Initialize the registry for this class with the annotations */
    private synchronized PolyClassMetadata initAndLookupRegistry(Class<?> annotatedClass, PolyJSON annotation) {
        // Nothing is stored until every check passes, so a failed build throws again on the next
        // call instead of leaving partial metadata.
        if (!registry.containsKey(annotatedClass)) {

            String typeProperty = annotation.typeProperty();
            if (StringUtils.isBlank(typeProperty)) {
                throw new IllegalArgumentException("Invalid 'typeProperty' in PolyJSON annotation of " + annotatedClass);
            }

            /* Create and register metadata object */
            PolyClassMetadata metadata = new PolyClassMetadata(this, annotatedClass, typeProperty, annotation.enumClass());
            for (Mapping mapping : annotation.value()) {
                if (!annotatedClass.isAssignableFrom(mapping.value())) {
                    throw new IllegalArgumentException("Expected " + mapping.value() + " to be a subclass of " + annotatedClass);
                }
                metadata.storeMapping(mapping.type(), mapping.typeAliases(), mapping.value());
            }

            // Runs only after all annotation mappings are stored, so both directions see the full
            // set.
            metadata.compareTypesAndEnumValues();
            registry.put(annotatedClass, metadata);
        }

        return registry.get(annotatedClass);
    }

    private String getType(Class<?> clazz) {
        String type = cachedMappingClassToType.get(clazz);

        // On a cache miss the hierarchy is resolved, and this throws when no class in the chain
        // has the annotation.
        if (type == null) {
            PolyClassMetadata metadata = getOrCreateMetadataForClass(clazz);

            type = metadata.getTypeFromClass(clazz);
            if (type != null) {
                /* Next time, will be cached */
                cachedMappingClassToType.put(clazz, type);
            }
        }

        // This also throws for the abstract base and for any class mapped by no @Mapping or
        // register call.
        if (type == null) {
            throw new IllegalArgumentException("No PolyJSON type mapping exists for class " + clazz);
        }

        return type;
    }

    private Enum<?> getEnumType(Class<?> clazz) {
        Enum<?> enumValue = cachedMappingClassToEnum.get(clazz);
        // Follows the same miss path as getType and also gives null when no enum is set, which
        // leads to the exception below.
        if (enumValue == null) {
            PolyClassMetadata metadata = getOrCreateMetadataForClass(clazz);

            enumValue = metadata.getEnumFromClass(clazz);
            if (enumValue != null) {
                /* Next time, will be cached */
                cachedMappingClassToEnum.put(clazz, enumValue);
            }
        }

        if (enumValue == null) {
            throw new IllegalArgumentException("No PolyJSON enum mapping exists for class " + clazz);
        }

        return enumValue;
    }
}
