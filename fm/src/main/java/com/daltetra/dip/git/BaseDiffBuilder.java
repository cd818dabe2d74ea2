/*
 * Produces diff entries with formatted per-file changes by running JGit over two trees, over the
 * index against the working tree, over one commit against its first parent, or over two plain
 * strings. Tree-to-tree diffs go through JGit's DiffCommand and turn each raw entry into a model
 * entry via the shared formatter, which renders that entry's patch on its own. The working-copy
 * and single-commit paths instead render every entry into one reused buffer and hand each file's
 * bytes to the same formatter. The limited variant stops keeping entries once their summed
 * estimated footprint exceeds a byte budget, while still counting every entry.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class BaseDiffBuilder {
    protected Git git;
    /**
     * Shared by every method here; turns raw patch bytes into model file changes and, when built
     * with a Git, formats single diff entries itself.
     */
    private DKUDiffFormatter diffFormatter;
    
    public BaseDiffBuilder(Git git) {
        this.git = git;
        this.diffFormatter = new DKUDiffFormatter(git);
    }
    
    /**
     * Leaves git unset and gives the formatter no Git, so among these methods only diffStrings,
     * which uses neither, works from an instance built this way.
     */
    public BaseDiffBuilder() {
        this.diffFormatter = new DKUDiffFormatter(null);
    }
    
    public DKUDiffFormatter getDiffFormatter() {
		return diffFormatter;
	}

    /**
     * Both ids must name tree objects; the parser reset fails with IncorrectObjectTypeException
     * when given, for example, a commit id.
     */
    private List<DiffEntry> makeGitDiffCall(TreeFilter tf, ObjectId fromTree, ObjectId toTree)throws IncorrectObjectTypeException, IOException, GitAPIException{
    	ObjectReader reader = git.getRepository().newObjectReader();
    	CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
    	oldTreeIter.reset(reader, fromTree);
    	CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
    	newTreeIter.reset(reader, toTree);
            
    	DiffCommand dc = git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter);
    	// A null filter leaves the command's default path filter in place, so every changed path
    	// is reported.
    	if (tf != null) {
    		dc = dc.setPathFilter(tf);
    	}
            
    	List<DiffEntry> listDiffs = dc.call();
		return listDiffs;
    }
    protected List<GitModel.DKUDiffEntry> diffTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree) throws GitAPIException, IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();        
		List<DiffEntry> listDiffs = makeGitDiffCall(tf, fromTree, toTree);
        for (DiffEntry diff : listDiffs) {
            ret.add(diffFormatter.buildDiffEntry(diff));
        }
        return ret;
    }

    /**
     * Keeps entries while the running footprint, which counts every entry whether kept or not,
     * stays within limit; trueCount records all entries. Example: limit 100 with footprints 60,
     * 30, 20 gives sums 60, 90, 110, so the first two are kept and trueCount is 3.
     */
    protected GitModel.LimitedDKUDiffEntryList diffTreesLimited(TreeFilter tf, ObjectId fromTree, ObjectId toTree, long limit) throws GitAPIException, IOException {
        GitModel.LimitedDKUDiffEntryList ret = new GitModel.LimitedDKUDiffEntryList();

		List<DiffEntry> listDiffs = makeGitDiffCall(tf, fromTree, toTree);
        int count = 0;
        long estimatedFootprint = 0;
        for (DiffEntry diff : listDiffs) {
        	GitModel.DKUDiffEntry entry = diffFormatter.buildDiffEntry(diff);
            estimatedFootprint += entry.estimatedFootprint();
            if (estimatedFootprint <= limit) {
                ret.add(entry);
            }
            ++count;
        }
        ret.setTrueCount(count);

        // The logged footprint is the total over all entries, including the ones left out of the
        // result.
        Logger.getLogger("dip.jgit").info("Found " + count + " diffs, estimated footprint " + estimatedFootprint + " bytes (returned=" + ret.size() + ")");

        return ret;
    }

    /**
     * Compares the index against the files on disk, so it reports changes not yet staged rather
     * than changes since the last commit.
     */
    public List<GitModel.DKUDiffEntry> diffWorkingCopy(TreeFilter tf) throws IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();      
        final Repository repository = git.getRepository();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DiffFormatter df = new DiffFormatter(baos)) {
            df.setRepository(repository);
            df.setPathFilter(tf);
            List<DiffEntry> result = df.scan(new DirCacheIterator(repository.readDirCache()), new FileTreeIterator(repository));
            for (final DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                // JGit's DiffFormatter buffers its output, so flush is needed before reading the
                // stream; reset afterwards keeps each entry's bytes limited to its own file.
                df.format(diffEntry);
                df.flush();
                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());        
                baos.reset();
                ret.add(out);
            }
        }
        return ret;
    }

    /**
     * Diffs the commit against its first parent only, so a merge commit shows just the changes
     * relative to that parent.
     */
    public List<GitModel.DKUDiffEntry> diffSingleCommit(TreeFilter tf, RevCommit commit) throws IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();
        final Repository repository = git.getRepository();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DiffFormatter df = new DiffFormatter(baos)) {
            df.setRepository(repository);
            if (tf != null) {
                df.setPathFilter(tf);
            }
            List<DiffEntry> result = null;
            try (final RevWalk rw = new RevWalk(repository)) {
                RevCommit parent = null;

                // The parent is parsed through the walk so that its tree is loaded; a root commit
                // has no parent and takes the other branch.
                if (commit.getParentCount() > 0 && commit.getParent(0) != null) {
                    parent = rw.parseCommit(commit.getParent(0).getId());
                }
                if (parent == null) {
                    // With no parent, the commit is compared to an empty tree, so every file in it
                    // appears as added.
                    result = df.scan(new EmptyTreeIterator(), new CanonicalTreeParser(null, rw.getObjectReader(), commit.getTree()));
                } else {
                    result = df.scan(parent.getTree(), commit.getTree());
                }
            }
            for (final DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                df.format(diffEntry);
                df.flush();
                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());        
                baos.reset();
                ret.add(out);
            }
        }
        return ret;
    }
    
    /**
     * Both strings are encoded with the platform default charset, and the edits come from the
     * histogram algorithm.
     */
    public GitModel.FileChange diffStrings(String s1, String s2) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try (DiffFormatter df = new DiffFormatter(baos)) {
    		RawText rt1 = new RawText(s1.getBytes());
    		RawText rt2 = new RawText(s2.getBytes());
    		EditList diffList = new EditList();
    		diffList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, rt1, rt2));

    		// Formatting a bare edit list writes only hunk lines with no file header, which is why
    		// the parse below starts at line zero instead of skipping a header.
    		df.format(diffList, rt1, rt2);
    		df.flush();
    	}
		return diffFormatter.formatFileChange(baos.toByteArray(), 0);
    }
}
