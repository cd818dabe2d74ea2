/*
 * Holds one login rewrite rule; UserMapper skips a blank ruleFrom and treats a null mappingTo as
 * empty.
 */
package com.daltetra.dip.security.auth;

/**
 * A login matching the regular expression {@code ruleFrom} as a whole is rewritten to
 * {@code mappingTo}, which may use the groups of the expression ($1...).
 */
public class UserRemappingRule {
    public String ruleFrom;
    public String mappingTo;
}
