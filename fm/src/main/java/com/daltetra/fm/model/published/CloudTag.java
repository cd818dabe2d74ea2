package com.daltetra.fm.model.published;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Holds one immutable key/value tag, compared by both key and value.
 */
public class CloudTag {

    public final String key, value;

    public CloudTag(
        String key,
        String value) {
        this.key = key;
        // Null and empty values are both stored as "", so new CloudTag("a", null) equals new
        // CloudTag("a", ""). The key is kept as given and may be null.
        this.value = StringUtils.defaultIfEmpty(value, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudTag)) return false;
        CloudTag cloudTag = (CloudTag) o;
        return Objects.equals(key, cloudTag.key) && Objects.equals(value, cloudTag.value);
    }

    @Override
    public int hashCode() {

        return Objects.hash(key, value);
    }
}
