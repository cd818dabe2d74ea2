/*
 * Narrows close to throw no checked exception, so try-with-resources needs no catch.
 */
package com.daltetra.dip.utils;

/** A held lock, released on close (try-with-resources). */
@FunctionalInterface
public interface AutoCloseableLock extends AutoCloseable {
    @Override
    void close();
}
