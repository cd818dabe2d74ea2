/*
 * Parses the unified-diff text that JGit writes for one file into a file change: added and removed
 * line counts, the kept lines, and a one-letter-per-line code string. Lines before a start line
 * are dropped as file header. When statsOnly is set, it counts changes only and keeps neither
 * lines nor codes. buildDiffEntry renders a raw entry's patch with the stored Git's repository and
 * then parses it with the default header skip.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;

public class DKUDiffFormatter {
    private Git git;
    public boolean statsOnly = false;
    
    public DKUDiffFormatter(Git git) {
        this.git = git;
    }
    
    public GitModel.FileChange formatFileChange(byte[] data) throws IOException {
        // Lines are numbered from 1, so 5 drops the four header lines ("diff --git", "index",
        // "---", "+++") of a modified file, and parsing starts at its first "@@" hunk line.
        return formatFileChange(data, 5);
    }
    
    public GitModel.FileChange formatFileChange(byte[] data, int startAtLine) throws IOException {
        String formatted = IOUtils.toString(data, "utf8");
        GitModel.FileChange fc = new GitModel.FileChange();
        int lineIdx = 0;
        StringBuilder sb = new StringBuilder();
        // The optional \r also splits CRLF output; split drops trailing empty strings, so a final
        // newline adds no empty line.
        for (String line : formatted.split("\\r?\\n")) {
            ++lineIdx;
            // "+++ /dev/null" belongs to a deleted file's header and would otherwise be counted as
            // an added line. A new file's header has an extra "new file mode" line, so its "+++ "
            // line lands on startAtLine and is skipped too.
            if (lineIdx >= startAtLine && !line.startsWith("+++ /dev/null") /* Deleted file */
                    && !(lineIdx == startAtLine && line.startsWith("+++ ")) /* New file */) {
                // In this mode fc.c stays empty and fc.s ends up as the empty string.
                if (statsOnly) {
                    if (line.startsWith("+")) {
                        ++fc.addedLines;
                    }
                    else if (line.startsWith("-")) {
                        ++fc.removedLines;
                    }
                } else {
                    // Example: "@@ -1 +1 @@", "-a", "+b", " c" gives s = "HRAC" with one added and
                    // one removed line; a "\ No newline" marker line also counts as C.
                    fc.c.add(line);
                    if (line.startsWith("@")) {
                        sb.append('H');
                    }
                    else if (line.startsWith("+")) {
                        ++fc.addedLines;
                        sb.append('A');
                    }
                    else if (line.startsWith("-")) {
                        ++fc.removedLines;
                        sb.append('R');
                    }
                    else {
                        sb.append('C');
                    }
                }
            }
        }
        fc.s = sb.toString();
        return fc;
    }
    
    public GitModel.DKUDiffEntry buildDiffEntry(DiffEntry diffEntry) throws IOException {
        GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
        out.changeType = diffEntry.getChangeType();
        out.oldPath = diffEntry.getOldPath();
        out.newPath = diffEntry.getNewPath();

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        System.out.println("Print change entry " + diffEntry + " old=" +  diffEntry.getOldId() +" new=" + diffEntry.getNewId() );
        try (final DiffFormatter formatter = new DiffFormatter(os)) {
            // Needs the Git passed to the constructor; the repository supplies the blobs behind
            // the entry's old and new ids.
            formatter.setRepository(git.getRepository());
            formatter.format(diffEntry);
        }
        out.fileChange = formatFileChange(os.toByteArray());        
        return out;
    }
}
