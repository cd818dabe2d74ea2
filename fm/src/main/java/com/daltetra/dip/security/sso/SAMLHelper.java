/*
 * Acts as a SAML service provider: the constructor builds a client from the IdP metadata and SP
 * parameters, loading a signing key from a PKCS#12 keystore when requests are signed. To start a
 * login, getRedirectURL returns either the local login page, when SSO is disabled, or the IdP
 * login URL carrying an AuthnRequest, signed when a private key is present. When a target page is
 * given, it also stores a random RelayState mapped to that page. After the IdP answers, the caller
 * validates the response, maps its attributes to a UserIdentity and calls consumeRelayState to get
 * the stored target. The relay-state cache is the only state that changes after construction; the
 * client and the settings are only read.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.dranenix.saml.AttributeSet;
import com.dranenix.saml.IdPConfig;
import com.dranenix.saml.SAMLClient;
import com.dranenix.saml.SAMLException;
import com.dranenix.saml.SAMLInit;
import com.dranenix.saml.SAMLUtils;
import com.dranenix.saml.SPConfig;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.opensaml.xml.util.Base64;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Helper class around LastPass's SAML library.
 */
public class SAMLHelper {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");
	
	/**
	 * Read at each call, so the enabled flag and attribute names are looked up every time a method
	 * runs.
	 */
	private final SSOSettings ssoSettings;
	
	private final SAMLClient samlClient;

