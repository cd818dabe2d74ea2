/*
 * Converts an enum attribute to and from its constant name for a JPA column. Each subclass passes
 * its enum class to the constructor, and null maps to null in both directions.
 */
package com.daltetra.fm.model.dbconverters;

import jakarta.persistence.AttributeConverter;

/**
 * Stores an enum column as the constant's name, without the check constraint an enum mapping gets.
 */
public abstract class AbstractEnumStringConverter<E extends Enum<E>> implements AttributeConverter<E, String> {
    private final Class<E> enumClass;

    protected AbstractEnumStringConverter(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public String convertToDatabaseColumn(E value) {
        return value == null ? null : value.name();
    }

    @Override
    public E convertToEntityAttribute(String dbValue) {
        // Enum.valueOf throws IllegalArgumentException when a stored name matches no constant, for
        // example after a constant has been renamed.
        return dbValue == null ? null : Enum.valueOf(enumClass, dbValue);
    }
}
