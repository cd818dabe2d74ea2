/*
 * Records a set of file-system changes (deleted files, deleted and created directories, and
 * written files with their content) and can replay them on a ReadWriteFS. Each written file gets
 * an MD5 of its content when it is built. When it is added to a journal, it also gets a temporary
 * path that ends in a per-journal counter. Replay applies deletions before creations and writes,
 * in a fixed order of categories.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A record of deleted files, deleted and created directories and written files,
 * which can be replayed on a {@link ReadWriteFS}.
 */
public class Journal {
    public static class WrittenFile {
        public final RelFile file;
        public final String md5;
        /**
         * Transient, so it is absent when the journal is serialized; consumers such as cache
         * updates must handle null content.
         */
        public final transient FileContent content;
        
        // Temporary name built from the path (shortened when long) and a unique id
        private String tmpPath;
        
        public WrittenFile(RelFile file, FileContent fc) throws IOException {
            this.file = file;
            this.content = fc;
            // The content is read fully once here to compute the hex MD5, so building a
            // WrittenFile costs a full pass over the stream.
            try (InputStream is = fc.getAsNewStream()) {
                this.md5 = DigestUtils.md5Hex(is);
            }  
        }
        
        public void setTmpPath(int id) {
            String commaSeparatedPathName = file.getFullPath().replace("/", "_");
            String key = String.valueOf(id);
            if (commaSeparatedPathName == null) {
                this.tmpPath = key;
                return;
            }
            int length = commaSeparatedPathName.length();
            // Short names are used as is: a 10-char name with id 3 becomes name.3.
            if (length <= 50) {
                this.tmpPath = commaSeparatedPathName + "." + key;
                return;
            }
            
            // Keep the first and last 25 chars, without splitting surrogate pairs
            int sub1Bound = 25;
            // If index 24 holds a high surrogate, taking 25 chars would split a pair, so one more
            // char is kept.
            if (Character.isHighSurrogate(commaSeparatedPathName.charAt(sub1Bound - 1))) {
                sub1Bound++;
            }
            int sub2Bound = length - 25;
            // Likewise, if the tail would start on a low surrogate, it is widened by one to
            // include its high surrogate. For a 60-char name without surrogates, this yields chars
            // 0–24, a dot, chars 35–59, a dot and the id.
            if (Character.isLowSurrogate(commaSeparatedPathName.charAt(sub2Bound))) {
                sub2Bound--;
            }
            
            this.tmpPath = commaSeparatedPathName.substring(0, sub1Bound) + "." + commaSeparatedPathName.substring(sub2Bound, length) + "." + key;
        }
        
        public String getTmpPath() {
            return this.tmpPath;
        }
    }

    /**
     * These lists are public and mutable; callers add to them directly, unlike written files,
     * which must go through addWrittenFile.
     */
    public List<RelFile> deletedFiles = new ArrayList<>();
    public List<RelFile> deletedDirectories = new ArrayList<>();
    public List<RelFile> createdDirectories = new ArrayList<>();
    private List<WrittenFile> writtenFiles = new ArrayList<>();
    // Id given to the next written file, used as suffix of its temporary path
    private transient int nextId = 0;
    
    public boolean isEmpty() {
        return deletedFiles.isEmpty() && deletedDirectories.isEmpty() && createdDirectories.isEmpty() && writtenFiles.isEmpty();
    }

    /**
     * Order here is directories first, then deleted files, then written files, which differs from
     * the replay order.
     */
    public List<RelFile> toList() {
        List<RelFile> files = new ArrayList<>();
        files.addAll(deletedDirectories);
        files.addAll(createdDirectories);
        files.addAll(deletedFiles);
        for (WrittenFile wf : writtenFiles) {
            files.add(wf.file);
        }
        return files;
    }

    @VisibleForTesting
    public void replay(ReadWriteFS fs) throws IOException {
        // Deleted files go first, then deleted directories, then created directories, and written
        // files last. Writes use the no-mkdir variant, so their parent directories must already
        // exist or be among the created directories.
        for (RelFile rf : deletedFiles) {
            fs.deleteFile(rf);
        }
        for (RelFile rf : deletedDirectories) {
            fs.deleteDirectory(rf);
        }
        for (RelFile rf : createdDirectories) {
            fs.makeDirectory(rf);
        }
        for (WrittenFile wf : writtenFiles) {
            fs.writeContentUnsafeNoMkdir(wf.file, wf.content);
        }
    }

    public Iterable<WrittenFile> getWrittenFiles() {
        return writtenFiles;
    }

    public void addWrittenFile(WrittenFile wf) {
        // Ids are assigned 0, 1, 2… in insertion order, which keeps temporary paths distinct
        // within one journal even when two shortened names collide.
        wf.setTmpPath(nextId);
        nextId++;
        writtenFiles.add(wf);
    }
}
