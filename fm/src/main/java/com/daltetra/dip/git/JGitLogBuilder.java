/*
 * Turns the commits of JGit's log command into log entries, each built with the tags looked up
 * from a map keyed by commit id. Every public builder goes through log, which sets the start
 * commit and the path filter. The builder then caps the count, excludes an ancestor, or walks
 * until a given commit. The tag map is handed as is to every entry conversion, so it must already
 * hold the tags when a build runs.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Builds log entries of a repository, newest first, optionally restricted to paths. A null start
 * commit means HEAD.
 */
public class JGitLogBuilder {
    private final Git git;
    private final Map<String, Set<GitModel.GitTag>> tagsByCommitId;

    public JGitLogBuilder(Git git, Map<String, Set<GitModel.GitTag>> tagsByCommitId) {
        this.git = git;
        this.tagsByCommitId = tagsByCommitId;
    }

    public static class LogsUntil {
        public List<GitModel.DKULogEntry> logEntries = new ArrayList<>();
        /** How many entries lead from the start down to the "until" commit, included. */
        public int countUntil;
    }

    /**
     * When no start is added, JGit's log begins at HEAD. Blank paths are dropped, so a list
     * holding only blank paths leaves the log unfiltered.
     */
    private LogCommand log(ObjectId start, List<String> paths) throws IOException {
        LogCommand cmd = git.log();
        if (start != null) {
            cmd.add(start);
        }
        if (paths != null) {
            for (String path : paths) {
                if (StringUtils.isNotBlank(path)) {
                    cmd.addPath(path);
                }
            }
        }
        return cmd;
    }

    private List<GitModel.DKULogEntry> entries(Iterable<RevCommit> commits) {
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit c : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(c, tagsByCommitId));
        }
        return ret;
    }

    /**
     * At most count commits, starting at the given commit.
     */
    public List<GitModel.DKULogEntry> build(ObjectId start, int count, List<String> paths) throws IOException, GitAPIException {
        return entries(log(start, paths).setMaxCount(count).call());
    }

    /**
     * The commits reachable from "to" but not from "from".
     */
    public List<GitModel.DKULogEntry> build(ObjectId from, ObjectId to, String path) throws IOException, GitAPIException {
        // A null path becomes a null list, not a list holding null, so no path filter is added.
        LogCommand cmd = log(to, path == null ? null : List.of(path));
        if (from != null) {
            // not excludes everything reachable from from, so the from commit and all of its
            // ancestors are left out.
            cmd.not(from);
        }
        return entries(cmd.call());
    }

    /**
     * At most count commits, starting at "since" when given, else at the reference.
     */
    public List<GitModel.DKULogEntry> buildSince(ObjectId reference, ObjectId since, int count, List<String> paths) throws IOException, GitAPIException {
        return build(since != null ? since : reference, count, paths);
    }

    /**
     * The commits from the reference down to "until", and more if needed to reach count entries.
     */
    public LogsUntil buildUntil(ObjectId reference, ObjectId until, int count, List<String> paths) throws IOException, GitAPIException {
        LogsUntil ret = new LogsUntil();
        // With no until commit there is nothing to wait for, and only count limits the walk.
        boolean reached = until == null;
        for (RevCommit c : log(reference, paths).call()) {
            // The limit is checked before each add, and only once until has been reached, so the
            // entries down to until are never cut. With count 2 and until as the fourth commit,
            // four entries come back with countUntil 4. With count 5 and until as the second
            // commit, five entries come back with countUntil 2.
            if (reached && ret.logEntries.size() >= count) {
                break;
            }
            ret.logEntries.add(GitModel.DKULogEntry.fromCommit(c, tagsByCommitId));
            if (!reached && c.getId().equals(until)) {
                reached = true;
                // This is set only once, when until is met. If the walk never meets it, countUntil
                // stays 0 and every reachable commit is returned.
                ret.countUntil = ret.logEntries.size();
            }
        }
        return ret;
    }
}
