/*
 * Persists the latest sanity-check messages as a file under the base folder, with writes
 * serialized on the service instance.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SanityCheckDAO {
    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "sanity-check.json");

    public synchronized void writeResult(InfoMessage.InfoMessages messages) {
        try {
            ReadWriteFS writeFS = new NativeFS(DKUApp.getBaseFolderF());
            writeFS.writeObject(dataFile, messages);
            logger.info("Successfully written Sanity Check result to file");
        } catch (IOException e) {
            logger.error("Failed to write Sanity Check result to file", e);
        }
    }

    private final static Logger logger = Logger.getLogger("dku.sanity_check.last_result.files");
}
