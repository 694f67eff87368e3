/*
 * Keeps an in-memory copy of the working-copy PRISTINE table, keyed by MD5 checksum, and pairs
 * each change to the copy with a SQLJet write to the table. load builds the instance and fills the
 * map by scanning every row inside a read-only transaction. Lookups by MD5 hit the map directly,
 * while lookups by SHA-1 walk every entry through findRecord. The map matches the table only while
 * nothing else edits the table between calls; reload rebuilds it. The cleaner checks take a
 * CleanerAction or a message listener that decides whether a problem throws a WC_CORRUPT error, is
 * only reported, or is repaired.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDeleteStatement;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetInsertStatement;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetSelectFieldsStatement;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetStatement;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetUpdateStatement;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc17.db.SVNWCDbRoot;
import org.tmatesoft.svn.core.internal.wc17.db.SvnWcDbPristines;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema.PRISTINE__Fields;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbStatements;
import org.tmatesoft.svn.core.wc.ext17.SvnCleaner.CleanerAction;
import org.tmatesoft.svn.core.wc2.SvnChecksum;
import org.tmatesoft.svn.util.SVNLogType;

public class SvnPristineTable {
    
    private final SVNSqlJetDb sqlJetDb;
    /**
     * Raw map from the MD5 SvnChecksum to its Record; two rows with equal MD5 collapse into one
     * entry, and the one put last wins.
     */
    private final Map recordsByMd5;
    
    
    /**
     * The constructor leaves the map empty, so reload must run before any lookup gives answers;
     * this factory does both steps.
     */
    public static SvnPristineTable load(SVNSqlJetDb sqlJetDb) throws SVNException {
        SvnPristineTable table = new SvnPristineTable(sqlJetDb);
        table.reload();
        return table;
    }

    private SvnPristineTable(SVNSqlJetDb sqlJetDb) {
        this.sqlJetDb = sqlJetDb;
        recordsByMd5 = new HashMap();
    }

    /**
     * Clears the map first, so after a failed scan the map holds only the rows read before the
     * failure.
     */
    public void reload() throws SVNException {
        recordsByMd5.clear();
        SqlJetDb db = sqlJetDb.getDb();
        try {
            ISqlJetTable pristine = db.getTable(SVNWCDbSchema.PRISTINE.name());
            // The scan runs inside a read-only transaction, and the finally block ends it with
            // commit even when reading throws.
            db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
            ISqlJetCursor cursor = pristine.open();
            while(!cursor.eof()) {
                String sha1String = cursor.getString(SVNWCDbSchema.PRISTINE__Fields.checksum.name());
                String md5String = cursor.getString(SVNWCDbSchema.PRISTINE__Fields.md5_checksum.name());
                long size = cursor.getInteger(SVNWCDbSchema.PRISTINE__Fields.size.name());
                long refCount = cursor.getInteger(SVNWCDbSchema.PRISTINE__Fields.refcount.name());
                // The stored checksum strings are parsed back into SvnChecksum objects so map keys
                // compare against the objects callers pass in.
                SvnChecksum sha1Checksum = SvnChecksum.fromString(sha1String);
                SvnChecksum md5Checksum = SvnChecksum.fromString(md5String);
                putRecord(new Record(sha1Checksum, md5Checksum, size, refCount));
                cursor.next();
            }
            cursor.close();
        } catch (SqlJetException e) {
            // SVNErrorManager.error throws, so a SqlJetException leaves reload as an SVNException
            // with code WC_DB_ERROR.
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_DB_ERROR, e), e, SVNLogType.WC);
        } finally {
            try {
                db.commit();
            } catch (SqlJetException e) {
            }
        }
    }
    
    /**
     * Direct map lookup by the key; returns null when no loaded row has this MD5.
     */
    public SvnChecksum getSha1ChecksumByMd5(SvnChecksum md5Checksum) {
        Record record = (Record) recordsByMd5.get(md5Checksum);
        if (record == null) {
            return null;
        }
        return record.sha1Checksum;
    }

    /**
     * The map gets the new Record (refcount 0) before the database write, so if done() throws, the
     * map holds a row the table may lack; only SHA-1, MD5 and size are bound to INSERT_PRISTINE.
     */
    public void insert(SvnChecksum sha1Checksum, SvnChecksum md5Checksum, long size) throws SVNException {
        putRecord(new Record(sha1Checksum, md5Checksum, size, 0));

        SVNSqlJetStatement statement = sqlJetDb.getStatement(SVNWCDbStatements.INSERT_PRISTINE);
        try {
            statement.bindChecksum(1, sha1Checksum);
            statement.bindChecksum(2, md5Checksum);
            statement.bindLong(3, size);
            statement.done();
        } finally {
            // reset is in finally so it runs whether or not done() throws.
            statement.reset();
        }
    }

    private void putRecord(Record record) {
        recordsByMd5.put(record.md5Checksum, record);
    }

    public SvnChecksum getMd5ChecksumBySha1(SvnChecksum sha1Checksum) {
        Record record = findRecord(sha1Checksum);
        if (record == null) {
            return null;
        }
        return record.md5Checksum;
    }
    
    /**
     * Drops every entry whose SHA-1 or MD5 matches, then deletes table rows under the same
     * or-condition; e.g. rows (A, m1) and (B, m2) called with (A, m2) both go. The iterator's
     * remove is used so the map can shrink during the walk.
     */
    public void deleteFromTableIfAnyChecksumMatches(SvnChecksum sha1Checksum, SvnChecksum md5Checksum) throws SVNException {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (record.sha1Checksum.equals(sha1Checksum) ||
                    record.md5Checksum.equals(md5Checksum)) {
                iterator.remove();
            }
        }
        DeleteByChecksumsStatement statement = new DeleteByChecksumsStatement(sqlJetDb);
        try {
            statement.bindChecksum(1, sha1Checksum);
            statement.bindChecksum(2, md5Checksum);
            statement.done();
        } finally {
            statement.reset();
        }
    }
    
    /**
     * For each record, the pristine file path comes from its SHA-1; an existing file has its
     * length compared with the stored size, and a missing file is reported. A size fix changes
     * only a Record field, not the map's entries, so the iterator stays valid. A missing file only
     * leads to an error or a message here, and neither the map nor the table is changed on that
     * path.
     */
    public void fixPristineSizes(SVNWCDbRoot root, CleanerAction action, ISvnCleanerMessageListener messageListener) throws SVNException {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            File pristineFile = SvnWcDbPristines.getPristineFuturePath(root, record.sha1Checksum);
            if (pristineFile.isFile()) {
                long actualSize = pristineFile.length();
                if (actualSize != record.size) {
                    reportSizeProblem(record, actualSize, action, messageListener, record.sha1Checksum);
                }
            } else {
                reportMissingPristine(record.sha1Checksum, action, messageListener);
            }
        }
    }
    
    /**
     * JUST_REPORT_PROBLEMS throws, so the scan stops at the first mismatch; FIX_PROBLEMS notifies
     * the listener and writes the real size (stored 100, file 120 gives 120 in row and map); any
     * other action does nothing.
     */
    private void reportSizeProblem(Record record, long actualSize, CleanerAction action, ISvnCleanerMessageListener messageListener, SvnChecksum sha1Checksum) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                    "Working copy is corrupted: size value for checksum {0} of the PRISTINE table is inconsistent with the corresponding pristine file size", sha1Checksum.getDigest()), SVNLogType.WC);
        } else if (action == CleanerAction.FIX_PROBLEMS) {
            if (messageListener != null) {
                messageListener.unexpectedMessage(MessageFormat.format("Pristine file size for {0} in the PRISTINE table was incorrect, set to {1}", sha1Checksum.getDigest(), actualSize), true);
            }
            setSize(record, actualSize);
        }
    }
    
    /**
     * Any action other than JUST_REPORT_PROBLEMS only notifies the listener, and does nothing when
     * the listener is null.
     */
    private void reportMissingPristine(SvnChecksum sha1Checksum, CleanerAction action, ISvnCleanerMessageListener messageListener) throws SVNException {
        if (action == CleanerAction.JUST_REPORT_PROBLEMS) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, 
                    "Working copy is corrupted: no pristine file for checksum {0}", sha1Checksum.getDigest()), SVNLogType.WC);
        } else {
            if (messageListener != null) {
                messageListener.unexpectedMessage(MessageFormat.format("No pristine file for checksum {0} found, the checksum will be deleted from the PRISTINE table", sha1Checksum.getDigest()), true);
            }
        }
    }
    
    /**
     * Returns false and writes nothing when no record has this SHA-1; otherwise the table row and
     * the Record are both set.
     */
    public boolean updateSize(SvnChecksum sha1Checksum, long size) throws SVNException {
        Record record = findRecord(sha1Checksum);
        if (record != null) {
            setSize(record, size);
            return true;
        }
        return false;
    }
    
    /**
     * Returns -1 for an unknown SHA-1, which keeps it apart from a real size of 0.
     */
    public long getSize(SvnChecksum sha1Checksum) {
        Record record = findRecord(sha1Checksum);
        if (record != null) {
            return record.size;
        }
        return -1;
    }
    
    /**
     * Same pattern as updateSize, but for the refcount column; false means no record with this
     * SHA-1.
     */
    public boolean updateRefCount(SvnChecksum sha1Checksum, long refCount) throws SVNException {
        Record record = findRecord(sha1Checksum);
        if (record != null) {
            setRefCount(record, refCount);
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for an unknown SHA-1, since a real refcount can be 0.
     */
    public long getRefCount(SvnChecksum sha1Checksum) {
        Record record = findRecord(sha1Checksum);
        if (record != null) {
            return record.refCount;
        }
        return -1;
    }

    /**
     * The table delete runs first; if it throws, the map still holds the zero-refcount records,
     * matching the table that kept them.
     */
    public void deleteRecordsWithZeroRefCount() throws SVNException {
        deleteUnreferencedRows();
        removeZeroRefCountRecords();
    }

    /**
     * The map is keyed by MD5, so finding by SHA-1 is a linear walk that returns the first match,
     * or null when none matches.
     */
    private Record findRecord(SvnChecksum sha1Checksum) {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (record.sha1Checksum.equals(sha1Checksum)) {
                return record;
            }
        }
        return null;
    }
    
    /**
     * bindf "si" binds the SHA-1 string as 1 and the size as 2, matching UpdateSizeStatement's key
     * (bind 1) and new value (bind 2); the Record changes only after done() returns.
     */
    private void setSize(Record record, long size) throws SVNException {
        UpdateSizeStatement updateSizeStatement = new UpdateSizeStatement(sqlJetDb);
        try {
            updateSizeStatement.bindf("si", record.sha1Checksum.toString(), size);
            updateSizeStatement.done();
        } finally {
            updateSizeStatement.reset();
        }
        record.size = size;
    }

    /**
     * Binds the same way as setSize, with bind 2 as the new refcount; the Record is updated only
     * after the write succeeds.
     */
    private void setRefCount(Record record, long refCount) throws SVNException {
        UpdateRefCountStatement updateRefCountStatement = new UpdateRefCountStatement(sqlJetDb);
        try {
            updateRefCountStatement.bindf("si", record.sha1Checksum.toString(), refCount);
            updateRefCountStatement.done();
        } finally {
            updateRefCountStatement.reset();
        }
        record.refCount = refCount;
    }

    /**
     * Map-only cleanup for deleteRecordsWithZeroRefCount, using iterator.remove so removing
     * entries mid-walk is allowed.
     */
    private void removeZeroRefCountRecords() {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (record.refCount == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * One statement deletes every row whose refcount column is 0; the row selection is done by
     * DeleteUnreferencedStatement's filter.
     */
    private void deleteUnreferencedRows() throws SVNException {
        DeleteUnreferencedStatement statement = new DeleteUnreferencedStatement(sqlJetDb);
        try {
            statement.done();
        } finally {
            statement.reset();
        }
    }

    /**
     * Unlike insert, this writes the table before the map and keeps the caller's refcount; the new
     * Record replaces any entry with the same MD5.
     */
    public void addRecord(SvnChecksum sha1Checksum, SvnChecksum md5Checksum, long size, long refCount) throws SVNException {
        InsertRecordStatement statement = new InsertRecordStatement(sqlJetDb);
        try {
            // Four binds in order: SHA-1 and MD5 as strings, size and refcount as integers, read
            // back by InsertRecordStatement as binds 1 to 4.
            statement.bindf("ssii", sha1Checksum.toString(), md5Checksum.toString(), size, refCount);
            statement.done();
        } finally {
            statement.reset();
        }
        putRecord(new Record(sha1Checksum, md5Checksum, size, refCount));
    }

    public boolean containsSha1(SvnChecksum sha1Checksum) {
        return findRecord(sha1Checksum) != null;
    }

    /**
     * For each record whose SHA-1 is not in the set, the listener is told, matching table rows are
     * deleted, and the entry leaves the map; an empty set removes every record.
     */
    public void deleteRecordsNotListedIn(Set sha1Checksums, ISvnCleanerMessageListener messageListener) throws SVNException {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (!sha1Checksums.contains(record.sha1Checksum)) {
                if (messageListener != null) {
                    messageListener.unexpectedMessage(MessageFormat.format("Deleting checksum {0} from the PRISTINE table", record.sha1Checksum.getDigest()), false);
                }
                DeleteByChecksumsStatement statement = new DeleteByChecksumsStatement(sqlJetDb);
                try {
                    // Only the SHA-1 is bound, and the filter skips its MD5 test when the second
                    // bind is null, so rows match on SHA-1 alone.
                    statement.bindf("s", record.sha1Checksum.toString());
                    statement.done();
                } finally {
                    statement.reset();
                }
                iterator.remove();
            }
        }        
    }
    
    /**
     * Reports each record whose SHA-1 is absent from the set and whose refcount is not 0; records
     * with refcount 0 are skipped.
     */
    public void checkAllRecordsNonZeroRefCountAreListedIn(Set sha1Checksums, ISvnCleanerMessageListener messageListener) throws SVNException {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (!sha1Checksums.contains(record.sha1Checksum) && record.refCount != 0) {
                reportMissingNodes(record.sha1Checksum, messageListener);
            }
        }        
    }
    
    /**
     * Reports each record whose refcount is 0; nothing is changed.
     */
    public void checkAllRecordsHaveNonZeroChecksums(ISvnCleanerMessageListener messageListener) throws SVNException {
        Iterator iterator = recordsByMd5.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Record record = (Record) entry.getValue();
            if (record.refCount == 0) {
                reportZeroRefCount(record.sha1Checksum, messageListener);
            }
        }        
    }

    /**
     * With no listener the first problem throws WC_CORRUPT and ends the caller's loop; with a
     * listener the message is passed on and the loop goes on.
     */
    private void reportMissingNodes(SvnChecksum checksum, ISvnCleanerMessageListener messageListener) throws SVNException {
        SVNErrorMessage errorMessage = SVNErrorMessage.create(
                SVNErrorCode.WC_CORRUPT, 
                "Checksum {0} is listed in the PRISTINE table but not listed in the NODES table",
                new Object[] { checksum.getDigest() });
        if (messageListener == null) {
            SVNErrorManager.error(errorMessage, SVNLogType.WC);
        } else {
            messageListener.unexpectedMessage(errorMessage.getMessage(), false);
        }
    }

    /**
     * Same throw-or-notify choice as reportMissingNodes, for a record with refcount 0.
     */
    private void reportZeroRefCount(SvnChecksum checksum, ISvnCleanerMessageListener messageListener) throws SVNException {
        SVNErrorMessage errorMessage = SVNErrorMessage.create(
                SVNErrorCode.WC_CORRUPT, 
                "Checksum {0} in the PRISTINE table has zero 'refcount'",
                new Object[] { checksum.getDigest() });
        if (messageListener == null) {
            SVNErrorManager.error(errorMessage, SVNLogType.WC);
        } else {
            messageListener.unexpectedMessage(errorMessage.getMessage(), false);
        }
    }
    
    /**
     * One cached PRISTINE row; the checksums are final because MD5 is the map key, while size and
     * refCount change in place through setSize and setRefCount without rekeying.
     */
    private static class Record {        
        private final SvnChecksum sha1Checksum;
        private final SvnChecksum md5Checksum;

        private long size;
        private long refCount;
        
        public Record(SvnChecksum sha1Checksum, SvnChecksum md5Checksum, long size, long refCount) {
            this.sha1Checksum = sha1Checksum;
            this.md5Checksum = md5Checksum;
            this.size = size;
            this.refCount = refCount;
        }
    }
    
    private static class SelectAllRecordsStatement extends SVNSqlJetSelectFieldsStatement {

        public SelectAllRecordsStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        protected void defineFields() {
        }
        
    }
    
    /**
     * Sets the size column from bind 2 on the row keyed by bind 1, the SHA-1 string bound in
     * setSize.
     */
    private static class UpdateSizeStatement extends SVNSqlJetUpdateStatement {
        
        public UpdateSizeStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        public Map getUpdateValues() throws SVNException {
            Map updateValues = new HashMap();
            updateValues.put(PRISTINE__Fields.size.name(), getBind(2));
            return updateValues;
        }

        protected Object[] getWhere() throws SVNException {
            return new Object[] {getBind(1)};
        }
    }
    
    /**
     * Matches each row whose checksum column equals bind 1, or whose md5_checksum equals bind 2
     * when bind 2 is not null.
     */
    private static class DeleteByChecksumsStatement extends SVNSqlJetDeleteStatement {
        
        public DeleteByChecksumsStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        protected boolean isFilterPassed() throws SVNException {
            String sha1String = (String) getBind(1);
            String md5String = (String) getBind(2);
            // A row passes on the SHA-1 alone, so one call can delete rows with different MD5
            // values, and the other way round.
            return sha1String.equals(getColumnString(PRISTINE__Fields.checksum)) ||
                    (md5String != null && md5String.equals(getColumnString(PRISTINE__Fields.md5_checksum)));
        }

        protected Object[] getWhere() throws SVNException {
            return null;
        }

    }
    
    /**
     * Same shape as UpdateSizeStatement, but bind 2 goes into the refcount column.
     */
    private class UpdateRefCountStatement extends SVNSqlJetUpdateStatement {

        public UpdateRefCountStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        public Map getUpdateValues() throws SVNException {
            Map updateValues = new HashMap();
            updateValues.put(PRISTINE__Fields.refcount.name(), getBind(2));
            return updateValues;
        }

        protected Object[] getWhere() throws SVNException {
            return new Object[] {getBind(1)};
        }
    }
    
    private static class DeleteUnreferencedStatement extends SVNSqlJetDeleteStatement {

        public DeleteUnreferencedStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        /**
         * A row is deleted exactly when its refcount column is 0.
         */
        protected boolean isFilterPassed() throws SVNException {
            return 0 == getColumnLong(PRISTINE__Fields.refcount);
        }

        protected Object[] getWhere() throws SVNException {
            return null;
        }
    }
    /**
     * Maps binds 1 to 4 onto the checksum, md5_checksum, size and refcount columns, in the order
     * addRecord binds them.
     */
    private static class InsertRecordStatement extends SVNSqlJetInsertStatement {

        public InsertRecordStatement(SVNSqlJetDb sDb) throws SVNException {
            super(sDb, SVNWCDbSchema.PRISTINE);
        }

        protected Map getInsertValues() throws SVNException {
            Map values = new HashMap();
            values.put(PRISTINE__Fields.checksum.name(), getBind(1));
            values.put(PRISTINE__Fields.md5_checksum.name(), getBind(2));
            values.put(PRISTINE__Fields.size.name(), getBind(3));
            values.put(PRISTINE__Fields.refcount.name(), getBind(4));
            return values;
        }
    }
}
