/*
 * Exercises SVNExtendedMergeClient between a branch and the trunk it was copied from. setUp
 * commits a mix of modifications, adds and a delete to trunk after the branch exists. doDryMerge
 * has to report each change through the register callback as a path, action, revision and
 * applicable flag, without touching the branch working copy. A tree conflict checker can mark
 * whole subtrees as not applicable, and the clean roots then go to the tree conflict handler.
 * doMerge applies the same changes for real.
 */
package org.tmatesoft.svn.core.internal.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SVNExtendedMergeClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SVNTestWorkspace workspace;
    private File wc;
    private long branchRevision;
    private long changeRevision;
    private SVNExtendedMergeClient client;
    /**
     * A TreeSet, so the comparison ignores the order in which register is called.
     */
    private Set registered = new TreeSet();

    /**
     * Trunk changes a.txt and sub/e.txt, adds d.txt and new.txt and deletes c.txt after the
     * branch was made; the branch's working copy has an unversioned new.txt in the way.
     */
    @Before
    public void setUp() throws Exception {
        workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "c.txt", "c\n", "sub/e.txt", "e\n");
        branchRevision = workspace.branch();
        // The branch working copy is old format, while the trunk copy used only to make the commit
        // is new format.
        wc = workspace.checkout("branch", "wc", true);
        File trunk = workspace.checkout("trunk", "trunk", false);
        SVNTestWorkspace.write(new File(trunk, "a.txt"), "a\nchanged\n");
        SVNTestWorkspace.write(new File(trunk, "sub/e.txt"), "e\nchanged\n");
        SVNTestWorkspace.write(new File(trunk, "d.txt"), "d\n");
        SVNTestWorkspace.write(new File(trunk, "new.txt"), "new\n");
        workspace.manager.getWCClient().doAdd(new File[] {new File(trunk, "d.txt"), new File(trunk, "new.txt")}, false, false, false, SVNDepth.EMPTY, false, false, false);
        workspace.manager.getWCClient().doDelete(new File(trunk, "c.txt"), false, false);
        changeRevision = workspace.commit(trunk);
        // Unversioned and only in the branch working copy, at the place where trunk's new.txt
        // would be added.
        SVNTestWorkspace.write(new File(wc, "new.txt"), "obstruction\n");
        client = new SVNExtendedMergeClient(null, null);
    }

    /**
     * Describes the merge as the branch at branchRevision as target and trunk pegged at
     * changeRevision as source. A null checker means no tree conflict checking is asked for.
     */
    private void dryMerge(ISVNTreeConflictChecker checker) throws Exception {
        SVNExtendedDryMergeDescription description = new SVNExtendedDryMergeDescription();
        description.setTargetURL(workspace.url("branch"));
        description.setTargetRevision(branchRevision);
        description.setSourceURL(workspace.url("trunk"));
        description.setSourcePegRevision(changeRevision);
        description.setTreeConflictChecker(checker);
        client.doDryMerge(wc, description, new ISVNExtendedDryMergeCallback() {
            // Each call is flattened to "path action revision applicable"; actions print as
            // lowercase words such as modify, add and delete.
            public void register(String path, long revision, SVNEditorAction action, boolean applicable) {
                registered.add(path + " " + action + " " + revision + " " + applicable);
            }
        });
    }

    @Test
    public void dryMergeRegistersEachFileAndLeavesTheWorkingCopyAlone() throws Exception {
        dryMerge(null);

        Set expected = new TreeSet();
        expected.add("a.txt modify " + changeRevision + " true");
        expected.add("sub/e.txt modify " + changeRevision + " true");
        expected.add("d.txt add " + changeRevision + " true");
        // The unversioned obstruction makes this add not applicable.
        expected.add("new.txt add " + changeRevision + " false");
        // Unlike the other entries, the delete is registered at branchRevision rather than
        // changeRevision.
        expected.add("c.txt delete " + branchRevision + " true");
        assertEquals(expected, registered);
        assertEquals("a\n", SVNTestWorkspace.read(new File(wc, "a.txt")));
        // A dry merge must not schedule anything: c.txt is still on disk with normal status, and
        // d.txt was never created.
        assertTrue(new File(wc, "c.txt").isFile());
        assertFalse(new File(wc, "d.txt").exists());
        SVNStatus status = workspace.manager16.getStatusClient().doStatus(new File(wc, "c.txt"), false);
        assertEquals(SVNStatusType.STATUS_NORMAL, status.getContentsStatus());
    }

    @Test
    public void dryMergeSkipsConflictedRootsAndTellsTheTreeConflictHandler() throws Exception {
        SVNTreeConflictRootProvider checker = new SVNTreeConflictRootProvider();
        // Marks sub as a conflicted root on the provider that then serves as the checker, so
        // everything under sub counts as conflicted.
        checker.handleTreeConflict(new File(wc, "sub"), SVNEditorAction.MODIFY);
        SVNTreeConflictRootProvider handler = new SVNTreeConflictRootProvider();
        // A second provider collects the roots the merge reports as clean.
        client.setTreeConflictHandler(handler);

        dryMerge(checker);

        // sub/e.txt is still registered, but as not applicable, while a.txt outside sub stays
        // applicable.
        assertTrue(registered.contains("sub/e.txt modify " + changeRevision + " false"));
        assertTrue(registered.contains("a.txt modify " + changeRevision + " true"));
        // The provider keeps roots as absolute paths with forward slashes, so the expected path is
        // normalized the same way.
        assertTrue(handler.getCleanTreeRoots().contains(new File(wc, "a.txt").getAbsolutePath().replace(File.separatorChar, '/')));
    }

    @Test
    public void mergeChangesTheWorkingCopy() throws Exception {
        // Removes the obstruction so that trunk's new.txt can be added by the real merge.
        new File(wc, "new.txt").delete();
        // Merges the difference between the branch at branchRevision and trunk at changeRevision
        // into the branch working copy.
        client.doMerge(workspace.url("branch"), SVNRevision.create(branchRevision), workspace.url("trunk"), SVNRevision.create(changeRevision),
                wc, SVNDepth.INFINITY, true, false, false, false);

        assertEquals("a\nchanged\n", SVNTestWorkspace.read(new File(wc, "a.txt")));
        assertEquals("e\nchanged\n", SVNTestWorkspace.read(new File(wc, "sub/e.txt")));
        // The add and the delete are only scheduled in the working copy; nothing is committed.
        assertEquals(SVNStatusType.STATUS_ADDED, workspace.manager16.getStatusClient().doStatus(new File(wc, "d.txt"), false).getContentsStatus());
        assertEquals(SVNStatusType.STATUS_DELETED, workspace.manager16.getStatusClient().doStatus(new File(wc, "c.txt"), false).getContentsStatus());
    }
}
