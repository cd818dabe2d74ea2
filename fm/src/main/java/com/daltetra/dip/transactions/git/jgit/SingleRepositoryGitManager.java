/*
 * Serves every namespace from one repository, opened and prepared in the constructor, so global
 * and namespace lookups return the same Git handle and differ only in the path prefix from
 * getPath. Commit and close are synchronized on the manager, and after close the handle is null.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.CommitDef;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;

public abstract class SingleRepositoryGitManager extends JGitManager {
	private Git git;

	public SingleRepositoryGitManager(File repositoryRoot) throws IOException {
		this.root = repositoryRoot;
		this.git = initRepository(repositoryRoot);
	}

	@Override
	public Git getGlobalGit() {
		return git;
	}
	
	@Override
	public SubGit getSubGit(String ns) {
		return new SubGit(git, getPath(ns));
	}

	@Override
	public void invalidateSubGit(String ns) {
		
	}

	@Override
	public synchronized String commit(CommitDef def) throws IOException {
		String ret;
		// A non-null change list takes the per-file path, copied into a new list; otherwise the
		// commit is driven by filePatterns.
		if(def.changes != null) {
			ret = basicCommitChanges(git, root, protectedFiles, def.author, def.message, Lists.newArrayList(def.changes));
		} else {
			ret = basicCommitPatterns(git, protectedFiles, def.author, def.message, def.filePatterns);
		}
		return ret;
	}
	


	protected abstract String getPath(String ns);


	@Override
	public synchronized void close() {
		if (git != null) {
			git.close();
			git = null;
		}
	}

	public Git getGit() {
		return git;
	}

}
