/*
 * A static utility that cannot be instantiated; emit sends one generic audit event.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.audit.AuditTrailService;

/**
 * Writes a "session-revoked" event to the audit trail.
 */
public final class SessionRevocationAuditHelper {
    private SessionRevocationAuditHelper() {
    }

    public static void emit(AuditTrailService auditTrailService, SessionRevokedException.Reason reason, String login) {
        // The reason is written as its enum name, for example "USER_DISABLED", next to the login.
        auditTrailService.generic("session-revoked")
                .with("reason", reason.name())
                .with("login", login)
                .emit();
    }
}
