/*
 * Extends the saved-model identifier with fullModelVersionId, so it holds the node, project, saved
 * model and version ids. It can be passed wherever a DSSSavedModelIdentifier is expected.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelVersionIdentifier extends DSSSavedModelIdentifier {
    public String fullModelVersionId;

    public static final String NAME = "saved-model-version";

    /**
     * Without this override, the inherited accept would visit it as a plain saved model.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSSavedModelVersionIdentifier{" +
               "nodeId='" + nodeId + '\'' +
               ", projectKey='" + projectKey + '\'' +
               ", savedModelId='" + savedModelId + '\'' +
               ", fullModelVersionId='" + fullModelVersionId + '\'' +
               '}';
    }
}
