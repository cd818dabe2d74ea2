/*
 * Defines a publisher of ReflectedEvent objects: messages stamped with the local time that can
 * carry APIError details or a JSON payload, plus a rollbarIt flag passed through to publish.
 */
package com.daltetra.dip.reports;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface IReflectedEventsService {
    void publish(ReflectedEvent event) throws IOException;
    
    class ReflectedEvent {
        public ReflectedEvent() {
        }

        public ReflectedEvent(String message, boolean rollbarIt) {
            this.message = message;
            this.rollbarIt = rollbarIt;
        }

        /**
         * Wraps the throwable in an APIError and prefixes its message with the event message; for
         * example, "Load failed" and "timeout" give "Load failed: timeout".
         */
        public ReflectedEvent(String message, Throwable e, boolean rollbarIt) {
            this.message = message;
            this.exception = new APIError(e, true);
            this.exception.message = message + ": " + this.exception.message;
            this.rollbarIt = rollbarIt;
        }

        public ReflectedEvent(String message, JsonObject payload, boolean rollbarIt) {
            this.message = message;
            this.payload = payload;
            this.rollbarIt = rollbarIt;
        }
        
        /**
         * Both initializers run on every construction, so time is the moment of creation and
         * payload is an empty object rather than null unless a payload is supplied.
         */
        public String time = DKUDateUtils.isoFormatFileFriendlyLocalNow();
        public APIError exception; // Use APIError to carry the exception details
        public JsonObject payload = new JsonObject();
        public String message;
        public boolean rollbarIt;
    }
}
