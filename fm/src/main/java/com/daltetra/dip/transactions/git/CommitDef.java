/*
 * Value object whose two constructors each fill one of changes or filePatterns and leave the other
 * null. toString and equals read whichever of the two is set.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Commit definition: author, message and either a set of changed files or a list of file patterns.
 */
public class CommitDef {
    public final GitModel.GitAuthor author;
    public final String message;
    public final Set<RelFile> changes;
    public final List<String> filePatterns;

    public CommitDef(GitModel.GitAuthor author, String msg, Collection<RelFile> changes) {
        Preconditions.checkNotNull(author);
        this.author = author;
        this.message = msg;
        // Copying into a new HashSet drops duplicate files and detaches the set from the caller's
        // collection, and the unmodifiable wrapper blocks changes through this field.
        this.changes = Collections.unmodifiableSet(new HashSet<>(changes));
        this.filePatterns = null;
    }

    /**
     * Instantiate a CommitDef for file patterns.
     * @param filePatterns file patterns of the commit
     */
    public CommitDef(GitModel.GitAuthor author, String msg, List<String> filePatterns) {
        Preconditions.checkNotNull(author);
        this.author = author;
        this.message = msg;
        this.changes = null;
        // The list is kept as the caller's own reference, in the caller's order.
        this.filePatterns = filePatterns;
    }


    public boolean equals(Object obj) {
        if (obj instanceof CommitDef) {
            CommitDef cd = (CommitDef)obj;
            // The author is compared as a whole and then by email as well, and a null changes or
            // filePatterns field matches only another null.
            return Objects.equal(cd.changes, this.changes)
                    && Objects.equal(cd.filePatterns, this.filePatterns)
                    && Objects.equal(this.author, cd.author)
                    && Objects.equal(this.author.email, cd.author.email)
                    && Objects.equal(this.message, cd.message);
        } else {
            return false;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(author.name).append("] ").append(message).append(" : \n");
        // A definition built from files lists them in set order, while one built from patterns
        // lists them in the given order, one per line after the "[name] message : " header.
        if (changes != null) {
            for (RelFile rf : changes) {
                sb.append(" - ").append(rf).append("\n");
            }
        } else {
            for (String pattern : filePatterns) {
                sb.append(" - ").append(pattern).append("\n");
            }
        }
        return sb.toString();
    }

    public int hashCode() {
        // The same value for every instance, so any two definitions that equals accepts share a
        // hash code.
        return 0;
    }
}
