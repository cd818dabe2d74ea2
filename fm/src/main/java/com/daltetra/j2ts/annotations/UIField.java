package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fits fields and types; name and value have no defaults, so every use must set both.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIField {
    String name();

    String value();

    // is it suited to force the import of a particular java class ?
    // may be better to handle the annotation properly
    Class<?>[] manualImports() default {};
}
