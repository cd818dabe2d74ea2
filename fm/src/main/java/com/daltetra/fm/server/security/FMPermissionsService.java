/*
 * Checks that a caller administers a tenant, switching on how the AuthCtx was obtained. Only
 * personal API keys and UI sessions can pass; configurable API keys and contexts with no source
 * end in an Error rather than an UnauthorizedException. checkOwnTenantAdmin accepts any non-blank
 * tenant on the context, while checkTenantAdmin also requires that tenant to equal the requested
 * tenant id. Both methods return normally only on success.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.fm.security.FMAuthCtx;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FMPermissionsService {

    public void checkOwnTenantAdmin(AuthCtx authCtx) throws Exception {
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL: {
                throw new Error("unreachable");
            }

            case NONE: {
                throw new Error("no permissions on this authctx");
            }

            case PERSONAL_API_KEY:
            case USER_FROM_UI: {
                // These two sources are handled as FMAuthCtx; any other AuthCtx subtype here would
                // raise ClassCastException.
                FMAuthCtx dic = (FMAuthCtx)authCtx;
                if (StringUtils.isBlank(dic.getTenantId())) {
                    throw new UnauthorizedException("Unauthorized", "bad-tenant");
                }
                if (!dic.getPermissions().isAdmin()) {
                    throw new UnauthorizedException("Unauthorized", "not-tenant-admin");
                }
                // else: all good !
                return;
            }

            default: throw new Error("unreachable");

        }


    }

    public void checkTenantAdmin(com.daltetra.dip.security.AuthCtx authCtx, String tenantId) throws Exception {
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
            case CONFIGURABLE_API_KEY_GLOBAL: {
                throw new Error("unreachable");
            }

            case NONE: {
                throw new Error("no permissions on this authctx");
            }

            case PERSONAL_API_KEY:
            case USER_FROM_UI: {
                FMAuthCtx dic = (FMAuthCtx)authCtx;
                // Blank is tested first, so a null tenant on the context fails with bad-tenant
                // rather than a NullPointerException. For example, context tenant "a" with
                // tenantId "b" also fails with bad-tenant, before admin rights are looked at.
                if (StringUtils.isBlank(dic.getTenantId()) || !dic.getTenantId().equals(tenantId)) {
                    throw new UnauthorizedException("Unauthorized", "bad-tenant");
                }
                if (!dic.getPermissions().isAdmin()) {
                    throw new UnauthorizedException("Unauthorized", "not-tenant-admin");
                }
                // else: all good !
                return;
            }

            default: throw new Error("unreachable");

        }

    }
}
