/*
 * Decides whether a named feature is on, from an environment variable, a
 * dku.feature.<name>.enabled parameter or a built-in default set, and lists the enabled features.
 */
package com.daltetra.dip;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureFlags {
    public static final String APINODE_CODEENVS_GLOBAL_CACHE = "apinode_codeenvs_global_cache";

    public static Set<String> DEFAULT_ENABLED_FEATURE_FLAGS = Sets.newHashSet("llmCoreSupport", "llmRAGSupport", "aiExplain", "aiPrepare", "ui-i18n");

    public static boolean isEnabled(String name) {
        // Any value of DKU_<name>, even "false" or empty, turns the flag on and skips the
        // parameter lookup.
        if(System.getenv("DKU_" + name) != null) {
            return true;
        }

        boolean defaultValue = DEFAULT_ENABLED_FEATURE_FLAGS.contains(name);
        return DKUApp.getParams().getBoolParam("dku.feature." + name + ".enabled", defaultValue);
    }

    public static List<String> listEnabled() {
        Set<String> l = new HashSet<>();
        l.addAll(DEFAULT_ENABLED_FEATURE_FLAGS);

        // listEnabled ignores environment variables; for key dku.feature.aiExplain.enabled group 1
        // is aiExplain, and values other than true or false, in any letter case, leave the set
        // unchanged.
        Pattern featureFlagPattern = Pattern.compile("dku\\.feature\\.(.*)\\.enabled");
        for(Map.Entry<String, String> kv : DKUApp.getParams().getAll().entrySet()) {
            Matcher featureFlagMatcher = featureFlagPattern.matcher(kv.getKey());
            if(featureFlagMatcher.matches() && "true".equalsIgnoreCase(kv.getValue())) {
                l.add(featureFlagMatcher.group(1));
            } else if (featureFlagMatcher.matches() && "false".equalsIgnoreCase(kv.getValue())) {
                l.remove(featureFlagMatcher.group(1));
            }
        }
        return Lists.newArrayList(l);
    }
}
