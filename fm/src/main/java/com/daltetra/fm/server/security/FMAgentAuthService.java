/*
 * Authenticates calls from agents: the request's Bearer token must equal the agent secret stored
 * on the logical instance identified by tenant and instance id, and that instance is returned on
 * success. A missing or blank token fails with "Unauthenticated call". An unknown instance and a
 * wrong secret both fail with the same "Bad authentication" message, so the caller cannot tell
 * them apart, while the warning logs record which case occurred.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.HTTPClientBaseUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMAgentAuthService {

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.auth");
    @Autowired
    private DatabaseAccessService dbService;

    public LogicalInstance verifyAgentAuth(String tenantId, String instanceId, HttpServletRequest req) throws IOException, DKUSecurityException {
        String token = HTTPClientBaseUtils.decodeBearerAuth(req);
        if (token == null || StringUtils.isBlank(token)) {
            logger.warn("Could not authenticate agent query: no Bearer token received");
            throw new DKUSecurityException("Unauthenticated call");
        }


        // The lookup is scoped by both tenant and instance id, so an instance id that belongs to
        // another tenant finds nothing.
        LogicalInstance li = dbService.getSingleResult(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2", tenantId, instanceId);
        if (li == null) {
            logger.warnV("Could not find instance for tenant=%s instance=%s", tenantId, instanceId);
            throw new DKUSecurityException("Bad authentication");
        }
        if (!token.equals(li.getAgentSecret())) {
            logger.warnV("Invalid agent secret for tenant=%s instance=%s", tenantId, instanceId);
            throw new DKUSecurityException("Bad authentication");
        }

        return li;
    }
}
