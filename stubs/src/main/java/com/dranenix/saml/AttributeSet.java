package com.dranenix.saml;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the com.dranenix.saml SAML library, which no reachable registry serves: written from
 * its callers, on OpenSAML 2. The subject and attributes of a validated assertion.
 */
public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
