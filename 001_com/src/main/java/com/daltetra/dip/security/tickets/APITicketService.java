package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for ticket stores. Each implementation decides how secrets map to tickets and how long
 * tickets live.
 */
public abstract class APITicketService {

    /**
     * Mutable ticket built by chaining the withXXX setters. creationTime is taken when the object
     * is constructed, not when it is registered.
     */
    public static class Ticket {
        public String secret;
        public String description;
        public String id;
        public long creationTime = System.currentTimeMillis();
        protected AuthCtx user;
        /**
         * When true, lookups in BackendAPITicketService replace user with a refreshed context on
         * each access.
         */
        public boolean refreshableAuthCtx = true;
        public PublicAPIKey key;
        public Object payload;

        public Map<String, String> metadata = new HashMap<>();
        public ComputeResourceUsageContext cruContext;

        /**
         * Set on a ticket once another ticket registers it through withTicketObtainedUsingCookies.
         * Such a ticket then refuses to register tickets of its own.
         */
        private boolean isProxied;
        /**
         * Keyed by auth context. Registering a second ticket for an equal key replaces the first.
         */
        public Map<AuthCtx, Ticket> obtainedUsingCookies = Maps.newHashMap();

        // Just a getter, not a withXXX
        public String getSecret() {
            return secret;
        }

        public String getDescription() {
            return description;
        }

        public AuthCtx getOriginalUser() {
            return user;
        }

        public PublicAPIKey getKey() {
            return key;
        }

        public Object getPayload() {
            return payload;
        }

        public String getId() {
            return id;
        }

        public Map<AuthCtx, Ticket> getTicketsObtainedUsingCookies() {
            return obtainedUsingCookies;
        }

        public Ticket withSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Ticket withDescription(String description) {
            this.description = description;
            return this;
        }

        public Ticket withUser(AuthCtx user) {
            this.user = user;
            return this;
        }

        public Ticket withKey(PublicAPIKey key) {
            this.key = key;
            return this;
        }

        public Ticket withPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        public Ticket withId(String id) {
            this.id = id;
            return this;
        }

        public Ticket withRefreshableAuthCtx(boolean refreshableAuthCtx) {
            this.refreshableAuthCtx = refreshableAuthCtx;
            return this;
        }

        /**
         * Works on a deep copy so the added via entry never alters the stored user. Fails with
         * NullPointerException if no user was set.
         */
        public AuthCtx getViaAuthCtx() {
            AuthCtx authCtx = this.getOriginalUser().deepCopy();
            authCtx.addVia("ticket:" + this.getDescription());
            return authCtx;
        }

        public Ticket withTicketObtainedUsingCookies(AuthCtx authCtx, Ticket ticket) throws DKUSecurityException {
            // A proxied ticket cannot itself obtain further tickets, so proxying is never chained

            if (this.isProxied)
                throw new DKUSecurityException("Cannot chain ticket proxying");

            // The check above is on this ticket, while the flag below is set on the registered
            // ticket. This keeps the chain one level deep.
            obtainedUsingCookies.put(authCtx, ticket);

            // Mark as proxy
            ticket.isProxied = true;

            return this;
        }
    }

    public static class TicketUsage implements AuthCtxUsage {
        private final AutoCloseable ctx;
        private final Ticket ticket;
        private final AuthCtx authCtx;

        protected TicketUsage(Ticket ticket) {
            this.ticket = ticket;
            // Only payloads implementing ContextAwareTicketPayload open a context. That context is
            // closed by close().
            if (ticket.getPayload() != null && ticket.getPayload() instanceof ContextAwareTicketPayload) {
                this.ctx = ((ContextAwareTicketPayload)ticket.getPayload()).openTicketContext();
            } else {
                this.ctx = null;
            }

            // Computed once, so the via context reflects the user as it was when the usage
            // started.
            this.authCtx = ticket.getViaAuthCtx();
        }

        /**
         * Shares the source usage's ticket context, so closing this usage closes that same
         * context.
         */
        public TicketUsage(TicketUsage ticketUsage, AuthCtx authCtx) {
            this.ticket = ticketUsage.ticket;
            this.ctx = ticketUsage.ctx;
            this.authCtx = authCtx;
        }

        @Override
        public void close() throws Exception {
            if (this.ctx != null) {
                this.ctx.close();
            }
        }

        public Ticket getTicket() {
            return ticket;
        }

        public AuthCtx getAuthCtx() { return authCtx; }

        /**
         * Returns the ticket itself, not the ticket's payload.
         */
        @Override
        public Object getPayload() {
            return ticket;
        }
    }

    /**
     * Inner class so that close() expires the ticket through the enclosing service. Meant for
     * try-with-resources.
     */
    public class ExpirableTicket implements AutoCloseable {
        private final Ticket t;

        public ExpirableTicket(Ticket t) {
            this.t = t;
        }

        public String getSecret() {
            return t.getSecret();
        }

        @Override
        public void close() {
            expireTicket(t);
        }
    }

    /** Create a ticket that is expired when the returned object is closed */
    public ExpirableTicket createExpiringTicket(AuthCtx authCtx, String description, Object payload) {
        // The ticket stays registered until close() is called on the returned object.
        return new ExpirableTicket(createTicket(authCtx, description, payload));
    }

    /** Look up a ticket by its secret */
    public abstract Ticket getTicket(String ticketSecret) throws IOException, DKUSecurityException;
    /** For single-ticket services, returns the ticket without needing to compare against a secret */
    public abstract Ticket getSingleTicket();

    /** Returns the auth context of the ticket with the given secret */
    public abstract AuthCtx getTicketAuthCtx(String ticketSecret) throws IOException, DKUSecurityException;

    /** Return the ticket object, for use inside a try-with-resources block */
    public abstract TicketUsage getAndUseTicket(String ticketSecret) throws IOException, DKUSecurityException;

    /** Return the ticket object, for use inside a try-with-resources block.
     * For single ticket services, returns the ticket without needing to compare against a secret. */
    public abstract TicketUsage getAndUseSingleTicket();

    /** Returns the user of the ticket with the given secret */
    public abstract AuthCtx getTicketUser(String ticketSecret) throws IOException, DKUSecurityException;

    /** Create a ticket that lasts until manually destroyed */
    public abstract Ticket createTicket(AuthCtx authCtx, String description, Object payload);
    /** Destroy a ticket */
    public abstract void expireTicket(Ticket t);

    // For abortFuture
    public abstract void registerFutureUsingTicket(Ticket ticket, FutureThreadBase<?> futureInfo);
    public abstract void deregisterFutureUsingTicket(Ticket ticket, FutureThreadBase<?> futureInfo);

    /**  Aborts given future if ticket is still active*/
    public abstract void abortFutureUsingTicket(Ticket ticket);


}
