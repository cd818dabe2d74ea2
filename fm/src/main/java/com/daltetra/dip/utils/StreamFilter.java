/*
 * Defines a per-line text transform told whether more lines follow.
 */
package com.daltetra.dip.utils;

public interface StreamFilter {
	String transform(String src, boolean hasNextLine);
}
