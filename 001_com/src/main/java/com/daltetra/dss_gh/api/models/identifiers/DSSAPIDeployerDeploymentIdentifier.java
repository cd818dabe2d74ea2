/*
 * Adds no fields to its parent: it carries the inherited node and deployment ids and differs from
 * its parent only by its type tag and its visitor dispatch.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerDeploymentIdentifier extends DSSDeployerDeploymentIdentifier {
    /**
     * Type tag paired with this class in the PolyJSON mapping on DSSItemIdentifier.
     */
    public static final String NAME = "api-deployer-deployment";

    /**
     * Overridden so that the visitor sees this class as the static type.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerDeploymentIdentifier{" +
               "nodeId='" + nodeId + '\'' +
               ", deploymentId='" + deploymentId + '\'' +
               '}';
    }
}
