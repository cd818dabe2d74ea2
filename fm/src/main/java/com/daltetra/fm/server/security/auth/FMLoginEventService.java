/*
 * Records login outcomes in the audit trail. A failed login emits a "login-failure" event with the
 * login that was attempted. Password, SSO and no-login successes each emit a "login-success" event
 * with the user's login, and logout records nothing.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMLoginEventService implements DkuLoginEventService {

    private final AuditTrailService auditTrailService;

    @Autowired
    public FMLoginEventService(AuditTrailService auditTrailService) {
        this.auditTrailService = auditTrailService;
    }

    @Override
    public void onLoginError(String dkuUserLoginCandidate) {
        auditTrailService.generic("login-failure")
                .with("login", dkuUserLoginCandidate)
                .emit();
    }

    @Override
    public void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser dkuUser) {
        onLoginSuccess(dkuUser);
    }

    @Override
    public void onSSOLoginSuccess(DkuUser dkuUser) {
        onLoginSuccess(dkuUser);
    }

    /**
     * Emits the same login-success event as the password and SSO paths.
     */
    public void onNoLoginLoginSuccess(DkuUser dkuUser) {
        auditTrailService.generic("login-success")
                .with("login", dkuUser.getLogin())
                .emit();
    }

    @Override
    public void onLogout(AuthCtx user) {
        // No op
    }

    private void onLoginSuccess(DkuUser dkuUser) {
        auditTrailService.generic("login-success")
                .with("login", dkuUser.getLogin())
                .emit();
    }
}
