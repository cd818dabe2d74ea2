package com.daltetra.dip.transactions.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List of all files that are protected, i.e that shouldn't be returned by listFiles() etc
 *
 * A protected file also protects all of its descendants.
 */
public class ProtectedFiles {


    public static final String GITINFO_FILENAME = "git-info.json";

    /**
     * These entries are protected in every instance. add() can only extend the list; nothing
     * removes entries.
     */
    public ProtectedFiles() {
        add(RelFile.fromPath(".journal"));
        add(RelFile.fromPath(".mainlock"));
        add(RelFile.fromPath(".wlock"));
        add(RelFile.fromPath(".ts"));
        add(RelFile.fromPath(GITINFO_FILENAME));
        add(RelFile.fromPath(".git"));
        add(RelFile.fromPath(".gitignore"));
        add(RelFile.fromPath("version-tags.json"));
    }

    private final List<RelFile> protectedFiles = new ArrayList<>();

    /**
     * Add a new protected prefix
     */
    public void add(RelFile rf) {
        protectedFiles.add(rf);
    }

    /**
     * Returns true if any of the protected files is an ancestor of rf
     */
    public boolean isProtected(RelFile rf) {
        // Linear scan over all entries. A single ancestor match is enough to protect rf.
        for (RelFile pf : protectedFiles) {
            if (pf.isAncestorOf(rf)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Throws an exception if isProtected(rf)
     */
    public void assertNotProtected(RelFile rf) throws IOException {
        if (isProtected(rf)) {
            throw new IOException(rf + " is protected");
        }
    }

    /**
     * @return the list of all protected files
     */
    public List<RelFile> list() {
        // Returns the live backing list, not a copy. Changes made through it alter what
        // isProtected reports.
        return protectedFiles;
    }

}
