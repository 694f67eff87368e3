package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Merge editor of the extended merge. With a tree-conflict handler, the progress events also go
 * through an SVNTreeConflictEventFilter; paths that the client's tree-conflict checker reports as
 * conflicted are skipped.
 */
class SVNBasicExtendedMergeEditor extends SVNDefaultMergeEditor {

    private SVNExtendedMergeClient caller;

    /**
     * The drive itself honours stopDepth, so the editor does not look at it again.
     */
    public SVNBasicExtendedMergeEditor(SVNExtendedMergeClient caller, ISVNTreeConflictEventHandler treeConflictsHandler, SVNAdminArea dir, File importRoot,
            AbstractDiffCallback callback, SVNURL url, SVNRepository repos, long startRev, long endRev, boolean dryRun, SVNDepth stopDepth,
            ISVNEventHandler progressHandler, ISVNEventHandler cancelHandler) {
        super(dir, importRoot, callback, url, repos, startRev, endRev, dryRun,
                treeConflictsHandler != null ? new SVNTreeConflictEventFilter(progressHandler, treeConflictsHandler) : progressHandler, cancelHandler);
        this.caller = caller;
    }

    protected boolean isSkipped(String path, SVNNodeKind kind, SVNEventAction expectedAction) throws SVNException {
        ISVNTreeConflictChecker checker = caller.getTreeConflictChecker();
        if (checker == null || checker.checkTreeConflict(new File(target, path)) != SVNTreeConflictCheckResult.TREE_CONFLICT) {
            return false;
        }
        notify(path, kind, SVNEventAction.SKIP, expectedAction, SVNStatusType.INAPPLICABLE, SVNStatusType.INAPPLICABLE);
        return true;
    }
}
