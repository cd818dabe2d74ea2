/*
 * Value objects returned by a git-backed transactions API: tags with optional annotations, commit
 * authors, working-tree status, diffs with line counts, commit logs, and branch and remote state.
 * Tag and log entries are built directly from JGit RevTag, Ref and RevCommit objects. Diff objects
 * have public fields that callers fill in; computeStats then totals their line counts, and
 * summarize reduces them to sets of paths. Several types provide estimatedFootprint, a rough size
 * in characters plus fixed per-object costs, used for cache sizing; a diff entry's estimate
 * includes its file change's estimate. The Limited lists keep a separate trueCount so a truncated
 * list can still report the full number of items.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

/**
 * API responses
 *
 */
public class GitModel {
    /**
     * Holds the message and tagger details of an annotated tag, all read from the RevTag's tagger
     * identity.
     */
    public static class GitTagAnnotations {
        public final String message;
        public final long timestamp;
        public final String authorName;
        public final String authorEmail;

        public GitTagAnnotations(RevTag revTag) {
            this.message = revTag.getFullMessage();
            PersonIdent tagIdent = revTag.getTaggerIdent();
            // Changing the zone does not move the instant, so this gives whole epoch seconds times
            // 1000 with the sub-second part dropped; for example, a tagger time of 1700000000.750
            // s becomes 1700000000000.
            this.timestamp = tagIdent.getWhen()
                                     .toInstant()
                                     .atZone(ZoneId.of(tagIdent.getTimeZone().getID()))
                                     .toEpochSecond() * 1000;
            this.authorName = tagIdent.getName();
            this.authorEmail = tagIdent.getEmailAddress();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses exact class equality rather than instanceof, so an instance of a subclass never
            // equals a GitTagAnnotations.
            if (o == null || getClass() != o.getClass()) return false;
            GitTagAnnotations annotations = (GitTagAnnotations) o;
            return Objects.equals(message, annotations.message) &&
                    Objects.equals(timestamp, annotations.timestamp) &&
                    Objects.equals(authorEmail, annotations.authorEmail) &&
                    Objects.equals(authorName, annotations.authorName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(authorName, authorEmail, timestamp, message);
        }
    }
    /**
     * Represents a tag (either annotated or lightweight).
     */
    public static class GitTag {
        public final String commitId;
        public final String shortName;
        public final String name;
        public final GitTagAnnotations annotations; // non null only for annotated tags
        // DSS tags and version tags cannot be created/modified by users directly
        public final boolean readOnly;
        public static final String DSS_TAG_PREFIX = "dss-";
        public static final String DSS_VERSION_TAG_PREFIX = "dss-version-";
        public static final String BRANCH_TAG_PREFIX = "dss-branched-";

        // identifies an annotated tag
        public GitTag(RevTag revTag) {
            // getObject is the object the tag points at, so commitId names the tagged target and
            // not the tag object itself.
            this.commitId = revTag.getObject().getName();
            this.name = revTag.getTagName();
            // A full name such as refs/tags/dss-version-3 shortens to dss-version-3, which
            // isReadOnly then checks.
            this.shortName = Repository.shortenRefName(revTag.getTagName());
            this.readOnly = isReadOnly(this.shortName);
            this.annotations = new GitTagAnnotations(revTag);
        }
        // built from a lightweight tag
        public GitTag(Ref ref, RevCommit revCommit) {
            // A lightweight tag has no tag object, so the commit is passed in separately and
            // annotations stays null.
            this.commitId = revCommit.getName();
            this.name = ref.getName();
            this.shortName = Repository.shortenRefName(ref.getName());
            this.readOnly = isReadOnly(this.shortName);
            this.annotations = null;
        }
        // is the tag a DSS internal tag which cannot be modified by the user
        public static boolean isReadOnly(String shortName) {
            // Both version tags and branch tags also begin with DSS_TAG_PREFIX, so this one check
            // marks them read-only; for example, dss-branched-x gives true and release-1 gives
            // false.
            return shortName.startsWith(DSS_TAG_PREFIX);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GitTag gitTag = (GitTag) o;
            // shortName and readOnly are left out because both are derived from name; hashCode
            // still includes shortName, but equal names give equal short names, so equal tags hash
            // alike.
            return Objects.equals(annotations, gitTag.annotations) &&
                    Objects.equals(commitId, gitTag.commitId) &&
                    Objects.equals(name, gitTag.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(commitId, shortName, name, annotations);
        }
    }

    public static class GitAuthor {
        /**
         * Shared default author with no email, so getEmailOrName returns its name.
         */
        public static GitAuthor DALTETRA = new GitAuthor("daltetra", null);
        public final String name;
        public final String email;

