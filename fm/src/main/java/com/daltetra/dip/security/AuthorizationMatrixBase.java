/*
 * Holds one list of booleans per global permission, from admin status to feature-store management,
 * as public fields. Each list starts empty, and this class does not fix what a position within a
 * list means.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationMatrixBase {
    public List<Boolean> admin = new ArrayList<Boolean>(); // is a global admin
    /**
     * Every field is a public mutable list that callers add to directly; a fresh instance has
     * empty lists rather than nulls, so size checks need no null guard.
     */
    public List<Boolean> mayCreateProjects = new ArrayList<Boolean>();
    public List<Boolean> mayCreateWorkspaces = new ArrayList<Boolean>();
    public List<Boolean> mayShareToWorkspaces = new ArrayList<Boolean>();
    public List<Boolean> mayCreateDataCollections = new ArrayList<Boolean>();
    public List<Boolean> mayPublishToDataCollections = new ArrayList<Boolean>();
    public List<Boolean> mayCreateCodeEnvs = new ArrayList<Boolean>();
    public List<Boolean> mayManageCodeEnvs = new ArrayList<Boolean>();
    public List<Boolean> mayCreateClusters = new ArrayList<Boolean>();
    public List<Boolean> mayManageClusters = new ArrayList<Boolean>();
    public List<Boolean> mayCreateCodeStudioTemplates = new ArrayList<Boolean>();
    public List<Boolean> mayManageCodeStudioTemplates = new ArrayList<Boolean>();
    public List<Boolean> mayDevelopPlugins = new ArrayList<Boolean>();
    public List<Boolean> mayEditLibFolders = new ArrayList<Boolean>();
    public List<Boolean> mayManageUDM = new ArrayList<Boolean>();
    public List<Boolean> mayWriteUnsafeCode = new ArrayList<Boolean>();
    public List<Boolean> mayWriteSafeCode = new ArrayList<Boolean>();
    public List<Boolean> mayCreateAuthenticatedConnections = new ArrayList<Boolean>();
    public List<Boolean> mayCreatePublishedAPIServices = new ArrayList<Boolean>();
    public List<Boolean> mayCreatePublishedProjects = new ArrayList<Boolean>();
    public List<Boolean> mayWriteInRootProjectFolder = new ArrayList<Boolean>();
    public List<Boolean> mayCreateActiveWebContent = new ArrayList<Boolean>();
    public List<Boolean> mayManageFeatureStore = new ArrayList<Boolean>();
}
