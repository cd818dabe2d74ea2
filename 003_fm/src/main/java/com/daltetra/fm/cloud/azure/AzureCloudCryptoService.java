/*
 * Encrypts and decrypts tenant secrets with envelope encryption. encrypt draws a fresh 128-bit AES
 * key on every call, wraps that key with an RSA-OAEP key held in an Azure Key Vault, encrypts the
 * text locally with the AES key, and stores both Base64 strings together as one JSON record.
 * decrypt parses that record, asks the vault to unwrap the AES key, then decrypts the text
 * locally. Every vault call goes through getCryptographyClient, which first checks the tenant's
 * vault id, key name and key version through getFMEncryptionKeyFromKeyVault. The master-key checks
 * run these steps against the tenant whose id is "main".
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.keyvault.models.ErrorException;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.keyvault.models.Key;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.keyvault.models.Vault;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.keys.cryptography.models.EncryptionAlgorithm;
import com.daltetra.fm.cloud.CloudCryptoServiceInterface;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import jakarta.xml.bind.DatatypeConverter;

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

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Encryption method using AzureVault key :
 * - we create an AES key (this is the symmetric key)
 * - we encrypt the symmetric key with the azureVault key, result in symmetricEncryptedKey
 * - we encrypt the sensitive key/secret with the AES key
 * The Cipher record stores the symmetricEncryptedKey and the encrypted sensitive key/secret. Everything is JSON
 * stringified.
 */
public class AzureCloudCryptoService implements CloudCryptoServiceInterface {

    /**
     * Supplies the Azure management client used to find the vault, and the cryptography client
     * used to wrap and unwrap AES keys.
     */
    @Autowired
    private AzureClientService clientService;

    /**
     * Used only to load the "main" tenant for the master-key checks.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * RSA-OAEP wraps only the short AES key material, never the secret itself, so the secret's
     * length is not bounded by the RSA key size.
     */
    private static final EncryptionAlgorithm VAULT_ENCRYPTION_ALGORITHM = EncryptionAlgorithm.RSA_OAEP;
    private static final String SYMMETRIC_ALGORITHM = "AES";
    /**
     * These are the key sizes AES accepts; only the assert in generateRandomSymmetricKey reads
     * this list.
     */
    private static final List<Integer> SYMMETRIC_KEY_LENGTH_ARRAY = Arrays.asList(128,192,256);
    /**
     * Every encrypt call generates a new key of this size: 16 bytes, which Base64 turns into a
     * 24-character string before the vault wraps it.
     */
    private static final int SYMMETRIC_KEY_LENGTH = 128;

    /**
     * Charset for turning the Base64 form of the AES key into bytes for the vault and back again;
     * both directions must use the same one.
     */
    private static final Charset charset = StandardCharsets.UTF_8 ;

    /**
     * Holds the two Base64 strings that encrypt writes out as JSON and decrypt reads back: the
     * vault-wrapped AES key and the AES-encrypted secret.
     */
    static class CiphertextRecord {
        private final String encryptedSymmetricKey;
        private final String nestedCiphertext;

        CiphertextRecord(String encryptedSymmetricKey, String nestedCiphertext) {
            this.encryptedSymmetricKey = encryptedSymmetricKey;
            this.nestedCiphertext = nestedCiphertext;
        }
    }

    @Override
    public boolean isAbleToEncryptUsingTenantMasterKey() {
        // Loads the tenant row whose id is "main"; the master key comes from that tenant's Key
        // Vault settings.
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
        return isAbleToEncrypt(fmTenant);
    }

    @Override
    public void checkEncryptionUsingTenantMasterKey() throws IllegalStateException{
        // Unlike isAbleToEncryptUsingTenantMasterKey, this performs a real encrypt and decrypt
        // round trip, so it also reaches the vault.
        Tenant fmTenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", "main");
        checkEncryption(fmTenant);
    }

    @Override
    public boolean isAbleToEncrypt(Tenant tenant) {
        // Only the stored settings are checked and the vault is never contacted, so a true result
        // does not prove that the key name or version exist; checkEncryption proves that.
        if(!tenant.isAzureKeyVaultSetup()) return false; // we don't allow encryption without keyVault setup
        return tenant.getAzureKeyVaultId() != null;
    }

