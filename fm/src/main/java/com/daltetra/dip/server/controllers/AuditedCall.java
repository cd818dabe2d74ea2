/*
 * Runtime method annotation: value() alternates keys and values, for example {"action", "delete",
 * "id", "${id}"}, and transformer() picks the class that adjusts the event.
 */
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Emits an audit event after each call of the method (see AuditedCallAspect). value() is a flat
 * list of keys and values; a value may name the method's parameters as ${param}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall {
    String[] value();

    Class<? extends AuditTransformer> transformer() default AuditTransformer.NoopTransformer.class;
}
