/*
 * Spring service that gives code a single entry point for audit events: it builds
 * EmittableAuditObj instances, and emit adds context to the payload, hands the object to an
 * AuditDispatcher and then records it in the buffer service. The dispatcher is created in init
 * from the settings provider and can be rebuilt through reconfigure. emit and reconfigure need
 * init to have run, because a skipped init leaves the dispatcher null.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {

    @Autowired
    private IAuditTrailBufferService bufferService;

    @Autowired
    private AuditTrailSettingsProvider settingsProvider;

    private AuditDispatcher dispatcher;

    @VisibleForTesting
    public static final TestFlag skipInit = new TestFlag();

    @PostConstruct
    public void init() throws Exception {
        if (skipInit.isActivated()) return;
        AuditTrailSettings settings = settingsProvider.get();
        dispatcher = new AuditDispatcher(settings);
    }

    public void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        dispatcher.reconfigure(newSettings);
    }

    /**
     * Context is filled in first so the dispatcher and the buffer both see the same enriched
     * payload object.
     */
    public void emit(AuditObj obj) {
        AuditContextBase.fillWithContext(obj.get());
        dispatcher.dispatch(obj);
        bufferService.add(obj.topic, obj.get());
    }

    /**
     * Unlike generic and failure, this sets a routing key chosen by the caller.
     */
    public EmittableAuditObj emittable(String topic, String routingKey) {
        EmittableAuditObj ret = new EmittableAuditObj(topic);
        ret.routingKey = routingKey;
        return ret;
    }

    /**
     * Topic "generic" with no routing key, so dispatch treats it as routed nowhere and only
     * targets with routing-key filtering ALL receive it.
     */
    public EmittableAuditObj generic(String type) {
        return new EmittableAuditObj("generic").with("msgType", type);
    }

    private EmittableAuditObj authFail(String type, String auditRoutingKey) {
        return new EmittableAuditObj("authfail", auditRoutingKey).with("msgType", type);
    }

    /**
     * t must be non-null; errorType uses the canonical class name, whereas the exception audits
     * below use the simple name.
     */
    public EmittableAuditObj failure(String type, Throwable t) {
        return new EmittableAuditObj("generic-failure").with("msgType", type).with("result", "failure")
                .with("errorType", t.getClass().getCanonicalName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(t));
    }

    /**
     * An inner, non-static class, so emit can reach the enclosing service; the overrides narrow
     * the return type so a chain keeps access to emit. without is not overridden, so a chain
     * through it returns a plain AuditObj.
     */
    public class EmittableAuditObj extends AuditObj {
        public EmittableAuditObj(String topic) {
            super(topic);
        }
        public EmittableAuditObj(String topic, String auditRoutingKey) {
            super(topic);
            this.routingKey = auditRoutingKey;
        }

        @Override
        public EmittableAuditObj with(String key, String val) {
            super.with(key, val);
            return this;
        }

        @Override
        public EmittableAuditObj with(String key, Number val) {
            super.with(key, val);
            return this;
        }

        @Override
        public EmittableAuditObj with(String key, boolean val) {
            super.with(key, val);
            return this;
        }

        @Override
        public EmittableAuditObj with(String key, JsonObject val) {
            super.with(key, val);
            return this;
        }

        @Override
        public EmittableAuditObj withAll(JsonObject other) {
            super.withAll(other);
            return this;
        }

        public void emit() {
            AuditTrailService.this.emit(this);
        }
    }

    /**
     * withAll runs last, so payload keys named errorType or errorMsg overwrite the values set just
     * before it.
     */
    public void auditUnauthorizedException(UnauthorizedException ee, String auditRoutingKey) {
        authFail(ee.getType(), auditRoutingKey).with("errorType", ee.getClass().getSimpleName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(ee)).withAll(ee.getPayload()).emit();
    }

    public void auditNotAuthenticatedException(NotAuthenticatedException ee, String auditRoutingKey) {
        authFail(ee.getType(), auditRoutingKey).with("errorType", ee.getClass().getSimpleName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(ee)).withAll(ee.getPayload()).emit();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.service");
}
