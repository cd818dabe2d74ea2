/*
 * Declares nine visit overloads, one per identifier type, so an implementation can act on each
 * kind of item identifier without instanceof checks. Java picks the overload from the argument's
 * static type at compile time. An implementation therefore gets the specific method only when the
 * call passes that concrete type.
 */
package com.daltetra.dss_gh.api.visitors;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

public interface IDSSItemIdentifierVisitor {

    void visit(DSSProjectIdentifier identifier);

    void visit(DSSDatasetIdentifier identifier);

    void visit(DSSBundleIdentifier identifier);

    void visit(DSSSavedModelIdentifier identifier);

    /**
     * Saved model versions have an overload separate from saved models, so the two levels can be
     * handled independently.
     */
    void visit(DSSSavedModelVersionIdentifier identifier);

    void visit(DSSAPIDeployerInfraIdentifier identifier);

    void visit(DSSAPIDeployerDeploymentIdentifier identifier);

    void visit(DSSProjectDeployerInfraIdentifier identifier);

    void visit(DSSProjectDeployerDeploymentIdentifier identifier);
}
