/*
 * Loads the symmetric key for password encryption from a JSON file read inside a transaction, and
 * can write a newly generated key to such a file. initCrypto opens or reuses a read transaction,
 * reads the file into KeyFile and Base64-decodes its key field. When the file is absent, the
 * crypto gets a null key. The no-argument constructor leaves transactionService to field
 * injection, so the instance must be autowired before initCrypto runs, as
 * RegularPasswordEncryptionService.reinit does.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This provider requires a symmetric key that is stored in a json file (configkey.json by default).
 * If no key file is present, the crypto is initialized without a key.
 */
public class ConfigFileSymmetricKeyBasedPasswordEncryptionProvider extends FileSymmetricKeyBasedPasswordEncryptionProviderBase {

    @Autowired
    private TransactionService transactionService;

    /**
     * Public, mutable and static; the no-argument constructor and generateDefaultKey read whatever
     * value it holds when they are called.
     */
    public static RelFile DEFAULT_CONFIG_KEY_FILE = new RelFile("configkey.json");

    private final RelFile usedConfigKeyFile;

    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider() {
        usedConfigKeyFile = DEFAULT_CONFIG_KEY_FILE;
    }

    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider(TransactionService transactionService, RelFile customKeyFile) {
        this.usedConfigKeyFile = customKeyFile;
        this.transactionService = transactionService;
    }

    /**
     * A read-write transaction must already be attached to the current thread; the assertion runs
     * before anything is written.
     */
    public static void generateKey(RelFile targetFile) throws Exception {
        TransactionContext.assertAttachedRWTransaction();
        TransactionContext.retrieveWrite().writeObject(targetFile , generateKey());
    }

    public static void generateDefaultKey() throws Exception {
        generateKey(DEFAULT_CONFIG_KEY_FILE);
    }

    /**
     * Shape of the key file: one key field holding Base64 text.
     */
    private static class KeyFile {
        private String key;
    }

    @Override
    protected SymetricCrypto initCrypto(String providerParams) throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            logger.debug("Init crypto service");
            // A missing file is not an error: the provider falls back to a crypto built with a
            // null key.
            if (t.isFile(usedConfigKeyFile)) {
                KeyFile kf = t.readObjectUnsafe(usedConfigKeyFile, KeyFile.class);
                return new SymetricCrypto(Base64.decodeBase64(kf.key));
            }
            return new SymetricCrypto(null);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");
}
