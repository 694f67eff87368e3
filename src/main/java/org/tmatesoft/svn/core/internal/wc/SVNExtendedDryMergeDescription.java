/*
 * Mutable holder for the parameters of a dry-run extended merge: a source URL with peg revision, a
 * target URL with revision, a tree-conflict checker and a list of copy tasks. Every field starts
 * as null or 0 and changes only through its setter. The list is stored and returned as the same
 * reference, so a caller's later changes to it show through.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.util.List;

import org.tmatesoft.svn.core.SVNURL;

public class SVNExtendedDryMergeDescription {
    private SVNURL sourceURL;
    private long sourcePegRevision;
    private SVNURL targetURL;
    private long targetRevision;
    private ISVNTreeConflictChecker treeConflictChecker;
    private List copyTasks;
    
    public SVNURL getSourceURL() {
        return sourceURL;
    }
    public void setSourceURL(SVNURL sourceURL) {
        this.sourceURL = sourceURL;
    }
    public long getSourcePegRevision() {
        return sourcePegRevision;
    }
    public void setSourcePegRevision(long sourcePegRevision) {
        this.sourcePegRevision = sourcePegRevision;
    }
    public SVNURL getTargetURL() {
        return targetURL;
    }
    public void setTargetURL(SVNURL targetURL) {
        this.targetURL = targetURL;
    }
    public long getTargetRevision() {
        return targetRevision;
    }
    public void setTargetRevision(long targetRevision) {
        this.targetRevision = targetRevision;
    }
    public ISVNTreeConflictChecker getTreeConflictChecker() {
        return treeConflictChecker;
    }
    public void setTreeConflictChecker(ISVNTreeConflictChecker treeConflictChecker) {
        this.treeConflictChecker = treeConflictChecker;
    }
    public List getCopyTasks() {
        return copyTasks;
    }
    public void setCopyTasks(List copyTasks) {
        this.copyTasks = copyTasks;
    }
}
