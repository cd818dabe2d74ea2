/*
 * Holds an ordered list of key/value cloud tags that can be built from a map or a JSON object
 * string, and turned back into a map or JSON. The with methods append tags and then call
 * deduplicate, so a later tag for a key replaces an earlier one. getTag scans the list by key, and
 * hasTag builds on it. deduplicate uses hasTag while it refills the list. asMap throws on a
 * repeated key; the with methods rule that out, but a plain add call can still create one.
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
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class CloudTagList extends ArrayList<CloudTag> {

    private static final long serialVersionUID = 8683452581122892189L;

    public CloudTagList() {
    }

    public CloudTagList(Map<String, String> tags) {
        // A null map value becomes an empty string. Tags are added in the map's iteration order.
        tags.forEach((key, value) -> add(new CloudTag(key, Objects.requireNonNullElse(value, ""))));
    }

    public CloudTagList with(String name, String value) {
        add(new CloudTag(name, value));
        // Suppose the list is [a=1] and with("a","2") is called: deduplicate leaves [a=2].
        return deduplicate();
    }

    public CloudTagList with(Collection<CloudTag> tags) {
        // A null collection adds nothing, but the list is still deduplicated.
        if (tags != null) {
            addAll(tags);
        }
        return deduplicate();
    }

    public CloudTag getTag(String name) {
        if (name != null) {
            for (CloudTag cloudTag : this) {
                // Keys are compared exactly and case-sensitively, and the first match is returned.
                // A null name, or no match, gives null.
                if (name.equals(cloudTag.key)) {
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
        // Null, and any text not starting with "{" (an array, or text with leading whitespace),
        // gives an empty list rather than a parse error.
        if (json == null || !json.startsWith("{")) {
            return new CloudTagList();
        }
        Map<String, String> map = JSON.parseToMap(json);

        List<String> keys = new ArrayList<>(map.keySet());
        // Keys are sorted so the resulting order does not depend on the parser's map order.
        Collections.sort(keys);

        CloudTagList result = new CloudTagList();
        for (String key : keys) {
            result.add(new CloudTag(key, map.get(key)));
        }

        return result;
    }

    public static String toJSON(CloudTagList cloudTagList) {
        if (cloudTagList == null) {
            return null;
        }
        // A HashMap is used, so the JSON key order does not follow list order, and a repeated key
        // keeps its last value.
        Map<String, String> map = new HashMap<>();
        for (CloudTag tag : cloudTagList) {
            // Tags with a blank key are dropped, and a null value is written as "".
            if (StringUtils.isNotBlank(tag.key)) {
                map.put(tag.key, StringUtils.defaultIfEmpty(tag.value, ""));
            }
        }
        return JSON.json(map);
    }


    private CloudTagList deduplicate() {
        // The copy is needed because the list itself is cleared and refilled below. hasTag checks
        // only the part rebuilt so far, so the last-added tag for each key wins. For example,
        // [a=1, b=1, a=2] reverses to [a=2, b=1, a=1] and rebuilds as [a=2, b=1]; the kept tags
        // end up in reversed order.
        List<CloudTag> revlist = Lists.newArrayList(this);
        Collections.reverse(revlist);

        this.clear();
        for (CloudTag ct: revlist) {
            if (!this.hasTag(ct.key)) {
                this.add(ct);
            }
        }
        return this;
    }

    public Map<String, String> asMap() {
        // A LinkedHashMap keeps the list's order in the result.
        Map<String, String> result = new LinkedHashMap<>();
        for (CloudTag cloudTag : this) {
            // A repeated key throws IllegalStateException instead of letting one value silently
            // overwrite the other.
            if (result.containsKey(cloudTag.key)) {
                throw new IllegalStateException("Duplicate tag: " + cloudTag.key);
            }
            result.put(cloudTag.key, StringUtils.defaultIfEmpty(cloudTag.value, ""));
        }
        return result;
    }
}