	/**
	 * Where to send the browser after login, by the RelayState given to the IdP. Each is used once.
	 */
	private final Cache<String, String> pendingRelayStates = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).maximumSize(10000).build();
	
	public SAMLHelper(AuthCtx authCtx, SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
		this.ssoSettings = ssoSettings;
		this.samlClient = buildSAMLClient(ssoSettings, cryptoService);
	}
	
	/**
	 * Returns the URL to use as a redirection URL to trigger the SSO login. No parameter to preserve (WARNING: this variant will drop any GET parameter)
	 */
	public SSORedirectURL getRedirectURL() throws SAMLException {
		return getRedirectURL(new LinkedMultiValueMap<>());
	}

	/**
	 * Returns the URL to use as a redirection URL to trigger the SSO login.
	 * The query parameters are only kept on the local login fallback.
	 * @param extraQueryParams query parameters to include
	 */
	public SSORedirectURL getRedirectURL(MultiValueMap<String, String> extraQueryParams) throws SAMLException {
		return getRedirectURL(extraQueryParams, null);
	}

	/**
	 * Same, and the browser is sent to redirectTo after the login (see consumeRelayState).
	 */
	public SSORedirectURL getRedirectURL(MultiValueMap<String, String> extraQueryParams, String redirectTo) throws SAMLException {
		// Falls back to the local login page and carries extraQueryParams as its query, for
		// example {next: ["/projects"]} gives "/login/?next=/projects"; redirectTo is not used on
		// this path.
		if (!ssoSettings.enabled || samlClient == null) {
			UriComponents uriComponents = UriComponentsBuilder.fromPath("/login/")
					.queryParams(extraQueryParams)
					.build();
			return new SSORedirectURL(uriComponents.toUriString());
		}
		String relayState = null;
		if (redirectTo != null) {
			// The RelayState sent to the IdP is a random UUID, so the target URL itself stays on
			// the server. Entries expire one hour after being written, and the cache holds at most
			// 10000, so a slower login, or one evicted under load, fails later in
			// consumeRelayState.
			relayState = UUID.randomUUID().toString();
			pendingRelayStates.put(relayState, redirectTo);
		}
		return new SSORedirectURL(getAuthnRequestRedirectURL(relayState).toString());
	}

	/**
	 * Returns the redirectTo given with this RelayState, once.
	 */
	public String consumeRelayState(String relayState) throws SAMLException {
		// Removing through the map view makes each value usable once: a second call with the same
		// RelayState finds nothing and throws. A null RelayState is treated as unknown before the
		// cache is touched.
		String redirectTo = relayState == null ? null : pendingRelayStates.asMap().remove(relayState);
		if (redirectTo == null) {
			throw new SAMLException("Unknown or already used SAML RelayState");
		}
		return redirectTo;
	}
	
	public SAMLClient getClient() {
		return samlClient;
	}
	
	/**
	 * Extracts information from SSO response
	 */
	public AttributeSet validateResponse(String authnResponse) throws SAMLException {
		// Delegates entirely to the client; an invalid or unverifiable response surfaces as
		// SAMLException.
		return samlClient.validateResponse(authnResponse);
	}

	/**
	 * Merge SSO identity information
	 */
	public UserIdentity getUserIdentity(AttributeSet aset) {
		// The NameID seeds the identity, and the login keeps it unless a login attribute is
		// configured.
		UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, aset.getNameId());
		// Set login
		if (StringUtils.isNotBlank(ssoSettings.samlLoginAttribute)) {
			// A missing attribute falls back to the NameID, and otherwise the first value wins:
			// uid=["jdoe","j.doe"] gives login "jdoe". An attribute that is present with an empty
			// value list makes get(0) throw.
			userIdentity.login = aset.getAttributes().getOrDefault(ssoSettings.samlLoginAttribute, Collections.singletonList(aset.getNameId())).get(0);
		}
		// Set name, if any
		if (StringUtils.isNotBlank(ssoSettings.samlSPParams.displayNameAttribute)) {
			// The singletonList(null) default leaves displayName null when the IdP does not send
			// the attribute; the email below works the same way.
			userIdentity.displayName = aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.displayNameAttribute, Collections.singletonList(null)).get(0);
		}
		// Set email, if any
		if (StringUtils.isNotBlank(ssoSettings.samlSPParams.emailAttribute)) {
			userIdentity.email = aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.emailAttribute, Collections.singletonList(null)).get(0);
		}
		if (ssoSettings.samlSPParams.enableGroups && StringUtils.isNotBlank(ssoSettings.samlSPParams.groupsAttribute)) {
			// Groups are set only when enabled and named; a missing attribute yields an empty set,
			// and repeated group names collapse into one.
			userIdentity.groupNames = new HashSet<>(aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.groupsAttribute, new ArrayList<>()));
		}
		return userIdentity;
	}

	/**
	 * Build the SAML client from the IdP metadata and the SP parameters, loading the signing key if requests are signed
	 */
	private SAMLClient buildSAMLClient(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
		// Initialises the SAML library before any metadata is parsed.
		SAMLInit.initialize();
		if (StringUtils.isEmpty(ssoSettings.samlIDPMetadata)) {
			throw new SAMLException("Missing SAML IdP metadata");
		}
		// IdP config
		IdPConfig idpConfig = new IdPConfig(IOUtils.toInputStream(ssoSettings.samlIDPMetadata, StandardCharsets.UTF_8));
		
		if (ssoSettings.samlSPParams == null) {
			throw new SAMLException("Missing SAML SP parameters");
		}
		
		// SP config
		SPConfig spConfig = new SPConfig();
		spConfig.setEntityId(ssoSettings.samlSPParams.entityId);
		spConfig.setAcs(ssoSettings.samlSPParams.acsURL);
		
		try {
			if (ssoSettings.samlSPParams.signRequests) {
				String ksFilename = ssoSettings.samlSPParams.keystoreFile;
				if (StringUtils.isEmpty(ksFilename)) {
					throw new SAMLException("Cannot sign SAML requests without a keystore");
				}
				// A missing password becomes an empty char array, and the same array unlocks both
				// the keystore and the key.
				char[] ksPassword = ssoSettings.samlSPParams.decryptKeystorePassword(cryptoService).orElse("").toCharArray();
				String ksAlias = ssoSettings.samlSPParams.keyAlias;

				// Load up the PKCS#12 keystore
				logger.info("Opening PKCS#12 keystore: " + ksFilename);
				KeyStore keyStore = KeyStore.getInstance("pkcs12");
				try (InputStream ksData = new FileInputStream(ksFilename)) {
					keyStore.load(ksData, ksPassword);
				}

				// The alias may be left out only when the keystore holds exactly one entry, which
				// is then used.
				if (StringUtils.isEmpty(ksAlias)) {
					if (keyStore.size() == 0) {
						throw new SAMLException("Keystore is empty: " + ksFilename);	
					} else if (keyStore.size() > 1) {
						throw new SAMLException("Key alias not provided and keystore contains multiple keys: " + ksFilename);
					}
					ksAlias = keyStore.aliases().nextElement();
				}

				if (!keyStore.containsAlias(ksAlias)) {
					throw new SAMLException("Entry " + ksAlias + " not found in keystore: " + ksFilename); 
				}

				// Entries holding only a certificate are rejected, since a private key is required
				// to sign.
				if (!keyStore.entryInstanceOf(ksAlias, KeyStore.PrivateKeyEntry.class)) {
					throw new SAMLException("Keystore entry is not a private key: " + ksAlias);
				}

				spConfig.setCertificate((X509Certificate)keyStore.getCertificate(ksAlias));
				spConfig.setPrivateKey((PrivateKey)keyStore.getKey(ksAlias, ksPassword));
				String keyAlg = spConfig.getPrivateKey().getAlgorithm();

				// Limited to RSA and DSA because getAuthnRequestRedirectURL has signature
				// algorithms for only those two key types.
				if (!keyAlg.equals("RSA") && !keyAlg.equals("DSA")) {
					throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
				}
				logger.info("Loaded SAML private key, alias=" + ksAlias + " type=" + keyAlg);
			}

			return new SAMLClient(spConfig, idpConfig);
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
			// Reports the configured alias, which is empty when the single entry was picked
			// automatically.
			throw new SAMLException("Unable to recover key behind alias: " + ssoSettings.samlSPParams.keyAlias, e);
		} catch (CertificateException e) {
			throw new SAMLException("Couldn't upload certificate into Keystore for SAML", e);
		} catch (KeyStoreException e) {
			throw new SAMLException("Failed to access keystore for SAML", e);
		} catch (IOException e) {
			throw new SAMLException("Unable to load SAML client", e);			
		}
	}	
	
	/**
	 * Builds the IdP login URL carrying the AuthnRequest, signed when an SP private key is configured
	 */
	private URI getAuthnRequestRedirectURL(String relayState) throws SAMLException {
		try {
			// Generate an AuthnRequest
			String requestId = SAMLUtils.generateRequestId();
			// A fresh request ID is generated for every redirect.
			String authRequest = samlClient.generateAuthnRequest(requestId);
			
			URIBuilder uriBuilder = new URIBuilder(samlClient.getIdPConfig().getLoginUrl())
					.setCharset(StandardCharsets.UTF_8)
					.addParameter("SAMLRequest", authRequest);
			if (relayState != null) {
				uriBuilder.addParameter("RelayState", relayState);
			}
			
			PrivateKey privKey = samlClient.getSPConfig().getPrivateKey();
			// The SP private key is set only when signRequests is on, so requests stay unsigned
			// otherwise.
			if (privKey != null) {
				String sigAlg;
				Signature signature;
				String keyAlg = privKey.getAlgorithm();
				if (keyAlg.equals("RSA")) {     
					sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
					signature = Signature.getInstance("SHA1withRSA");
				} else if (keyAlg.equals("DSA")) {
					sigAlg =  "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
					signature = Signature.getInstance("SHA1withDSA");    
				} else {
					throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
				}
				
				// The HTTP-Redirect binding signs the URL-encoded query
				// "SAMLRequest=...[&RelayState=...]&SigAlg=..." in exactly this order. It is built separately so
				// the signed bytes match the parameters appended below.
				URIBuilder queryBuilder = new URIBuilder().setCharset(StandardCharsets.UTF_8)
						.addParameter("SAMLRequest", authRequest);
				if (relayState != null) {
					queryBuilder.addParameter("RelayState", relayState);
				}
				queryBuilder.addParameter("SigAlg", sigAlg);
				
				// Produces form-urlencoded pairs joined by "&", for example
				// "SAMLRequest=...&RelayState=...&SigAlg=http%3A%2F%2Fwww.w3.org%2F2000%2F09%2Fxmldsig%23rsa-sha1",
				// and the UTF-8 bytes of this string are what gets signed.
				String toSign = URLEncodedUtils.format(queryBuilder.getQueryParams(), "UTF-8");

				signature.initSign(privKey);
				signature.update(toSign.getBytes(StandardCharsets.UTF_8));

				uriBuilder.addParameter("SigAlg", sigAlg);
				// Base64 without line breaks keeps the signature a single parameter value; it is
				// appended after SigAlg, the order in which the signed string lists the
				// parameters.
				uriBuilder.addParameter("Signature", Base64.encodeBytes(signature.sign(), Base64.DONT_BREAK_LINES));
			}
			
			return uriBuilder.build();

		} catch (URISyntaxException e) {
			throw new SAMLException("Couldn't build SAML login URI: " + samlClient.getIdPConfig().getLoginUrl(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new SAMLException("Couldn't build SAML signature", e);
		} catch (InvalidKeyException e) {
			throw new SAMLException("Couldn't initialize SAML signature", e);
		} catch (SignatureException e) {
			throw new SAMLException("Couldn't sign SAML request", e);
		}
	}
	
}
