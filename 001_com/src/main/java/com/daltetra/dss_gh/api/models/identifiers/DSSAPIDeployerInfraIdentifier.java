/*
 * Adds no fields to its parent: it carries the inherited node and infra ids and differs only by
 * its type tag and its visitor dispatch.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerInfraIdentifier extends DSSDeployerInfraIdentifier {
    /**
     * Type tag paired with this class in the PolyJSON mapping on DSSItemIdentifier.
     */
    public static final String NAME = "api-deployer-infra";

    /**
     * Overridden so that the visitor sees this class as the static type.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerInfraIdentifier{" +
               "nodeId='" + nodeId + '\'' +
               ", infraId='" + infraId + '\'' +
               '}';
    }
}
