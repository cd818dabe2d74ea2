/*
 * Reads and writes FM's general settings, stored as the global settings.json in the transaction
 * attached to the current thread. Each FMSettings it loads is then overlaid with six fields taken
 * from user-data.json through UserDataSettingsDAO. read and getUnsafe need a transaction that is
 * already attached. getUnsafeAutoTXN opens a YOLO read when none is attached. save writes the new
 * settings and hands the pubsub service a GeneralSettingsChangedEvent built from the previous and
 * new values.
 */
package com.daltetra.fm.server.settings;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMUserDataSettings;
import com.daltetra.fm.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.fm.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SettingsDAO {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private UserDataSettingsDAO userDataSettingsDAO;

    /**
     * Global path shared by read, getUnsafe and save.
     */
    private static RelFile f = RelFile.global("settings.json");

    public FMSettings read() throws IOException {
        // User data is read first, and both files come from the same transaction retrieved from
        // TransactionContext.
        FMUserDataSettings userData = userDataSettingsDAO.read();
        TransactionRef t = TransactionContext.retrieveRead();
        FMSettings fmSettings = t.readObjectDefault(f, FMSettings.class);
        loadUserDataIntoFMSetting(fmSettings, userData);
        return fmSettings;
    }

    public FMSettings getUnsafe() throws IOException {
        FMUserDataSettings userData = userDataSettingsDAO.getUnsafe();
        TransactionRef t = TransactionContext.retrieveRead();
        FMSettings fmSettings;
        // When settings.json is absent, a fresh FMSettings is used and still receives the
        // user-data fields.
        if (t.isFile(f)) {
            fmSettings = t.readObjectUnsafe(f, FMSettings.class);
        } else {
            fmSettings = new FMSettings();
        }
        loadUserDataIntoFMSetting(fmSettings, userData);
        return fmSettings;
    }

    public void save(FMSettings settings) throws IOException {
        // The previous value is read before the write, so the event carries the old settings,
        // including their user-data overlay, and not the new ones.
        FMSettings previous = read();
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(f, settings);
        pubSubService.publishAfterTransaction(new GeneralSettingsChangedEvent(previous, settings));
    }

    public FMSettings getUnsafeAutoTXN() throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return getUnsafe();
        } else {
            // Field injection may not have happened yet; fall back to a bean lookup
            if (transactionService == null) {
                logger.warn("dep injection mess : transactionService isn't ready");
                transactionService = SpringUtils.getBean(TransactionService.class);
            }
            // No transaction is attached on this branch, so a YOLO read is opened.
            // try-with-resources closes it once getUnsafe returns, and the returned settings
            // object remains usable afterwards.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                return getUnsafe();
            }
        }
    }

    public void loadUserDataIntoFMSetting(FMSettings settings, FMUserDataSettings fmUserDataSettings) {
        // Overwrites these six fields in place, whatever settings.json held for them.
        // fmUserDataSettings must not be null.
        settings.databaseSettings = fmUserDataSettings.databaseSettings;
        settings.cloud = fmUserDataSettings.cloud;
        settings.awsSettings = fmUserDataSettings.awsSettings;
        settings.azureSettings = fmUserDataSettings.azureSettings;
        settings.gcpSettings = fmUserDataSettings.gcpSettings;
        settings.instanceVisibleURL = fmUserDataSettings.instanceVisibleURL;
        if (logger.isTraceEnabled()) {
            try {
                logger.trace("FM settings: " + JSON.pretty(settings));
            } catch (Exception e) {
                // Settings may hold credentials, so they are only printed at trace level; printing failures are absorbed
                logger.trace("Couldn't print FM settings as json", e);
            }
        }
    }

    /**
     * Initialised when the class loads, so the instance methods above can use it even though it is
     * declared after them.
     */
    private static DKULogger logger = DKULogger.getLogger("fm.settings.dao");

}
