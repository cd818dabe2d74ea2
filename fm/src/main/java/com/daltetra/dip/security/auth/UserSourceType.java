/*
 * Lists the kinds of user source, each with a fixed default rank.
 */
package com.daltetra.dip.security.auth;

/**
 * Where a user comes from. The default order ranks sources whose settings give no explicit order:
 * lower is tried first.
 */
public enum UserSourceType {
    /**
     * Declaration order is not rank order: sorted by rank, LDAP (10) and the others up to CUSTOM
     * (40) come before LOCAL_NO_AUTH (60).
     */
    LOCAL(0),
    LOCAL_NO_AUTH(60),
    LDAP(10),
    SAAS(70),
    AZURE_AD(20),
    PAM(30),
    CUSTOM(40);

    private final int defaultOrder;

    UserSourceType(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public int getDefaultOrder() {
        return defaultOrder;
    }
}
