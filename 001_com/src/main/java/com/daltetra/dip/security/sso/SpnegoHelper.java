/*
 * Authenticates browser requests by Kerberos SPNEGO negotiation, using one authenticator that is
 * built from the SSO settings when the helper is constructed and then reused for every request.
 * The settings choose between an administrator-supplied JAAS login file and a login file generated
 * here from a keytab and principal. authenticate turns each request into one of four outcomes: a
 * principal, a bad-request error for an authorization header with a scheme but no token, a pending
 * negotiation when a challenge has been written to the response, or an authentication failure.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Jul2Log4JHandler;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSException;

public class SpnegoHelper {

	public static class SPNEGONegotiationPending extends Exception {
		public SPNEGONegotiationPending(String msg) {
			super(msg);
		}
	}

	public static class SPNEGOAuthenticationFailure extends Exception {
		public SPNEGOAuthenticationFailure(String msg, Throwable t) {
			super(msg, t);
		}
		
		public SPNEGOAuthenticationFailure(String msg) {
			super(msg);
		}		
	}
	
	public static class SPNEGOAuthenticationBadRequest extends Exception {
		public SPNEGOAuthenticationBadRequest(String msg) {
			super(msg);
		}
	}
	
	private final SpnegoAuthenticator spnegoAuthenticator;
	private final File loginConfFile;
	
	public SpnegoHelper(SSOSettings ssoSettings, File loginConfFile) throws GSSException, PrivilegedActionException, LoginException, IOException, URISyntaxException {
		// Must be assigned before initSPNEGO runs, because the PREAUTH_KEYTAB branch writes the
		// generated login configuration to this field; in the other order it would still be null
		// there.
		this.loginConfFile = loginConfFile;
		this.spnegoAuthenticator = initSPNEGO(ssoSettings);
	}

	private SpnegoAuthenticator initSPNEGO(SSOSettings ssoSettings) throws IOException, LoginException, GSSException, PrivilegedActionException, URISyntaxException {
		logger.info("Init SPNEGO authenticator");
		// Setup log4j
		new Jul2Log4JHandler(DKULogger.getRealLogger("dku.auth.spnego")).bridge(Logger.getLogger("SpnegoHttpFilter")); // attach spnego filter logger
		// Keys are the library's spnego.* settings; Basic, the localhost bypass and the NTLM
		// prompt are switched off, so authentication relies on Negotiate tokens.
		Map<String, String> map = new HashMap<String, String>();
		map.put("spnego.allow.basic", "false");
		map.put("spnego.allow.localhost", "false");
		map.put("spnego.prompt.ntlm", "false");
		map.put("spnego.allow.unsecure.basic", "true");
		// A mode that matches neither case adds no login.conf or preauth entries, and the
		// authenticator is then built without them.
		switch (ssoSettings.spnegoMode) {
		case CUSTOM_LOGIN_CONF:
			map.put("spnego.login.conf", "file://" + ssoSettings.spnegoLoginConfFile);
			if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthLogin)) {
				map.put("spnego.preauth.username", ssoSettings.spnegoPreauthLogin);
			} else {
				// Blank preauth credentials are passed as empty strings rather than left out of
				// the map.
				map.put("spnego.preauth.username", "");
			}
			if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthPassword)) {
				map.put("spnego.preauth.password", ssoSettings.spnegoPreauthPassword);
			} else {
				map.put("spnego.preauth.password", "");
			}
			break;
		case PREAUTH_KEYTAB:
			// JAAS syntax with two entries whose names match the client and server module keys set
			// after the switch; the server entry logs in from the keytab as the configured
			// principal, with storeKey so the key stays available for accepting tokens. The keytab
			// path and principal are inserted verbatim inside the quotes.
			String loginConf = "dss-spnego-client { com.sun.security.auth.module.Krb5LoginModule "
					+ "required; };\n";
			loginConf += String.format("dss-spnego-server { com.sun.security.auth.module.Krb5LoginModule "
					+ "required storeKey=true isInitiator=false\n"
					+ "   useKeyTab=true keyTab=\"%s\" principal = \"%s\" debug=true; };", ssoSettings.spnegoPreauthKeytab, ssoSettings.spnegoPreauthPrincipal);
			// Overwrites the file before the authenticator is constructed, because the library
			// reads it through spnego.login.conf.
			FileUtils.writeStringToFile(loginConfFile, loginConf, StandardCharsets.UTF_8);
			map.put("spnego.login.conf", "file://" + loginConfFile.getAbsolutePath());
			map.put("spnego.preauth.username", "");
			map.put("spnego.preauth.password", "");
			break;
		}
		// These names must match entry names in whichever JAAS file is in use, custom or
		// generated.
		map.put("spnego.login.client.module", "dss-spnego-client");
		map.put("spnego.login.server.module", "dss-spnego-server");
		
		if (StringUtils.isNotBlank(ssoSettings.spnegoKrb5File)) {
			map.put("spnego.krb5.conf", "file://" + ssoSettings.spnegoKrb5File);
		} else {
			map.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
		}
		map.put("spnego.allow.delegation", "true");
		map.put("spnego.logger.level", "1");
		return new SpnegoAuthenticator(map);
	}
	
	/**
	 * Negotiate authentication with browser
	 */
	public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse spnegoResponse) throws SPNEGOAuthenticationFailure, SPNEGONegotiationPending, SPNEGOAuthenticationBadRequest {
		// Reject authorization headers that carry a scheme but no token
		final String authHeader = req.getHeader("Authorization");
		// Only an exact match is rejected: "Negotiate" alone throws here, while "Negotiate YII..."
		// with a token goes on to the authenticator.
		if (authHeader != null && (authHeader.equals("Basic") || authHeader.equals("Negotiate"))) {
			throw new SPNEGOAuthenticationBadRequest("Invalid authorization header: " + authHeader);
		}

		try {

			final SpnegoPrincipal principal = spnegoAuthenticator.authenticate(req, spnegoResponse);
			// A null principal means no identity yet; a status already set on the response is
			// taken to mean the library has written a challenge, which the caller must send back
			// and then await the browser's next request.
			if (principal == null) {
				if (spnegoResponse.isStatusSet()) {
					throw new SPNEGONegotiationPending("SPNEGO negotiation in progress.");
				} else {
					throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.");
				}
			}
			
			return principal;

		} catch (final GSSException | IOException e) {
			throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.", e);
		}
	}
	
	/**
	 * Static, so it is initialised when the class loads, before initSPNEGO uses it in the
	 * constructor, even though it is declared last.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");
}
