/*
 * Abstract root of the item identifier hierarchy. Each concrete subclass implements accept to hand
 * itself to a visitor. The PolyJSON annotation pairs each subclass with its NAME string.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Each entry ties a class to its NAME constant, so renaming a NAME changes the tag tied to that
 * class, and a subclass without an entry is absent from this list.
 */
@PolyJSON({
        @Mapping(value = DSSProjectIdentifier.class, type = DSSProjectIdentifier.NAME),
        @Mapping(value = DSSBundleIdentifier.class, type = DSSBundleIdentifier.NAME),
        @Mapping(value = DSSDatasetIdentifier.class, type = DSSDatasetIdentifier.NAME),
        @Mapping(value = DSSSavedModelIdentifier.class, type = DSSSavedModelIdentifier.NAME),
        @Mapping(value = DSSSavedModelVersionIdentifier.class, type = DSSSavedModelVersionIdentifier.NAME),
        @Mapping(value = DSSProjectDeployerInfraIdentifier.class, type = DSSProjectDeployerInfraIdentifier.NAME),
        @Mapping(value = DSSProjectDeployerDeploymentIdentifier.class, type = DSSProjectDeployerDeploymentIdentifier.NAME),
        @Mapping(value = DSSAPIDeployerInfraIdentifier.class, type = DSSAPIDeployerInfraIdentifier.NAME),
        @Mapping(value = DSSAPIDeployerDeploymentIdentifier.class, type = DSSAPIDeployerDeploymentIdentifier.NAME)
})
public abstract class DSSItemIdentifier {

    // Java picks the visit overload at compile time from the static type of this, so each subclass
    // overrides accept with its own one-line body to reach its own case.
    public abstract void accept(IDSSItemIdentifierVisitor visitor);
}
