/*
 * Runtime annotation that binds one concrete subclass to its canonical type string and to optional
 * alias strings.
 */
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Mapping {
	public Class<?> value();
	public String type();
	public String[] typeAliases() default {};
}
