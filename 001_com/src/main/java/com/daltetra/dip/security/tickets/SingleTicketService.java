/*
 * Holds at most one ticket, which setTicket sets and clearTicket or close drops. Lookups compare
 * the given secret with the held ticket's secret and throw IllegalArgumentException when no ticket
 * is held. createTicket builds nothing and returns the held ticket, or null if none is set.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.Closeable;

/** A ticket service that only manages a single ticket, which is either set or not. */
public class SingleTicketService extends AbstractAPITicketService implements Closeable {

	private Ticket ticket;

	@Override
	public Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
		return ticket;
	}

	@Override
	public Ticket getTicket(String ticketSecret) {
		Ticket singleTicket = getSingleTicket();
		// A null ticketSecret makes equals return false, so the method returns null. A held ticket
		// whose own secret is null throws NullPointerException here.
		if(singleTicket.getSecret().equals(ticketSecret)){
			return singleTicket;
		}else{
			return null;
		}
	}

	/** Throws if there is no ticket. */
	public Ticket getSingleTicket() {
		if(ticket == null)
			throw new IllegalArgumentException("No API ticket available, or service has been decommissioned");
		return ticket;
	}

	@Override
	public AuthCtx getTicketUser(String ticketSecret) {
		Ticket singleTicket = getSingleTicket();
		if(singleTicket.getSecret().equals(ticketSecret)){
			return singleTicket.getViaAuthCtx();
		}else{
			return null;
		}
	}

	@Override
	public void expireTicket(Ticket t) {
		// No-op: the single ticket is only removed by clearTicket or close
	}

	@Override
	public void close() {
		this.ticket = null;
	}

	protected final void setTicket(AuthCtx authContext, String ticketSecret, String description) {
		// Replaces any held ticket without setting an id, key or payload, and refreshableAuthCtx
		// keeps its default of true.
		this.ticket = new Ticket().withSecret(ticketSecret).withDescription(description).withUser(authContext);
	}

	public void setTicket(AuthCtx authContext,  String ticketSecret) {
		logger.infoV("Setting single API ticket in auth context: %s", authContext.getIdentifier());

		// Every ticket set through this overload has the description "remoteFuture", so
		// getViaAuthCtx adds the via entry "ticket:remoteFuture".
		this.setTicket(authContext, ticketSecret, "remoteFuture");
	}

	public void clearTicket() {
		logger.infoV("Clearing single API ticket");
		if (ticket == null) {
			logger.info("Ticket has already been cleared, or was never set.");
		} else {
			this.ticket = null;
		}
	}


	private static final DKULogger logger = DKULogger.getLogger("dip.tickets.single");
}