        public GitAuthor(String name, String email) {
            // Name is mandatory and email may be null; a null name fails here with a
            // NullPointerException.
            Preconditions.checkNotNull(name);
            this.name = name;
            this.email = email;
        }

        public GitAuthor(AuthCtx authCtx) {
            // Uses the context identifier as the author name, so a context with no identifier
            // fails the name check.
            this(authCtx.getIdentifier(), authCtx.getUserEmail());
        }

        public String getEmailOrName() {
            // An email that is blank or whitespace-only falls back to the name, as with DALTETRA.
            return StringUtils.isNotBlank(email) ? email : name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality and hash use only the name, so two authors with the same name but different
            // emails count as one, for example in a set.
            return (o instanceof GitAuthor) && name.equals(((GitAuthor) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    /**
     * Working-tree status as separate path sets; the flags and sets are all public and set
     * independently by callers.
     */
    public static class GitWorkingTreeStatus {
        public boolean clean;
        public boolean hasUncommittedChanges;
        public Set<String> added; //Contents of the index in the staging area are added.
        public Set<String> changed; //Named files in the index, but not yet committed.
        public Set<String> removed; //Paths from HEAD (TreeWalk#FILTER_INDEX) that are not in the index (TreeWalk#FILTER_WORKTREE) or are listed in the index as stage #0.
        public Set<String> missing; //Files in the index, but do not exist on disk.
        public Set<String> modified; //Paths where the index (TreeWalk#FILTER_INDEX) and worktree (TreeWalk#FILTER_WORKTREE) are different, but the index and worktree differ from HEAD (TreeWalk#FILTER_HEAD)
        public Set<String> conflicting; //Unmerged paths that are in a conflict.
        public Set<String> untracked; //Paths in the worktree (TreeWalk#FILTER_WORKTREE) that are not in the index (TreeWalk#FILTER_INDEX) or HEAD (TreeWalk#FILTER_HEAD).
        public Set<String> untrackedFolders; // Folders that are not in the index, but are here because contain untracked files
    }

    /**
     * Per-file added and removed line counts; the base footprint is a fixed 40 units whatever the
     * counts are.
     */
    public static class DiffStatEntry {
        public int addedLines;
        public int removedLines;

        // used for cache sizing
        public long estimatedFootprint() {
            // count line numbers
            return 40;
        }
    }

    public static class FileChange extends DiffStatEntry {
        /**
         * Header string s and lines c start non-null, so the footprint estimate can read them
         * without null checks unless a caller replaces them with null.
         */
        public String s = "";
        public List<String> c = new ArrayList<>();

        @Override
        public long estimatedFootprint() {
            // Adds 6 for the header reference plus its length, then 4 for each line reference plus
            // its length. For example, header "abc" with lines "x" and null gives 40+6+3+4+1+4 =
            // 58, because a null line adds only its reference cost.
            long footprint = super.estimatedFootprint();
            // ref to header
            footprint+=6;
            // header string
            footprint+=s.length();
            for (String x : c) {
                // ref to line
                footprint+=4;
                // line string
                if (x == null) continue;
                footprint+=x.length();
            }
            return footprint;
        }
    }

    public static class DKUDiffEntry {
        public DiffEntry.ChangeType changeType;
        public String oldPath;
        public String newPath;
        public FileChange fileChange;

        // used for cache sizing
        public long estimatedFootprint() {
            // Null or empty paths count as zero length. For example, MODIFY from a.txt to b.txt
            // with no fileChange gives 50+10+5+5+10 = 80.
            long footprint = 50;
            // ref to strings
            footprint+=10;
            // string storage
            footprint+=StringUtils.defaultIfEmpty(oldPath,"").length();
            footprint+=StringUtils.defaultIfEmpty(newPath,"").length();
            // counting object type size
            if (changeType != null) footprint+=10;
            if (fileChange != null) footprint+=fileChange.estimatedFootprint();
            return footprint;
        }
    }


    public abstract static class Diff {
        public int addedLines=0;
        public int removedLines=0;
        public int changedFiles=0;
        public List<DKUDiffEntry> diffEntries;

        public void computeStats() {
            // Adds to the current counters without resetting them, so each call accumulates on top
            // of earlier calls. diffEntries and every entry's fileChange must be non-null, and
            // each entry counts as one changed file, a rename included.
            for (DKUDiffEntry diffEntry : diffEntries) {
                addedLines+=diffEntry.fileChange.addedLines;
                removedLines+=diffEntry.fileChange.removedLines;
                changedFiles+=1;
            }
        }
    }

    /* ============================ Diff Objects  =============================== */
    public static class SingleCommitObjectDiff extends Diff {
        public String projectKey;
        public DKULogEntry commit;
    }

    public static class MultiCommitDiff extends Diff {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;

        public MultiCommitDiffSummary summarize() {
            MultiCommitDiffSummary ret = new MultiCommitDiffSummary();
            ret.commitFrom = this.commitFrom;
            ret.commitTo = this.commitTo;

            // A rename becomes a delete of the old path plus an add of the new one; COPY and any
            // other change type are left out. authors and ignored stay empty. Because the results
            // are sets, repeated paths collapse; for example, RENAME a to b gives deleted {a} and
            // added {b}.
            for (DKUDiffEntry e : this.diffEntries) {
                if (e.changeType == DiffEntry.ChangeType.ADD) {
                    ret.added.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.DELETE) {
                    ret.deleted.add(e.oldPath);
                } else if (e.changeType == DiffEntry.ChangeType.MODIFY) {
                    ret.modified.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.RENAME) {
                    ret.deleted.add(e.oldPath);
                    ret.added.add(e.newPath);
                }
            }
            return ret;
        }

    }

    public static class DiffSummary {
        /**
         * Every set starts empty and non-null, so summaries can be added to without checks.
         */
        public Set<String> added = Sets.newHashSet();
        public Set<String> modified = Sets.newHashSet();
        public Set<String> deleted = Sets.newHashSet();
        public Set<String> authors = Sets.newHashSet();
        public Set<String> ignored = Sets.newHashSet();
    }

    public static class MultiCommitDiffSummary extends DiffSummary {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;

    }



    public static class LimitedDKUDiffEntryList extends ArrayList<DKUDiffEntry> {
        private static final long serialVersionUID = 1L;
        /**
         * Independent of size(): it starts at 0 and add does not change it, so whoever fills the
         * list must set it, for example to the total before truncation.
         */
        private int trueCount = 0;
        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }
        public int getTrueCount() {
            return trueCount;
        }
    }

    /* ============================ Log Objects  =============================== */
    public static class DKULog {
        public List<DKULogEntry> logEntries;
        public String nextCommit;
        public int countUntil;
    }

    public static class DKULogEntry {
        public String author;
        public long timestamp;
        public String commitId;
        public String message;
        public Set<GitTag> tags;

        public static DKULogEntry fromCommit(RevCommit revCommit, Map<String, Set<GitTag>> tags) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = revCommit.getId().getName();
            // The name comes from the author identity, while the timestamp below uses the commit
            // time.
            ret.author = revCommit.getAuthorIdent().getName();
            // getCommitTime is in seconds; multiplying by 1000L in long arithmetic avoids int
            // overflow, since 1700000000 × 1000 is beyond the int range.
            ret.timestamp = 1000L * revCommit.getCommitTime();
            ret.message = revCommit.getFullMessage();
            // A null tag map or a commit with no tags gives an empty set.
            ret.tags = tags != null ? tags.getOrDefault(ret.commitId, Collections.emptySet()) : Collections.emptySet();
            return ret;
        }

        public static DKULogEntry fakeCommit(String commitId) {
            // entry carrying only a commit id
            DKULogEntry ret = new DKULogEntry();
            // Every other field stays at its default of null or 0.
            ret.commitId = commitId;
            return ret;
        }

        // used for cache sizing
        public long estimatedFootprint() {
            // author and commitId must be non-null, while message may be null. For example, author
            // "ann", a 40-character id and a null message give 50+10+3+40 = 103.
            long footprint = 50;
            // strings
            footprint+=10;
            // string storage
            footprint+=author.length();
            footprint+=commitId.length();
            footprint+=StringUtils.defaultIfEmpty(message,"").length();
            return footprint;
        }

    }
    public static class LimitedDKULogEntryList extends ArrayList<DKULogEntry> {
        private static final long serialVersionUID = 1L;
        /**
         * Same contract as the diff entry list: set by the filler and not kept in step with
         * size().
         */
        private int trueCount = 0;
        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }
        public int getTrueCount() {
            return trueCount;
        }
    }

    /* ============================ Reference Objects =============================== */
    public static class GitReference {
        public String remote;
        public String checkout;
        public String remotePath;
        public String lastHash;
        /**
         * Boxed types so that an absent timestamp can be null, not 0.
         */
        public Long lastTimestamp;
        public Set<String> conflictingFiles;
        public Set<String> resolvedFiles;
        public String faultyHash;
        public boolean isDirty;
    }

    public static class GitBranches {
        public List<String> local = new ArrayList<>();
        public List<String> remote = new ArrayList<>();
    }

    public static class GitTrackingCount {
        /**
         * Boxed Integers, so unknown counts can be null, distinct from a real count of 0.
         */
        public Integer ahead;
        public Integer behind;
    }

    public static class GitRemote {
        public String name;
        public String url;
    }

    public static class GitFullStatus {
        public List<GitRemote> remotes;
        public GitTrackingCount trackingCount;
        public String currentBranch;
    }
}
