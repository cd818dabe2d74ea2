package com.daltetra.fm.model.settings;

/**
 * Define how the SaaS accounts are managed.
 * 
 * MONOTENANT = 1 permanent installation for a tenant. Not need of account anymore 
 * MULTITENANT = multiple tenants / accounts
 */
public enum FMTenancy {
    /**
     * FMSettings defaults to MONOTENANT, which uses the fixed "main" tenant and account ids.
     */
    MONOTENANT, MULTITENANT
}