    @Override
    public void checkEncryption(Tenant tenant) {
        // The sample mixes quotes, an @ and escaped Unicode characters, so the round trip covers
        // text outside ASCII as well.
        String test = "\"This is a test\" @\u00e7\u00a3\u00b0\u00e9\u00e0\u00a7";
        String encryptTest = encrypt(tenant, test);
        String decryptTest = decrypt(tenant, encryptTest);
        // Any mismatch is reported as a key problem; errors from the vault or from the key lookup
        // propagate out of encrypt or decrypt before this point.
        if(!test.equals(decryptTest)) {
            throw new IllegalStateException("Your key does not encrypt/decrypt correctly");
        }
    }

    @Override
    public String encrypt(Tenant tenant, String cleartext) {
        // Because a new AES key is made per call, encrypting the same text twice gives different
        // records; only the vault key is shared between them.
        SecretKey symmetricKey = generateRandomSymmetricKey(SYMMETRIC_KEY_LENGTH);
        CiphertextRecord ciphertextRecord = new CiphertextRecord(
            encryptSymmetricKeyUsingVaultKey(tenant, symmetricKey),
            encryptTextUsingSymmetricKey(cleartext, symmetricKey));

        return JSON.json(ciphertextRecord);
    }

    private SecretKey generateRandomSymmetricKey(int keyLength) {
        // This is evaluated only when the JVM runs with assertions enabled; otherwise an
        // unsupported length surfaces from keyGenerator.init.
        assert SYMMETRIC_KEY_LENGTH_ARRAY.contains(keyLength);

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
            keyGenerator.init(keyLength);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // AES is required on every Java platform, so its absence is treated as a broken
            // runtime rather than a recoverable error.
            throw new IllegalStateException(SYMMETRIC_ALGORITHM + " is not in Java runtime", e);
        }
    }

    private String encryptTextUsingSymmetricKey(String value, SecretKey symmetricKey) {
        try {
            // The transformation is just "AES", so the mode and padding come from the provider
            // defaults, and decryptTextUsingSymmetricKey must use the same string to read the
            // result.
            Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);
            // The output is Base64 so that it can sit inside the JSON record as a string.
            return Base64.encodeBase64String(cipher.doFinal(value.getBytes()));
        } catch (Exception e) {
            throw new RuntimeException("Encryption using symmetric key failed", e);
        }
    }

    private String encryptSymmetricKeyUsingVaultKey(Tenant tenant, SecretKey symmetricKey) {
        CryptographyClient cryptographyClient = getCryptographyClient(tenant);
        // The vault encrypts the UTF-8 bytes of the key's Base64 text, not the raw key bytes, so a
        // 16-byte key becomes 24 ASCII bytes before wrapping; decryptSymmetricKeyUsingVaultKey
        // undoes these steps in reverse order.
        return Base64.encodeBase64String(cryptographyClient.encrypt(
            VAULT_ENCRYPTION_ALGORITHM,
            DatatypeConverter.printBase64Binary(symmetricKey.getEncoded()).getBytes(charset)).getCipherText());
    }

    @Override
    public String decrypt(Tenant tenant, String possiblyEncryptedText) {
        CiphertextRecord ciphertextRecord;
        try {
            // Stored values written before encryption was enabled are plain strings, which is why
            // a parse failure is not treated as an error.
            ciphertextRecord = JSON.parse(possiblyEncryptedText, CiphertextRecord.class);
        } catch (Exception e) {
            // if ciphertextRecord was not JSON, we suppose that the content was not encrypted
            logger.info("Could not deserialize value as cipher. Value may not be encrypted yet.");
            // The input comes back unchanged, so callers cannot tell an unencrypted value from a
            // decrypted one.
            return possiblyEncryptedText;
        }

        // Reached when the parser yields no record, as for the JSON text null; that case maps to
        // an empty secret.
        if(ciphertextRecord == null) {
            return "";
        }

        // Unwrapping calls the vault with the key name and version configured on the tenant at the
        // time of this call.
        SecretKey symmetricKey = decryptSymmetricKeyUsingVaultKey(tenant, ciphertextRecord.encryptedSymmetricKey);
        return decryptTextUsingSymmetricKey(ciphertextRecord.nestedCiphertext, symmetricKey);
    }

    private SecretKey decryptSymmetricKeyUsingVaultKey(Tenant tenant, String symmetricKey) {
        // Reverses encryptSymmetricKeyUsingVaultKey: decode the stored Base64, let the vault
        // decrypt it, read the plaintext as UTF-8 text, then decode that Base64 back into the raw
        // AES key bytes.
        return new SecretKeySpec(
            DatatypeConverter.parseBase64Binary(
                new String(getCryptographyClient(tenant)
                    .decrypt(VAULT_ENCRYPTION_ALGORITHM, Base64.decodeBase64(symmetricKey))
                    .getPlainText(), charset)), SYMMETRIC_ALGORITHM);
    }

    /**
     * The vault and key are resolved again on every call, so each encrypt or decrypt makes several
     * management calls before the crypto call itself.
     */
    private CryptographyClient getCryptographyClient(Tenant tenant) {
        return clientService.getAzureCryptographyClient(
            tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe()),
            getFMEncryptionKeyFromKeyVault(tenant).id());
    }

    private Key getFMEncryptionKeyFromKeyVault(Tenant tenant) {
        // The checks run in order from settings to vault to key name to version, so the message
        // names the first missing piece.
        if (!tenant.isAzureKeyVaultSetup()) {
            throw new IllegalStateException("Encryption KeyVault settings in 'Cloud setup' is not setup and is required to encrypt/decrypt secrets.");
        }
        if (tenant.getAzureKeyVaultId() == null) {
            throw new IllegalStateException("Azure 'Encryption KeyVault Id' is not configured in the cloud setup section.");
        }
        Vault vault;
        try {
            CloudAccount cloudAccount = tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
            // A malformed resource id surfaces here as InvalidParameterException and is rewritten
            // as a configuration error.
            vault = clientService.getAzureClient(cloudAccount).vaults().getById(tenant.getAzureKeyVaultId());
        } catch(InvalidParameterException e) {
            throw new IllegalStateException("Invalid 'Encryption KeyVault Id' in the cloud setup. It should be the Azure Key Vault Resource ID.", e);
        }
        if(vault == null) {
            throw new IllegalStateException("No Azure Key Vault exist with the resource ID '" + tenant.getAzureKeyVaultId() + ".\n" +
                "Verify the 'Encryption KeyVault Id' in the cloud setup section");
        }

        // The key is checked by name first, so a missing key gives a different message from a
        // missing version.
        if(vault.keys().getByName(tenant.getAzureKeyName())==null) {
            throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName() + "' doesn't exist in Key vault '" + tenant.getAzureKeyVaultId() + "'.\n" +
                "Check the master key configuration in the cloud setup section.");
        }

        try {
            if(vault.keys().getByNameAndVersion(tenant.getAzureKeyName(), tenant.getAzureKeyVersion())==null) {
                throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName() + "' exist in Key vault but hasn't got a version '" + tenant.getAzureKeyVersion() + "'.\n" +
                    "Check the 'Encryption Key Version' in the cloud setup section.");
            }
        } catch(ErrorException e) {
            throw new IllegalStateException("Azure Key '" + tenant.getAzureKeyName() + "' exists in Key vault but version '" + tenant.getAzureKeyVersion() + "' could not be accessed.\n" +
                "Check the 'Encryption Key Version' in the cloud setup section.", e);
        }

        // Looked up again after the checks pass; its id selects the exact key version the
        // cryptography client uses.
        Key vaultKey = vault.keys().getByNameAndVersion(tenant.getAzureKeyName(), tenant.getAzureKeyVersion());

        return vaultKey;
    }

    private String decryptTextUsingSymmetricKey(String encryptedValue, SecretKey symmetricKey) {
        try {
            Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, symmetricKey);
            // The Base64 is decoded before decrypting, which mirrors encryptTextUsingSymmetricKey.
            return new String(cipher.doFinal(Base64.decodeBase64(encryptedValue)));
        } catch (Exception e) {
            throw new RuntimeException("Decryption using symmetric key failed", e);
        }
    }

    /**
     * decrypt uses this to log values that are not cipher records.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.crypto");
}
