package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Merge client for old-format (1.6) working copies whose merges run through the extended merge
 * editors.
 */
public class SVNExtendedMergeClient extends SVNDiffClient16 {

    private ISVNTreeConflictEventHandler treeConflictHandler;
    private ISVNTreeConflictChecker treeConflictChecker;
    private ISVNExtendedDryMergeCallback dryMergeCallback;

    public SVNExtendedMergeClient(ISVNAuthenticationManager authManager, ISVNOptions options) {
        super(authManager, options);
    }

    /**
     * The handler is told of every path that a merge finds clean or in a tree conflict.
     */
    public void setTreeConflictHandler(ISVNTreeConflictEventHandler treeConflictHandler) {
        this.treeConflictHandler = treeConflictHandler;
    }

    ISVNTreeConflictChecker getTreeConflictChecker() {
        return treeConflictChecker;
    }

    /**
     * Merges targetURL@targetRevision to sourceURL@sourcePegRevision into wcTarget as a dry run,
     * registering each file that the merge would add, change or delete with callback.
     */
    public void doDryMerge(File wcTarget, SVNExtendedDryMergeDescription description, ISVNExtendedDryMergeCallback callback) throws SVNException {
        dryMergeCallback = callback;
        treeConflictChecker = description.getTreeConflictChecker();
        try {
            doMerge(description.getTargetURL(), SVNRevision.create(description.getTargetRevision()), description.getSourceURL(),
                    SVNRevision.create(description.getSourcePegRevision()), wcTarget, SVNDepth.INFINITY, true, false, true, false);
        } finally {
            dryMergeCallback = null;
            treeConflictChecker = null;
        }
    }

    /**
     * A reused editor is reset to the new range; otherwise a dry merge gets the dry-run editor and
     * any other merge the extended one.
     */
    public ISVNReusableEditor getMergeReportEditor(long revision1, long revision2, SVNAdminArea adminArea, SVNDepth depth,
            AbstractDiffCallback callback, ISVNReusableEditor editor) throws SVNException {
        if (editor != null) {
            editor.reset(revision1, revision2);
            return editor;
        }
        if (dryMergeCallback != null) {
            return new SVNExtendedDryMergeEditor(this, dryMergeCallback, treeConflictHandler, adminArea, adminArea.getRoot(), callback,
                    getCurrentMergeSource().getURL2(), myRepository2, revision1, revision2, depth, this, this);
        }
        return new SVNBasicExtendedMergeEditor(this, treeConflictHandler, adminArea, adminArea.getRoot(), callback,
                getCurrentMergeSource().getURL2(), myRepository2, revision1, revision2, myIsDryRun, depth, this, this);
    }
}
