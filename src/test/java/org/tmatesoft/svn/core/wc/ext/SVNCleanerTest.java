/*
 * Tests SVNCleaner.doCleanUpdate on old-format (1.6) working copies, whose pristine text bases sit
 * under .svn/text-base. Each test damages or sets up a working copy, runs the clean update with a
 * handler that records its callbacks, and checks both the files and the callback order. The tests
 * cover restoring deleted text bases in every directory and emptying .svn/tmp, restoring a copied
 * directory from its copy source, keeping a committed property on a depth-empty checkout, and the
 * two failure paths: a folder that is not a working copy reaches onOpenError without an exception,
 * while a path that does not exist throws WC_PATH_NOT_FOUND.
 */
package org.tmatesoft.svn.core.wc.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNCleanerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SVNTestWorkspace workspace;
    private File wc;
    private SVNCleaner cleaner;
    private List calls = new ArrayList();
    /**
     * Records each callback with the directory name; for onUpdate the error message is appended
     * too, so a trailing "null" means the update had no error.
     */
    private ISVNCleanUpdateHandler handler = new ISVNCleanUpdateHandler() {
        public void onOpenError(File path, SVNErrorMessage errorMessage) {
            calls.add("open error " + path.getName());
        }

        public void onLogError(File path, SVNErrorMessage errorMessage) {
            calls.add("log error " + path.getName());
        }

        public void onUpdate(File path, SVNErrorMessage errorMessage) {
            calls.add("update " + path.getName() + " " + errorMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "sub/c.txt", "c\n");
        // Old format, so that the .svn/text-base paths used below exist.
        wc = workspace.checkout("trunk", "wc", true);
        cleaner = new SVNCleaner(new DefaultSVNRepositoryPool(SVNWCUtil.createDefaultAuthenticationManager(), null), null);
    }

    @Test
    public void cleanUpdateRestoresTextBasesAndEmptiesTmp() throws Exception {
        // Pristine copies in the old admin layout; both are deleted to make the cleaner fetch them
        // again.
        File textBase = new File(wc, ".svn/text-base/a.txt.svn-base");
        File subTextBase = new File(wc, "sub/.svn/text-base/c.txt.svn-base");
        textBase.delete();
        subTextBase.delete();
        // A stray file inside the admin tmp area, which the clean update must remove.
        File junk = new File(wc, ".svn/tmp/text-base/junk");
        SVNTestWorkspace.write(junk, "junk\n");

        cleaner.doCleanUpdate(wc, handler);

        assertEquals("a\n", SVNTestWorkspace.read(textBase));
        assertEquals("c\n", SVNTestWorkspace.read(subTextBase));
        assertFalse(junk.exists());
        // onUpdate runs once for each directory, with the root before its child.
        assertEquals(Arrays.asList("update wc null", "update sub null"), calls);
    }

    @Test
    public void copiedDirectoryIsRestoredFromItsCopySource() throws Exception {
        File copy = new File(wc, "copy");
        // Copies sub with history but does not commit it, so the copy exists only in the working
        // copy with sub as its source.
        workspace.manager16.getCopyClient().doCopy(new SVNCopySource[] {new SVNCopySource(SVNRevision.WORKING, SVNRevision.WORKING, new File(wc, "sub"))},
                copy, false, false, true);
        File textBase = new File(copy, ".svn/text-base/c.txt.svn-base");
        // Only the copy's text base is removed; the cleaner has to rebuild it from the copy
        // source.
        textBase.delete();

        cleaner.doCleanUpdate(copy, handler);

        assertEquals("c\n", SVNTestWorkspace.read(textBase));
        // The clean update started at copy, so the root and sub are not reported.
        assertEquals(Arrays.asList("update copy null"), calls);
    }

    @Test
    public void emptyDepthDirectoryKeepsItsProperties() throws Exception {
        // The property is set on the root only (depth EMPTY) and committed, so the new checkout
        // receives it.
        workspace.manager16.getWCClient().doSetProperty(wc, "color", SVNPropertyValue.create("red"), false, SVNDepth.EMPTY, null, null);
        workspace.commit(wc);
        File empty = new File(folder.getRoot(), "empty");
        // A checkout of trunk at depth empty, containing no files, only the root's own data.
        workspace.manager16.getUpdateClient().doCheckout(workspace.url("trunk"), empty, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.EMPTY, false);

        cleaner.doCleanUpdate(empty, handler);

        assertEquals(Arrays.asList("update empty null"), calls);
        // The BASE property is read after cleaning, which shows the clean update kept it.
        SVNPropertyValue color = workspace.manager16.getWCClient().doGetProperty(empty, "color", SVNRevision.BASE, SVNRevision.BASE).getValue();
        assertEquals("red", SVNPropertyValue.getPropertyAsString(color));
    }

    @Test
    public void directoryThatIsNotAWorkingCopyIsReportedAndMissingPathFails() throws Exception {
        File plain = folder.newFolder("plain");
        // A plain folder is reported through onOpenError, and the call returns normally.
        cleaner.doCleanUpdate(plain, handler);
        assertEquals(Arrays.asList("open error plain"), calls);

        try {
            // A path that does not exist is not reported to the handler and fails instead.
            cleaner.doCleanUpdate(new File(plain, "missing"), handler);
            fail("missing path was accepted");
        } catch (SVNException e) {
            assertSame(SVNErrorCode.WC_PATH_NOT_FOUND, e.getErrorMessage().getErrorCode());
        }
    }
}
