/*
 * Mutable holder filled from a directory group entry; its fields start null.
 */
package com.daltetra.dip.security.ldap;

import java.util.Set;

/**
 * A group entry read from the directory, with the values of its membership attribute.
 */
public class LdapGroup {
    public String name;
    public Set<String> members;
}
