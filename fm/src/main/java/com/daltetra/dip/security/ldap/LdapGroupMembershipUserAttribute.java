/*
 * Chooses which form of a user's DN is compared with group member lists: getValue gives the bare
 * value and getKeyAndValue a prefixed form, and the listing code accepts either one.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum LdapGroupMembershipUserAttribute {
    UID {
        @Override
        public String getValue(LdapUser ldapUser) {
            // Yields a value only when the DN's first RDN has type uid, compared
            // case-insensitively; any other DN gives null.
            return ldapUser.dn.getRdn().getNormType().equalsIgnoreCase("uid") ? ldapUser.dn.getRdn().getNormValue() : null;
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            return "uid=" + getValue(ldapUser);
        }
    },
    CN {
        @Override
        public String getValue(LdapUser ldapUser) {
            // Same rule as UID, but for a first RDN of type cn.
            return ldapUser.dn.getRdn().getNormType().equalsIgnoreCase("cn") ? ldapUser.dn.getRdn().getNormValue() : null;
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            return "cn=" + getValue(ldapUser);
        }
    },
    DN {
        @Override
        public String getValue(LdapUser ldapUser) {
            // Both methods return the full DN string, so this mode never yields null.
            return ldapUser.dn.toString();
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            return ldapUser.dn.toString();
        }
    };

    public abstract String getValue(LdapUser ldapUser);
    public abstract String getKeyAndValue(LdapUser ldapUser);
}
