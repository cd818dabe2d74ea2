/*
 * Wraps a JGit handle to read and change a local repository: config hardening, logs, diffs,
 * checkout, reset, revert, branches, remotes, tags and working-tree status. The log and diff
 * methods resolve user-supplied revision strings to object ids. They pass those ids to
 * JGitLogBuilder or a diff builder and attach the repository's tags, grouped per commit by
 * getTagsByCommitId. Single-commit revert first simulates the revert as an in-memory three-way
 * merge to find conflicts, and only then runs the real git command through executeGitCommand.
 * addTag, removeTag and getStatus hold the repository's named lock from JGitManager while they
 * work; the other methods take no lock.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.git.JGitLogBuilder;
import com.daltetra.dip.git.ObjectSpecificDiffBuilder;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.RemoteListCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeResult;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * A set of commands that can be performed on a local git repo.
 */
public class GitLocalCommands extends JGitWrapper {
    /**
     * Passes the handle to JGitWrapper, whose git and logger fields the methods below use.
     */
    public GitLocalCommands(Git git) {
        super(git);
    }

    /*
     * Sets core.symlinks to false in the repository config, unless disabled by the parameter
     */
    public void disableSymlinksIfNeeded() throws IOException {

        // The parameter defaults to true, so symlinks are turned off unless the parameter is
        // explicitly false. Reading core.symlinks with a default of true means an absent key
        // counts as enabled and gets written as false; the config is saved only when the value
        // actually changes.
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
            StoredConfig config = git.getRepository().getConfig();
            if (config.getBoolean("core", null, "symlinks", true)) {
                config.setBoolean("core", null, "symlinks", false);
                config.save();
            }
        }
    }

    /**
     * Points core.hooksPath at /dev/null so git finds no hook scripts, unless the parameter
     * (default true) is false. A missing key reads as null, which differs from "/dev/null", so it
     * is written; an existing "/dev/null" avoids a needless save.
     */
    public void disableHooksIfNeeded() throws IOException {
        if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
            StoredConfig config = git.getRepository().getConfig();
            if (!"/dev/null".equals(config.getString("core", null, "hooksPath"))) {
                config.setString("core", null, "hooksPath", "/dev/null");
                config.save();
            }
        }
    }

    /**
     * Parses the commit named by commitId, builds its log entry with the tags that point at it,
     * diffs it through BaseDiffBuilder and then fills the diff statistics from the entries.
     */
    public GitModel.SingleCommitObjectDiff singleCommitDiff(String commitId) throws IOException, GitAPIException {
        GitModel.SingleCommitObjectDiff ret = new GitModel.SingleCommitObjectDiff();
        ObjectId commit = git.getRepository().resolve(commitId);

        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit revCommit = revWalk.parseCommit(commit);
            ret.commit = GitModel.DKULogEntry.fromCommit(revCommit, getTagsByCommitId());

            BaseDiffBuilder diffBuilder = new BaseDiffBuilder(git);
            ret.diffEntries = diffBuilder.diffSingleCommit(null, revCommit);

            ret.computeStats();
        }

        return ret;
    }

    public GitModel.DKULog getLog(List<String> paths, String since, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log for paths " + paths);

        // A blank since leaves the start point null, and JGitLogBuilder chooses where to start.
        ObjectId sinceCommit = StringUtils.isNotBlank(since) ? git.getRepository().resolve(since) : null;

        JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());

        // We get count+1 to be able to determine nextCommit
        log.logEntries = le.build(sinceCommit, count + 1, paths);
        // Pagination check: with count 10 the builder is asked for 11 entries. If 11 come back,
        // the 11th (index 10) becomes nextCommit and is dropped, leaving 10. If 7 come back, there
        // is no further page and nextCommit is not set.
        if (!log.logEntries.isEmpty()) {
            if (log.logEntries.size() == count + 1) {
                log.nextCommit = log.logEntries.get(count).commitId;
                log.logEntries.remove(count); // Remove nextCommit from logEntries
            }
        }
        return log;
    }

    /**
     * Range variant: blank from or to becomes null, and the whole range is returned without
     * pagination or nextCommit.
     */
    public GitModel.DKULog getLog(String path, String from, String to) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log for path " + path);

        ObjectId fromCommit = StringUtils.isNotBlank(from) ? git.getRepository().resolve(from) : null;
        ObjectId toCommit = StringUtils.isNotBlank(to) ? git.getRepository().resolve(to) : null;

        JGitLogBuilder le = new JGitLogBuilder(git, getTagsByCommitId());

        log.logEntries = le.build(fromCommit, toCommit, path);
        return log;
    }

    /**
     * A non-blank reference or since that does not resolve returns the fresh DKULog with no
     * entries set, instead of raising an error.
     */
    public GitModel.DKULog getLogSince(List<String> paths, String reference, String since, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log since " + since);

        ObjectId referenceCommit = null;
        if (StringUtils.isNotBlank(reference)) {
            referenceCommit = git.getRepository().resolve(reference);
            // If obj could not be resolved to an object ID, null is returned.
            if (referenceCommit == null) {
                return log;
            }
        }

        ObjectId sinceCommit = null;
        if (StringUtils.isNotBlank(since)) {
            sinceCommit = git.getRepository().resolve(since);
            if (sinceCommit == null) {
                return log;
            }
        }

        JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());

        // We get count+1 to be able to determine nextCommit
        log.logEntries = logBuilder.buildSince(referenceCommit, sinceCommit, count + 1, paths);
        if (!log.logEntries.isEmpty()) {
            if (log.logEntries.size() == count + 1) {
                log.nextCommit = log.logEntries.get(count).commitId;
                log.logEntries.remove(count); // Remove nextCommit from logEntries
            }
        }
        return log;
    }

    /**
     * Unresolvable non-blank reference or until strings return the fresh DKULog, as in
     * getLogSince.
     */
    public GitModel.DKULog getLogUntil(List<String> paths, String reference, String until, int count) throws IOException, GitAPIException {
        GitModel.DKULog log = new GitModel.DKULog();
        logger.info("Get git log until " + until);

        ObjectId referenceCommit = null;
        if (StringUtils.isNotBlank(reference)) {
            referenceCommit = git.getRepository().resolve(reference);
            // If obj could not be resolved to an object ID, null is returned.
            if (referenceCommit == null) {
                return log;
            }
        }

        ObjectId untilCommit = null;
        if (StringUtils.isNotBlank(until)) {
            untilCommit = git.getRepository().resolve(until);
            if (untilCommit == null) {
                return log;
            }
        }

        JGitLogBuilder logBuilder = new JGitLogBuilder(git, getTagsByCommitId());
        // Unlike the since variants, count is passed as is; the builder itself reports countUntil,
        // which is copied into the result with the entries.
        JGitLogBuilder.LogsUntil logsUntil = logBuilder.buildUntil(referenceCommit, untilCommit, count, paths);
        log.logEntries = logsUntil.logEntries;
        log.countUntil = logsUntil.countUntil;
        return log;
    }

    /**
     * Resolves each revision twice: as a commit, for the header entries commitFrom and commitTo,
     * and as a tree, for the actual diff restricted by tf.
     */
    public GitModel.MultiCommitDiff diff(String from, String to, TreeFilter tf) throws IOException, GitAPIException {
        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();

        ObjectId fromCommit = git.getRepository().resolve(from);
        ObjectId toCommit = git.getRepository().resolve(to);

        // The "^{tree}" suffix is git revision syntax that peels the revision down to its tree
        // object, which is what diffObjectTrees compares.
        ObjectId fromTree = git.getRepository().resolve(from + "^{tree}");
        ObjectId toTree = git.getRepository().resolve(to + "^{tree}");

        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            // The tag map is built once and shared by both header entries, since each call to
            // getTagsByCommitId walks every tag.
            Map<String, Set<GitModel.GitTag>> tagsByCommitId = getTagsByCommitId();
            diff.commitFrom = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(fromCommit), tagsByCommitId);
            diff.commitTo = GitModel.DKULogEntry.fromCommit(revWalk.parseCommit(toCommit), tagsByCommitId);

            logger.infoV("Getting diff (%s..%s) fromCommit=%s toCommit=%s fromTree=%s toTree=%s", from, to, fromCommit, toCommit, fromTree, toTree);
            ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
            diff.diffEntries = diffBuilder.diffObjectTrees(tf, fromTree, toTree);

            diff.computeStats();
        }
        return diff;
    }

    /**
     * Diffs the working copy, filtered by tf; the result has entries and statistics but no
     * commitFrom or commitTo.
     */
    public GitModel.MultiCommitDiff workingCopyDiff(TreeFilter tf) throws IOException {
        GitModel.MultiCommitDiff diff = new GitModel.MultiCommitDiff();

        ObjectSpecificDiffBuilder diffBuilder = new ObjectSpecificDiffBuilder(git);
        diff.diffEntries = diffBuilder.diffWorkingCopy(tf);

        diff.computeStats();

        return diff;
    }

    /**
     * With a start point plus paths, JGit restores those paths from the given commit into the
     * index and working tree. It does not switch branches.
     */
    public void checkout(String hash, List<String> paths) throws GitAPIException {
        CheckoutCommand command = git.checkout();
        command.setStartPoint(hash);

        for (String path : paths) {
            command.addPath(path);
        }

        command.call();
    }

    public String getHashOf(String ref) throws IOException {
        // Returns the hex name of the object the ref points at.
        return git.getRepository().findRef(ref).getObjectId().getName();
    }

    /**
     * Checks whether reverting one commit would conflict before running it. It does a three-way
     * merge with the reverted commit as base, HEAD as ours and its first parent as theirs. That
     * applies the inverse of the commit's changes to HEAD. Each conflicting path becomes a fatal
     * message, and git revert runs only if there are none.
     */
    public InfoMessage.InfoMessages revertSingleCommit(GitModel.GitAuthor author, String hash) throws IOException, InterruptedException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit revCommit = revWalk.parseCommit(git.getRepository().resolve(hash));

            // Only the first parent is used, so for a merge commit the revert is computed against
            // its first parent.
            RevCommit parentCommit = revCommit.getParent(0);
            // getParent returns a commit whose headers, tree included, are not yet parsed; parsing
            // them gives the merger a tree to read.
            revWalk.parseHeaders(parentCommit);

            RevCommit headCommit = revWalk.parseCommit(git.getRepository().resolve("HEAD"));

            logger.info("Evaluating merge of " + revCommit + " into " + headCommit);
            // The second argument makes the merger in-core: the result is computed in memory and
            // neither the index nor the working tree is written during this check.
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(git.getRepository(), true);

            merger.setWorkingTreeIterator(new FileTreeIterator(git.getRepository()));
            // Setting the base to the reverted commit's tree is what turns the merge into a
            // revert: changes from that tree to the parent are applied onto HEAD.
            merger.setBase(revCommit.getTree());
            boolean isMerged = merger.merge(headCommit, parentCommit);

            if (!isMerged) {
                // An in-core merger is not expected to report failure, only conflicts, so a
                // failure is treated as an impossible state.
                if (merger.failed()) {
                    throw new IllegalStateException("Should not happen with in-core mergers");
                }
                // One fatal message per conflicting path; two conflicting files give two messages
                // with the same code.
                for (Map.Entry<String, ? extends MergeResult<?>> e : merger.getMergeResults().entrySet()) {
                    if (e.getValue().containsConflicts()) {
                        ret.withFatal(GitCodes.ERR_GIT_REVERT_FAILED_CONFLICT, "Conflict in " + e.getKey());
                    }
                }
            }
        }

        logger.info("Revert check result: " + JSON.json(ret));
        // The real revert uses --no-commit, so the inverse changes are left staged for the caller
        // to commit, and --strategy=resolve matches the strategy of the simulation above.
        if (!ret.anyFatal()) {
            executeGitCommand(author, "revert", "--no-commit", "--strategy=resolve", hash);
        }
        return ret;
    }

    /**
     * The range hash..HEAD reverts every commit reachable from HEAD but not from hash,
     * uncommitted, so the tree goes back to the content at hash. Unlike revertSingleCommit, there
     * is no conflict pre-check here.
     */
    public void revertToRevision(GitModel.GitAuthor author, String hash) throws IOException, InterruptedException {
        executeGitCommand(author, "revert", "--no-commit", hash + "..HEAD");
    }

    public List<GitModel.GitRemote> listRemotes() throws GitAPIException {
        List<GitModel.GitRemote> ret = new ArrayList<>();
        RemoteListCommand command = git.remoteList();

        for (RemoteConfig config : command.call()) {
            GitModel.GitRemote grm = new GitModel.GitRemote();
            grm.name = config.getName();
            // Only the first configured URI of each remote is reported.
            grm.url = getProperURL(config);
            ret.add(grm);
        }
        return ret;
    }

    private String getProperURL(RemoteConfig config) {
        return config.getURIs().get(0).toString();
    }

    /**
     * @return refs without the "refs/heads/" prefix.
     */
    public List<String> listLocalBranches() throws GitAPIException {
        // branchList in its default mode lists local branches only; each full name is shortened,
        // e.g. refs/heads/main becomes main.
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList();
        for (Ref ref : command.call()) {
            ret.add(shortenRefName(ref.getName()));
        }
        return ret;
    }

    public GitModel.GitTrackingCount getGitTrackingCount() throws IOException {
        // BranchTrackingStatus.of gives null when the current branch has no upstream configured;
        // ahead and behind then keep their defaults.
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        GitModel.GitTrackingCount gitTrackingCount = new GitModel.GitTrackingCount();
        if (trackingStatus != null) {
            gitTrackingCount.ahead = trackingStatus.getAheadCount();
            gitTrackingCount.behind = trackingStatus.getBehindCount();
        }
        return gitTrackingCount;
    }

    /**
     * @return list of remote branches, with the remote name (e.g. origin/my-branch), or without it
     *         (e.g. my-branch) when shortenRemoteNames is set
     */
    public List<String> listRemoteBranches(boolean shortenRemoteNames) throws GitAPIException {
        List<String> ret = new ArrayList<>();
        ListBranchCommand command = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE);

        for (Ref ref : command.call()) {
            // For refs/remotes/origin/my-branch this adds my-branch when shortenRemoteNames is
            // set, otherwise origin/my-branch.
            ret.add(shortenRemoteNames ? shortenRemoteBranchName(ref.getName()) : shortenRefName(ref.getName()));
        }
        return ret;
    }

    public String getCurrentBranch() throws IOException {
        return git.getRepository().getBranch();
    }

    public void deleteLocalBranch(String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        // Builds the full ref name refs/heads/<branchName>; force allows deleting a branch that is
        // not merged.
        deleteBranchCommand("refs", "heads", branchName).setForce(forceDelete).call();
    }

    public void deleteRemoteBranch(@Nullable String remoteName, String branchName, boolean forceDelete) throws GitAPIException {
        Preconditions.checkNotNull(branchName);
        // A null or blank remote name falls back to origin. JGit's branch delete removes only the
        // local remote-tracking ref, not the branch on the server.
        String remoteOrigin = StringUtils.defaultIfBlank(remoteName, "origin");
        deleteBranchCommand("refs", "remotes", remoteOrigin, branchName).setForce(forceDelete).call();
    }

    private DeleteBranchCommand deleteBranchCommand(String... path) {
        // Joins the segments with "/", e.g. ("refs", "remotes", "origin", "feat") gives
        // refs/remotes/origin/feat.
        return git.branchDelete().setBranchNames(Joiner.on("/").join(path));
    }

    public String getRemoteTrackingBranch() throws IOException {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(git.getRepository(), git.getRepository().getBranch());
        // Null when the current branch has no upstream; otherwise the full remote-tracking ref
        // name.
        return trackingStatus == null ? null : trackingStatus.getRemoteTrackingBranch();
    }

    /**
     * @throws CodedException
     *             if reset operation fails
     */
    public void hardResetTo(String ref) throws CodedException {
        try {
            // A hard reset overwrites both the index and the working tree with the target. Any
            // GitAPIException is rethrown as a CodedException with ERR_GIT_RESET_FAILED, naming
            // the ref.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
        } catch (GitAPIException ex) {
            throw new CodedException(GitCodes.ERR_GIT_RESET_FAILED, "Could not reset local repository to reference '" + ref + "'", ex);
        }
    }

    /* refs/remotes/origin/features/my-branch -> origin/features/my-branch */
    public static String shortenRefName(String name) {
        // Null-safe wrapper around Repository.shortenRefName; it is static because shortening by
        // known prefixes needs no repository.
        return name != null ? Repository.shortenRefName(name) : null;
    }

    /* refs/remotes/origin/features/my-branch -> features/my-branch */
    public String shortenRemoteBranchName(String name) {
        // Needs the repository, because removing the remote part depends on which remote names are
        // configured.
        return name != null ? git.getRepository().shortenRemoteBranchName(name) : null;
    }

    /**
     * Annotated tags point at a RevTag object, while lightweight tags point directly at a commit.
     * Either becomes a GitTag, and a tag on any other kind of object yields null, so the callers
     * skip it.
     */
    private GitModel.GitTag newGitTagOrNull(RevWalk walk, Ref tagRef)throws IOException {
        RevObject obj = walk.parseAny(tagRef.getObjectId());
        if (obj instanceof RevTag) {
            return new GitModel.GitTag((RevTag) obj);
        } else if (obj instanceof RevCommit) {
            return new GitModel.GitTag(tagRef, (RevCommit) obj);
        } else {
            return null;
        }
    }
    /**
     * One RevWalk is reused for all tags. The HashSet merges tags that GitTag considers equal.
     */
    public Set<GitModel.GitTag> getTags() throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Set<GitModel.GitTag> tags = new HashSet<>();
            for (Ref tagRef : tagRefs) {
                GitModel.GitTag gitTag = newGitTagOrNull(walk, tagRef);
                if (gitTag != null) tags.add(gitTag);
            }
            return tags;
        }
    }

    public Set<GitModel.GitTag> getFilteredTags(Predicate<String> nameFilter, Predicate<String> messageFilter) throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Set<GitModel.GitTag> tags = new HashSet<>();
            for (Ref tagRef : tagRefs) {
                GitModel.GitTag tag = newGitTagOrNull(walk, tagRef);
                // Null names and missing annotation messages are passed as "", so the predicates
                // never receive null; lightweight tags, which have no annotations, are tested
                // against "".
                if (tag != null &&
                    nameFilter.apply(StringUtils.defaultIfEmpty(tag.name, "")) &&
                    messageFilter.apply(StringUtils.defaultIfEmpty(tag.annotations != null ? tag.annotations.message : "", ""))) {
                    tags.add(tag);
                }
            }
            return tags;
        }
    }

    /**
     * Groups tags by the commit they point at: two tags on one commit give one key with a set of
     * two. Commits without tags have no key.
     */
    public Map<String, Set<GitModel.GitTag>> getTagsByCommitId() throws GitAPIException, IOException {
        return getTags().stream()
                .collect(Collectors.groupingBy(ref -> ref.commitId,
                        Collectors.mapping(ref -> ref, Collectors.toSet())));
    }

    /**
     * Checks whether the tag's commit is HEAD or an ancestor of it. findBranchesReachableFrom
     * returns those refs from the tested list, here only HEAD, whose history contains the commit,
     * so a non-empty result means reachable.
     */
    public boolean canReachFromHead(GitModel.GitTag tag) throws MissingObjectException, IncorrectObjectTypeException, IOException {
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            Ref head = git.getRepository().findRef("HEAD");
            List<Ref> tested = new ArrayList<>();
            tested.add(head);
            ObjectId commit = git.getRepository().resolve(tag.commitId);
            Collection<Ref> reachableBranches = RevWalkUtils.findBranchesReachableFrom(walk.parseCommit(commit), walk, tested);
            return !reachableBranches.isEmpty();
        }
    }

    public void addTag(GitModel.GitAuthor author, String name, String message, String reference) throws IOException, GitAPIException {
        // The repository's named lock is held until the tag is created, so tag writes do not
        // interleave with other holders of the same lock.
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock l = NamedLock.acquire(lockName)) {
            TagCommand tag = git.tag();
            // With a blank reference no object is set and JGit tags the current HEAD; otherwise
            // the reference must resolve to a commit.
            if (StringUtils.isNotBlank(reference)) {
                ObjectId commit = git.getRepository().resolve(reference);
                try (RevWalk revWalk = new RevWalk(git.getRepository())) {
                    RevCommit revCommit = revWalk.parseCommit(commit);
                    tag.setObjectId(revCommit);
                }
            }
            tag.setName(name);
            // An empty author email falls back to the author name, so the tagger identity always
            // has a second field.
            tag.setTagger(new PersonIdent(author.name, StringUtils.defaultIfEmpty(author.email, author.name)));
            if (StringUtils.isNotBlank(message)) tag.setMessage(message);
            tag.call();
        }
    }

    public void removeTag(String name) throws GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        try (AutoCloseableLock l = NamedLock.acquire(lockName)) {
            // Deletes the tag by name while holding the same repository lock as addTag.
            git.tagDelete().setTags(name).call();
        }
    }

    /**
     * Returns the first tag, in the order tagList yields them, that the filter accepts, or null if
     * none does; it does not sort tags by date.
     */
    public GitModel.GitTag findLastTag(Predicate<GitModel.GitTag> tagFilter) throws GitAPIException, IOException {
        List<Ref> tagRefs = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            for (Ref tagRef : tagRefs) {
                GitModel.GitTag gitTag = newGitTagOrNull(walk, tagRef);
                if (gitTag != null && tagFilter.apply(gitTag)) {
                    return gitTag;
                }
            }
            return null;
        }
    }

    public GitModel.GitWorkingTreeStatus getStatus() throws GitAPIException {
        String lockName = JGitManager.getRepositoryLockName(git);
        // Status is computed under the repository lock so it does not run alongside other holders
        // of that lock, then each JGit set is copied onto the model.
        try (AutoCloseableLock l = NamedLock.acquire(lockName)) {
            Status status = git.status().call();
            GitModel.GitWorkingTreeStatus wtStatus = new GitModel.GitWorkingTreeStatus();
            wtStatus.hasUncommittedChanges = status.hasUncommittedChanges();
            wtStatus.clean = status.isClean();
            wtStatus.added = status.getAdded();
            wtStatus.changed = status.getChanged();
            wtStatus.removed = status.getRemoved();
            wtStatus.missing = status.getMissing();
            wtStatus.modified = status.getModified();
            wtStatus.conflicting = status.getConflicting();
            wtStatus.untracked = status.getUntracked();
            wtStatus.untrackedFolders = status.getUntrackedFolders();
            return wtStatus;
        }
    }
}
