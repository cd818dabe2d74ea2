/*
 * Keeps tickets in memory in a map keyed by their secret and guarded by this object's monitor.
 * createTicket generates a secret with SecretKeyGenerator.generate(64), and createTicketWithSecret
 * builds and stores the ticket. getTicket finds a ticket by its exact secret and refreshes its
 * user when refreshableAuthCtx allows it. expireTicket removes a ticket and then expires the
 * tickets it obtained using cookies.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BackendAPITicketService extends AbstractAPITicketService {

    /**
     * Every read and write of this plain HashMap happens while holding this object's lock. A
     * ticket created with a secret that is already stored replaces the earlier ticket.
     */
    private Map<String, Ticket> tickets = Maps.newHashMap();

    @Override
    public Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
        String secret = SecretKeyGenerator.generate(64);
        return createTicketWithSecret(authCtx, description, payload, secret);
    }

    /**
     * Registers a ticket whose secret is already known
     */
    public ExpirableTicket createExpirableTicketWithKnownSecret(AuthCtx authCtx, String description, Object payload, String secret) {
        return new ExpirableTicket(createTicketWithSecret(authCtx, description, payload, secret));
    }

    private synchronized Ticket createTicketWithSecret(AuthCtx authCtx, String description, Object payload, String secret) {
        // The id joins the description, an underscore and the output of generate(12), so
        // "notebook" gives "notebook_" followed by that suffix.
        Ticket t = new Ticket().withId(description + "_" + SecretKeyGenerator.generate(12)).withSecret(secret).withUser(authCtx).withDescription(description).withPayload(payload);
        logger.infoV("Creating API ticket for %s on behalf of %s id=%s", description, authCtx.getIdentifier(), t.getId());
        tickets.put(secret, t);
        return t;
    }

    @Override
    public Ticket getSingleTicket() {
        return null;
    }

    @Override
    public Ticket getTicket(String ticketSecret) throws IOException, DKUSecurityException {
        Ticket t;
        synchronized (this) {
            t = tickets.get(ticketSecret);
        }
        // The refresh runs outside the lock and overwrites the stored user, so later lookups see
        // the refreshed context. An unknown secret returns null.
        if (t != null && t.refreshableAuthCtx)
            t.user = t.user.refresh();
        return t;
    }

    @Override
    public AuthCtx getTicketUser(String ticketSecret) throws IOException, DKUSecurityException {
        Ticket t = getTicket(ticketSecret);
        // Returns a deep copy of the user with a "ticket:<description>" via entry, so callers
        // never change the stored context.
        return t == null ? null : t.getViaAuthCtx();
    }

    @Override
    public synchronized void expireTicket(Ticket t) {
        // Removal uses the secret of the ticket passed in, so expiring the same ticket twice only
        // logs a warning on the second call.
        Ticket removedTicket = tickets.remove(t.getSecret());
        if(removedTicket == null){
            logger.warn("Ticket not listed anymore. Expiring the same ticket several times?");
        }else {
            String name = "????";
            if (removedTicket.getViaAuthCtx() != null) {
                name = removedTicket.getViaAuthCtx().getIdentifier();
            } else if(removedTicket.getKey() != null) {
                name = removedTicket.getKey().label;
            }
            logger.infoV("Destroying API ticket for %s on behalf of %s", removedTicket.getDescription(), name);
            // Each recursive call takes the same lock again, which Java monitors allow because
            // they are reentrant.
            for (Ticket proxyT : t.getTicketsObtainedUsingCookies().values()) {
                expireTicket(proxyT);
            }
        }
    }

    public synchronized List<Ticket> getAllActiveTickets() {
        // Returns a copy, so callers can iterate it without holding the lock while other threads
        // add or expire tickets.
        return Lists.newArrayList(tickets.values());
    }

    private static DKULogger logger = DKULogger.getLogger("dip.tickets");
}
