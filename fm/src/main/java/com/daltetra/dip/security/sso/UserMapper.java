/*
 * Applies a supplier's login remapping rules. The rule list is read once, at construction, from
 * the settings; the patterns are compiled again on every call.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Rewrites a login given by an identity provider with the first remapping rule that matches it as
 * a whole. A login no rule matches is kept.
 */
public class UserMapper {
    private final List<UserRemappingRule> rules;

    public UserMapper(UserSupplierSettings settings) {
        this.rules = settings.getUserRemappingRules();
    }

    public String remapProvidedLogin(String login) {
        // A null login or a null rule list returns the input unchanged.
        if (login == null || rules == null) {
            return login;
        }
        for (UserRemappingRule rule : rules) {
            if (StringUtils.isBlank(rule.ruleFrom)) {
                continue;
            }
            // An invalid expression throws PatternSyntaxException here, for every login that
            // reaches this rule.
            Matcher m = Pattern.compile(rule.ruleFrom).matcher(login);
            if (m.matches()) {
                return m.replaceAll(StringUtils.defaultString(rule.mappingTo));
            }
        }
        return login;
    }
}
