/*
 * A mapping from a source group to a user profile. In a list of mappings, the first one whose
 * group matches wins.
 */
package com.daltetra.dip.security.auth;

/**
 * Users of the source group {@code group} get the user profile {@code profile}.
 */
public class GroupProfile {
    public String group;
    public String profile;
}
