/*
 * Editor used for a dry merge: it passes every argument to the base merge editor and adds reports
 * to an ISVNExtendedDryMergeCallback. Each file it deletes, adds or modifies is reported with a
 * path, a revision and a flag that is true only when the file or its directory was neither skipped
 * nor obstructed.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;

class SVNExtendedDryMergeEditor extends SVNBasicExtendedMergeEditor {
    
    private ISVNExtendedDryMergeCallback dryMergeCallback;

    public SVNExtendedDryMergeEditor(SVNExtendedMergeClient caller, ISVNExtendedDryMergeCallback dryMergeCallback, ISVNTreeConflictEventHandler treeConflictsHandler, SVNAdminArea dir, File importRoot, AbstractDiffCallback callback, SVNURL url, SVNRepository repos, long startRev, long endRev, SVNDepth stopDepth, ISVNEventHandler progressHandler, ISVNEventHandler cancelHandler) throws SVNException {
        super(caller, treeConflictsHandler, dir, importRoot, callback, url, repos, startRev, endRev, true, stopDepth, progressHandler, cancelHandler);
        this.dryMergeCallback = dryMergeCallback;
    }
    
    private ISVNExtendedDryMergeCallback getDryMergeCallback() {
        return dryMergeCallback;
    }
    
    /**
     * Asks the repository for the node kind at the editor's own target revision, and registers
     * only files. The passed revision is replaced by the editor's target revision before
     * registering. In a skipped or obstructed directory, the file is registered with the flag
     * false and the method returns before reportDeletion.
     */
    public void deleteEntry(String path, long targetRevision) throws SVNException {
        SVNNodeKind kind = repository.checkPath(path, this.targetRevision);
        SVNAdminArea parent = getAdminArea(directoryInfo.adminArea, true);
        boolean skipped = directoryInfo.skipped || directoryInfo.obstructed;

        if (kind == SVNNodeKind.FILE) {
            targetRevision = this.targetRevision;
            getDryMergeCallback().register(path, targetRevision, SVNEditorAction.DELETE, !skipped);
        }

        if (skipped) {
            return;
        }

        reportDeletion(path, kind, parent);
    }

    /**
     * The superclass runs first so that fileInfo reflects the finished file. The reported revision
     * is the larger of the target revision and the last changed revision, so a target of 100 with
     * a last change of 120 gives 120. An added file is reported as ADD, and any other as MODIFY.
     */
    public void closeFile(String path, String expectedMD5Checksum) throws SVNException {
        super.closeFile(path, expectedMD5Checksum);
        long rev = Math.max(targetRevision, lastChangedRevision);
        SVNEditorAction action = fileInfo.added ? SVNEditorAction.ADD : SVNEditorAction.MODIFY;
        boolean skipped = fileInfo.skipped || fileInfo.obstructed;
        getDryMergeCallback().register(path, rev, action, !skipped);
    }

}
