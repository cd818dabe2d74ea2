/*
 * Writes a newly created API key's name and secret as pretty-printed JSON for the key-creation
 * commands, returning true or false rather than throwing.
 */
package com.daltetra.fm.cli;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class ApiKeyFileWriter {

    private static final DKULogger logger =   DKULogger.getLogger("com.daltetra.fm.cli");

    static boolean writeOutputFile(String outputFilename, String keyName, String secret) {
        try {
            File outputFile = new File(outputFilename);
            // Only a directory at the target path is rejected up front; the IOException thrown
            // here reaches the same catch as a write failure.
            if (outputFile.exists() && outputFile.isDirectory()) {
                throw new IOException(outputFile.getAbsolutePath() + " already exists and is a directory.");
            }
            JSON.prettyToFile(new APIKey(keyName, secret), outputFile);
            System.out.println("Key details written into " + outputFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            logger.error("Unable to write key file. Reason: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Holds the data to serialize, with the key name kept in the field id next to the plain
     * secret.
     */
    private static class APIKey {

        final String id;

        final String secret;

        public APIKey(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }
}
