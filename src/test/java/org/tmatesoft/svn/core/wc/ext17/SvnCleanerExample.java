/*
 * Builds a one-file working copy in a temporary directory, deletes one of its pristine files, then
 * runs SvnCleaner on it twice. The first run only reports; any SVNException it throws is caught
 * and its full message printed, so the fixing run that follows still happens. The listener prints
 * unexpected messages and drops general ones. Each cleaner is disposed in a finally block before
 * the next step, and the temporary tree is deleted at the end.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.File;
import java.nio.file.Files;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.ext17.SvnCleaner.CleanerAction;

/**
 * Example: removes a pristine file from a fresh working copy, lets SvnCleaner report the problem,
 * then repair it.
 */
public class SvnCleanerExample {

    public static void main(String[] args) throws Exception {
        File root = Files.createTempDirectory("svn-cleaner-example").toFile();
        File wc = new SVNTestWorkspace(root, "a.txt", "a\n").checkout("trunk", "wc", false);
        // Takes whichever pristine file the iterator yields first; the example needs only one file
        // to damage.
        File pristine = new SvnPristineFilesIterator(SvnCleanerUtil.getPristineFilesDirectory(wc)).next();
        pristine.delete();
        System.out.println("Removed " + pristine);

        ISvnCleanerMessageListener listener = new ISvnCleanerMessageListener() {
            public void generalMessage(String message) {
            }

            public void unexpectedMessage(String message, boolean repairSuccessful) {
                System.out.println("Repair: " + message);
            }
        };
        SvnCleaner reporter = new SvnCleaner(wc, null, CleanerAction.JUST_REPORT_PROBLEMS, listener);
        try {
            reporter.runClean();
        } catch (SVNException e) {
            System.out.println("Problem: " + e.getErrorMessage().getFullMessage());
        } finally {
            reporter.dispose();
        }
        // Exceptions from the fixing run propagate out of main, but dispose still runs first.
        SvnCleaner fixer = new SvnCleaner(wc, null, CleanerAction.FIX_PROBLEMS, listener);
        try {
            fixer.runClean();
        } finally {
            fixer.dispose();
        }
        // Prints true only if the fixing run recreated the deleted pristine file.
        System.out.println("Pristine file back: " + pristine.isFile());
        SVNFileUtil.deleteAll(root, true);
    }
}
