/*
 * Stores the global settings.json through the transaction attached to the current thread, and
 * overlays the cloud, database and URL fields read from UserDataSettingsDAO onto each FMSettings
 * it returns. read and save need an attached read or write transaction. getUnsafe reads without
 * the default handling and builds an empty FMSettings when the file is absent. getUnsafeAutoTXN
 * opens a read transaction only when the thread has none. save records the previous settings and
 * hands a change event to PubSubService to publish after the transaction.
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
     * Shared by every instance as the single global location of the settings file.
     */
    private static RelFile f = RelFile.global("settings.json");

    public SettingsDAO() {
    }

    public FMSettings read() throws IOException {
        FMUserDataSettings userData = userDataSettingsDAO.read();

        final TransactionRef t = TransactionContext.retrieveRead();
        FMSettings fmSettings = t.readObjectDefault(f, FMSettings.class);
        loadUserDataIntoFMSetting(fmSettings, userData);
        return fmSettings;
    }
    
    /** Unsafe API : Do not use this method unless you really need to. Peek at what's in the database. */
    public FMSettings getUnsafe() throws IOException {
        FMUserDataSettings userData = userDataSettingsDAO.getUnsafe();

        final FMSettings fmSettings;
        final TransactionRef t = TransactionContext.retrieveRead();
        // If the file does not exist, a new FMSettings is used instead, so callers still get an
        // object carrying the user-data overlay.
        if (t.isFile(f)) {
            fmSettings = t.readObjectUnsafe(f, FMSettings.class);
        } else {
            fmSettings = new FMSettings();
        }
        loadUserDataIntoFMSetting(fmSettings, userData);
        return fmSettings;
    }

    public void save(FMSettings settings) throws IOException {
        // The previous value is read before writing, so the event carries the old settings
        // together with their user-data overlay.
        FMSettings previous = read();
		final RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(f, settings);
        // The event goes to publishAfterTransaction instead of being sent immediately.
        pubSubService.publishAfterTransaction(new GeneralSettingsChangedEvent(previous, settings));
    }

    /** Unsafe API : Do not use this method unless you really need to. Peek at what's in the database. */
    public FMSettings getUnsafeAutoTXN() throws IOException {
        // An attached transaction is reused as-is and is not closed here.
        if (TransactionContext.hasAttachedTransaction()) {
            return getUnsafe();
        } else {
            // If field injection has not happened yet, the bean is looked up from Spring and
            // cached in the field.
            if (transactionService == null) {
                logger.warn("dep injection mess : transactionService isn't ready");
                transactionService = SpringUtils.getBean(TransactionService.class);
            }
            // try-with-resources closes the transaction once getUnsafe has returned.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                return getUnsafe();
            }
        }
    }

    /**
     * Copies six fields by reference, replacing whatever the settings held, including with nulls
     * from the user data. The result is traced as JSON only when trace logging is enabled, and a
     * serialization failure is logged, not thrown.
     */
    public void loadUserDataIntoFMSetting(FMSettings settings, FMUserDataSettings fmUserDataSettings) {
        settings.databaseSettings = fmUserDataSettings.databaseSettings;
        settings.cloud = fmUserDataSettings.cloud;
        settings.awsSettings = fmUserDataSettings.awsSettings;
        settings.azureSettings = fmUserDataSettings.azureSettings;
        settings.gcpSettings = fmUserDataSettings.gcpSettings;
        settings.instanceVisibleURL = fmUserDataSettings.instanceVisibleURL;

        if (logger.isTraceEnabled()) {
            try {
                logger.trace("FM settings: "+JSON.prettyLog(settings));
            } catch (Exception e) {
                logger.trace("Couldn't print FM settings as json", e);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("fm.settings.dao");
}
