/*
 * Holds one cloud tag as a key and a value.
 */
package com.daltetra.fm.model.published;

import org.apache.commons.lang.StringUtils;

public class CloudTag {
	public String key;
	public String value;

	public CloudTag(String key, String value) {
		this.key = key;
		// A null or empty value is stored as "", so value is never null, while key is kept as
		// given.
		this.value = StringUtils.defaultIfEmpty(value, "");
	}
}
