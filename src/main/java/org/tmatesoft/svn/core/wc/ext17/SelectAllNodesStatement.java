/*
 * Select statement over the NODES table of the working-copy database that adds no row filter, so
 * it walks every row whatever its op_depth.
 */
package org.tmatesoft.svn.core.wc.ext17;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetSelectFieldsStatement;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;

public class SelectAllNodesStatement extends SVNSqlJetSelectFieldsStatement {

    public SelectAllNodesStatement(SVNSqlJetDb sDb) throws SVNException {
        super(sDb, SVNWCDbSchema.NODES);
    }

    protected void defineFields() {
    }

}
