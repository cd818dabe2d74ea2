/*
 * Extends the base diff builder with a tree filter that admits only files inside one folder whose
 * paths begin with a given name prefix, and with a public entry point that runs the base
 * tree-to-tree diff. The filter walks recursively, so it passes subtrees that match the folder
 * test and then checks each file path as a string.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class ObjectSpecificDiffBuilder extends BaseDiffBuilder {

    public ObjectSpecificDiffBuilder(Git git) {
        super(git);
    }

    /**
     * Example: folder "recipes" with prefix "compute_" keeps "recipes/compute_a.json" and drops
     * "recipes/other.json" and any file outside that folder.
     */
    public static class DKUPathPrefixFilter extends TreeFilter {
        private String folder;
        private byte[] folderRaw;
        private String prefixInFolder;
        
        public DKUPathPrefixFilter(String folder, String prefixInFolder) {
            this.folder = folder;
            this.folderRaw = Constants.encode(folder);
            this.prefixInFolder = prefixInFolder;
        }

        @Override
        public TreeFilter clone() {
            // Returns the same instance; its fields are assigned only in the constructor and never
            // changed afterwards.
            return this;
        }

        @Override
        public boolean include(TreeWalk walker) throws IOException {
            System.out.println("CHECK " + walker.getPathString() + " sT " + walker.isSubtree());
            if (walker.isSubtree()) {
                // A zero from isPathPrefix means folder equals the current path or is one of its
                // parent directories.
                return walker.isPathPrefix(folderRaw, folderRaw.length) == 0;
            }
            else /* not a tree */ {
                if (walker.isPathPrefix(folderRaw, folderRaw.length) == 0) {
                    // The path string is compared as plain text, so the prefix may also match a
                    // name inside a deeper subfolder that begins with it.
                    String complete = folder + "/" + prefixInFolder;
                    System.out.println("PASS 11 - check vs " + complete);
                    boolean m = walker.getPathString().startsWith(complete);
                    System.out.println(" ----> M=" + m);
                    return m;
                }
                else {
                    return false;
                }
            }
        }

        @Override
        public boolean shouldBeRecursive() {
            // Makes the walk enter subtrees, so include also sees individual file paths and not
            // only top-level entries.
            return true;
        }
        
    }

    /**
     * Both ids must name trees; each entry's patch is rendered through the shared formatter, which
     * needs this builder's Git.
     */
    public List<GitModel.DKUDiffEntry> diffObjectTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree) throws GitAPIException, IOException {
        return diffTrees(tf, fromTree, toTree);
    }
    
}
