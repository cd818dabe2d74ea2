/*
 * Envelope encryption of tenant secrets. Each value is encrypted with a fresh AES key, and that
 * key is encrypted by an RSA key held in the tenant's Azure Key Vault; both results are stored
 * together as a JSON CiphertextRecord string. Decryption parses the record, unwraps the AES key
 * through the vault, then decrypts the value. Vault access uses AzureClientService's per-tenant
 * Vaults client, and getFMEncryptionKeyFromKeyVault validates the tenant's vault id, key name and
 * version before every wrap or unwrap. The tenant with id "main" supplies the key for the variants
 * that take no tenant.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.microsoft.azure.keyvault.models.KeyVaultErrorException;
import com.microsoft.azure.keyvault.webkey.JsonWebKeyEncryptionAlgorithm;
import com.microsoft.azure.management.keyvault.Key;
import com.microsoft.azure.management.keyvault.Vault;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureCloudCryptoService implements CloudCryptoServiceInterface {
    @Autowired
    private AzureClientService clientService;

    @Autowired
    private DatabaseAccessService dbService;

    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.crypto");

    /**
     * The vault performs this RSA-OAEP step only on the base64 AES key; the secret itself is never
     * sent to the vault.
     */
    private static final JsonWebKeyEncryptionAlgorithm VAULT_ENCRYPTION_ALGORITHM = JsonWebKeyEncryptionAlgorithm.RSA_OAEP;
    private static final String SYMMETRIC_ALGORITHM = "AES";
    /**
     * Valid AES sizes in bits. They are checked only by the assert in generateRandomSymmetricKey,
     * which runs only when assertions are enabled.
     */
    private static final List<Integer> SYMMETRIC_KEY_LENGTH_ARRAY = Arrays.asList(128, 192, 256);
    // must be one of SYMMETRIC_KEY_LENGTH_ARRAY
    private static final int SYMMETRIC_KEY_LENGTH = 128;
    // Must be consistent when encrypting and decrypting
    private static final Charset charset = StandardCharsets.UTF_8;

    /**
     * One encrypted value: the vault-wrapped AES key and the AES ciphertext, both base64 strings.
     * encryptUsingTenantMasterKey stores it via JSON.json, and decrypt reads it back with
     * JSON.parse.
     */
    class CiphertextRecord {
        private String encryptedSymmetricKey;
        private String nestedCiphertext;

        CiphertextRecord(String encryptedSymmetricKey, String nestedCiphertext) {
            this.encryptedSymmetricKey = encryptedSymmetricKey;
            this.nestedCiphertext = nestedCiphertext;
        }
    }


    @Override
    public boolean isAbleToEncryptUsingTenantMasterKey() {
        // Both tenant-less variants look up the tenant with id "main".
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
        return isAbleToEncrypt(fmTenant);
    }

    @Override
    public void checkEncryptionUsingTenantMasterKey() throws IllegalStateException{
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
        checkEncryption(fmTenant);
    }

    @Override
    public boolean isAbleToEncrypt(Tenant tenant) {
        // Only checks the configuration; whether the vault, key and version really exist is
        // checked in getFMEncryptionKeyFromKeyVault.
        if(!tenant.isAzureKeyVaultSetup()) return false; // we don't allow encryption without keyVault setup
        return tenant.getAzureKeyVaultId() != null;
    }

    @Override
    public void checkEncryption(Tenant tenant) {
        // The sample holds quotes and escaped non-ASCII characters, so the charset and JSON steps
        // are exercised together with both vault calls. A vault or cipher failure throws from
        // encrypt or decrypt before the comparison is reached.
        String test = "\"This is a test\" @\u00e7\u00a3\u00b0\u00e9\u00e0\u00a7";
        String encryptTest = encrypt(tenant, test);
        String decryptTest = decrypt(tenant, encryptTest);
        if(!test.equals(decryptTest)) {
            throw new IllegalStateException("Your key does not encrypt/decrypt correctly");
        }
    }

    @Override
    public String encrypt(Tenant tenant, String cleartext) {
        return encryptUsingTenantMasterKey(tenant, cleartext);
    }

    @Override
    public String decrypt(Tenant tenant, String possiblyEncryptedText) {
        CiphertextRecord ciphertextRecord;
        try {
            // Values stored before encryption was enabled are not JSON records, so a parse failure
            // returns the input unchanged instead of failing.
            ciphertextRecord = JSON.parse(possiblyEncryptedText, CiphertextRecord.class);
        } catch (Exception e) {
            // if ciphertextRecord was not JSON, we suppose that the content was not encrypted
            logger.info("Could not deserialize value as cipher. Value may not be encrypted yet.");
            return possiblyEncryptedText;
        }

        // A null record decrypts to the empty string rather than failing.
        if(ciphertextRecord == null) {
            return "";
        }

        // The record does not store which vault key wrapped it, so the tenant's currently
        // configured key name and version are used for unwrapping.
        SecretKey symmetricKey = decryptSymmetricKeyUsingVaultKey(tenant, ciphertextRecord.encryptedSymmetricKey);
        return decryptTextUsingSymmetricKey(ciphertextRecord.nestedCiphertext, symmetricKey);
    }

    @Override
    public String encryptUsingTenantMasterKey(Tenant tenant, String cleartext) {
        // generate a new random symmetric key and encrypt it using the key-vault key
        SecretKey symmetricKey = generateRandomSymmetricKey(SYMMETRIC_KEY_LENGTH);
        // A fresh key per call means the same cleartext encrypted twice yields different records.
        // Each call costs one vault encrypt plus the validation lookups.
        CiphertextRecord ciphertextRecord = new CiphertextRecord(
                encryptSymmetricKeyUsingVaultKey(tenant, symmetricKey),
                encryptTextUsingSymmetricKey(cleartext, symmetricKey)
        );
        // serialize the ciphertext record to a json string
        return JSON.json(ciphertextRecord);
    }

    /**
     * Generate a new symmetric key of keyLength-bits
     * This symmetric key may be used to encrypt arbitrarily long data.
     * The key is encrypted using the Vault Key
     */
    private SecretKey generateRandomSymmetricKey(int keyLength) {
        // Without assertions enabled, an unsupported length is left for KeyGenerator.init to
        // reject.
        assert SYMMETRIC_KEY_LENGTH_ARRAY.contains(keyLength);

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
            keyGenerator.init(keyLength);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // should never happen
            throw new IllegalStateException(SYMMETRIC_ALGORITHM + " is not in Java runtime", e);

        }
    }

    private String encryptTextUsingSymmetricKey(String value, SecretKey symmetricKey) {
        try {
            // "AES" alone lets the provider choose mode and padding, so
            // decryptTextUsingSymmetricKey must request the same transformation string.
            Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
            // Base64 keeps the binary ciphertext storable as a JSON string field.
            return Base64.encodeBase64String(cipher.doFinal(value.getBytes()));
        } catch (Exception e) {
            throw new RuntimeException("Encryption using symmetric key failed", e);
        }
    }

    private String encryptSymmetricKeyUsingVaultKey(Tenant tenant, SecretKey symmetricKey) {
        Key vaultKey = getFMEncryptionKeyFromKeyVault(tenant);

        // The raw key is base64 encoded and turned into charset bytes before the vault encrypts
        // it, and the vault's result is base64 encoded again. For example, a 128-bit key is 16
        // bytes, which become 24 base64 characters, so the vault encrypts 24 bytes.
        // decryptSymmetricKeyUsingVaultKey undoes these layers in reverse order.
        return Base64.encodeBase64String(
                vaultKey.encrypt(
                        VAULT_ENCRYPTION_ALGORITHM, DatatypeConverter.printBase64Binary(symmetricKey.getEncoded()).getBytes(charset)
                )
        );
    }


    /**
     * Strict variant: unlike decrypt, input that is not a JSON record is not passed through, and
     * the failure from JSON.parse reaches the caller.
     */
    @Override
    public String decryptUsingTenantMasterKey(Tenant tenant, String ciphertext) {
        // deserialize the ciphertext record from string
        CiphertextRecord ciphertextRecord = (CiphertextRecord) JSON.parse(ciphertext, CiphertextRecord.class);
        // decrypt the symmetric key using the vault key
        SecretKey symmetricKey = decryptSymmetricKeyUsingVaultKey(tenant, ciphertextRecord.encryptedSymmetricKey);
        // decrypt the nested object using the symmetric key
        return decryptTextUsingSymmetricKey(ciphertextRecord.nestedCiphertext, symmetricKey);
    }

    /**
     * Reverses encryptSymmetricKeyUsingVaultKey: base64-decode, vault decrypt, read as charset
     * text, then base64-decode to the raw key bytes. The key length is whatever was wrapped, so
     * records made with any supported length decrypt.
     */
    private SecretKey decryptSymmetricKeyUsingVaultKey(Tenant tenant, String symmetricKey) {
        Key vaultKey = getFMEncryptionKeyFromKeyVault(tenant);
        // decrypt with the vault key, then decode the base64 symmetric key
        return new SecretKeySpec(
                DatatypeConverter.parseBase64Binary(
                    new String(vaultKey.decrypt(VAULT_ENCRYPTION_ALGORITHM, Base64.decodeBase64(symmetricKey)), charset)
                ), SYMMETRIC_ALGORITHM
        );
    }


    /**
     * The checks run in order, so the message names the first bad setting: vault configured, id
     * present, id well formed, vault found, key name found, version found and well formed. This
     * runs for every wrap and unwrap, so each one costs several vault lookups.
     */
    private Key getFMEncryptionKeyFromKeyVault(Tenant tenant) {
        if (!tenant.isAzureKeyVaultSetup()) {
            throw new IllegalStateException("Encryption KeyVault settings in 'Cloud setup' is not setup and is required to encrypt/decrypt secrets.");
        }
        if (tenant.getAzureKeyVaultId() == null) {
            throw new IllegalStateException("Azure 'Encryption KeyVault Id' is not configured in the cloud setup section.");
        }

        Vault vault;
        try {
            // An InvalidParameterException from getById is reported as a malformed key vault id
            // setting.
            vault = clientService.getDSSVaultsClient(tenant).getById(tenant.getAzureKeyVaultId());
        } catch (InvalidParameterException e){
            throw new IllegalStateException("Invalid 'Encryption KeyVault Id' in the cloud setup. It should be the Azure Key Vault Resource ID.", e);
        }

        if (vault == null) {
            throw new IllegalStateException("No Azure Key Vault exist with the resource ID '" + tenant.getAzureKeyVaultId()
                    + ".\nVerify the 'Encryption KeyVault Id' in the cloud setup section");
        }

        if (vault.keys().getByName(tenant.getAzureKeyName()) == null) {
            throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName()
                    + "' doesn't exist in Key vault '" + tenant.getAzureKeyVaultId() + "'.\nCheck the master key configuration in the cloud setup section.");
        }

        try {
            // A version string the vault rejects raises KeyVaultErrorException, while an absent
            // version returns null. Both are reported as problems with the version setting.
            if (vault.keys().getByNameAndVersion(tenant.getAzureKeyName(), tenant.getAzureKeyVersion()) == null) {
                throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName()
                        + "' exist in Key vault but hasn't got a version '" + tenant.getAzureKeyVersion()
                        + "'.\nCheck the 'Encryption Key Version' in the cloud setup section.");
            }
        } catch (KeyVaultErrorException e) {
            throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName()
                    + "' exist in Key vault but '" + tenant.getAzureKeyVersion()
                    + "' is not a version valid format.\nCheck the 'Encryption Key Version' in the cloud setup section.", e);
        }

        // Fetched again after the checks, which found this name and version present.
        Key vaultKey = vault.keys().getByNameAndVersion(tenant.getAzureKeyName(), tenant.getAzureKeyVersion());

        return vaultKey;
    }

    /**
     * Decodes the base64 and decrypts with the same "AES" transformation used for encryption. A
     * wrong key or corrupted text normally fails the padding check and is rethrown as
     * RuntimeException.
     */
    private String decryptTextUsingSymmetricKey(String encryptedValue, SecretKey symmetricKey) {
        try {
            Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, symmetricKey);
            return new String(cipher.doFinal(Base64.decodeBase64(encryptedValue)));
        } catch (Exception e) {
            throw new RuntimeException("Decryption using symmetric key failed", e);
        }
    }
}
