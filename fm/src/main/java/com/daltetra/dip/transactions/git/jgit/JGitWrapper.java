/*
 * Runs the command-line git executable in the work tree of a wrapped JGit repository and returns
 * the process output.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;

public class JGitWrapper {
	
	protected static DKULogger logger = DKULogger.getLogger("dku.jgit");
	protected Git git;
	
	public JGitWrapper(Git git) {
		this.git = git;
	}

	/**
	 * Builds git, then optionally -c core.symlinks=false and -c core.hooksPath=/dev/null, then p;
	 * each flag is added unless its setting is turned off, and both default to on. For p =
	 * {"status"} with defaults, the command is git -c core.symlinks=false -c
	 * core.hooksPath=/dev/null status. The author must be non-null; only a non-blank name and
	 * email are exported as GIT_AUTHOR_* variables on top of the inherited environment.
	 */
	protected byte[] executeGitCommand(GitModel.GitAuthor author, String... p) throws IOException, InterruptedException {
		logger.info("Running in " + git.getRepository().getWorkTree());

		List<String> params = new ArrayList<>();
		params.add("git");
		if (DKUApp.getParams().getBoolParam("dku.core.fs.disableSymlinksInGit", true)) {
			params.add("-c");
			params.add("core.symlinks=false");
		}
		if (DKUApp.getParams().getBoolParam("dku.core.fs.disableGitHooks", true)) {
			params.add("-c");
			params.add("core.hooksPath=/dev/null");
		}
		params.addAll(Arrays.asList(p));

		ProcessBuilder pb = new ProcessBuilder(params);
		pb.directory(git.getRepository().getWorkTree());
		
		if (StringUtils.isNotBlank(author.name))
			pb.environment().put("GIT_AUTHOR_NAME", author.name);
		if (StringUtils.isNotBlank(author.email))
			pb.environment().put("GIT_AUTHOR_EMAIL", author.email);
		
		return DKUtils.execAndGetOutputWithErrorInException(pb, "Git command failed");
	}

	
}
