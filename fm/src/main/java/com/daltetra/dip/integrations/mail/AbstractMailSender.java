/*
 * Restricts a mail's recipients to authorized domains before a provider sends it, while subclasses
 * supply sessions and delivery. filterMailRecipients splits a comma-separated domain list and
 * rewrites the TO, CC and BCC fields in place through filterRecipients. filterRecipients keeps the
 * matching addresses, adds a warning for each dropped one, and throws when a required field ends
 * up with no accepted address. isDomainAuthorized makes each domain decision.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMailSender {

	abstract public Session newSession();

	/*
	  The mail should already be constructed; the sender only delivers it through its provider.
	 */
	abstract public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception;

    abstract public Future<String>  startSending(Session session, Message mail) throws Exception;

	@VisibleForTesting
	static Address[] filterRecipients(@Nullable Address[] recipients, List<String> authorizedDomainList, InfoMessage.InfoMessages messages, boolean requiresAtLeastOneValidAddress) throws UnauthorizedException {
		if (recipients == null) {
			recipients = new Address[0];
		}
		// A null field has already become an empty array here, so with no restriction the caller
		// gets an empty array back.
		if (authorizedDomainList.isEmpty()) {
			// no restriction
			return recipients;
		}

		// Check for a correctly formatted email address and extract its domain.
		// The pattern hereafter accepts some unusual mailboxes.
		String regex = "@((?:[a-zA-Z0-9-]+\\.)+\\w+)>?$";
		Pattern pattern = Pattern.compile(regex);
		List<Address> acceptedAddresses = new ArrayList<>();

		for (Address address: recipients) {
			Matcher matcher = pattern.matcher(address.toString());
			if (matcher.find()) {
				String domain = matcher.group(1);
				if (authorizedDomainList.stream().anyMatch(authorized -> isDomainAuthorized(domain, authorized))) {
					acceptedAddresses.add(address);
				} else {
					messages.addMessage(InfoMessage.warning("Unauthorized email address", "Mail has not been sent to \"" + address + "\" because its domain is not authorized."));
				}

			} else {
				messages.addMessage(InfoMessage.warning("Invalid email address", "Mail has not been sent to \"" + address + "\" because it is an invalid email address."));
			}
		}

		// Only the TO call sets this flag. An empty TO field has length 0, so it takes the
		// multi-recipient branch with an empty list.
		if (requiresAtLeastOneValidAddress && acceptedAddresses.isEmpty()) {
			String errorMsg;
			if (recipients.length == 1) {
				errorMsg = "Mail cannot be sent because the domain of \"" + recipients[0] + "\" is not authorized.";
			} else {
				errorMsg = "Mail cannot be sent because the domains of all recipients are not authorized: " +
						Arrays.stream(recipients).map(Address::toString).collect(Collectors.joining(", "));
			}
			throw new UnauthorizedException(errorMsg, "send-mail-unauthorized-recipients");
		}

		return acceptedAddresses.toArray(new Address[0]);
	}

	/**
	 * Case-sensitive. ".example.org" accepts "mail.example.org" but not "example.org".
	 * "example.org" accepts both of those but not "badexample.org".
	 */
	private static boolean isDomainAuthorized(String domain, String authorized) {
		if (authorized.startsWith(".")) {
			return domain.endsWith(authorized);
		}
		return domain.equals(authorized) || domain.endsWith("." + authorized);
	}

	protected static void filterMailRecipients(@Nullable String authorizedDomains, Message mail, InfoMessage.InfoMessages messages) throws MessagingException, UnauthorizedException {
		if (StringUtils.isNotBlank(authorizedDomains)) {
			// " a.com , .b.org " becomes ["a.com", ".b.org"]. A non-blank string always gives a
			// non-empty list, so the restriction applies.
			List<String> authorizedDomainList = Arrays.asList(authorizedDomains.trim().split("\\s*,\\s*"));
			// TO is filtered first, so if it throws, CC and BCC are left untouched.
			mail.setRecipients(
					Message.RecipientType.TO,
					filterRecipients(mail.getRecipients(Message.RecipientType.TO), authorizedDomainList, messages, true)
			);
			mail.setRecipients(
					Message.RecipientType.CC,
					filterRecipients(mail.getRecipients(Message.RecipientType.CC), authorizedDomainList, messages, false)
			);
			mail.setRecipients(
					Message.RecipientType.BCC,
					filterRecipients(mail.getRecipients(Message.RecipientType.BCC), authorizedDomainList, messages, false)
			);
		}
	}
}
