/*
 * Rewrites the checksum column of NODES rows: bind 3 is the new value, and the row key is binds 1
 * and 2 plus a fixed 0 as the third key part.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetUpdateStatement;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema.NODES__Fields;

public class UpdateBaseNodesChecksumStatement extends SVNSqlJetUpdateStatement {
    public UpdateBaseNodesChecksumStatement(SVNSqlJetDb sDb) throws SVNException {
        super(sDb, SVNWCDbSchema.NODES); 
    }

    public Map getUpdateValues() throws SVNException {
        Map updateValues = new HashMap();
        updateValues.put(NODES__Fields.checksum.name(), getBind(3));
        return updateValues;
    }

    protected Object[] getWhere() throws SVNException {
        // The literal 0 means that only rows with 0 in the third key position are changed.
        return new Object[] {getBind(1), getBind(2), 0};
    }
}
