/*
 * Mutable data holder for one artifact's governance state, with public fields and no behavior of
 * its own.
 */
package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

public class GovernanceStatus {

	public String governArtifactId;
	public String governArtifactName;
	public boolean synced;
	public boolean governed;
	/**
	 * Starts as an empty list rather than null, so callers can add comments straight away.
	 */
	public List<GovernanceComment> governanceComments = new ArrayList<>();
	public ValidationStatus validationStatus;
	public ProductionStatus productionStatus;

}
