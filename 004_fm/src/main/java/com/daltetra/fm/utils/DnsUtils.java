package com.daltetra.fm.utils;

import com.google.common.base.Joiner;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DnsUtils {

    private static final Pattern DNS_UNSAFE_CHARACTERS = Pattern.compile("[^0-9a-zA-Z\\-]");
    private static final int MAX_DNS_LABEL_LENGTH = 64;

    // Maximum length of the full name (host label + "." + domain)
    private static final int MAX_CN_LENGTH = 64;

    /**
     * Converts the provided {@code hostname} to a DNS safe host label, and suffixes it with the provided
     * {@code domainLabels}.
     *
     * @param hostname     the initial hostname proposal
     * @param domainLabels the domain labels, which must already be safe for DNS
     * @return a safe, lower-cased DNS name
     */
    public static String safeDnsName(String hostname, String... domainLabels) {
        // With no domainLabels the suffix is empty, so the result ends in "." (see
        // relativeSafeDnsName).
        String dnsSuffix = Joiner.on(".").join(domainLabels);

        // StringUtils.stripAccents to handle accents: spécial_temp -> special_temp
        String safeName = DNS_UNSAFE_CHARACTERS.matcher(StringUtils.stripAccents(hostname)).replaceAll("-");
        while (safeName.startsWith("-")) { // not allowed to start a label with hyphen
            safeName = safeName.substring(1);
        }

        // An over-long label is cut to MAX_DNS_LABEL_LENGTH - 1, i.e. 63 characters.
        if (safeName.length() > MAX_DNS_LABEL_LENGTH) {
            safeName = safeName.substring(0, MAX_DNS_LABEL_LENGTH - 1);
        }

        // If needed, reduces the host label length so that (safeName + "." + dnsSuffix) is <= MAX_CN_LENGTH characters
        if (safeName.length() > MAX_CN_LENGTH - dnsSuffix.length()) {
            safeName = safeName.substring(0, MAX_CN_LENGTH - dnsSuffix.length() - 1);
        }

        // Removes any trailing hyphens
        while (safeName.endsWith("-")) {
            safeName = safeName.substring(0, safeName.length() - 1);
        }

        // Reached when the hostname holds no letter or digit, e.g. "___" becomes "---" and is
        // stripped to nothing.
        if (safeName.isEmpty()) {
            throw new IllegalArgumentException("Unable to derive a safe DNS name from the supplied hostname: " + hostname);
        }

        safeName = safeName + "." + dnsSuffix;
        // Locale.ROOT keeps lowercasing independent of the default locale. The suffix is
        // lowercased too.
        return safeName.toLowerCase(Locale.ROOT);
    }

    /**
     * Drops one trailing dot, e.g. with no domain labels "My_Host" gives "my-host." and then
     * "my-host".
     */
    public static String relativeSafeDnsName(String hostname, String... domainLabels) {
        String dnsName = safeDnsName(hostname, domainLabels);
        if (dnsName.endsWith(".")) {
            return dnsName.substring(0, dnsName.length() - 1);
        }
        return dnsName;
    }

}
