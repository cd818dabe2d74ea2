/*
 * Shares one Matcher across threads: each synchronized method resets it to the input first, so
 * calls never see another call's state.
 */
package com.daltetra.dip.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SafePatternMatcher {
	final Matcher matcher;
	
	public SafePatternMatcher(Pattern compiled) {
		matcher = compiled.matcher("");
	}
	
	public SafePatternMatcher(String pattern) {
		matcher = Pattern.compile(pattern).matcher("");
	}
	
	public synchronized boolean matches(String v) {
		matcher.reset(v);
		return matcher.matches();
	}
	
	public synchronized String matchesAndGetFirst(String v) {
		matcher.reset(v);
		if (matcher.matches()) {
			// Pattern must have a capturing group; null if group 1 took no part.
			return matcher.group(1);
		} else {
			return null;
		}
	}
	
	public synchronized String findAndGetFirst(String v) {
		matcher.reset(v);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

}
