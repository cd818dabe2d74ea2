/*
 * Groups three void checks, on user quota, LDAP use and permission changes, each of which takes
 * effect only through its implementation.
 */
package com.daltetra.dip.server.services.licensing;

/** Checks, against the licence, actions that the user and authentication services perform */
public interface DkuLicenseEnforcementService {
    void checkUsersOverQuota(String explanation);

    void checkLdapAllowed();

    void checkPermissionChangeIsValid();
}
