package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fits fields and types; value must be set on every use, while manualImports defaults to empty.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIType {
    String value();

    // is it suited to force the import of a particular java class ?
    // may be better to handle the annotation properly
    Class<?>[] manualImports() default {};
}
