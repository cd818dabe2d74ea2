/*
 * Resolves the API ticket carried in the X-DKU-APITicket request header through APITicketService,
 * either as a ticket usage or as an auth context. The plain getters pass on whatever the ticket
 * service returns for the header, including for a missing header. The "Mand" variants and
 * failIfNoTicket turn a null result into a SecurityException. When the X-DKU-CallOrigin header is
 * "notebook", that exception's message also tells the user to force reload the notebook.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketAuthService {
	/**
	 * Shared prefix of the failure messages thrown by both mandatory variants below.
	 */
	public static final String INVALID_TICKET_MESSAGE = "Ticket not given or unrecognized";

	@Autowired private APITicketService apiTicketService;

    /**
     * The header value may be null when absent; the result is whatever APITicketService returns
     * for it, and null is treated as "no usable ticket" by the callers below.
     */
    public APITicketService.TicketUsage getAndUseTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
    	return apiTicketService.getAndUseTicket(req.getHeader("X-DKU-APITicket"));
    }

    public AuthCtx getTicketAuthCtx(HttpServletRequest req) throws IOException, DKUSecurityException {
        return apiTicketService.getTicketAuthCtx(req.getHeader("X-DKU-APITicket"));
    }

    /**
     * Same lookup as getAndUseTicket, but never returns null: a missing or unrecognized ticket
     * becomes a SecurityException.
     */
    public APITicketService.TicketUsage getAndUseMandTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
        APITicketService.TicketUsage t = getAndUseTicket(req);
        if (t == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            // Only the exact, case-sensitive value "notebook" adds the reload hint; any other or
            // blank origin gets the bare message.
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException(INVALID_TICKET_MESSAGE + ". Force reload the notebook.");
            }
            throw new SecurityException(INVALID_TICKET_MESSAGE);
        }
        return t;
    }

    public AuthCtx getMandTicketAuthCtx(HttpServletRequest req) throws IOException, DKUSecurityException {
        AuthCtx t = getTicketAuthCtx(req);
        if (t == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException(INVALID_TICKET_MESSAGE + ". Force reload the notebook.");
            }
            throw new SecurityException(INVALID_TICKET_MESSAGE);
        }
        return t;
    }

    /**
     * Checks only that a ticket is present and usable; unlike the mandatory variants, its message
     * speaks of the API call rather than the ticket.
     */
    public void failIfNoTicket(HttpServletRequest req) throws Exception {
        APITicketService.TicketUsage ticket = getAndUseTicket(req);
        if (ticket == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException("You are not allowed to call this API. Force reload the notebook.");
            }
            throw new SecurityException("You are not allowed to call this API");
        }
        // The usage is closed at once because this method only checks for it and returns nothing,
        // so it is not kept past the check.
        ticket.close();
    }

}
