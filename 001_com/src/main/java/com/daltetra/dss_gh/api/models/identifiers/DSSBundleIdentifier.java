/*
 * Narrows a project identifier to one bundle by adding bundleId next to the inherited nodeId and
 * projectKey.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSBundleIdentifier extends DSSProjectIdentifier {
    public String bundleId;

    public static final String NAME = "bundle";

    /**
     * Needed so visitors get the bundle case rather than the inherited project one.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Lists bundleId first, then the inherited fields.
     */
    @Override
    public String toString() {
        return "DSSBundleIdentifier{" +
               "bundleId='" + bundleId + '\'' +
               ", nodeId='" + nodeId + '\'' +
               ", projectKey='" + projectKey + '\'' +
               '}';
    }
}
