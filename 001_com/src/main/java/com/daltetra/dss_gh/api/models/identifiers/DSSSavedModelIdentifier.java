/*
 * Narrows a project identifier to one saved model by adding savedModelId. The saved-model-version
 * identifier extends it in turn.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelIdentifier extends DSSProjectIdentifier {
    public String savedModelId;

    public static final String NAME = "saved-model";

    /**
     * Needed so visitors get the saved-model case rather than the inherited project one.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSSavedModelIdentifier{" +
               "nodeId='" + nodeId + '\'' +
               ", projectKey='" + projectKey + '\'' +
               ", savedModelId='" + savedModelId + '\'' +
               '}';
    }
}
