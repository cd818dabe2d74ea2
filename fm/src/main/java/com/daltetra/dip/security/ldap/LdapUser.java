/*
 * Mutable holder for a directory user entry, keeping its distinguished name next to the attributes
 * read; fields start null.
 */
package com.daltetra.dip.security.ldap;

import java.util.Set;

import org.apache.directory.api.ldap.model.name.Dn;

/**
 * A user entry read from the directory.
 */
public class LdapUser {
    public Dn dn;
    public String username;
    public String displayName;
    public String email;
    public Set<String> groups;
}
