/*
 * Contract for encrypting passwords and for decrypting stored values when they are encrypted.
 */
package com.daltetra.dip.security;

public interface PasswordEncryptionService {
	String encrypt(String password);
    String encryptIfNotEncryptedOrEmpty(String password);
	String decryptIfEncrypted(String password);
}
