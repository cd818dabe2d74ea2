/*
 * Runs LDAP checks and reports the outcome as result objects rather than as exceptions. Each test
 * first checks that the license permits LDAP. It then builds connection parameters from the
 * settings and the password encryption service, opens a connection and closes it in a finally
 * block. Any exception from those steps is logged and stored as a SerializedError in
 * connectionError, so both methods return normally in every handled case.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.ldap.LdapUser;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tests given LDAP settings and user lookups on a separate connection.
 */
@Service
public class LdapTestService {
	
	/**
	 * Non-static inner classes, so instances are created only with a service instance in scope.
	 */
	public class LdapTestSettingsResult {
		public boolean connectionOK;
		public SerializedError connectionError;
		public String serverInfo;
	}

	public class LdapTestUserResult {
		public boolean connectionOK;
		public SerializedError connectionError;

		public String username;
		public String displayName;
		public Set<String> groups;
		public String email;
		public String distinguishedName;

		public String serverInfo;

		/**
		 * True if the user was found, false otherwise
		 */
		public boolean recordOK;
	}
	
	public static class LdapRequest {
		public LdapSettings settings = new LdapSettings();
		
		public String username = "";
	}
	
	@Autowired
	private DkuLicenseEnforcementService licenseEnforcementService;

	@Autowired
	private PasswordEncryptionService cryptoService;

	public LdapTestSettingsResult testSettings(LdapSettings settings) throws IOException {
		LdapTestSettingsResult result = new LdapTestSettingsResult();

		try {
			licenseEnforcementService.checkLdapAllowed();

			LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);

			LdapUtils.Connection connection = new LdapUtils.Connection(params);
			try {
				result.serverInfo = connection.test().serverInfo;

				// Set only after test() returns, so a failure in the license check, connection
				// setup or test leaves it false.
				result.connectionOK = true;
			} finally {
				// Reached only once the connection object exists; a failing constructor skips
				// straight to the catch.
				connection.close();
			}
		} catch (Exception e) {
			logger.warn("LDAP test failed", e);

			result.connectionError = new SerializedError(e, false);
		}

		return result;
	}

	public LdapTestUserResult getUserDetails(LdapRequest ldapRequest) throws IOException {
		LdapTestUserResult result = new LdapTestUserResult();

		try {
			logger.info("Testing LDAP user: " + ldapRequest.username);
			licenseEnforcementService.checkLdapAllowed();

			LdapSettings settings = ldapRequest.settings;

			LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);
			LdapUtils.Connection connection = new LdapUtils.Connection(params);
			try {
				LdapUser ldapUser = connection.lookupUser(ldapRequest.username);
				// Set as soon as the lookup returns, even when the user is missing; a later
				// failure, e.g. in test(), leaves it true alongside connectionError.
				result.connectionOK = true;

				if (ldapUser == null) {
					result.recordOK = false;
					logger.info("User " + ldapRequest.username + " not found");
				} else {
					result.username = ldapUser.username;
					result.displayName = ldapUser.displayName;
					result.email = ldapUser.email;
					result.groups = ldapUser.groups;
					result.distinguishedName = ldapUser.dn.getNormName();
					// Server info is fetched only for a found user, through a separate test() call
					// on the same connection.
					result.serverInfo = connection.test().serverInfo;

					result.recordOK = true;

					// The whole result, including groups and distinguished name, is logged as
					// JSON.
					logger.info("Found user " + result.username + ": " + JSON.json(result));
				}
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			logger.error("LDAP user test failed", e);

			result.connectionError = new SerializedError(e, false);
		}

		return result;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.ldap");
}
