package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Indicates that this abstract class can be (de)serialized using different concrete implementations **/
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface PolyJSON {
	public Mapping[] value() default {};
	public String typeProperty() default "type";
	public Class<? extends Enum<?>> enumClass() default NoEnumClass.class;

	// Marker default meaning "no enum"; PolyClassMetadata then skips all enum lookups and checks.
	enum NoEnumClass {}
}
