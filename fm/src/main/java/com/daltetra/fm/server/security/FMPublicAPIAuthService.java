/*
 * Authenticates HTTP Basic requests against stored personal API keys, using the Basic login as the
 * key id and the password as its secret. A match yields a user context built the same way as for
 * the UI, but with no access token.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.HTTPClientBaseUtils;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMPublicAPIAuthService  {
    @Autowired
    private DatabaseAccessService dbService;

    public FMAuthCtx getUserMandatory(HttpServletRequest req) throws DKUSecurityException, CodedException {
        HTTPClientBaseUtils.LoginPassword lp = HTTPClientBaseUtils.decodeAuth(req);
        if (lp == null) {
            throw new DKUSecurityException("Not authenticated");
        }

        FMPersonalAPIKey pak = dbService.getSingleResult(FMPersonalAPIKey.class, "SELECT pak from fmpersonalapikey pak WHERE pak.keyId = ?1", lp.login);
        // An unknown key id and a wrong secret both end in the same "Not authenticated" error.
        if (pak != null && pak.verifySecret(lp.password)) {
            return FMAuthCtx.forUserFromUI(pak.getUser(), null);
        }

        throw new DKUSecurityException("Not authenticated");
    }

}
