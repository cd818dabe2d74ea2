/*
 * Implements PasswordEncryptionService by returning each argument unchanged, null included.
 */
package com.daltetra.dip.security;

// Leaves passwords as they are, without any encryption
public class NoopPasswordEncryptionService implements PasswordEncryptionService {

	@Override
	public String encrypt(String password) {
		return password;
	}

    /**
     * Unlike RegularPasswordEncryptionService, an empty input stays "" rather than becoming null.
     */
    @Override
    public String encryptIfNotEncryptedOrEmpty(String password) {
        return password;
    }

	@Override
	public String decryptIfEncrypted(String password) {
		return password;
	}

}
