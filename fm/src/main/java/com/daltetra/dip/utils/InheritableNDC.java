/*
 * Copies a thread's log4j NDC into the threads it starts. The inheritable thread-local takes a
 * snapshot in the parent when the child is built, and the child installs that snapshot by calling
 * inheritNDC.
 */
package com.daltetra.dip.utils;

import java.util.Stack;

import org.apache.log4j.NDC;

/**
 * Hands the log4j NDC of a thread on to the threads it creates: a thread created by one that holds an entry
 * here (any thread that has called inheritNDC) gets a copy of its creator's NDC, which inheritNDC installs.
 */
public class InheritableNDC {
    private static final InheritableThreadLocal<Stack<?>> creatorNDC = new InheritableThreadLocal<Stack<?>>() {
        @Override
        protected Stack<?> childValue(Stack<?> parentValue) {
            // Runs in the creating thread while the new thread is built
            return NDC.cloneStack();
        }
    };

    /** Called first thing in a new thread's run(). */
    public static void inheritNDC() {
        Stack<?> stack = creatorNDC.get();
        // Null in a thread that was not started by one holding an entry; its NDC is then left as
        // it is.
        if (stack != null) {
            NDC.inherit(stack);
        }
    }
}
