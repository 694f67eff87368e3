/*
 * Tests SVNRemoteStatusScanner and SVNEntryDepthFilterEditor against an old-format (1.6) working
 * copy, reached through an ISVNReportProvider that the test builds over SVNWCAccess. The provider
 * and its Entry adapter turn SVNEntry records into SVNReportEntry objects, with the on-disk File
 * kept alongside so children and directory entries can be looked up again. A test calls openAccess
 * before anything uses the provider, and tearDown closes the access. The first test commits and
 * locks changes from another working copy and expects one flattened remote status line for each
 * changed or locked file. The second test feeds a hand-written edit into the depth filter and
 * records, through a proxy editor, which calls get through.
 */
package org.tmatesoft.svn.core.wc.ext;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.internal.wc.admin.SVNWCAccess;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNRemoteStatusScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SVNTestWorkspace workspace;
    private File wc;
    /**
     * Null until openAccess runs; the provider uses it, so each test has to open it first.
     */
    private SVNWCAccess access;

    /**
     * The caller's report provider: the entries of an old-format working copy, read through
     * SVNWCAccess.
     */
    private ISVNReportProvider provider = new ISVNReportProvider() {
        public File getRootFile() {
            return wc;
        }

        public SVNReportEntry getRootEntry() {
            return findEntry(wc);
        }

        public SVNReportEntry[] getChildren(SVNReportEntry parent) {
            List children = new ArrayList();
            try {
                // Relies on the parent being an Entry built by this provider.
                File dir = ((Entry) parent).file;
                SVNAdminArea area = access.retrieve(dir);
                for (java.util.Iterator entries = area.entries(false); entries.hasNext();) {
                    SVNEntry entry = (SVNEntry) entries.next();
                    // The directory's own entry is listed among its entries, so it is skipped to
                    // keep a directory from being its own child.
                    if (!entry.isThisDir()) {
                        children.add(new Entry(new File(dir, entry.getName()), entry));
                    }
                }
            } catch (SVNException e) {
                // These provider methods declare no checked exceptions, so SVNException is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return (SVNReportEntry[]) children.toArray(new SVNReportEntry[children.size()]);
        }

        public SVNReportEntry getDirectoryEntry(SVNReportEntry entry) {
            // Looks the entry's file up again through the access instead of returning the entry it
            // was given.
            return findEntry(((Entry) entry).file);
        }

        public SVNReportEntry findEntry(File file) {
            try {
                SVNEntry entry = access.getEntry(file, false);
                // A path without an entry gives null rather than an Entry.
                return entry == null ? null : new Entry(file, entry);
            } catch (SVNException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Passes every report method straight to the SVNEntry; the File is kept because the provider
     * needs the path to look up children and directory entries.
     */
    private static class Entry extends SVNReportEntry {
        private final File file;
        private final SVNEntry entry;

        Entry(File file, SVNEntry entry) {
            this.file = file;
            this.entry = entry;
        }

        public String getName() {
            return entry.getName();
        }

        public String getURL() {
            return entry.getURL();
        }

        public long getRevision() {
            return entry.getRevision();
        }

        public SVNNodeKind getKind() {
            return entry.getKind();
        }

        public SVNDepth getDepth() {
            return entry.getDepth();
        }

        public boolean isIncomplete() {
            return entry.isIncomplete();
        }

        public boolean isDeleted() {
            return entry.isDeleted();
        }

        public boolean isAbsent() {
            return entry.isAbsent();
        }

        public String getLockToken() {
            return entry.getLockToken();
        }

        public boolean isScheduledForAddition() {
            return entry.isScheduledForAddition();
        }

        public boolean isScheduledForDeletion() {
            return entry.isScheduledForDeletion();
        }

        public boolean isScheduledForReplacement() {
            return entry.isScheduledForReplacement();
        }
    }

    @Before
    public void setUp() throws Exception {
        // e/x.txt lets the filter test check a directory whose recorded depth is set to empty.
        workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "b.txt", "b\n", "sub/c.txt", "c\n", "e/x.txt", "x\n");
        wc = workspace.checkout("trunk", "wc", true);
    }

    @After
    public void tearDown() throws Exception {
        if (access != null) {
            access.close();
        }
    }

    private void openAccess() throws SVNException {
        access = SVNWCAccess.newInstance(null);
        access.open(wc, false, SVNWCAccess.INFINITE_DEPTH);
    }

    @Test
    public void reportsWhatAnotherWorkingCopyCommittedAndLocked() throws Exception {
        // A second, new-format working copy makes the remote changes, so wc itself stays at its
        // checkout revision.
        File other = workspace.checkout("trunk", "other", false);
        SVNTestWorkspace.write(new File(other, "a.txt"), "a\nchanged\n");
        SVNTestWorkspace.write(new File(other, "d.txt"), "d\n");
        workspace.manager.getWCClient().doAdd(new File(other, "d.txt"), false, false, false, SVNDepth.EMPTY, false, false);
        workspace.manager.getWCClient().doDelete(new File(other, "b.txt"), false, false);
        long revision = workspace.commit(other);
        // The lock is taken after the commit, so c.txt's content is unchanged and only its lock is
        // new.
        workspace.manager.getWCClient().doLock(new File[] {new File(other, "sub/c.txt")}, false, "mine");
        // Opened after the other working copy's work, while wc itself is unchanged.
        openAccess();

        final Set statuses = new TreeSet();
        SVNRemoteStatusScanner scanner = new SVNRemoteStatusScanner(new DefaultSVNRepositoryPool(SVNWCUtil.createDefaultAuthenticationManager(), null), null);
        scanner.doRemoteStatus(provider, -1, SVNDepth.INFINITY, false, true, new ISVNRemoteStatusHandler() {
            public void handleStatus(SVNRemoteStatus status) {
                // Flattened to "name contents-status kind revision author lock-comment"; a missing
                // lock prints as null.
                statuses.add(status.getFile().getName() + " " + status.getRemoteContentsStatus() + " " + status.getRemoteKind() + " "
                        + status.getRemoteRevision() + " " + status.getRemoteAuthor() + " " + (status.getRemoteLock() == null ? null : status.getRemoteLock().getComment()));
            }
        });

        // The expectation takes the commits' author to be the local user name.
        String author = System.getProperty("user.name");
        // The deleted b.txt has kind none, revision 0 and no author, and c.txt shows no content
        // change but carries the lock comment "mine".
        assertEquals(new TreeSet(Arrays.asList("a.txt modified file " + revision + " " + author + " null", "d.txt added file " + revision + " " + author + " null",
                "b.txt deleted none 0 null null", "c.txt none file 0 null mine")), statuses);
    }

    /**
     * sub has depth files and e depth empty: what lies outside those depths never reaches the next
     * editor, deletes reach it only for entries the directory knows, and absent files follow the
     * directory they are in.
     */
    @Test
    public void depthFilterEditorDropsWhatTheRecordedDepthsExclude() throws Exception {
        // Gives sub a sticky depth of files, which keeps its files but excludes subdirectories.
        workspace.manager16.getUpdateClient().doUpdate(new File(wc, "sub"), SVNRevision.HEAD, SVNDepth.FILES, false, true);
        // Gives e a sticky depth of empty, which removes x.txt from the working copy.
        workspace.manager16.getUpdateClient().doUpdate(new File(wc, "e"), SVNRevision.HEAD, SVNDepth.EMPTY, false, true);
        openAccess();
        final List calls = new ArrayList();
        // A proxy stands in as the next editor; it records the method name plus the first argument
        // when that is a String, and returns null, which suits these void calls.
        ISVNEditor next = (ISVNEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ISVNEditor.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
                return null;
            }
        });
        // The filter reads each directory's recorded depth through the provider to decide which
        // calls to pass on.
        ISVNEditor editor = new SVNEntryDepthFilterEditor(next, provider);

        editor.openRoot(1);
        // Passes, because the root's depth is infinity.
        editor.absentFile("absent.txt");
        editor.openDir("sub", 1);
        editor.addFile("sub/new.txt", null, -1);
        editor.closeFile("sub/new.txt", null);
        // A new directory under sub is outside depth files, so addDir, the file inside it and the
        // closeDir that ends it are all dropped.
        editor.addDir("sub/newdir", null, -1);
        editor.addFile("sub/newdir/f.txt", null, -1);
        editor.closeFile("sub/newdir/f.txt", null);
        editor.closeDir();
        // Passes, because depth files still covers files directly in sub.
        editor.absentFile("sub/absent.txt");
        // sub/gone.txt has no entry in sub, so its delete is dropped; the delete for the known
        // sub/c.txt passes.
        editor.deleteEntry("sub/gone.txt", 1);
        editor.deleteEntry("sub/c.txt", 1);
        editor.closeDir();
        editor.openDir("e", 1);
        // Dropped, because e's depth is empty; opening and closing e still pass.
        editor.addFile("e/x.txt", null, -1);
        editor.closeFile("e/x.txt", null);
        editor.closeDir();
        editor.closeDir();

        assertEquals(Arrays.asList("openRoot", "absentFile absent.txt", "openDir sub", "addFile sub/new.txt", "closeFile sub/new.txt", "absentFile sub/absent.txt",
                "deleteEntry sub/c.txt", "closeDir",
                "openDir e", "closeDir", "closeDir"), calls);
    }
}
