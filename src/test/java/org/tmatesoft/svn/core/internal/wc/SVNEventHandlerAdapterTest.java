/*
 * Checks SVNEventHandlerAdapter by driving it the way a merge would. The test announces the
 * expected extended event with prepareForEvent, runs a real copy or delete with the adapter as the
 * client's event handler, and then calls fireExtendedEvent. The adapter either passes the
 * reconciled event to the extended handler or throws. The tests show that the reported action
 * follows what the operation did rather than what was announced, and that a mismatch fails before
 * anything reaches the handler.
 */
package org.tmatesoft.svn.core.internal.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.wc.SVNCopyClient;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNEventHandlerAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File wc;
    private SVNTestWorkspace workspace;
    /**
     * Holds one "name action" string for each event the adapter passes on; the assertions compare
     * this list in order.
     */
    private List events = new ArrayList();
    private SVNEventHandlerAdapter adapter;

    @Before
    public void setUp() throws Exception {
        workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "c.txt", "c\n");
        // An old-format (1.6) working copy, because every operation here goes through manager16.
        wc = workspace.checkout("trunk", "wc", true);
        // Only the extended handler is supplied; it records the event's file name and action
        // label, which is the form the assertions use.
        adapter = SVNEventHandlerAdapter.wrap(null, new ISVNExtendedMergeEventHandler() {
            public void handleEvent(SVNExtendedMergeEvent event) {
                events.add(event.getFile().getName() + " " + event.getAction());
            }
        });
    }

    /**
     * Runs the copy with the adapter registered on the copy client, so the adapter receives the
     * standard events doCopy sends. With move true the source is moved rather than copied.
     */
    private void copy(String source, String target, boolean move) throws SVNException {
        SVNCopyClient client = workspace.manager16.getCopyClient();
        client.setEventHandler(adapter);
        SVNCopySource copySource = new SVNCopySource(SVNRevision.WORKING, SVNRevision.WORKING, new File(wc, source));
        client.doCopy(new SVNCopySource[] {copySource}, new File(wc, target), move, false, true);
    }

    @Test
    public void localMoveEndsAsMoveAndLoneCopyAsCopy() throws Exception {
        adapter.prepareForEvent(SVNExtendedMergeEvent.createCopyEvent(new File(wc, "b.txt"), SVNExtendedMergeEventAction.MOVE, null, new File(wc, "a.txt")));
        copy("a.txt", "b.txt", true);
        adapter.fireExtendedEvent();

        // The same MOVE is announced, but a plain copy is done. The adapter then reports copy, so
        // the final action comes from the events actually seen.
        adapter.prepareForEvent(SVNExtendedMergeEvent.createCopyEvent(new File(wc, "d.txt"), SVNExtendedMergeEventAction.MOVE, null, new File(wc, "c.txt")));
        copy("c.txt", "d.txt", false);
        adapter.fireExtendedEvent();

        assertEquals(Arrays.asList("b.txt move", "d.txt copy"), events);
    }

    @Test
    public void eventThatFitsNoRuleFails() throws Exception {
        File file = new File(wc, "c.txt");
        adapter.prepareForEvent(SVNExtendedMergeEvent.createMergeEvent(file, SVNExtendedMergeEventAction.MERGE_UPDATE, null, null, 1, null, 2));
        workspace.manager16.getWCClient().setEventHandler(adapter);
        // A delete arrives where a merge update was announced, so the events fit no rule the
        // adapter accepts.
        workspace.manager16.getWCClient().doDelete(file, false, false);
        try {
            // The mismatch surfaces here rather than during doDelete, so prepareForEvent, the
            // operation and fireExtendedEvent have to run in that order.
            adapter.fireExtendedEvent();
            fail("unexpected event was accepted");
        } catch (SVNException e) {
            assertSame(SVNErrorCode.UNKNOWN, e.getErrorMessage().getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("Unexpected event for file"));
        }
        // The failure comes before the handler is called, so nothing was recorded.
        assertEquals(0, events.size());
    }
}
