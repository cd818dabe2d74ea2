/*
 * Contract for a source of user attributes: getUserAttributes looks up one identity, and the can*
 * flags tell whether on-demand sync and the bulk fetchUsers and fetchGroups calls are offered.
 */
package com.daltetra.dip.security.auth;

import java.util.Set;

/**
 * A source of user attributes (name, email, groups), for provisioning and syncing users.
 */
public interface UserSupplier {
    UserSupplierSettings getUserSupplierSettings();

    UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException, ServerAuthenticationFailure;

    String getDefaultProfile();

    boolean canSyncOnDemand();

    boolean canFetchUsers();

    boolean canFetchGroups();

    Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure;

    Set<String> fetchGroups() throws ServerAuthenticationFailure;
}
