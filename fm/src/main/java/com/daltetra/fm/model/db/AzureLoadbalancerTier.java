package com.daltetra.fm.model.db;

/**
 * Azure Application Gateway tiers. Only the v2 tiers are listed.
 */
public enum AzureLoadbalancerTier {
    STANDARD_V2, //Standard Application Gateway
    WAF_V2 //Standard Application Gateway With Web Application Firewall
}
