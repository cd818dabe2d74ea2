/*
 * Loads FM user-data settings from the global user-data.json in the transaction attached to the
 * current thread. read goes through readObjectDefault, while getUnsafe returns a new empty
 * FMUserDataSettings when the file is absent.
 */
package com.daltetra.fm.server.settings;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.fm.model.settings.FMUserDataSettings;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class UserDataSettingsDAO {

    /**
     * Global path read by both methods and overlaid onto FMSettings by SettingsDAO.
     */
    private static RelFile f = RelFile.global("user-data.json");

    public FMUserDataSettings read() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefault(f, FMUserDataSettings.class);
    }

    public FMUserDataSettings getUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (t.isFile(f)) {
            return t.readObjectUnsafe(f, FMUserDataSettings.class);
        } else {
            return new FMUserDataSettings();
        }
    }
}
