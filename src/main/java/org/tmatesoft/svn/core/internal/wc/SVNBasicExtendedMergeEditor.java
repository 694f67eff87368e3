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

    protected void mergeFile(String path) throws SVNException {
        // Adds and changes pass sourceRevision, the revision the change comes from.
        mergeTargets(path, fileInfo.added ? SVNEditorAction.ADD : SVNEditorAction.MODIFY, sourceRevision);
    }

    protected void deleteFile(String path) throws SVNException {
        // A delete passes the start revision because the path still exists there, which is what
        // the callback expects.
        mergeTargets(path, SVNEditorAction.DELETE, targetRevision);
    }

    /**
     * Applies the file's change to each path that the client's extended callback names for it, or
     * to the path itself when there is no callback or it answers null. Around each target the
     * extended event is prepared and then fired, so the extended handler receives its final
     * action.
     */
    private void mergeTargets(String path, SVNEditorAction action, long revision) throws SVNException {
        ISVNExtendedMergeCallback callback = caller.getMergeCallback();
        // If the callback answers null, the path itself is used. An empty array means no target,
        // so the change is dropped and no event is sent.
        String[] targets = callback == null ? null : callback.getTrueMergeTargets(path, revision, action);
        if (targets == null) {
            targets = new String[] {path};
        }
        // Only ADD and DELETE have their own extended action; every other editor action counts as
        // an update.
        SVNExtendedMergeEventAction expectedAction = action == SVNEditorAction.ADD ? SVNExtendedMergeEventAction.MERGE_ADD
                : action == SVNEditorAction.DELETE ? SVNExtendedMergeEventAction.MERGE_DELETE : SVNExtendedMergeEventAction.MERGE_UPDATE;
        SVNEventHandlerAdapter adapter = caller.getEventAdapter();
        for (int i = 0; i < targets.length; i++) {
            if (adapter != null) {
                // The event is prepared before the apply and fired after it. This gives each
                // target its own event even when one change goes to several paths.
                adapter.prepareForEvent(SVNExtendedMergeEvent.createMergeEvent(new File(target, targets[i]), expectedAction, null,
                        repository.getLocation(), targetRevision, url, sourceRevision));
            }
            if (action == SVNEditorAction.DELETE) {
                // Every target reuses the same file info, so its base and new text always come
                // from the original path.
                super.deleteFile(targets[i]);
            } else {
                super.mergeFile(targets[i]);
            }
            if (adapter != null) {
                adapter.fireExtendedEvent();
            }
        }
    }

    protected boolean isSkipped(String path, SVNNodeKind kind, SVNEventAction expectedAction) throws SVNException {
        ISVNTreeConflictChecker checker = caller.getTreeConflictChecker();
        // No checker, or any result other than TREE_CONFLICT, lets the merge go on.
        if (checker == null || checker.checkTreeConflict(new File(target, path)) != SVNTreeConflictCheckResult.TREE_CONFLICT) {
            return false;
        }
        // The skip is reported with both statuses INAPPLICABLE before the caller marks the path
        // skipped.
        notify(path, kind, SVNEventAction.SKIP, expectedAction, SVNStatusType.INAPPLICABLE, SVNStatusType.INAPPLICABLE);
        return true;
    }
}
