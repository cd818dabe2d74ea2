/*
 * Creates, opens and commits to JGit repositories, while subclasses decide which repository serves
 * a namespace through getGlobalGit, getSubGit and invalidateSubGit. initRepository sets up a
 * repository under a named lock keyed on its path. It initializes a non-bare repository when no
 * .git directory exists, writes a .gitignore once, and then adjusts the symlink and hook settings.
 * The two commit helpers stage work in one of two ways: from an explicit list of changed relative
 * files, skipping protected ones, or from path patterns checked against git status. Both then
 * commit with the given author and return the new commit id.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.revwalk.RevCommit;

public abstract class JGitManager implements IGitManager {
	
	/**
	 * Pairs a Git handle with the path prefix under which a namespace's files live in that
	 * repository.
	 */
	public static class SubGit {
		public SubGit(Git git, String prefix) {
			this.git = git;
			this.pathPrefix = prefix;
		}
		public final Git git;
		public final String pathPrefix;
	}

	
	protected static final Logger logger = Logger.getLogger("dku.jgit");
	
	/**
	 * Paths listed here are left out of change-list commits and copied into a newly written
	 * .gitignore.
	 */
	protected ProtectedFiles protectedFiles = new ProtectedFiles();
	protected File root;
	
	/**
	 * Extra patterns appended after the protected paths when a .gitignore is first created.
	 */
	private String[] otherGitignored = new String[] { "*.pyc", ".coverage", ".htmlcov", ".DS_Store", ".idea" };
	
	public abstract Git getGlobalGit();
	
	public abstract SubGit getSubGit(String ns) throws IOException;
	
	public abstract void invalidateSubGit(String ns);
	
	/**
	 * A blank namespace (null, empty or whitespace only, per StringUtils.isBlank) selects the
	 * global repository; any other value goes through getSubGit, so its IOException can surface
	 * here.
	 */
	Git getGit(String ns) throws IOException {
		if (StringUtils.isBlank(ns)) {
			return getGlobalGit();
		} else {
			return getSubGit(ns).git;
		}
	}

	public File getRoot() {
		return root;
	}
	
	/**
	 * All repository lock names share the git: prefix, so they form their own lock namespace; for
	 * example /data/repo becomes git:/data/repo.
	 */
	public static String getRepositoryLockName(String path) {
		return "git:" + path;
	}

	public static String getRepositoryLockName(Git git) {
		// Keys on the repository's metadata directory, which in the standard layout is the .git
		// folder inside the work tree.
		String path = git.getRepository().getDirectory().getAbsolutePath();
		return getRepositoryLockName(path);
	}


	protected Git initRepository(File repositoryRoot) throws IOException {
		String lockName = getRepositoryLockName(repositoryRoot.getAbsolutePath());
		// Holding the named lock keeps two threads from initializing, or writing .gitignore in,
		// the same directory at once; callers that already hold it use initRepositoryNoLock.
		try (AutoCloseableLock globalGitLock = NamedLock.acquire(lockName)) {
			return initRepositoryNoLock(repositoryRoot);
		}
	}

	protected Git initRepositoryNoLock(File repositoryRoot) throws IOException {
		// Init runs only when no .git directory exists, so reopening an existing repository leaves
		// its history intact.
		if (!(new File(repositoryRoot, ".git")).isDirectory()) {
			try {
				Git.init().setBare(false).setDirectory(repositoryRoot).call();
			} catch (GitAPIException e) {
				throw new IOException("Failed to initialize Git repository in " + repositoryRoot, e);
			}
		}

		File gitIgnore = new File(repositoryRoot, ".gitignore");
		// An existing .gitignore is never rewritten, so later changes to the protected list do not
		// reach repositories that already have one.
		if (!gitIgnore.exists()) {
			StringBuilder gitIgnoreContent = new StringBuilder();
			for (RelFile rf : protectedFiles.list()) {
				// .gitignore itself is skipped even when protected, so the file never lists
				// itself.
				if (!".gitignore".equals(rf.getFullPath())) {
					gitIgnoreContent.append(rf.getFullPath() + "\n");
				}
			}
			for (String i : otherGitignored) {
				gitIgnoreContent.append(i + "\n");
			}
			DKUFileUtils.writeFileUTF8(gitIgnore, gitIgnoreContent.toString());
		}

		Git git = Git.open(repositoryRoot);
		GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
		// Both settings are applied on every open, after the repository exists; whether each one
		// changes anything is decided inside GitLocalCommands.
		gitLocalCommands.disableSymlinksIfNeeded();
		gitLocalCommands.disableHooksIfNeeded();

		return git;
	}
	
	
	/**
	 * Stages each non-protected change according to what is on disk now: existing paths are added,
	 * directories are also added in update mode, and missing paths are removed. For example, a.txt
	 * present, dir present and gone.txt absent give rm gone.txt, add a.txt and dir, and update
	 * dir. A command that received no patterns is not called. Returns the new commit's hex id; Git
	 * API and internal JGit errors become a CodedIOException with the commit-failed code.
	 */
	protected String basicCommitChanges(Git git, File gitRoot, ProtectedFiles protFiles, GitModel.GitAuthor author, String message, List<RelFile> changes) throws IOException {
		try {
			AddCommand add = git.add();
			RmCommand rm = git.rm();
			AddCommand update = git.add().setUpdate(true);
			boolean hasRm = false;
			boolean hasAdd = false;
			boolean hasUpdate = false;

			for (RelFile rf : changes) {
				if (!protFiles.isProtected(rf)) {
					File file = rf.resolve(gitRoot);
					if (file.exists()) {
						add.addFilepattern(rf.getFullPath());
						hasAdd = true;
						if (file.isDirectory()) {
							// Update mode also stages deletions of tracked files inside the directory
							update.addFilepattern(rf.getFullPath());
							hasUpdate = true;
						}
					} else {
						rm.addFilepattern(rf.getFullPath());
						hasRm = true;
					}
				}
			}

			// Add removed first
			if (hasRm) {
				rm.call();
			}
			if (hasAdd) {
				add.call();
			}
			if (hasUpdate) {
				update.call();
			}

			// The commit is made with whatever ended up staged, using the author's name and
			// getEmailOrName() as the email field.
			CommitCommand commit = git.commit();
			commit.setAuthor(author.name, author.getEmailOrName());
			commit.setMessage(message);
			RevCommit r = commit.call();
			return r.name();
		} catch (GitAPIException | JGitInternalException e) {
			throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
		}

	}

	
	/**
	 * Limits git status to the given patterns and removes every path reported missing (deleted on
	 * disk but still indexed) or removed (already staged for deletion). It then runs a plain add
	 * and an update-mode add over the same patterns before committing. Errors are wrapped the same
	 * way as in basicCommitChanges.
	 */
	protected String basicCommitPatterns(Git git, ProtectedFiles protFiles, GitModel.GitAuthor author, String message,
	        List<String> filePatterns) throws IOException {
		try {

			// The update-mode add stages modifications and deletions of already tracked files
			AddCommand add = git.add();
			AddCommand mod = git.add().setUpdate(true);

			StatusCommand status = git.status();
			for (String filePattern : filePatterns) {
				status.addPath(filePattern);
				add.addFilepattern(filePattern);
				mod.addFilepattern(filePattern);
			}
			Status s = status.call();

			// Handle deleted files before add, both missing and removed ones
			if ((!s.getMissing().isEmpty()) || (!s.getRemoved().isEmpty())) {
				RmCommand rm = git.rm();
				for (String deletedFile : Iterables.concat(s.getMissing(), s.getRemoved())) {
					rm.addFilepattern(deletedFile);
				}
				rm.call();
			}

			// Both adds run unconditionally: the plain add picks up new and changed files, and the
			// update add stages the remaining changes to tracked ones.
			add.call();
			mod.call();

			CommitCommand commit = git.commit();
			commit.setAuthor(author.name, author.getEmailOrName());
			commit.setMessage(message);
			RevCommit r = commit.call();
			return r.name();
		} catch (GitAPIException | JGitInternalException e) {
			throw new CodedIOException(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit transaction", e);
		}

	}

	@Override
	public void postInit() {
		
	}


}
