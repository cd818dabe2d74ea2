package com.daltetra.dip.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Flags that are normally unset, but can be set as a thread local by tests */
public class TestFlag {
	/**
	 * Inheritable: threads created after start() share the same set, hence the synchronized set.
	 */
	private static InheritableThreadLocal<Set<TestFlag>> tl = new InheritableThreadLocal<>();
	
	public static void start() {
		tl.set(Collections.synchronizedSet(new HashSet<>()));
	}
	
	public static void stop() {
		tl.remove();
	}
	
	/**
	 * Throws unless start() was called on this thread or a parent thread.
	 */
	public static void activate(TestFlag testFlag) {
		Set<TestFlag> context = tl.get();
		if (context == null) {
			throw new RuntimeException("Not started");
		}
		context.add(testFlag);
	}
	
	/**
	 * False when unstarted. Flags match by instance identity.
	 */
	public boolean isActivated() {
		Set<TestFlag> context = tl.get();
		return context != null && context.contains(this);
	}
}
