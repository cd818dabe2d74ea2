/*
 * Spring service that hands each password operation to a PasswordEncryptionProvider and wraps any
 * provider exception in an IllegalArgumentException that keeps the cause. The provider class is
 * named in the app parameters and defaults to the config-file symmetric key provider. It is
 * created by reflection, autowired, then initialized with the settings parameter.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {
	private PasswordEncryptionProvider provider;

	private RegularPasswordEncryptionService() throws Exception {
		reinit();
	}

	/**
	 * Used by withExplicitProvider; the provider is initialized with null settings and is not
	 * autowired here.
	 */
	private RegularPasswordEncryptionService(PasswordEncryptionProvider provider) throws Exception {
		this.provider = provider;
		this.provider.init(null);
	}

	public static RegularPasswordEncryptionService withExplicitProvider(PasswordEncryptionProvider provider) throws Exception {
		return new RegularPasswordEncryptionService(provider);
	}

	/**
	 * Can be called again to swap in a new provider; autowiring must come before init, which may
	 * use the injected services.
	 */
	public void reinit() throws Exception {
		String providerClazz = DKUApp.getParams().getParam("dku.passwordEncryption.provider.class",
                "com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider");
		String providerConfig = DKUApp.getParams().getParam("dku.passwordEncryption.provider.settings");
		provider = (PasswordEncryptionProvider) Class.forName(providerClazz).newInstance();
		SpringUtils.getInstance().autowire(provider);
		provider.init(providerConfig);
	}

	@Override
	public String encrypt(String password) {
		try {
		    return provider.encrypt(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
		}
	}

    @Override
    public String encryptIfNotEncryptedOrEmpty(String password) {
        // Null and "" both give null without calling the provider.
        if (StringUtils.isEmpty(password)) {
            return null;
        }
        try {
            return provider.encryptIfNotEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

	@Override
	public String decryptIfEncrypted(String password) {
		try {
			return provider.decryptIfEncrypted(password);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to decrypt password", e);
		}
	}
}
