/*
 * Abstract view of one working-copy entry for a report: name, URL, revision, kind, depth, lock
 * token, and flags for incomplete, deleted, absent and scheduled add, delete or replace states.
 * Subclasses supply every value except the two kind tests.
 */
package org.tmatesoft.svn.core.wc.ext;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;

public abstract class SVNReportEntry {

    public abstract String getName();

    public abstract String getURL();

    public abstract long getRevision();

    public abstract SVNNodeKind getKind();

    public abstract SVNDepth getDepth();

    public abstract boolean isIncomplete();

    public abstract boolean isDeleted();

    public abstract boolean isAbsent();

    public abstract String getLockToken();

    /**
     * True only when getKind returns SVNNodeKind.DIR; any other kind, or null, gives false here
     * and in isFile.
     */
    public boolean isDirectory() {
        return getKind() == SVNNodeKind.DIR;
    }

    public boolean isFile() {
        return getKind() == SVNNodeKind.FILE;
    }

    public abstract boolean isScheduledForAddition();

    public abstract boolean isScheduledForDeletion();

    public abstract boolean isScheduledForReplacement();

}
