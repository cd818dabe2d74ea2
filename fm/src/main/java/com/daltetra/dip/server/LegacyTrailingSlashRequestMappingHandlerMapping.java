/*
 * A RequestMappingHandlerMapping whose only change is turning trailing-slash matching back on at
 * construction.
 */
package com.daltetra.dip.server;

import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Request mappings that also match with a trailing slash ("/api/ping/" as "/api/ping"), as before
 * Spring 6 turned that off by default.
 */
public class LegacyTrailingSlashRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    /**
     * setUseTrailingSlashMatch is deprecated; the suppression covers only that warning.
     */
    @SuppressWarnings("deprecation")
    public LegacyTrailingSlashRequestMappingHandlerMapping() {
        setUseTrailingSlashMatch(true);
    }
}
