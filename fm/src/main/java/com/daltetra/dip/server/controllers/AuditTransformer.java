/*
 * Hook that edits an audit object in place before it is emitted; NoopTransformer, the AuditedCall
 * default, leaves it unchanged.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditObj;

/**
 * Changes the audit event of an AuditedCall before it is emitted. Implementations need a public
 * no-arg constructor.
 */
public interface AuditTransformer {
    void transform(AuditObj obj);

    class NoopTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
        }
    }
}
