/*
 * Select statement over the NODES table that passes only rows at op_depth 0.
 */
package org.tmatesoft.svn.core.wc.ext17;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetSelectFieldsStatement;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;

public class SelectBaseNodesStatement extends SVNSqlJetSelectFieldsStatement {

    public SelectBaseNodesStatement(SVNSqlJetDb sDb) throws SVNException {
        super(sDb, SVNWCDbSchema.NODES);
    }

    protected void defineFields() {
    }

    @Override
    protected boolean isFilterPassed() throws SVNException {
        // op_depth 0 marks the BASE layer; rows at higher depths, which record local working
        // changes, fail the filter and are skipped.
        return getColumnLong(SVNWCDbSchema.NODES__Fields.op_depth) == 0;
    }

}
