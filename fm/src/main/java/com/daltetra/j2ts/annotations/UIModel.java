/*
 * Class-level annotation, visible at runtime, carrying extra UIField entries and an index flag.
 */
package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIModel {

    // Empty array unless a class supplies entries.
    UIField[] extraFields() default {};

    boolean index() default true;

}
