/*
 * Adds a scope type and an optional item id to a commit definition. Both are printed before the
 * base text, and both must match in equals.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.List;

/**
 * {@link CommitDef} augmented with an item id and a type (PROJECT/GLOBAL/PLUGIN)
 */
public class DSSCommitDef extends CommitDef {
    public enum CommitDefType {
        GLOBAL,
        PROJECT,
        PLUGIN
    }

    public final CommitDefType type;
    public final String itemId;


    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String msg, Collection<RelFile> changes) {
        super(author, msg, changes);
        this.type = type;
        this.itemId = itemId;
    }

    public DSSCommitDef(CommitDefType type, String itemId, GitModel.GitAuthor author, String msg, List<String> filePatterns) {
        super(author, msg, filePatterns);
        this.type = type;
        this.itemId = itemId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + type.name() + "] ");
        // A null itemId is left out, so type PROJECT with id K gives the prefix "[PROJECT] [K] ",
        // and GLOBAL with no id gives just "[GLOBAL] ".
        if (itemId != null) sb.append("[" + itemId + "] ");
        sb.append(super.toString());
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof DSSCommitDef) {
            DSSCommitDef cd = (DSSCommitDef)obj;
            // Only another DSSCommitDef can be equal: the base fields are checked first, then type
            // and itemId.
            return super.equals(cd)
            && Objects.equal(cd.type, this.type)
            && Objects.equal(cd.itemId, this.itemId);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Constant like the base class, so equal definitions share a hash code.
        return 0;
    }
}
