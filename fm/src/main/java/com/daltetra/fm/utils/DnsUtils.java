package com.daltetra.fm.utils;

import com.google.common.base.Joiner;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DnsUtils {
    private static final Pattern DNS_UNSAFE_CHARACTERS = Pattern.compile("[^0-9a-zA-Z\\-]");
    private static final int MAX_DNS_LABEL_LENGTH = 63;
    private static final int MAX_DOMAIN_LENGTH = 253;

    /**
     * Maps an arbitrary string to a lowercase DNS prefix that respects these
     * constraints:
     *
     * <ol>
     * <li>Only a-z, A-Z, 0-9, and '-'</li>
     * <li>Must begin with a letter or number</li>
     * <li>Must end with a letter or number</li>
     * <li>DNS names must be less than or equal to 63 characters</li>
     * <li>DNS subdomains must be less than or equal to 253 characters</li>
     * </ol>
     *
     * We only return DNS prefixes that could be used when joined to these
     * {@code domainLabels}.
     */
    public static String safeDnsPrefix(String subdomain, String... domainLabels) {
        final String domain = Joiner.on(".").join(domainLabels);
        // Accents are stripped first so "ô" keeps its base letter instead of becoming '-'; e.g.
        // "My_Hôst" gives "My-Host".
        String host = DNS_UNSAFE_CHARACTERS.matcher(StringUtils.stripAccents(subdomain)).replaceAll("-");
        // Leading hyphens can come from replaced characters, e.g. "_web" gives "-web".
        while (host.startsWith("-"))
            host = host.substring(1);

        if (host.length() > MAX_DNS_LABEL_LENGTH)
            host = host.substring(0, MAX_DNS_LABEL_LENGTH);

        // Leaves room for the domain and the joining dot: a 200-character domain caps the host at
        // 52. A 252-character domain leaves none, so the host is rejected below.
        if (host.length() > MAX_DOMAIN_LENGTH - domain.length() - 1) {
            host = host.substring(0, MAX_DOMAIN_LENGTH - domain.length() - 1);
        }

        // Trimmed after truncation, since a cut can end on a hyphen.
        while (host.endsWith("-"))
            host = host.substring(0, host.length() - 1);

        // Input with no letters or digits, such as "__" or "", ends here.
        if (host.isEmpty())
            throw new IllegalArgumentException("Unable to derive a safe DNS name from the supplied hostname: " + subdomain);
        // Locale.ROOT keeps casing independent of the default locale.
        return host.toLowerCase(Locale.ROOT);
    }

    public static String safeDnsName(String subdomain, String... domainLabels) {
        final String domain = Joiner.on(".").join(domainLabels);
        return (safeDnsPrefix(subdomain, domainLabels) + "." + domain).toLowerCase(Locale.ROOT);
    }

    public static String relativeSafeDnsName(String subdomain, String... domainLabels) {
        String dnsName = safeDnsName(subdomain, domainLabels);
        // With no domain labels the joined domain is empty and safeDnsName ends in "."; e.g.
        // "host" becomes "host." and this returns "host".
        if (dnsName.endsWith("."))
            return dnsName.substring(0, dnsName.length() - 1);
        return dnsName;
    }
}
