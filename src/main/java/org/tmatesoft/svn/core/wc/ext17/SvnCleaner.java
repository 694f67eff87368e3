/*
 * Checks a working copy's wc.db database and its pristine file store for inconsistencies, and
 * either raises an SVNException for each problem or repairs it, depending on the CleanerAction
 * given at construction. runClean runs the checks in a fixed order, from the database file and its
 * tables up to the NODES rows checked against repository status, the checksums, the PRISTINE sizes
 * and refcounts, the pristine files on disk, the pending work queue, the DAV cache and the
 * timestamps. The steps share lazily created state: the database handle, the wc root, the set of
 * verified pristine checksums, and the two maps that checkNodesAgainstRepository fills and
 * checkChecksums reads. In report mode most findings stop the run with an error, while in fix mode
 * they are announced to the listener and rewritten. dispose releases the working-copy lock taken
 * when the database is opened, and closes the context and the repository pool.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetStatement;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumOutputStream;
import org.tmatesoft.svn.core.internal.wc17.SVNWCContext;
import org.tmatesoft.svn.core.internal.wc17.db.ISVNWCDb;
import org.tmatesoft.svn.core.internal.wc17.db.SVNWCDb;
import org.tmatesoft.svn.core.internal.wc17.db.SVNWCDbRoot;
import org.tmatesoft.svn.core.internal.wc17.db.SvnWcDbPristines;
import org.tmatesoft.svn.core.internal.wc17.db.SvnWcDbStatementUtil;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema.NODES__Fields;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbStatements;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnNgPropertiesManager;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.SvnChecksum;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class SvnCleaner {

    /**
     * Names of the tables checkRequiredTables demands in wc.db; filled once by the static block
     * below and never changed afterwards.
     */
    private static final Set requiredTables = new HashSet();
    
    private final File wcDirectory;
    /**
     * Command used to run the external sqlite tool; when null, checkDbIntegrity is skipped
     * entirely.
     */
    private final String sqliteCommand;
    private final ISVNOptions svnOptions;
    private final ISvnCleanerMessageListener messageListener;
    private final ISVNAuthenticationManager authenticationManager;
    private final ISVNCanceller canceller;
    
    /**
     * Decides, in each check, between raising an error and repairing the problem; the methods test
     * both enum values explicitly.
     */
    private final CleanerAction action;
    /**
     * When true, several soft findings (unlisted pristine files, bad DAV URLs, refcounts that are
     * too high) raise errors instead of only notifying the listener.
     */
    private boolean strictCheck;
    /**
     * Lets callers skip the DAV URL consistency check; the DAV cache is still cleared in fix mode
     * whatever this is set to.
     */
    private boolean davCheck = true;
    
    private File dbFile;
    private SVNWCContext wcContext;
    private SVNWCDb wcDb;
    private File pristineDir;
    /**
     * SHA-1 checksums of the pristine files whose recomputed content hash matches their file name;
     * isPristineValid trusts only these.
     */
    private Set pristineChecksums;
    private SVNWCDbRoot wcRoot;
    private SVNSqlJetDb sqlJetDb;
    private SVNURL rootUrl;
    private ISVNRepositoryPool repositoryPool;
    /**
     * Maps a repository path@revision to the MD5 the repository reported for a file;
     * checkNodeEntry writes it and checkChecksums reads it.
     */
    private Map pathRevisionToMd5;
    /**
     * Maps a repository path@revision to the set of local relpaths in NODES that refer to it, so
     * one repository entry can be checked against several rows.
     */
    private Map remoteToLocalPaths;
    private SvnPristineTable pristineTable;
    /**
     * Repository id to root URL, taken from the REPOSITORY table and keyed by boxed Long values.
     */
    private Map repositoryRoots;
    
    static {
        requiredTables.add(SVNWCDbSchema.ACTUAL_NODE.name());
        requiredTables.add(SVNWCDbSchema.EXTERNALS.name());
        requiredTables.add(SVNWCDbSchema.LOCK.name());
        requiredTables.add(SVNWCDbSchema.NODES.name());
        requiredTables.add(SVNWCDbSchema.PRISTINE.name());
        requiredTables.add(SVNWCDbSchema.REPOSITORY.name());
        requiredTables.add(SVNWCDbSchema.WC_LOCK.name());
        requiredTables.add(SVNWCDbSchema.WCROOT.name());
        requiredTables.add(SVNWCDbSchema.WORK_QUEUE.name());
    }
    
    /**
     * Convenience constructor that uses default authentication and default options, and passes a
     * null canceller, so checkCancelled never interrupts the run.
     */
    public SvnCleaner(File wcDirectory, String sqliteCommand, CleanerAction action, ISvnCleanerMessageListener listener) {
        this(wcDirectory, sqliteCommand, action, listener, SVNWCUtil.createDefaultAuthenticationManager(), SVNWCUtil.createDefaultOptions(false), null);
    }

    public SvnCleaner(File wcDirectory, String sqliteCommand, CleanerAction action, ISvnCleanerMessageListener messageListener,
                      ISVNAuthenticationManager authenticationManager, ISVNOptions svnOptions, ISVNCanceller canceller) {
        this.wcDirectory = wcDirectory;
        this.sqliteCommand = sqliteCommand;
        this.action = action;
        this.messageListener = messageListener;
        this.authenticationManager = authenticationManager;
        this.svnOptions = svnOptions;
        this.canceller = canceller;
        
        // Lenient mode is the default; setStrictCheck turns soft findings into errors.
        this.strictCheck = false;
    }

    public void setStrictCheck(boolean strictCheck) {
        this.strictCheck = strictCheck;
    }

    public void setDavCheck(boolean davCheck) {
        this.davCheck = davCheck;
    }

    /**
     * The order is needed: bad pristine files go first so later checks see only verified ones;
     * leading slashes are stripped before repository paths are used to build URLs;
     * checkNodesAgainstRepository must run before checkChecksums, whose maps it fills (otherwise
     * getPathRevisionToMd5 throws); downloaded pristine files are installed before the size and
     * refcount checks; and the refcount cleanup runs before the file scan, so files whose records
     * were deleted are treated as unlisted.
     */
    public void runClean() throws SVNException {
        checkDbFileExists();
        checkDbIntegrity();
        
        checkRequiredTables();
        
        checkPristineNames();
        
        fixRepositoryPaths();
        
        checkNodesAgainstRepository();
        checkChecksums();
        checkPristineSizes();
        checkPristineRefCounts();
        
        checkPristineFiles();
        
        runPendingOperations();
        
        checkDavCache();
        
        repairTimestamps();
    }
    
    /**
     * Runs only the refcount step, which needs none of the maps filled by the repository checks.
     */
    public void runPristineTableClean() throws SVNException {
        checkPristineRefCounts();
    }
    
    /**
     * Can be called even if nothing was opened. A failure to release the lock is only logged at
     * warning level, so that the database, the context and the pool still get closed.
     */
    public void dispose() {
        if (wcDb != null) {
            try {
                wcDb.releaseWCLock(getWcDirectory());
            } catch (SVNException e) {
                SVNDebugLog.getDefaultLog().log(SVNLogType.WC, e, Level.WARNING);
            }
            wcDb.close();
        }
        if (wcContext != null) {
            wcContext.close();
        }
        if (repositoryPool != null) {
            repositoryPool.dispose();
        }
    }

    /**
     * Raises WC_CORRUPT unless wc.db in the admin directory exists as a regular file; every later
     * step depends on this.
     */
    private void checkDbFileExists() throws SVNException {
        checkCancelled();
        
        if (dbFileExists()) {
            return;
        } else {
            failDbNotFile();
        }
    }
    
    private void checkDbIntegrity() throws SVNException {
        checkCancelled();

        // No sqlite tool configured, so only the SqlJet-based checks below are done.
        if (getSqliteCommand() == null) {
            return;
        }
        
        notifyMessage("Checking ''{0}'' database for consistency with sqlite command line tool", getDbFile());
        
        if (integrityCheckPasses()) {
            return;
        } else {
            failDbCorrupted();
        }
    }
    
    /**
     * Reads the table names from the SqlJet schema; the first required table found missing, in
     * HashSet iteration order, raises WC_CORRUPT.
     */
    private void checkRequiredTables() throws SVNException {
        checkCancelled();
        
        notifyMessage("Checking that ''{0}'' database contains all necessary tables", getDbFile());

        // This first access opens the working-copy database through getWcDb, which also takes the
        // working-copy lock.
        SqlJetDb db = getSqlJetDb().getDb();
        try {
            Set tableNames = db.getSchema().getTableNames();
            
            for (Iterator i = requiredTables.iterator(); i.hasNext();) {
                String requiredTable = (String) i.next();
                if (!tableNames.contains(requiredTable)) {
                    failTableMissing(requiredTable);
                }
            }
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), SVNLogType.WC);
        }
    }
    
    /**
     * Runs only in fix mode, and only when the value returned by checkWC for the working copy is
     * 13 or more.
     */
    private void runPendingOperations() throws SVNException {
        checkCancelled();
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Performing all pending working copy operations");
            if (getWcContext().checkWC(getWcDirectory()) >= 13) {
                runWqOperations();
            }
        }
    }

    /**
     * The DAV URL check runs in both modes, before the cache is cleared, so a strict-mode failure
     * stops the run before anything is cleared.
     */
    private void checkDavCache() throws SVNException {
        checkCancelled();
        
        if (davCheck) {
            notifyMessage("Checking DAV access cache consistency");
            checkDavCacheEntries();
        }

        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Cleaning DAV access cache");
            getWcDb().clearDavCacheRecursive(getWcDirectory());
        }
    }

    /**
     * Timestamp repair is delegated to SvnCleanerUtil and happens only in fix mode.
     */
    private void repairTimestamps() throws SVNException {
        checkCancelled();
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Fixing timestamps");
            SvnCleanerUtil.repairTimestamps(getWcContext(), getWcDirectory());
        }
    }

    /**
     * Both modes go through computePristineChecksums: in report mode the first mismatched file
     * raises an error, and in fix mode each mismatched file is deleted.
     */
    private void checkPristineNames() throws SVNException {
        checkCancelled();
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Removing pristine files which names do not correspond to their contents");
        } else if (action == CleanerAction.JUST_REPORT_PROBLEMS){
            notifyMessage("Checking that pristine files names correspond to their contents");
        }
        computePristineChecksums();
    }

    /**
     * Walks every NODES row with a raw SqlJet cursor and handles each repos_path that starts with
     * '/'. For example '/trunk/a.txt' is reported in report mode, and rewritten to 'trunk/a.txt'
     * on the current row in fix mode.
     */
    private void fixRepositoryPaths() throws SVNException {
        checkCancelled();
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Fixing repository paths in NODES table");
        } else if (action == CleanerAction.JUST_REPORT_PROBLEMS){
            notifyMessage("Checking that NODES table repository paths are correct");
        }
        SqlJetDb db = getSqlJetDb().getDb();
        ISqlJetCursor cursor = null;
        try {
            ISqlJetTable table = db.getTable(SVNWCDbSchema.NODES.name());
            
            // The transaction is ended by the commit in the finally block, whether the scan
            // succeeds or not.
            db.beginTransaction(org.tmatesoft.sqljet.core.SqlJetTransactionMode.READ_ONLY);
            cursor = table.open();
            while (!cursor.eof()) {
                String reposPath = cursor.getString(SVNWCDbSchema.NODES__Fields.repos_path.name());
                // A NULL repos_path is left alone; only a non-null path with a leading slash is
                // handled.
                if (reposPath != null) {
                    if (reposPath.startsWith("/")) {
                        fixNodeRepositoryPath(cursor, reposPath);
                    }
                }
                cursor.next();
            }
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), e, SVNLogType.WC);
        } finally {
            // The cursor is closed and the commit runs even after a failure, so the read
            // transaction is closed; an exception from either is ignored, so it cannot hide the
            // original error.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SqlJetException e) {
            }
            try {
                db.commit();
            } catch (SqlJetException e) {
            }
        }
    }

    /**
     * Rebuilds both maps from scratch on each call. collectBaseNodes returns a minimal set of
     * directory@revision roots, and each root costs one status request to the repository;
     * checkNodeEntry compares the rows and records the file MD5s along the way.
     */
    private void checkNodesAgainstRepository() throws SVNException {
        checkCancelled();
        
        notifyMessage("Checking that NODES table of ''{0}'' database does not contradict repository data", getDbFile());
        
        final SVNSqlJetDb db = getSqlJetDb();
        remoteToLocalPaths = new HashMap();
        pathRevisionToMd5 = new HashMap();
        
        for (Iterator i = collectBaseNodes(db, remoteToLocalPaths).iterator(); i.hasNext();) {
            final PathRevision pathRevision = (PathRevision) i.next();
            // The canceller is checked between status requests, because each request may take a
            // long time.
            checkCancelled();
            checkNodesStatus(pathRevision, remoteToLocalPaths);
        }
    }
    
    /**
     * For each repository file recorded during the status pass, finds the SHA-1 of a valid local
     * pristine file with the reported MD5 (or downloads one in fix mode). It then compares that
     * SHA-1 with the checksum column of every local path mapped to the same path@revision.
     */
    private void checkChecksums() throws SVNException {
        checkCancelled();
        
        notifyMessage("Checking consistency of checksums in NODES and PRISTINE tables of ''{0}'' database and among pristine files", getDbFile());
        
        Set visitedChecksums = new HashSet();
        
        final Map map = getPathRevisionToMd5();
        final Map remoteToLocalPathsMap = getRemoteToLocalPaths();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            checkCancelled();
            
            final PathRevision pathRevision = (PathRevision) entry.getKey();
            final String md5Hex = (String) entry.getValue();
            
            // The MD5 reported by the repository for this path@revision becomes the lookup key in
            // the PRISTINE table.
            final SvnChecksum checksum = new SvnChecksum(SvnChecksum.Kind.md5, md5Hex);
            final SvnChecksum sha1 = resolveSha1(pathRevision, checksum, visitedChecksums);
            // No local rows are mapped to this path@revision, so there is nothing to compare it
            // against.
            final Set localPaths = (Set) remoteToLocalPathsMap.get(pathRevision);
            
            if (localPaths != null) {
                for (Iterator iterator = localPaths.iterator(); iterator.hasNext();) {
                    final String local = (String) iterator.next();
                    checkNodeChecksum(local, sha1);
                }
            }
        }
    }
    
    /**
     * The size comparison and its repair are done by SvnPristineTable, which receives the action
     * and the listener.
     */
    private void checkPristineSizes() throws SVNException {
        checkCancelled();
        
        notifyMessage("Checking 'size' value correctness in PRISTINE table of ''{0}'' database", getDbFile());
        
        getPristineTable().fixPristineSizes(getWcRoot(), action, getMessageListener());
    }

    /**
     * The expected refcount of a checksum is the number of NODES rows that carry it; each
     * difference from the PRISTINE table is passed to checkRefCount. Fix mode then deletes records
     * no NODES row mentions and records with a zero refcount. Report mode verifies those records
     * instead, and passes no listener in strict mode.
     */
    private void checkPristineRefCounts() throws SVNException {
        checkCancelled();
        
        notifyMessage("Checking 'refcount' value correctness in PRISTINE table of ''{0}'' database", getDbFile());
        
        final Map map = collectNodeChecksumRefCounts();
        
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            
            final SvnChecksum checksum = (SvnChecksum) entry.getKey();
            // Values are always counts of at least 1 from collectNodeChecksumRefCounts; a missing
            // value would count as 0.
            final int expectedRefCount = entry.getValue() == null ? 0 : ((Integer) entry.getValue()).intValue();
            checkCancelled();
            final long refCount = getPristineTable().getRefCount(checksum);
            if (refCount != expectedRefCount) {
                // The stored refcount is narrowed to int to match the counted value.
                checkRefCount(checksum, expectedRefCount, (int) refCount);
            }
        }
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Deleting records with checksums not mentioned in NODES table from PRISTINE table of ''{0}'' database", getDbFile());
            getPristineTable().deleteRecordsNotListedIn(map.keySet(), getMessageListener());
            notifyMessage("Deleting records with zero 'refcount' from PRISTINE table of ''{0}''", getDbFile());
            getPristineTable().deleteRecordsWithZeroRefCount();
        } else if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            notifyMessage("Checking that all records with non-zero 'refcount' in PRISTINE table are mentioned in NODES table of ''{0}'' database", getDbFile());
            getPristineTable().checkAllRecordsNonZeroRefCountAreListedIn(map.keySet(), strictCheck ? null : getMessageListener());
        }
    }

    /**
     * Derives each file's SHA-1 from its name and handles the file when the PRISTINE table has no
     * record with that SHA-1.
     */
    private void checkPristineFiles() throws SVNException {
        checkCancelled();
        
        if (action == CleanerAction.FIX_PROBLEMS) {
            notifyMessage("Deleting pristine files not listed in PRISTINE table of ''{0}'' database", getDbFile());
        } else if (action == CleanerAction.JUST_REPORT_PROBLEMS){
            notifyMessage("Checking that all pristine files are listed in PRISTINE table of ''{0}'' database", getDbFile());
        }
        
        for (Iterator i = pristineFiles(getPristineDir()).iterator(); i.hasNext();) {
            final File pristineFile = (File) i.next();
            final SvnChecksum expectedSha1 = SvnCleanerUtil.getSha1ChecksumByFilename(pristineFile);
            if (!getPristineTable().containsSha1(expectedSha1)) {
                checkUnlistedPristine(pristineFile);
            }
        }
    }
    
    /* helper methods */
    
    private Map collectNodeChecksumRefCounts() throws SVNException {
        // Counts the rows of the whole NODES table, of every kind of row, that carry each
        // checksum. For example, two rows holding checksum X and one holding Y give {X=2, Y=1}.
        // Rows with a NULL checksum are not counted.
        Map map = new HashMap();
        
        SqlJetDb db = getSqlJetDb().getDb();
        try {
            ISqlJetTable table = db.getTable(SVNWCDbSchema.NODES.name());

            // Read-only transaction ended by the commit in the finally block; the cursor is closed
            // only on the normal path.
            db.beginTransaction(org.tmatesoft.sqljet.core.SqlJetTransactionMode.READ_ONLY);
            
            ISqlJetCursor cursor = table.open();
            while (!cursor.eof()) {
                String checksum = cursor.getString(SVNWCDbSchema.NODES__Fields.checksum.name());
                if (checksum != null) {
                    SvnChecksum sha1 = SvnChecksum.fromString(checksum);
                    Integer value = (Integer) map.get(sha1); 
                    // Autoboxed count: the first occurrence stores 1, and later ones store the
                    // previous value plus one.
                    map.put(sha1, value == null ? 1 : value.intValue() + 1);
                }
                cursor.next();
            }
            cursor.close();
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), e, SVNLogType.WC);
        } finally {
            try {
                db.commit();
            } catch (SqlJetException e) {
            }
        }
        return map;
    }

    /**
     * Rebuilds the set of verified pristine files by hashing each file's contents and comparing
     * with the SHA-1 in its name. It is also reached lazily through getPristineChecksums, so in
     * fix mode even that path deletes mismatched files.
     */
    private void computePristineChecksums() throws SVNException {
        pristineChecksums = new HashSet();
        
        for (Iterator i = pristineFiles(getPristineDir()).iterator(); i.hasNext();) {
            final File pristineFile = (File) i.next();
            checkCancelled();
            
            final SvnChecksum expectedChecksum = SvnCleanerUtil.getSha1ChecksumByFilename(pristineFile);
            // The canceller is passed in so that hashing a large file can be interrupted.
            final SvnChecksum actualChecksum = SvnCleanerUtil.calculateSha1(pristineFile, getCanceller());
            
            if (expectedChecksum.equals(actualChecksum)) {
                pristineChecksums.add(expectedChecksum);
            } else {
                reportIncorrectPristine(pristineFile, actualChecksum);
            }
        }
    }

    /**
     * Looks up the SHA-1 recorded in PRISTINE for this MD5. It is accepted at once if the MD5
     * digest is already in visitedChecksums, and otherwise only if isPristineValid confirms the
     * file. Anything else goes to missingPristine, which raises an error in report mode and
     * downloads the file in fix mode.
     */
    private SvnChecksum resolveSha1(PathRevision pathRevision, SvnChecksum checksum, Set visitedChecksums) throws SVNException {
        SvnChecksum sha1 = getPristineTable().getSha1ChecksumByMd5(checksum);
        if (sha1 != null) {
            if (visitedChecksums.contains(checksum.getDigest())) {
                return sha1;
            } else if (isPristineValid(sha1, checksum)) {
                return sha1;
            }
        }
        return missingPristine(pathRevision, checksum);
    }

    /**
     * Compares the checksum column of the BASE row for a local path with the SHA-1 resolved from
     * the repository MD5; two nulls count as equal.
     */
    private void checkNodeChecksum(String local, SvnChecksum sha1) throws SVNException {
        SVNSqlJetStatement stmt = getSqlJetDb().getStatement(SVNWCDbStatements.SELECT_BASE_NODE);
        try {
            // Binds the integer wc id and the string local relpath, as the "is" format requires.
            stmt.bindf("is", getWcRoot().getWcId(), local);
            if (!stmt.next()) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                                "Working copy ''{0}'' is corrupted: cannot find NODES table record for local path ''{1}''",
                                getWcDirectory(), local), SVNLogType.WC);
                // SVNErrorManager.error raises an SVNException, so this return is reached only if
                // that call returns normally.
                return;
            }
            
            SvnChecksum expectedSha1 = SvnWcDbStatementUtil.getColumnChecksum(stmt, NODES__Fields.checksum);
            
            if (!equalsNullable(sha1, expectedSha1)) {
                reportChecksumMismatch(local, sha1, expectedSha1);
            }
        } finally {
            // Resetting lets the shared prepared statement be reused by the next call.
            stmt.reset();
        }
    }
       
    /**
     * Fetches one file at a given revision into a temporary file and hashes it while writing. The
     * resulting SHA-1 and the expectedSha1 argument (which receives the MD5 from missingPristine)
     * are then passed to installPristine.
     */
    private SvnChecksum downloadPristine(PathRevision pathRevision, SvnChecksum expectedSha1) throws SVNException {
        // pathRevision.path is split into a parent directory URL and a file name, because the
        // repository is opened at the parent and the file is fetched by name.
        String repositoryPath = SVNPathUtil.tail(pathRevision.path);
        // Example: path 'trunk/dir/a.txt' gives the file name 'a.txt' and a repository opened at
        // root URL + 'trunk/dir'.
        SVNURL fileUrl = getRootUrl().appendPath(SVNPathUtil.removeTail(pathRevision.path), false);
        SVNRepository repository = createRepository(fileUrl);
        File pristinePath = createTempPristineFile();
        
        SVNChecksumOutputStream os = null;
        try {
            // The stream computes a digest of every byte written to the temporary file, using the
            // algorithm named by Kind.sha1.
            os = new SVNChecksumOutputStream(new BufferedOutputStream(new FileOutputStream(pristinePath)), SvnChecksum.Kind.sha1.name(), true);
            repository.getFile(repositoryPath, pathRevision.revision, null, os);
            os.flush();
        } catch (IOException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e, SVNLogType.WC);
        } finally {
            SVNFileUtil.closeFile(os);
        }
        
        // The digest is read only after the stream has been closed, so it covers all the bytes
        // written.
        SvnChecksum sha1 = new SvnChecksum(SvnChecksum.Kind.sha1, os.getDigest());
        installPristine(sha1, expectedSha1, pristinePath);
        return sha1;
    }

    /**
     * Replaces any PRISTINE records whose SHA-1 or MD5 matches the new pair, so no duplicate is
     * left, and puts the downloaded file at the pristine location for the SHA-1 before inserting
     * the new record.
     */
    private void installPristine(SvnChecksum sha1, SvnChecksum md5, File file) throws SVNException {
        // The size is read before the move, because the temporary path no longer holds the file
        // afterwards.
        long fileSize = file.length();

        notifyUnexpected("Installing new pristine file for checksum {0}", true, sha1.getDigest());

        getPristineTable().deleteFromTableIfAnyChecksumMatches(sha1, md5);
        
        File installedPristine = SvnWcDbPristines.getPristineFileName(getWcRoot(), sha1, true);
        // Removes an existing file at the target path before the move puts the new one there.
        if (installedPristine.isFile()) {
            SVNFileUtil.deleteFile(installedPristine);
        }

        SVNFileUtil.moveFile(file, installedPristine);

        getPristineTable().insert(sha1, md5, fileSize);
    }

    /**
     * A pristine file is accepted only if its SHA-1 was verified by computePristineChecksums and
     * its recomputed MD5 equals the MD5 the repository reported.
     */
    private boolean isPristineValid(SvnChecksum sha1, SvnChecksum md5) throws SVNException {
        if (sha1 == null) {
            return false;
        }
        if (!getPristineChecksums().contains(sha1)) {
            return false;
        }
        final File pristinePath = pristinePath(sha1);
        SvnChecksum actualMd5Checksum = SvnCleanerUtil.calculateMd5(pristinePath);
        if (!actualMd5Checksum.equals(md5)) {
            return false;
        }
        
        return true;
    }

    private File pristinePath(SvnChecksum sha1) throws SVNException {
        return SvnWcDbPristines.getPristineFuturePath(getWcRoot(), sha1);
    }

    /**
     * Opens the repository at the directory and asks for status at the same revision. Reporting
     * the root as start-empty makes the server describe the whole subtree, so the editor is called
     * for each path under it. Each reported path is looked up in localPathsByRevision at the same
     * revision, and every matching local row is checked. A path-syntax failure, raised when the
     * path cannot be queried, becomes a WC_CORRUPT error; other errors propagate unchanged.
     */
    private void checkNodesStatus(final PathRevision pathRevision, final Map localPathsByRevision) throws SVNException {
        // The repository is opened at the directory itself, and the editor is given
        // pathRevision.path, so the paths it reports can be matched against the keys in
        // localPathsByRevision.
        SVNURL fileUrl = getRootUrl().appendPath(pathRevision.path, false);
        SVNRepository repository = createRepository(fileUrl);
        
        SvnCleanerEditor editor = new SvnCleanerEditor(getCanceller(), new SvnCleanerEditor.PathHandler() {
            public void handlePath(String path, SVNNodeKind kind, String md5Hex, SVNProperties properties, boolean propertiesAvailable) throws SVNException {
                Set localPaths = (Set) localPathsByRevision.get(new PathRevision(path, pathRevision.revision));
                if (localPaths != null) {
                    for (Iterator i = localPaths.iterator(); i.hasNext();) {
                        String localPath = (String) i.next();
                        checkNodeEntry(path, pathRevision.revision, localPath, kind, md5Hex, properties, propertiesAvailable);
                    }
                }
            }
        }, pathRevision.path);
        
        try {
            repository.status(pathRevision.revision, "", SVNDepth.INFINITY, new ISVNReporterBaton() {
                public void report(ISVNReporter reporter) throws SVNException {
                    // Reports the root with no lock token at the requested revision and infinite
                    // depth, with startEmpty set to true.
                    reporter.setPath("", null, pathRevision.revision, SVNDepth.INFINITY, true);
                    reporter.finishReport();
                }
            }, editor);
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_PATH_SYNTAX) {
                failStatusRequest(e, pathRevision.path, pathRevision.revision);
            } else {
                throw e;
            }
        }
    }

    /**
     * Compares one BASE row with what the repository reported: the regular properties (only when
     * they are available), the last author, the committed revision, the committed date and the
     * node kind. Each difference sets mismatch, and all of them are handled together by
     * checkNodeMismatch once the statement has been reset. For files it also records the
     * repository MD5 for checkChecksums.
     */
    private void checkNodeEntry(String repositoryPath, long revision, String localPath, SVNNodeKind kind, 
            String md5Hex, SVNProperties reportedProperties, boolean propertiesAvailable) throws SVNException {
        
        boolean mismatch = false;
        SVNProperties expectedBaseProperties = null;
        SVNProperties baseProperties = null;
        SVNNodeKind wcKind = null;
        String expectedAuthor = null;
        String dbAuthor = null;
        long expectedRevision = -1;
        long dbRevision = -1;
        SVNDate expectedDate = null;
        SVNDate date = null;

        SVNSqlJetStatement stmt = getSqlJetDb().getStatement(SVNWCDbStatements.SELECT_BASE_NODE);
        
        try {
            stmt.bindf("is", getWcRoot().getWcId(), localPath);
            if (!stmt.next()) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                                "Working copy ''{0}'' is corrupted: cannot find NODES table record for local path ''{1}''",
                                getWcDirectory(), localPath), SVNLogType.WC);
                return;
            }
            
            try {
                // A properties value that cannot be parsed counts as a mismatch; it is then
                // treated as empty.
                baseProperties = SvnWcDbStatementUtil.getColumnProperties(stmt, NODES__Fields.properties);
            } catch (SVNException e) {
                // was not NULL => properties are corrupted.
                mismatch = true;
                baseProperties = null;
            }
            if (baseProperties == null) {
                baseProperties = new SVNProperties();
            }
            
            expectedBaseProperties = new SVNProperties();
            SVNProperties expectedRevisionProperties = new SVNProperties();
            // Splits the reported properties into regular properties and svn:entry:* revision
            // properties; the third category is not needed and gets no target.
            SvnNgPropertiesManager.categorizeProperties(reportedProperties, expectedBaseProperties, expectedRevisionProperties, null);
            
            // Properties are compared only when the editor reports them as available.
            if (propertiesAvailable && !baseProperties.equals(expectedBaseProperties)) {
                mismatch = true;
            }
            
            
            expectedAuthor = expectedRevisionProperties.getStringValue("svn:entry:last-author");
            dbAuthor = stmt.getColumnString(NODES__Fields.changed_author);
            
            if (!equalsNullable(expectedAuthor, dbAuthor)) {
                mismatch = true;
            }
            
            String expectedRevisionStr = expectedRevisionProperties.getStringValue("svn:entry:committed-rev");
            
            try {
                // A missing committed-rev yields -1; one that cannot be parsed sets mismatch and
                // also leaves -1.
                expectedRevision = expectedRevisionStr == null ? -1 : Long.parseLong(expectedRevisionStr);
            } catch (NumberFormatException e) {
                mismatch = true;
            }
            
            dbRevision = stmt.getColumnLong(NODES__Fields.changed_revision);
            if (dbRevision != expectedRevision) {
                mismatch = true;
            }
            
            expectedDate = SVNDate.parseDate(expectedRevisionProperties.getStringValue("svn:entry:committed-date"));
            date = SvnWcDbStatementUtil.getColumnDate(stmt, NODES__Fields.changed_date);
            if (!equalDates(expectedDate, date)) {
                mismatch = true;
            }

            ISVNWCDb.SVNWCDbKind dbKind = SvnWcDbStatementUtil.getColumnKind(stmt, NODES__Fields.kind);
            wcKind = dbKind == null ? null : dbKind.toNodeKind();
            if (!equalsNullable(kind, wcKind)) {
                mismatch = true;
            }
            
            // The map is null unless checkNodesAgainstRepository created it, so the MD5 is
            // recorded only during that pass.
            if (kind == SVNNodeKind.FILE && pathRevisionToMd5 != null) {
                pathRevisionToMd5.put(new PathRevision(repositoryPath, revision), md5Hex);
            }
        } finally {
            stmt.reset();
        }
        

        // Runs after the reset, so fixNodeValues can execute its own statements on the same
        // database.
        if (mismatch) {
            checkNodeMismatch(localPath, expectedBaseProperties, baseProperties, propertiesAvailable, expectedAuthor, dbAuthor, expectedRevision, dbRevision, expectedDate, date, kind, wcKind);
        }
    }
    
    private Set collectBaseNodes(SVNSqlJetDb db, Map remoteToLocalPaths) throws SVNException {
        Set pathsRevisions = new HashSet();
        SVNSqlJetStatement stmt = new SelectBaseNodesStatement(db);
        
        try {
            while (stmt.next()) {
                String localPath = stmt.getColumnString(NODES__Fields.local_relpath);
                String reposPath = stmt.getColumnString(NODES__Fields.repos_path);
                long revision = stmt.getColumnLong(NODES__Fields.revision);
                
                ISVNWCDb.SVNWCDbStatus presence = SvnWcDbStatementUtil.getColumnPresence(stmt, NODES__Fields.presence);
                if (presence == null) {
                    // failPresenceMissing raises an error, so a row without a usable presence
                    // stops the scan.
                    failPresenceMissing(localPath); 
                }
                if (isAbsent(presence)) {
                    continue;
                }
                
                ISVNWCDb.SVNWCDbKind statementKind = SvnWcDbStatementUtil.getColumnKind(stmt, NODES__Fields.kind);
                SVNNodeKind kind = statementKind == null ? null : statementKind.toNodeKind();
                
                PathRevision pathRevision = new PathRevision(reposPath, revision);
                Set localPaths = (Set) remoteToLocalPaths.get(pathRevision);
                if (localPaths == null) {
                    localPaths = new HashSet();
                    remoteToLocalPaths.put(pathRevision, localPaths);
                }
                localPaths.add(localPath);
                
                boolean add = false;
                String dir = reposPath;
                // Rows that are not directories, including those with no kind, are queried through
                // their parent directory.
                if (kind != SVNNodeKind.DIR) {
                    dir = SVNPathUtil.removeTail(dir);
                }
                // keep only the topmost directories per revision
                for (Iterator i = pathsRevisions.iterator(); i.hasNext();) {
                    PathRevision existingPathRev = (PathRevision) i.next();
                    // A same-revision ancestor is already in the set and covers this directory, so
                    // it is not added.
                    if (SVNPathUtil.isAncestor(existingPathRev.path, dir) &&
                        existingPathRev.revision == revision) {
                        add = true;
                        break;
                    } else if (SVNPathUtil.isAncestor(dir, existingPathRev.path) && 
                               existingPathRev.revision == revision) {
                        // This directory covers an entry already in the set at the same revision,
                        // so that entry is dropped in its favour.
                        i.remove();
                    }
                }
                if (!add) {
                    pathsRevisions.add(new PathRevision(dir, revision));
                }
            }
        } finally {
            stmt.reset();
        }
        
        return pathsRevisions;
    }

    /**
     * Runs the queued work items for the working copy; an error is routed by action instead of
     * propagating directly.
     */
    private void runWqOperations() throws SVNException {
        try {
            getWcContext().wqRun(getWcDirectory());
        } catch (SVNException e) {
            handlePendingOperationError(e);
        }
    }

    
    /**
     * For each NODES row whose dav_cache holds a version URL, finds the root URL of the row's
     * repository id and checks the URL against the row's repos_path and revision. A repository id
     * with no REPOSITORY entry raises WC_CORRUPT.
     */
    private void checkDavCacheEntries() throws SVNException {
        final Map reposIds = getRepositoryRoots();

        SqlJetDb db = getSqlJetDb().getDb();

        try {
            ISqlJetTable table = db.getTable(SVNWCDbSchema.NODES.name());

            db.beginTransaction(org.tmatesoft.sqljet.core.SqlJetTransactionMode.READ_ONLY);

            ISqlJetCursor cursor = table.open();
            while (!cursor.eof()) {
                byte[] bytes = cursor.getBlobAsArray(SVNWCDbSchema.NODES__Fields.dav_cache.name());
                SVNProperties davCache = SVNSqlJetStatement.parseProperties(bytes);
                if (davCache != null) {
                    String davUrl = davCache.getStringValue("svn:wc:ra_dav:version-url");
                    if (davUrl != null) {
                        String localRelpath = cursor.getString(SVNWCDbSchema.NODES__Fields.local_relpath.name());
                        long reposId = cursor.getInteger(SVNWCDbSchema.NODES__Fields.repos_id.name());
                        // The long id is autoboxed to Long, which matches the Long keys stored by
                        // loadRepositoryRoots.
                        SVNURL rootUrl = (SVNURL) reposIds.get(reposId);
                        if (rootUrl == null) {
                            failRepositoryIdMissing(localRelpath, reposId);
                        } else {
                            checkDavUrl(davUrl, rootUrl, localRelpath, cursor.getString(SVNWCDbSchema.NODES__Fields.repos_path.name()), cursor.getInteger(SVNWCDbSchema.NODES__Fields.revision.name()));
                        }
                    }
                }
                cursor.next();
            }
            cursor.close();
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), e, SVNLogType.WC);
        } finally {
            try {
                db.commit();
            } catch (SqlJetException e) {
            }
        }
    }

    /**
     * Takes the URL apart as <root path>/!svn/ver/<rev>/<path> and checks it against the row.
     * Example: root path '/repos', davUrl '/repos/!svn/ver/42/trunk/a.txt', reposPath
     * 'trunk/a.txt' and revision 45 give rev 42 and path 'trunk/a.txt'. The paths match and 45 is
     * not below 42, so the URL passes. Any failed step goes to failDavUrl.
     */
    private void checkDavUrl(String davUrl, SVNURL rootUrl, String localRelpath, String reposPath, long revision) throws SVNException {
        if (davUrl.startsWith("/")) {
            davUrl = davUrl.substring("/".length());
        }
        String root = rootUrl.getPath();
        if (root == null) {
            root = "";
        } else if (root.startsWith("/")) {
            root = root.substring("/".length());
        }
        
        // getPathAsChild returns the part of davUrl below root, or null when davUrl is not under
        // it.
        String pathPart = SVNPathUtil.getPathAsChild(root, davUrl);
        if (pathPart == null) {
            failDavUrl(localRelpath, davUrl);
            return;
        }
        
        pathPart = SVNPathUtil.getPathAsChild("!svn/ver", pathPart);
        if (pathPart == null) {
            failDavUrl(localRelpath, davUrl);
            return;
        }
        
        int slash = pathPart.indexOf('/');
        long expectedRevision = -1;
        String expectedPath = null;
        
        // With no slash after the revision, as in '!svn/ver/42', the URL names the repository
        // root, so the expected path is empty.
        if (slash == -1) {
            try {
                expectedRevision = Long.parseLong(pathPart);
            } catch (NumberFormatException e) {
                failDavUrl(localRelpath, davUrl);
                return;
            }
            expectedPath = "";
        } else {
            String rev = pathPart.substring(0, slash);
            try {
                expectedRevision = Long.parseLong(rev);
            } catch (NumberFormatException e) {
                failDavUrl(localRelpath, davUrl);
                return;
            }
            expectedPath = pathPart.substring(slash + 1);
        }
        
        if (!reposPath.equals(expectedPath)) {
            failDavUrl(localRelpath, davUrl);
            return;
        }
        
        // The node revision may be newer than the cached one, but not older.
        if (revision < expectedRevision) {
            failDavUrl(localRelpath, davUrl);
            return;
        }
    }

    /**
     * Executes DELETE_WORK_ITEM without binding any arguments, then resets the statement.
     */
    private void deleteWorkItem() throws SVNException {
        SVNSqlJetStatement stmt = getSqlJetDb().getStatement(SVNWCDbStatements.DELETE_WORK_ITEM);
        try {
            stmt.done();
        } finally {
            stmt.reset();
        }
    }
    
    /* testing additional db files */
    
    private boolean dbFileExists() {
        return isRegularFile(getDbFile());
    }
    
    private static boolean isRegularFile(File file) {
        SVNFileType type = SVNFileType.getType(file);
        return SVNFileType.getNodeKind(type) == SVNNodeKind.FILE;
    }
    
    private boolean integrityCheckPasses() throws SVNException {
        String output = SVNFileUtil.execCommand(new String[] {getSqliteCommand(), getDbFile().getAbsolutePath(), "pragma integrity_check;"});
        return output != null && output.trim().equals("ok");
    }
    
    /* getters */

    private String getSqliteCommand() {
        return sqliteCommand;
    }
    
    private File getWcDirectory() {
        return wcDirectory;
    }
    
    public ISVNOptions getSvnOptions() {
        return svnOptions;
    }

    public ISVNAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public ISVNCanceller getCanceller() {
        return canceller;
    }

    public ISvnCleanerMessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * Cached path of wc.db inside the admin directory of the working copy.
     */
    private File getDbFile() {
        if (dbFile == null) {
            dbFile = new File(getAdminDirectory(), "wc.db");
        }
        return dbFile;
    }
    
    private File getPristineDir() {
        if (pristineDir == null) {
            pristineDir = SvnCleanerUtil.getPristineFilesDirectory(getWcDirectory());
        }
        return pristineDir;
    }
    
    private File getAdminDirectory() {
        return SvnCleanerUtil.getAdminDirectory(getWcDirectory());
    }
    
    private SVNWCContext getWcContext() throws SVNException {
        if (wcContext == null) {
            wcContext = new SVNWCContext(getWcDb(), null);
        }
        return wcContext;
    }
    
    /**
     * Opened read-write on first use. The working-copy lock taken here is held until dispose
     * releases it.
     */
    private SVNWCDb getWcDb() throws SVNException {
        if (wcDb == null) {
            wcDb = new SVNWCDb();
            wcDb.open(ISVNWCDb.SVNWCDbOpenMode.ReadWrite, getSvnOptions(), false, false);
            wcDb.obtainWCLock(getWcDirectory(), -1, true);
        }
        return wcDb;
    }
    
    /**
     * The wc root is resolved once for the working copy directory and cached for the wc id, the
     * pristine paths and the SqlJet handle.
     */
    private SVNWCDbRoot getWcRoot() throws SVNException {
        if (wcRoot == null) {
            wcRoot = getWcDb().parseDir(getWcDirectory(), SVNSqlJetDb.Mode.ReadOnly).wcDbDir.getWCRoot();
        }
        return wcRoot;
    }
    
    private SVNSqlJetDb getSqlJetDb() throws SVNException {
        if (sqlJetDb == null) {
            sqlJetDb = getWcRoot().getSDb();
        }
        return sqlJetDb;
    }
    
    /**
     * If the pristine scan has not run yet it runs here, with the same side effects, including
     * deletion of bad files in fix mode.
     */
    private Set getPristineChecksums() throws SVNException {
        if (pristineChecksums == null) {
            computePristineChecksums();
        }
        return pristineChecksums;
    }
    
    /**
     * Root URL of the BASE repository of the working copy directory; every status and download URL
     * is built on it.
     */
    private SVNURL getRootUrl() throws SVNException {
        if (rootUrl == null) {
            rootUrl = getWcDb().scanBaseRepository(getWcDirectory(), ISVNWCDb.WCDbRepositoryInfo.RepositoryInfoField.rootUrl).rootUrl;
        }
        return rootUrl;
    }
    
    private ISVNRepositoryPool getRepositoryPool() {
        if (repositoryPool == null) {
            repositoryPool = new DefaultSVNRepositoryPool(getAuthenticationManager(), getSvnOptions());
            repositoryPool.setCanceller(getCanceller());
        }
        return repositoryPool;
    }

    /**
     * Throws UnsupportedOperationException unless checkNodesAgainstRepository has already filled
     * the map.
     */
    private Map getPathRevisionToMd5() {
        if (pathRevisionToMd5 == null) {
            throw new UnsupportedOperationException("Calculation of path-to-md5 mapping on the fly is not implemented, " +
                    "run ensureWCDbNodesTableIsCorrect() check before to fill this mapping");
        }
        return pathRevisionToMd5;
    }
    
    /**
     * Same rule as getPathRevisionToMd5: checkNodesAgainstRepository must run first.
     */
    private Map getRemoteToLocalPaths() {
        if (remoteToLocalPaths == null) {
            throw new UnsupportedOperationException("Calculation of remote-to-local-path mapping on the fly is not implemented, " +
                    "run ensureWCDbNodesTableIsCorrect() check before to fill this mapping");
        }
        return remoteToLocalPaths;
    }

    private SvnPristineTable getPristineTable() throws SVNException {
        if (pristineTable == null) {
            pristineTable = SvnPristineTable.load(getSqlJetDb());
        }
        return pristineTable;
    }
    
    private Map getRepositoryRoots() throws SVNException {
        if (repositoryRoots == null) {
            repositoryRoots = loadRepositoryRoots();
        }
        return repositoryRoots;
    }

    /**
     * Builds the map from REPOSITORY table rows, parsing each stored root as an encoded URL; ids
     * are autoboxed to Long keys.
     */
    private Map loadRepositoryRoots() throws SVNException {
        Map reposRoots = new HashMap();
        
        SqlJetDb db = getSqlJetDb().getDb();
        
        try {
            ISqlJetTable table = db.getTable(SVNWCDbSchema.REPOSITORY.name());
            
            db.beginTransaction(org.tmatesoft.sqljet.core.SqlJetTransactionMode.READ_ONLY);
            ISqlJetCursor cursor = table.open();
            while (!cursor.eof()) {
                long id = cursor.getInteger(SVNWCDbSchema.REPOSITORY__Fields.id.name());
                SVNURL root = SVNURL.parseURIEncoded(cursor.getString(SVNWCDbSchema.REPOSITORY__Fields.root.name()));
                reposRoots.put(id, root);
                
                cursor.next();
            }
            cursor.close();
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), e, SVNLogType.WC);
        } finally {
            try {
                db.commit();
            } catch (SqlJetException e) {
            }
        }
        return reposRoots;
    }
    
    /**
     * The pool may hand back a repository opened elsewhere, so its location is set to the exact
     * URL before use.
     */
    private SVNRepository createRepository(SVNURL url) throws SVNException {
        SVNRepository repo = getRepositoryPool().createRepository(url, true);
        repo.setLocation(url, false);
        return repo;
    }

    /**
     * Each call to iterator creates a fresh SvnPristineFilesIterator, so the same Iterable can be
     * traversed more than once.
     */
    private Iterable pristineFiles(final File dir) {
        return new Iterable() {
            public Iterator iterator() {
                return new SvnPristineFilesIterator(dir);
            }
        };
    }

    /* notification methods */
    
    private void checkCancelled() throws SVNCancelException {
        // With no canceller the run can never be cancelled.
        if (getCanceller() != null) {
            getCanceller().checkCancelled();
        }
    }
    
    /**
     * Does nothing without a listener; repairSuccessful is forwarded only with unexpected
     * messages.
     */
    private void dispatchMessage(boolean unexpected, String message, boolean repairSuccessful) {
        if (getMessageListener() != null) {
            if (unexpected) {
                getMessageListener().unexpectedMessage(message, repairSuccessful);
            } else {
                getMessageListener().generalMessage(message);
            }
        }
    }
    
    /**
     * Patterns go through MessageFormat, so literal quotes must be doubled, as in ''{0}''.
     */
    private void notifyUnexpected(String pattern, boolean success, Object... args) {
        dispatchMessage(true, MessageFormat.format(pattern, args), success);
    }
    
    private void notifyMessage(String pattern, Object... args) {
        dispatchMessage(false, MessageFormat.format(pattern, args), false);
    }

    /* failure methods */
    
    private void failDbNotFile() throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' does not exist or not a file", getDbFile()), SVNLogType.WC);
    }
    
    private void failDbCorrupted() throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted", getDbFile()), SVNLogType.WC);
    }
    
    private void failTableMissing(String table) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: table {1} is missing", getDbFile(), table), SVNLogType.WC);
    }

    /**
     * In report mode the failure is rethrown with its original error code and the original as
     * cause. In fix mode DELETE_WORK_ITEM is executed and the failure is not propagated.
     */
    private void handlePendingOperationError(SVNException e) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(e.getErrorMessage().getErrorCode(), "A problem occurred while trying to run pending operations: {0}", e.getMessage()), e, SVNLogType.WC);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            deleteWorkItem();
        }
    }

    /**
     * The local relpath is read only for the message. Report mode raises WC_CORRUPT; fix mode
     * strips the single leading '/' and updates the row under the cursor.
     */
    private void fixNodeRepositoryPath(ISqlJetCursor cursor, String reposPath) throws SVNException {
        String localPath = null;
        
        try {
            localPath = cursor.getString(SVNWCDbSchema.NODES__Fields.local_relpath.name());
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), SVNLogType.WC);
        }
        
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: repository path ''{1}'' for local path ''{2}'' starts with ''/''", getDbFile(), reposPath, localPath), SVNLogType.WC);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            String fixedPath = reposPath.substring("/".length());
            
            notifyUnexpected("Fixing inconsistency in the NODES table for path ''{0}'': setting repository path to ''{1}'' instead of ''{2}''", true, localPath, fixedPath, reposPath);
            updateRepositoryPath(cursor, fixedPath);
        }
    }
    
    /**
     * Report mode raises on the first pristine file whose contents do not match its name; fix mode
     * announces the actual SHA-1 and deletes the file.
     */
    private void reportIncorrectPristine(File pristineFile, SvnChecksum actualChecksum) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "Working copy ''{0}'' is corrupted: pristine file ''{1}'' has incorrect contents", getWcDirectory(), pristineFile.getAbsolutePath().replace('/', File.separatorChar)), SVNLogType.WC);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            notifyUnexpected("Pristine file ''{0}'' contents has checksum {1} which contradicts its name, deleted", true, pristineFile, actualChecksum.getDigest());
            SVNFileUtil.deleteFile(pristineFile);
        }
    }

    /**
     * A kind difference where the local kind is known always raises an error, in both modes and
     * before anything else. Otherwise report mode raises on the first differing field, and fix
     * mode rewrites the differing fields of the row.
     */
    private void checkNodeMismatch(String localPath, SVNProperties reportedProperties, SVNProperties baseProperties, 
            boolean propertiesAvailable, String reposAuthor, String dbAuthor, long reposRevision, long dbRevision,
            SVNDate reposDate, SVNDate dbDate, SVNNodeKind reposKind, SVNNodeKind localKind) throws SVNException {

        if (reposKind != localKind && localKind != null) {
            failKindMismatch(localPath, reposKind, localKind);
        }

        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            reportNodeMismatch(localPath, reportedProperties, baseProperties, propertiesAvailable, reposAuthor, dbAuthor, reposRevision, dbRevision, reposDate, dbDate, reposKind, localKind);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            // The message mentions properties only when the repository reported them.
            String propsPrefix = propertiesAvailable ? " properties," : "";
            notifyUnexpected("Fixing inconsistency in the NODES table for path ''{0}'': updating {1} latest author, latest change revision, latest change date to fit the repository values", true, localPath, propsPrefix);
            fixNodeValues(localPath, reportedProperties, baseProperties, propertiesAvailable, reposAuthor, dbAuthor, reposRevision, dbRevision, reposDate, dbDate, reposKind, localKind);
        }
    }

    /**
     * Report mode uses a separate message when the NODES row has no checksum; fix mode writes the
     * repository-derived SHA-1 to the BASE row.
     */
    private void reportChecksumMismatch(String local, SvnChecksum reposChecksum, 
                                        SvnChecksum dbChecksum) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            if (dbChecksum != null) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                        "Working copy ''{0}'' is corrupted: checksum in the NODES table {1} for ''{2}'' does not correspond to the repository value ({3})", 
                        getWcDirectory(), dbChecksum.getDigest(), local, reposChecksum.getDigest()), 
                        SVNLogType.WC);
            } else {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                        "Working copy ''{0}'' is corrupted: checksum in the NODES table for ''{1}'' is not present does not correspond to the repository value ({2})", 
                        getWcDirectory(), local, reposChecksum.getDigest()), 
                        SVNLogType.WC);
            }
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            notifyUnexpected("Fixing inconsistency in the NODES table for path ''{0}'': updating checksum to fit the repository value", true, local);
            updateNodeChecksum(local, reposChecksum);
        }
    }

    /**
     * Report mode raises an error. Fix mode downloads the file at path@revision, installs it, and
     * returns its SHA-1 for the caller to compare.
     */
    private SvnChecksum missingPristine(PathRevision pathRevision, SvnChecksum checksum) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "Working copy ''{0}'' is corrupted: SHA-1 checksum in the PRISTINE table corresponding to MD5 checksum {1} is absent or has no corresponding pristine file", getWcDirectory(), checksum.getDigest()), SVNLogType.WC);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            notifyUnexpected("Downloading ''{0}'' at revision {1} from the repository to restore a local pristine file", true, pathRevision.path, new Long(pathRevision.revision));
            return downloadPristine(pathRevision, checksum);
        }
        return null;
    }

    /**
     * allowRefCountFixing is true when the table holds fewer references than NODES rows, for
     * example 1 stored against 3 expected. In report mode a count that is too high, for example 5
     * against 3, is only announced unless strictCheck is set, while a count that is too low always
     * raises. Fix mode always writes the expected count and flags the message as successful only
     * for the too-low case.
     */
    private void checkRefCount(final SvnChecksum checksum, final int expectedRefCount, final int refCount) throws SVNException {
        final boolean allowRefCountFixing = refCount < expectedRefCount;
        
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            final SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                    "Working copy ''{0}'' is corrupted: ref count in PRISTINE table contains incorrect value ({1}, expected value is: {2})", 
                    getWcDirectory(), refCount, expectedRefCount);
            
            if (!strictCheck && !allowRefCountFixing) {
                notifyUnexpected(message.getMessage(), allowRefCountFixing, refCount, expectedRefCount);
            } else {
                SVNErrorManager.error(message, SVNLogType.WC);
            }
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            notifyUnexpected("Setting checksum {0} usage count to {1} (instead of {2})", allowRefCountFixing, checksum.getDigest(), expectedRefCount, refCount);
            getPristineTable().updateRefCount(checksum, expectedRefCount);
        }
    }

    /**
     * In fix mode the file is deleted. In report mode strict checking raises an error, and
     * otherwise the finding is only announced.
     */
    private void checkUnlistedPristine(File pristineFile) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            final SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                    "Working copy ''{0}'' is corrupted: pristine file ''{1}'' is not listed in the PRISTINE table", getWcDirectory(), pristineFile);
            if (strictCheck) {
                SVNErrorManager.error(message, SVNLogType.WC);
            } else {
                notifyUnexpected(message.getMessage(), false, getWcDirectory());
            }
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            notifyUnexpected("Pristine file ''{0}'' is not listed in the PRISTINE table, deleting", false, pristineFile);
            SVNFileUtil.deleteFile(pristineFile);
        }
    }

    private void failRepositoryIdMissing(String localRelpath, long reposId) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT,
                            "Working copy ''{0}'' is corrupted: repository id {1} for ''{2}'' is not listed in the REPOSITORY table",
                            getWcDirectory(), new Long(reposId), localRelpath),
                            SVNLogType.WC);
    }

    /**
     * Raises WC_CORRUPT under strictCheck; otherwise only notifies the listener.
     */
    private void failDavUrl(String local, String davUrl) throws SVNException {
        SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "Working copy ''{0}'' is corrupted: cached DAV URL ''{1}'' for ''{2}'' has incorrect format or is inconsistent", 
                                    getWcDirectory(), davUrl, local);
        if (strictCheck) {
            SVNErrorManager.error(message, SVNLogType.WC);
        } else {
            notifyUnexpected(message.getMessage(), true);
        }
    }

    /**
     * Keeps the original status failure as the cause of the WC_CORRUPT error.
     */
    private void failStatusRequest(SVNException e, String reposPath, long revision) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "Working copy ''{0}'' is corrupted: cannot perform status request on path ''{1}'' at revision {2}, probably the path does not exist in the SVN repository at this revision", getWcDirectory(), reposPath, new Long(revision)), e, SVNLogType.WC);
    }
    
    private void failKindMismatch(String path, SVNNodeKind reposKind, SVNNodeKind localKind) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local kind for ''{1}'' ({2}) does not correspond to the repository value ({3})", 
                getDbFile(), path, localKind, reposKind), SVNLogType.WC);
    }

    private void failPresenceMissing(String localPath) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local presence record for ''{1}'' in NODES table is missing or incorrect", getDbFile(), localPath), SVNLogType.WC);
    }
    
    /* helper methods/classes */

    private static boolean isAbsent(ISVNWCDb.SVNWCDbStatus status) {
        return status == ISVNWCDb.SVNWCDbStatus.NotPresent || 
               status == ISVNWCDb.SVNWCDbStatus.Excluded  ||
               status == ISVNWCDb.SVNWCDbStatus.ServerExcluded;
    }

    /**
     * Raises on the first differing field, in this order: properties (only when available),
     * author, changed revision, changed date, kind.
     */
    private void reportNodeMismatch(String localPath, SVNProperties properties, SVNProperties baseProperties,
            boolean propertiesAvailable, String reposAuthor, String dbAuthor, long reposRevision, long dbRevision, SVNDate reposDate, SVNDate dbDate,
            SVNNodeKind reposKind, SVNNodeKind localKind) throws SVNException {

        if (propertiesAvailable && !equalsNullable(properties, baseProperties)) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local properties for ''{1}'' do not correspond to the repository values", getDbFile(), localPath), SVNLogType.WC);
        }
        if (!equalsNullable(reposAuthor, dbAuthor)) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local author of ''{1}'' ({2}) does not correspond to the repository value ({3})", getDbFile(), localPath, dbAuthor, reposAuthor), SVNLogType.WC);
        }
        if (reposRevision != dbRevision) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local latest changed revision of ''{1}'' ({2}) does not correspond to the repository value ({3})", getDbFile(), localPath, new Long(dbRevision), new Long(reposRevision)), SVNLogType.WC);
        }
        if (!equalDates(reposDate, dbDate)) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local latest changed date of ''{1}'' ({2}) does not correspond to the repository value ({3})", getDbFile(), localPath, dbDate, reposDate), SVNLogType.WC);
        }
        if (!equalsNullable(reposKind, localKind)) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' is corrupted: local kind of ''{1}'' ({2}) does not correspond to the repository value ({3})", getDbFile(), localPath, localKind, reposKind), SVNLogType.WC);
        }
    }

    /**
     * Identifies the row by wc id and local path and binds a new value only for each field that
     * differs; fields that already match leave their parameter unbound. The date is stored in
     * microseconds.
     */
    private void fixNodeValues(String localPath, SVNProperties properties, SVNProperties baseProperties, boolean propertiesAvailable, 
            String reposAuthor, String dbAuthor, long reposRevision, long dbRevision, SVNDate reposDate, SVNDate dbDate,
            SVNNodeKind reposKind, SVNNodeKind localKind) throws SVNException {
        
        UpdateNodesValuesStatement stmt = new UpdateNodesValuesStatement(getSqlJetDb());
        try {
            stmt.bindLong(1, getWcRoot().getWcId());
            stmt.bindString(2, localPath);
            if (propertiesAvailable && !properties.equals(baseProperties)) {
                stmt.bindProperties(3, properties);
            }
            if (!equalsNullable(reposAuthor, dbAuthor)) {
                stmt.bindString(4, reposAuthor);
            }
            if (reposRevision != dbRevision) {
                stmt.bindRevision(5, reposRevision);
            }
            if (!equalDates(reposDate, dbDate)) {
                stmt.bindLong(6, reposDate.getTimeInMicros());
            }
            if (!equalsNullable(reposKind, localKind)) {
                stmt.bindString(7, reposKind.toString());
            }
            stmt.done();
        } finally {
            stmt.reset();
        }
    }
    
    /**
     * Updates repos_path on the row the cursor currently points at, inside the scan in
     * fixRepositoryPaths.
     */
    private void updateRepositoryPath(ISqlJetCursor cursor, String newRepositoryPath) throws SVNException {
        Map values = new HashMap();
        values.put(SVNWCDbSchema.NODES__Fields.repos_path.name(), newRepositoryPath);
        try {
            cursor.updateByFieldNames(values);
        } catch (SqlJetException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), SVNLogType.WC);
        }
    }
    
    /**
     * Writes the repository-derived SHA-1 into the checksum of the BASE row identified by wc id
     * and local path.
     */
    private void updateNodeChecksum(String localPath, SvnChecksum checksum) throws SVNException {
        SVNSqlJetStatement stmt = new UpdateBaseNodesChecksumStatement(getSqlJetDb());
        try {
            stmt.bindLong(1, getWcRoot().getWcId());
            stmt.bindString(2, localPath);
            stmt.bindChecksum(3, checksum);
            stmt.done();
        } finally {
            stmt.reset();
        }
    }
    
    /**
     * Value key combining a repository path and a revision, used in the maps and in the set of
     * status roots. path must not be null, because equals and hashCode dereference it.
     */
    private static class PathRevision {
        private final String path;
        private final long revision;
        
        public PathRevision(String path, long revision) {
            this.path = path;
            this.revision = revision;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PathRevision that = (PathRevision) o;

            if (revision != that.revision) return false;
            if (!path.equals(that.path)) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = path.hashCode();
            // Folds the 64-bit revision into 32 bits the same way Long.hashCode does.
            result = 31 * result + (int) (revision ^ (revision >>> 32));
            return result;
        }

        /**
         * Renders as 'trunk/a.txt@5', which is useful in messages and debugging.
         */
        public String toString() {
            return path + "@" + revision;
        }
    }
    
    public static enum CleanerAction {
        JUST_REPORT_PROBLEMS,
        FIX_PROBLEMS,
    }
    
    /**
     * Two nulls are equal. Otherwise o2.equals(o1) decides, so a null o1 against a non-null o2
     * gives false.
     */
    private static boolean equalsNullable(Object o1, Object o2) {
        return (o2 == null && o1 == null) || (o2 != null && o2.equals(o1));
    }
    
    /**
     * Null dates match only each other; otherwise only the getTime values are compared.
     */
    private static boolean equalDates(SVNDate o1, SVNDate o2) {
        if (o1 == null) {
            return o2 == null;
        }
        if (o2 == null) {
            return false;
        }
        return o1.getTime() == o2.getTime();
    }
    
    /**
     * Temporary download target that installPristine later moves into the pristine store.
     */
    private File createTempPristineFile() throws SVNException {
        return SVNFileUtil.createTempFile("svnkit.cleaner", "");
    }

}
