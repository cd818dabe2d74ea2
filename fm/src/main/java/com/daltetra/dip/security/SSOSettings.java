/*
 * Holds the single-sign-on configuration for one user source, with SAML, SPNEGO and OpenID
 * settings side by side, and exposes it through the UserSupplierSettings getters. The protocol
 * field decides which nested block governs group handling: areGroupsEnabled reads the SAML or
 * OpenID enableGroups flag, and getAuthorizedGroups returns groups only when that flag is set.
 * encryptFields replaces secrets in the SAML and OpenID blocks with their encrypted form, and the
 * matching decrypt methods read them back.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class SSOSettings implements UserSupplierSettings {

	public enum SSOProtocol {
		SAML,
		SPNEGO,
		OPENID
	};
	
	public enum SPNEGOMode {
		PREAUTH_KEYTAB,
		CUSTOM_LOGIN_CONF
	};
	
	/**
	 * SAML service-provider settings; the attribute fields name which assertion attributes supply
	 * display name, email and, when enableGroups is true, group membership.
	 */
	public static class SAMLSPParams {
		public String entityId;
		public String acsURL;
		public boolean signRequests;
		
		public String keystoreFile;
		public String keystorePassword;
		public String keyAlias;
		
		public String displayNameAttribute = "firstName";
		public String emailAttribute = "email";

		public boolean enableGroups = false;
		public String groupsAttribute = "member";
		
		/**
		 * Overwrites keystorePassword with what encryptIfNotEncryptedOrEmpty returns, so after
		 * this call the field holds the service's stored form rather than the plain text.
		 */
		public void encryptFields(PasswordEncryptionService cryptoService) {
			keystorePassword = cryptoService.encryptIfNotEncryptedOrEmpty(keystorePassword);
		}
		
		/**
		 * Returns empty when decryptIfEncrypted yields null, so callers can handle a missing
		 * keystore password without a null check.
		 */
		public Optional<String> decryptKeystorePassword(PasswordEncryptionService cryptoService) {
			String ksPassword = cryptoService.decryptIfEncrypted(keystorePassword);
			return Optional.ofNullable(ksPassword);
		}
	}
	
	/**
	 * OpenID Connect client settings; the claimKey fields choose which token claims map to
	 * identifier, display name, email and groups.
	 */
	public static class OpenIDParams {
		
		public String clientId;
		public String clientSecret;
		public String scope = "openid email";
		public String issuer;
		public String authorizationEndpoint;
		public String tokenEndpoint;
		public String jwksUri;
		public String claimKeyIdentifier = "email";
		public String claimKeyDisplayName = "displayName";
		public String claimKeyEmail = "email";
		public boolean enableGroups = false;
		public String claimKeyGroups = "groups";
		public boolean useGlobalProxy = true;
		public boolean usePKCE = true;
		public String prompt;
		public OpenIDTokenEndpointAuthMethod tokenEndpointAuthMethod = OpenIDTokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
		
		/**
		 * Returns the secret in usable form through decryptIfEncrypted and leaves the stored
		 * clientSecret as it is.
		 */
		public String getClientSecretDecrypted(PasswordEncryptionService passwordEncryptionService) {
			return passwordEncryptionService.decryptIfEncrypted(clientSecret);
		}
		
		public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
			clientSecret = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(clientSecret);
		}
		
	}
	
	public enum OpenIDTokenEndpointAuthMethod {
		CLIENT_SECRET_BASIC,
		CLIENT_SECRET_POST,
	}
	
	/**
	 * Selects which nested parameter block decides whether groups are enabled; SAML unless set
	 * otherwise.
	 */
	public SSOProtocol protocol = SSOProtocol.SAML;
	public List<UserRemappingRule> remappingRules = new ArrayList<>();
	
	public String samlIDPMetadata;
	public SAMLSPParams samlSPParams = new SAMLSPParams();
	public String samlLoginAttribute;
	
	public OpenIDParams openIDParams = new OpenIDParams();

	public String spnegoKrb5File;
	public SPNEGOMode spnegoMode = SPNEGOMode.PREAUTH_KEYTAB;
	public String spnegoPreauthLogin;
	public String spnegoPreauthPassword;
	public String spnegoPreauthKeytab;
	public String spnegoPreauthPrincipal;
	public String spnegoLoginConfFile;
	public boolean spnegoStripRealm = true;
	
	public boolean enabled = false;
	
	@UINullable
	public Integer order; // can't be a primitive int, otherwise we can't differentiate between undefined and 0 (see getOrder below)
	
	public boolean autoProvisionUsersAtLoginTime = true;
	
	public boolean autoSyncUsersAtLoginTime = false;
	
	public String defaultUserProfile = "READER";
	public List<GroupProfile> groupProfiles = new ArrayList<>();
	
	/** If not empty, allow login only for users having at least one of those groups */
	public List<String> authorizedGroups = new ArrayList<>();
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
		return autoProvisionUsersAtLoginTime;
	}

	@Override
	public boolean isUsersAutoSyncAtLoginTimeEnabled() {
		return autoSyncUsersAtLoginTime;
	}

	@Override
	public boolean isOnDemandUsersSyncEnabled() {
		return false;
	}

	@Override
	public String getDefaultUserProfile() {
		return defaultUserProfile;
	}

	/**
	 * Example: order 0 returns 0, while order null returns the default order of LOCAL_NO_AUTH,
	 * since getUserSourceType never varies.
	 */
	@Override
	public Integer getOrder() {
		// allows to differentiate entries without order from entries having an explicit order;
		// entries without order fall back to the default order of their user source type
		return order != null ? order : getUserSourceType().getDefaultOrder();
	}

	/**
	 * Returns LOCAL_NO_AUTH for every protocol, so getOrder's fallback is the same for all SSO
	 * settings.
	 */
	@Override
	public UserSourceType getUserSourceType() {
		return UserSourceType.LOCAL_NO_AUTH;
	}
	
	/**
	 * Each nested block is skipped when null; only keystorePassword and clientSecret pass through
	 * the encryption service here.
	 */
	public void encryptFields(PasswordEncryptionService cryptoService) {
		if (samlSPParams != null) {
			samlSPParams.encryptFields(cryptoService);
		}
		if (openIDParams != null) {
			openIDParams.encryptFields(cryptoService);
		}
	}

	@Override
	public List<GroupProfile> getProfileMappings() {
		return groupProfiles;
	}

	/**
	 * Example: with groups enabled, [" admins ", "", "admins"] becomes {"admins"}: trimming first
	 * lets the blank filter drop whitespace-only entries, and the set merges duplicates. When
	 * groups are disabled, the stored list is ignored and an empty set is returned.
	 */
	@Override
	public Set<String> getAuthorizedGroups() {
		// from the ui, some saved values can be empty (i.e. the autocomplete widget can be in "dirty" state)
		// so better filter them out here (in addition to UI-side filtering)
		return areGroupsEnabled() ? 
				authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet()) : 
					Collections.emptySet();
	}
	
	/**
	 * SPNEGO has no enableGroups flag, so it falls out of the switch and yields false.
	 */
	private boolean areGroupsEnabled() {
		switch (protocol) {
			case OPENID:
				return openIDParams.enableGroups;
			case SAML:
				return samlSPParams.enableGroups;
		}
		return false;
	}

	@Override
	public List<UserRemappingRule> getUserRemappingRules() {
		return remappingRules;
	}

	@Override
	public boolean isOnDemandUsersProvisioningEnabled() {
		// never true for SSOProtocol.SPNEGO for now
		return false;
	}
}
