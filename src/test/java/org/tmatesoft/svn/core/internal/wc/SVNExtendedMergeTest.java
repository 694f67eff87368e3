/*
 * Tests SVNExtendedMergeClient in a case where the merge target was renamed. The branch moves
 * a.txt to b.txt, and trunk then changes a.txt. A scripted ISVNExtendedMergeCallback records every
 * call and answers each getTrueMergeTargets question with the answer field, so the test decides
 * where the incoming change lands. The tests check that the change is redirected to the answered
 * file, that answers outside the recorded depths are dropped and missing targets are skipped, how
 * SVNTargetFilterMergeCallback trims answers by depth, and that mixed-revision and switched
 * working copies are refused with their own error codes.
 */
package org.tmatesoft.svn.core.internal.wc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.admin.SVNWCAccess;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNExtendedMergeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SVNTestWorkspace workspace;
    private File wc;
    private long renameRevision;
    private long changeRevision;
    /**
     * Set by each test before merging; null is also a valid answer and is passed through.
     */
    private String[] answer;
    /**
     * Records, in order, initialize and startRange with their revisions, then "action path" for
     * each target question.
     */
    private List calls = new ArrayList();
    private List events = new ArrayList();
    private SVNExtendedMergeClient client;
    /**
     * Copy source and merge start location are always answered with null, so only
     * getTrueMergeTargets steers the merge.
     */
    private ISVNExtendedMergeCallback callback = new ISVNExtendedMergeCallback() {
        public void initialize(SVNURL url1, long revision1, SVNURL url2, long revision2) {
            calls.add("initialize " + revision1 + " " + revision2);
        }

        public void startRange(SVNRevisionRange range) {
            calls.add("range " + range.getStartRevision() + " " + range.getEndRevision());
        }

        public String[] getTrueMergeTargets(String path, long revision, SVNEditorAction action) {
            calls.add(action + " " + path);
            return answer;
        }

        public SVNCopyTask getTargetCopySource(String path, long revision) {
            return null;
        }

        public SVNLocation transformToMergeStart(String path, long revision) {
            return null;
        }
    };

    /**
     * The branch renames a.txt to b.txt at renameRevision; trunk then changes a.txt at
     * changeRevision. The callback answers every question with the answer field.
     */
    @Before
    public void setUp() throws Exception {
        workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "sub/x.txt", "x\n");
        workspace.branch();
        wc = workspace.checkout("branch", "wc", true);
        SVNCopySource source = new SVNCopySource(SVNRevision.WORKING, SVNRevision.WORKING, new File(wc, "a.txt"));
        // With move set to true, this renames a.txt to b.txt on the branch.
        workspace.manager16.getCopyClient().doCopy(new SVNCopySource[] {source}, new File(wc, "b.txt"), true, false, true);
        renameRevision = workspace.commit(wc);
        // The commit leaves the working copy at mixed revisions. Updating to HEAD levels it, and
        // mixedRevisionsAndSwitchedEntriesAreRefused shows that the merge refuses mixed revisions
        // otherwise.
        workspace.manager16.getUpdateClient().doUpdate(wc, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
        File trunk = workspace.checkout("trunk", "trunk", false);
        SVNTestWorkspace.write(new File(trunk, "a.txt"), "a\nchanged\n");
        changeRevision = workspace.commit(trunk);

        client = new SVNExtendedMergeClient(null, SVNWCUtil.createDefaultOptions(true));
        client.setExtendedMergeCallback(callback);
        // Events are recorded as "file name action label" for comparison.
        client.setExtendedMergeEventHandler(new ISVNExtendedMergeEventHandler() {
            public void handleEvent(SVNExtendedMergeEvent event) {
                events.add(event.getFile().getName() + " " + event.getAction());
            }
        });
    }

    /**
     * Merges just the trunk commit. For example, with import at r1, branch at r2 and rename at r3,
     * changeRevision is 4 and the range is 3:4, pegged at 4.
     */
    private void mergeChange() throws SVNException {
        SVNRevisionRange range = new SVNRevisionRange(SVNRevision.create(changeRevision - 1), SVNRevision.create(changeRevision));
        client.doMerge(workspace.url("trunk"), SVNRevision.create(changeRevision), Collections.singleton(range), wc, SVNDepth.INFINITY, true, false, false, false);
    }

    @Test
    public void changeIsMergedIntoTheRenamedFile() throws Exception {
        answer = new String[] {"b.txt"};
        mergeChange();

        assertEquals("a\nchanged\n", SVNTestWorkspace.read(new File(wc, "b.txt")));
        // The merge_update event names b.txt, although the change came in for a.txt.
        assertEquals(Arrays.asList("b.txt merge_update"), events);
        // initialize and startRange both carry the same 3:4 range before the callback is asked
        // once, as modify, about a.txt.
        assertEquals(Arrays.asList("initialize " + (changeRevision - 1) + " " + changeRevision,
                "range " + (changeRevision - 1) + " " + changeRevision, "modify a.txt"), calls);
    }

    @Test
    public void answerOutsideRecordedDepthIsDroppedAndMissingTargetIsSkipped() throws Exception {
        // Makes sub's recorded depth empty; the trailing true makes that depth sticky, so x.txt
        // leaves the working copy.
        workspace.manager16.getUpdateClient().doUpdate(new File(wc, "sub"), SVNRevision.create(renameRevision), SVNDepth.EMPTY, false, true);
        answer = new String[] {"sub/x.txt", "missing.txt"};
        mergeChange();

        // sub/x.txt is dropped without any event, missing.txt is reported as skip, and b.txt is
        // untouched because it was not among the answers.
        assertEquals(Arrays.asList("missing.txt skip"), events);
        assertEquals("a\n", SVNTestWorkspace.read(new File(wc, "b.txt")));
    }

    /**
     * Answers are kept inside the requested depth and inside each directory's recorded depth;
     * paths under unversioned directories are judged by the nearest versioned one.
     */
    @Test
    public void targetFilterKeepsAnswersWithinDepth() throws Exception {
        workspace.manager16.getUpdateClient().doUpdate(new File(wc, "sub"), SVNRevision.create(renameRevision), SVNDepth.EMPTY, false, true);
        SVNWCAccess access = SVNWCAccess.newInstance(null);
        // The filter reads recorded depths through this access, so the access stays open until the
        // finally block.
        access.open(wc, false, SVNWCAccess.INFINITE_DEPTH);
        try {
            // Four answers: the root itself, a top-level file, a file under sub (recorded depth
            // empty), and a path under the unversioned new/deep.
            answer = new String[] {"", "b.txt", "sub/x.txt", "new/deep/c.txt"};
            ISVNExtendedMergeCallback filter = new SVNTargetFilterMergeCallback(access, wc, callback, SVNDepth.INFINITY);
            // At INFINITY only sub/x.txt is removed, because of sub's empty depth. new/deep/c.txt
            // survives, judged by the root's depth.
            assertArrayEquals(new String[] {"", "b.txt", "new/deep/c.txt"}, filter.getTrueMergeTargets("a.txt", 1, SVNEditorAction.MODIFY));
            filter = new SVNTargetFilterMergeCallback(access, wc, callback, SVNDepth.IMMEDIATES);
            // At IMMEDIATES only the root and its direct children remain, so new/deep/c.txt goes
            // as well.
            assertArrayEquals(new String[] {"", "b.txt"}, filter.getTrueMergeTargets("a.txt", 1, SVNEditorAction.MODIFY));
            filter = new SVNTargetFilterMergeCallback(access, wc, callback, SVNDepth.EMPTY);
            // At EMPTY only the root itself, given as "", is kept.
            assertArrayEquals(new String[] {""}, filter.getTrueMergeTargets("a.txt", 1, SVNEditorAction.MODIFY));
            answer = null;
            // A null answer stays null instead of becoming an empty array.
            assertNull(filter.getTrueMergeTargets("a.txt", 1, SVNEditorAction.MODIFY));
        } finally {
            access.close();
        }
    }

    @Test
    public void mixedRevisionsAndSwitchedEntriesAreRefused() throws Exception {
        // Moves sub/x.txt back one revision, for example to 2 while the rest is at 3, which makes
        // the working copy mixed-revision.
        workspace.manager16.getUpdateClient().doUpdate(new File(wc, "sub/x.txt"), SVNRevision.create(renameRevision - 1), SVNDepth.EMPTY, false, false);
        assertMergeFails(SVNExtendedMergeErrorCode.EXT_MERGE_WC_MIXED_REV);

        // Levels everything to renameRevision again, so the next failure can only come from the
        // switch.
        workspace.manager16.getUpdateClient().doUpdate(wc, SVNRevision.create(renameRevision), SVNDepth.INFINITY, false, false);
        // Switches sub to trunk/sub at the same revision, leaving a switched entry but no mixed
        // revisions.
        workspace.manager16.getUpdateClient().doSwitch(new File(wc, "sub"), workspace.url("trunk/sub"), SVNRevision.create(renameRevision),
                SVNRevision.create(renameRevision), SVNDepth.INFINITY, false, false);
        assertMergeFails(SVNExtendedMergeErrorCode.EXT_MERGE_WC_SWITCHED_ENTRY);
    }

    /**
     * Expects mergeChange to throw with exactly this error code instance.
     */
    private void assertMergeFails(SVNErrorCode code) {
        try {
            mergeChange();
            fail("merge did not fail");
        } catch (SVNException e) {
            assertSame(code, e.getErrorMessage().getErrorCode());
        }
    }
}
