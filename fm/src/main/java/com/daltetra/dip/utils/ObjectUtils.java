/*
 * Makes shallow copies of arbitrary objects without running any constructor.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.com.google.gson.internal.UnsafeAllocator;

import java.lang.reflect.Modifier;

import org.springframework.util.ReflectionUtils;

public class ObjectUtils {
    private static final UnsafeAllocator UNSAFE_ALLOCATOR = UnsafeAllocator.create();

    public static <T> T shallowCopy(T src) {
        try {
            Class<?> c = src.getClass();
            // The instance is built with no constructor call, so field initializers do not run;
            // every field is set below.
            T ret = (T)UNSAFE_ALLOCATOR.newInstance(c);

            // Spring visits fields of the class and its superclasses; instance field values,
            // references included, are copied as they are, so nested objects are shared with src.
            ReflectionUtils.doWithFields(c, f -> {
                if (Modifier.isStatic(f.getModifiers())) {
                    return;       // Ignore static fields
                }
                f.setAccessible(true);
                f.set(ret, f.get(src));
            });
            return ret;
        } catch (Exception e) {
            throw new RuntimeException("Error instantiating " + src.getClass().getCanonicalName() +
                ". Does it have a default constructor ?");
        }
    }
}
