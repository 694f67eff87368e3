/*
 * JUnit tests for SvnCleaner, run against a three-file working copy that is checked out fresh into
 * a temporary folder before each test. Most tests corrupt a row of the working copy's wc.db
 * through SqlJet, or damage a pristine file on disk. They then check that a report-only run fails
 * with WC_CORRUPT and a matching message, run a fixing pass, and check both the repaired value and
 * that a further report run raises no unexpected messages. Within one test the listener's two
 * lists keep growing across runs, and only assertReportPasses clears one of them. Other tests
 * cover the sqlite3 integrity check, the pristine-table-only clean and lock release on dispose.
 */
package org.tmatesoft.svn.core.wc.ext17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.SqlJetDb;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNTestWorkspace;
import org.tmatesoft.svn.core.wc.ext17.SvnCleaner.CleanerAction;

public class SvnCleanerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File wc;
    private File db;
    private List general = new ArrayList();
    private List unexpected = new ArrayList();
    /**
     * Records only the message text; repairSuccessful is ignored, so tests cannot tell fixed
     * problems from unfixed ones.
     */
    private ISvnCleanerMessageListener listener = new ISvnCleanerMessageListener() {
        public void generalMessage(String message) {
            general.add(message);
        }

        public void unexpectedMessage(String message, boolean repairSuccessful) {
            unexpected.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each file body is two bytes, so the repaired PRISTINE size for b.txt is checked against
        // 2 further down.
        SVNTestWorkspace workspace = new SVNTestWorkspace(folder.getRoot(), "a.txt", "a\n", "b.txt", "b\n", "sub/c.txt", "c\n");
        wc = workspace.checkout("trunk", "wc", false);
        db = new File(wc, ".svn/wc.db");
    }

    /**
     * Dispose sits in finally so the working-copy lock is released even when runClean throws;
     * disposeReleasesTheWorkingCopyLock shows the lock outlives runClean.
     */
    private void run(CleanerAction action, String sqliteCommand) throws SVNException {
        SvnCleaner cleaner = new SvnCleaner(wc, sqliteCommand, action, listener);
        try {
            cleaner.runClean();
        } finally {
            cleaner.dispose();
        }
    }

    /**
     * A report run that passes reaches fail, whose AssertionError is not an SVNException, so it
     * escapes the catch and fails the test.
     */
    private void assertReportFails(String problem) {
        try {
            run(CleanerAction.JUST_REPORT_PROBLEMS, null);
            fail("report passed, expected: " + problem);
        } catch (SVNException e) {
            assertSame(SVNErrorCode.WC_CORRUPT, e.getErrorMessage().getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains(problem));
        }
    }

    /**
     * Clears earlier runs' messages, so only this run's unexpected messages are checked.
     */
    private void assertReportPasses() throws SVNException {
        unexpected.clear();
        run(CleanerAction.JUST_REPORT_PROBLEMS, null);
        assertEquals(Collections.EMPTY_LIST, unexpected);
    }

    /**
     * The path is built from the working file's SHA-1: the first two hex digits name the
     * subdirectory, then the full digest plus .svn-base. This is right only while the working file
     * still matches its pristine.
     */
    private File pristine(String path) throws SVNException {
        String sha1 = SvnCleanerUtil.calculateSha1(new File(wc, path)).getDigest();
        return new File(wc, ".svn/pristine/" + sha1.substring(0, 2) + "/" + sha1 + ".svn-base");
    }

    private String checksum(String path) throws SVNException {
        // Gives the form used as the key in the PRISTINE checksum column, so table and value can
        // find the row by it.
        return "$sha1$" + SvnCleanerUtil.calculateSha1(new File(wc, path)).getDigest();
    }

    /**
     * Sets field to value in each row of table whose keyField holds key; with a null field, counts
     * those rows instead.
     */
    private long table(String table, String keyField, Object key, String field, Object value) throws Exception {
        SqlJetDb sqlJetDb = SqlJetDb.open(db, true);
        long rows = 0;
        try {
            sqlJetDb.beginTransaction(SqlJetTransactionMode.WRITE);
            ISqlJetCursor cursor = sqlJetDb.getTable(table).open();
            while (!cursor.eof()) {
                // The key is compared with key.equals, so key must be non-null whenever keyField
                // is given.
                if (keyField == null || key.equals(cursor.getValue(keyField))) {
                    rows++;
                    if (field != null) {
                        // Every matching row is updated, not just the first one.
                        cursor.updateByFieldNames(Collections.singletonMap(field, value));
                    }
                }
                cursor.next();
            }
            cursor.close();
            sqlJetDb.commit();
        } finally {
            sqlJetDb.close();
        }
        return rows;
    }

    /**
     * Returns the field of the first row whose keyField equals key, or null when no row matches.
     */
    private Object value(String table, String keyField, Object key, String field) throws Exception {
        SqlJetDb sqlJetDb = SqlJetDb.open(db, false);
        try {
            sqlJetDb.beginTransaction(SqlJetTransactionMode.READ_ONLY);
            ISqlJetCursor cursor = sqlJetDb.getTable(table).open();
            try {
                while (!cursor.eof()) {
                    if (key.equals(cursor.getValue(keyField))) {
                        return cursor.getValue(field);
                    }
                    cursor.next();
                }
                return null;
            } finally {
                cursor.close();
                sqlJetDb.commit();
            }
        } finally {
            sqlJetDb.close();
        }
    }

    @Test
    public void healthyWorkingCopyPassesWithOnlyGeneralMessages() throws Exception {
        run(CleanerAction.JUST_REPORT_PROBLEMS, null);
        assertEquals(Collections.EMPTY_LIST, unexpected);
        assertFalse(general.isEmpty());
    }

    @Test
    public void sqliteIntegrityCheckRunsFirst() throws Exception {
        run(CleanerAction.JUST_REPORT_PROBLEMS, "sqlite3");
        // The first general message must come from the sqlite step, which shows that the check
        // runs before anything else.
        assertTrue(general.get(0).toString().contains("sqlite command line tool"));

        // Overwriting wc.db with plain text makes the sqlite3 integrity check fail.
        SVNTestWorkspace.write(db, "not a database");
        try {
            run(CleanerAction.JUST_REPORT_PROBLEMS, "sqlite3");
            fail("integrity check passed");
        } catch (SVNException e) {
            assertSame(SVNErrorCode.WC_CORRUPT, e.getErrorMessage().getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("is corrupted"));
        }
    }

    @Test
    public void damagedNodesAreReportedAndRepaired() throws Exception {
        // A repository path with a leading slash is the damage the cleaner must strip.
        table("NODES", "local_relpath", "a.txt", "repos_path", "/trunk/a.txt");
        assertReportFails("starts with '/'");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals("trunk/a.txt", value("NODES", "local_relpath", "a.txt", "repos_path"));
        assertReportPasses();

        // The original author is saved first, to prove the fix restores that value rather than
        // merely clearing the forged one.
        Object author = value("NODES", "local_relpath", "b.txt", "changed_author");
        table("NODES", "local_relpath", "b.txt", "changed_author", "mallory");
        assertReportFails("local author of 'b.txt' (mallory)");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals(author, value("NODES", "local_relpath", "b.txt", "changed_author"));
        assertReportPasses();
    }

    @Test
    public void damagedPristinesAreReportedAndRepaired() throws Exception {
        File bad = pristine("a.txt");
        SVNTestWorkspace.write(bad, "wrong contents\n");
        assertReportFails("has incorrect contents");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals("a\n", SVNTestWorkspace.read(bad));
        assertReportPasses();

        File missing = pristine("sub/c.txt");
        missing.delete();
        assertReportFails("is absent or has no corresponding pristine file");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals("c\n", SVNTestWorkspace.read(missing));
        assertReportPasses();

        // The real size of b.txt's pristine is 2 bytes ("b\n"), so 100 must be reported and set
        // back to 2.
        table("PRISTINE", "checksum", checksum("b.txt"), "size", Long.valueOf(100));
        assertReportFails("size value for checksum");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals(Long.valueOf(2), value("PRISTINE", "checksum", checksum("b.txt"), "size"));

        // Only b.txt's node refers to this checksum, so the expected refcount is 1.
        table("PRISTINE", "checksum", checksum("b.txt"), "refcount", Long.valueOf(0));
        assertReportFails("ref count in PRISTINE table contains incorrect value (0, expected value is: 1)");
        run(CleanerAction.FIX_PROBLEMS, null);
        assertEquals(Long.valueOf(1), value("PRISTINE", "checksum", checksum("b.txt"), "refcount"));
        assertReportPasses();
    }

    @Test
    public void pristineTableCleanRepairsRefCount() throws Exception {
        // With one real reference, a refcount of 5 must be brought down to 1 by the pristine-table
        // pass alone, without runClean.
        table("PRISTINE", "checksum", checksum("a.txt"), "refcount", Long.valueOf(5));
        SvnCleaner cleaner = new SvnCleaner(wc, null, CleanerAction.FIX_PROBLEMS, listener);
        try {
            cleaner.runPristineTableClean();
        } finally {
            cleaner.dispose();
        }
        assertEquals(Long.valueOf(1), value("PRISTINE", "checksum", checksum("a.txt"), "refcount"));
    }

    @Test
    public void disposeReleasesTheWorkingCopyLock() throws Exception {
        SvnCleaner cleaner = new SvnCleaner(wc, null, CleanerAction.JUST_REPORT_PROBLEMS, listener);
        // Dispose is deferred on purpose, to show the WC_LOCK row still exists after runClean
        // returns.
        cleaner.runClean();
        assertEquals(1, table("WC_LOCK", null, null, null, null));
        cleaner.dispose();
        // table with no key and no field only counts rows, so zero means dispose removed the lock.
        assertEquals(0, table("WC_LOCK", null, null, null, null));
    }
}
