/*
 * Base identifier for items inside a project. It holds the node id and the project key that the
 * bundle, dataset and saved-model identifiers inherit.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectIdentifier extends DSSItemIdentifier {
    public String nodeId;
    public String projectKey;

    public static final String NAME = "project";

    /**
     * Subclasses override this method, or else they would be visited as a plain project.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectIdentifier{" +
               "nodeId='" + nodeId + '\'' +
               ", projectKey='" + projectKey + '\'' +
               '}';
    }
}
