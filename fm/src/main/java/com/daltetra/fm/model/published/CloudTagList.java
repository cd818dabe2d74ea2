/*
 * A list of cloud tags with chained adding, lookup by key, JSON conversion, deduplication and map
 * export. Lookups return the first tag whose key matches. fromJSON reads a JSON object into tags
 * sorted by key.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CloudTagList extends ArrayList<CloudTag> {
	private static final long serialVersionUID = 8683452581122892189L;

	/**
	 * Returns this so calls chain, e.g. with("a","1").with("b",null) gives a=1 and b="".
	 */
	public CloudTagList with(String name, String value) {
		add(new CloudTag(name, value));
		return this;
	}

	public CloudTagList with(Collection<CloudTag> tags) {
		if(tags != null) {
			addAll(tags);
		}
		return this;
	}

	/**
	 * A null name returns null without scanning.
	 */
	public CloudTag getTag(String name) {
		if(name != null) {
			for(CloudTag cloudTag : this) {
				if(name.equals(cloudTag.key)) {
					return cloudTag;
				}
			}
		}
		return null;
	}

	public boolean hasTag(String name) {
		return getTag(name) != null;
	}

	public static CloudTagList fromJSON(String json) {
		// Input that is null or does not start with '{' gives an empty list rather than an error.
		if(json != null && json.startsWith("{")) {
			Map<String,String> map = JSON.parseToMap(json);
			List<String> keys = new ArrayList<>(map.keySet());
			// Sorting fixes the order, e.g. {"b":"2","a":"1"} becomes a, b.
			Collections.sort(keys);
			CloudTagList result = new CloudTagList();
			for(String key : keys) {
				result.add(new CloudTag(key, map.get(key)));
			}
			return result;
		} else {
			return new CloudTagList();
		}
	}

	public static String toJSON(CloudTagList cloudTagList) {
		if(cloudTagList == null)
			return null;
		// A HashMap: blank keys are dropped and, among duplicates, the last one wins.
		Map<String,String> map = new HashMap<>();
		for(CloudTag tag : cloudTagList) {
			if(StringUtils.isNotBlank(tag.key)) {
				map.put(tag.key, StringUtils.defaultIfEmpty(tag.value, ""));
			}
		}
		return JSON.json(map);
	}

	/**
	 * Removes any tag appearing more than once.
	 * The last occurence of tags is kept.
	 */
	public void deduplicate() {
		// A reversed copy meets the last occurrence first and hasTag skips later ones, e.g. a=1,
		// b=2, a=3 becomes a=3, b=2.
		List<CloudTag> revlist = Lists.newArrayList(this);
		Collections.reverse(revlist);
		clear();
		for(CloudTag ct : revlist) {
			if(!hasTag(ct.key)) {
				add(ct);
			}
		}
	}

	public Map<String, String> asMap() {
		Map<String, String> result = new LinkedHashMap<>();
		for(CloudTag cloudTag : this) {
			// Unlike toJSON, duplicates throw here; call deduplicate first.
			if(result.containsKey(cloudTag.key))
				throw new IllegalStateException("Duplicate tag: " + cloudTag.key);
			result.put(cloudTag.key, StringUtils.defaultIfEmpty(cloudTag.value, ""));
		}
		return result;
	}
}
