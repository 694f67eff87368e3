/*
 * Updates some columns of NODES rows (properties, changed author, revision and date, kind) from
 * binds 3 to 7, for rows keyed by binds 1 and 2 and a fixed 0 as the third key part.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetDb;
import org.tmatesoft.svn.core.internal.db.SVNSqlJetUpdateStatement;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema;
import org.tmatesoft.svn.core.internal.wc17.db.statement.SVNWCDbSchema.NODES__Fields;

public class UpdateNodesValuesStatement extends SVNSqlJetUpdateStatement {

    public UpdateNodesValuesStatement(SVNSqlJetDb sDb) throws SVNException {
        super(sDb, SVNWCDbSchema.NODES);
    }

    /**
     * A column is written only when its bind is not null, so a null bind leaves that column as it
     * is instead of clearing it; binding only 4 and 6 rewrites just the author and date.
     */
    public Map getUpdateValues() throws SVNException {
        Map updateValues = new HashMap();
        if (getBind(3) != null) updateValues.put(NODES__Fields.properties.name(), getBind(3));
        if (getBind(4) != null) updateValues.put(NODES__Fields.changed_author.name(), getBind(4));
        if (getBind(5) != null) updateValues.put(NODES__Fields.changed_revision.name(), getBind(5));
        if (getBind(6) != null) updateValues.put(NODES__Fields.changed_date.name(), getBind(6));
        if (getBind(7) != null) updateValues.put(NODES__Fields.kind.name(), getBind(7));
        return updateValues;
    }

    protected Object[] getWhere() throws SVNException {
        return new Object[] {getBind(1), getBind(2), 0};
    }
}
