/*
 * Read-only configuration of a user supplier: whether and in what order it is asked, which groups
 * may log in, how source groups map to profiles, how logins are rewritten, and whether users are
 * created or updated at login or on demand.
 */
package com.daltetra.dip.security.auth;

import java.util.List;
import java.util.Set;

public interface UserSupplierSettings {
    boolean isEnabled();

    /**
     * Suppliers are asked from the lowest order to the highest.
     */
    Integer getOrder();

    UserSourceType getUserSourceType();

    /**
     * When not empty, only users in at least one of these source groups may log in.
     */
    Set<String> getAuthorizedGroups();

    String getDefaultUserProfile();

    List<GroupProfile> getProfileMappings();

    List<UserRemappingRule> getUserRemappingRules();

    boolean isUsersAutoProvisioningAtLoginTimeEnabled();

    boolean isUsersAutoSyncAtLoginTimeEnabled();

    boolean isOnDemandUsersSyncEnabled();

    boolean isOnDemandUsersProvisioningEnabled();
}
