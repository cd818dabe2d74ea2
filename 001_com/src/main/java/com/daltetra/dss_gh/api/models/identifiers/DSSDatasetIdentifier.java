/*
 * Narrows a project identifier to one dataset by adding datasetName next to the inherited nodeId
 * and projectKey.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSDatasetIdentifier extends DSSProjectIdentifier {
    public String datasetName;

    public static final String NAME = "dataset";

    /**
     * Needed so visitors get the dataset case rather than the inherited project one.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Lists datasetName first, then the inherited fields.
     */
    @Override
    public String toString() {
        return "DSSDatasetIdentifier{" +
               "datasetName='" + datasetName + '\'' +
               ", nodeId='" + nodeId + '\'' +
               ", projectKey='" + projectKey + '\'' +
               '}';
    }
}
