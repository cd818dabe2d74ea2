package com.daltetra.fm.server.security;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SessionRevocationAuditHelper;
import com.daltetra.dip.security.auth.SessionRevocationReasonRegistry;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.fm.model.db.FMUserSession;

import jakarta.persistence.EntityManager;

import org.jspecify.annotations.NonNull;

/**
 * Revokes a FM user session: records the revocation reason, emits the audit event
 * and removes the session through the given {@link EntityManager}.
 * Package-private.
 */
final class FMUserSessionRevocationHelper {
    /**
     * Callers must already have a transaction open. This method only calls remove on the given
     * EntityManager and never commits.
     */
    static void revokeSession_T(
            @NonNull EntityManager entityManager,
            @NonNull AuditTrailService auditTrailService,
            @NonNull FMUserSession session,
            SessionRevokedException.@NonNull Reason reason) {
        // The reason is recorded against the access token and the audit event is emitted before
        // the entity is removed, while the session and its user are still readable.
        SessionRevocationReasonRegistry.mark(session.getAccessToken(), reason);
        SessionRevocationAuditHelper.emit(auditTrailService, reason, session.getUser().getLogin());
        entityManager.remove(session);
    }
}
