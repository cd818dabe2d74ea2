/*
 * Holds the string identifiers of the standard license offers as public constants, grouped by
 * offer family and tier. The class has no state or behavior; other code compares license data
 * against these values.
 */
package com.daltetra.dip.license;

/** Identifiers of licensing profiles offered as standard */
public class LicenseStandardOffers {
    /**
     * Custom offers: discover, business and enterprise tiers.
     */
    public static final String CUSTOM_DISCOVER_2021 = "custom-discover-2021";
    public static final String CUSTOM_BUSINESS_2021 = "custom-business-2021";
    public static final String CUSTOM_ENTERPRISE_2021 = "custom-enterprise-2021";

    public static final String CLOUDSTACKS_DISCOVER_2021 = "cloudstacks-discover-2021";
    public static final String CLOUDSTACKS_BUSINESS_2021 = "cloudstacks-business-2021";
    public static final String CLOUDSTACKS_ENTERPRISE_2021 = "cloudstacks-enterprise-2021";

    /**
     * The online family defines only discover and business tiers, with no enterprise id.
     */
    public static final String ONLINE_DISCOVER_FY2023_1 = "online-discover-fy2023-1";
    public static final String ONLINE_BUSINESS_FY2023_1 = "online-business-fy2023-1";

    public static final String DISCOVER_FY2023_1 = "discover-fy2023-1";
    public static final String BUSINESS_FY2023_1 = "business-fy2023-1";
    public static final String ENTERPRISE_FY2023_1 = "enterprise-fy2023-1";

    /**
     * These ids are used exactly as written, since matching is against these literal strings.
     */
    public static final String CLOUDSTACKS_ONLY_DISCOVER_FY2023_1 = "cloustacks-discover-fy2023-1";
    public static final String CLOUDSTACKS_ONLY_BUSINESS_FY2023_1 = "cloudstacks-business-fy2023-1";
    public static final String CLOUDSTACKS_ONLY_ENTERPRISE_FY2023_1 = "cloudstacks-enterprise-fy2023-1";

    /**
     * This group names offers by product scope instead of discover, business or enterprise tiers.
     */
    public static final String DATA_ANALYTICS_FOUNDATION_FY2025_1 = "data-analytics-foundation-fy2025-1";
    public static final String DATA_ANALYTICS_FY2025_1 = "data-analytics-fy2025-1";
    public static final String AIML_FY2025_1 = "ai-ml-fy2025-1";
    public static final String ENTERPRISE_AI_FY2025_1 = "enterprise-ai-fy2025-1";
}
