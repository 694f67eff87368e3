package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.admin.ISVNEntryHandler;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Merge client for old-format (1.6) working copies whose merges run through the extended merge
 * editors.
 */
public class SVNExtendedMergeClient extends SVNDiffClient16 {

    private ISVNTreeConflictEventHandler treeConflictHandler;
    private ISVNTreeConflictChecker treeConflictChecker;
    private ISVNExtendedDryMergeCallback dryMergeCallback;
    private ISVNExtendedMergeCallback extendedMergeCallback;
    private ISVNExtendedMergeEventHandler extendedMergeEventHandler;
    private SVNTargetFilterMergeCallback mergeCallback;
    private SVNEventHandlerAdapter eventAdapter;

    public SVNExtendedMergeClient(ISVNAuthenticationManager authManager, ISVNOptions options) {
        super(authManager, options);
    }

    /**
     * The handler is told of every path that a merge finds clean or in a tree conflict.
     */
    public void setTreeConflictHandler(ISVNTreeConflictEventHandler treeConflictHandler) {
        this.treeConflictHandler = treeConflictHandler;
    }

    /**
     * With a callback, each change of a merge goes to the paths that the callback names for it.
     */
    public void setExtendedMergeCallback(ISVNExtendedMergeCallback extendedMergeCallback) {
        this.extendedMergeCallback = extendedMergeCallback;
    }

    /**
     * The handler receives one extended event for each path that a merge with an extended
     * callback changes.
     */
    public void setExtendedMergeEventHandler(ISVNExtendedMergeEventHandler extendedMergeEventHandler) {
        this.extendedMergeEventHandler = extendedMergeEventHandler;
    }

    ISVNTreeConflictChecker getTreeConflictChecker() {
        return treeConflictChecker;
    }

    ISVNExtendedMergeCallback getMergeCallback() {
        // Returns the depth filter around the caller's callback, not the callback itself. It is
        // set only while an extended merge pass runs and is null otherwise.
        return mergeCallback;
    }

    SVNEventHandlerAdapter getEventAdapter() {
        return eventAdapter;
    }

    /**
     * Merges targetURL@targetRevision to sourceURL@sourcePegRevision into wcTarget as a dry run,
     * registering each file that the merge would add, change or delete with callback.
     */
    public void doDryMerge(File wcTarget, SVNExtendedDryMergeDescription description, ISVNExtendedDryMergeCallback callback) throws SVNException {
        // The dry-run callback and checker live only for this call; the finally clears them so a
        // later merge is not treated as a dry run.
        dryMergeCallback = callback;
        treeConflictChecker = description.getTreeConflictChecker();
        try {
            // The target URL is the merge's left side and the source URL its right.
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
        // A reused editor only gets the new revisions; its type and handlers stay as they were.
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

    /**
     * With an extended callback, the merge pass (not the record-only ones) first checks the
     * working copy, then runs with the callback filtered to the merge's depth and with its events
     * routed through an SVNEventHandlerAdapter.
     */
    protected void doMerge(Map resultCatalog, List mergeSources, File target, SVNEntry targetEntry, SVNAdminArea adminArea,
            boolean sourcesAncestral, boolean sourcesRelated, boolean sameRepository, boolean ignoreAncestry, boolean force,
            boolean dryRun, boolean recordOnly, boolean squelchMergeInfoNotifications, SVNDepth depth) throws SVNException {
        // Record-only passes and merges without a callback go straight to the base merge, with no
        // check and no adapter.
        if (extendedMergeCallback == null || recordOnly) {
            super.doMerge(resultCatalog, mergeSources, target, targetEntry, adminArea, sourcesAncestral, sourcesRelated, sameRepository,
                    ignoreAncestry, force, dryRun, recordOnly, squelchMergeInfoNotifications, depth);
            return;
        }
        // Checked before anything changes, so a mixed-revision or switched working copy fails the
        // merge with nothing done.
        checkWorkingCopy(target, depth);
        MergeSource first = (MergeSource) mergeSources.get(0);
        MergeSource last = (MergeSource) mergeSources.get(mergeSources.size() - 1);
        mergeCallback = new SVNTargetFilterMergeCallback(myWCAccess, target, extendedMergeCallback, depth);
        // With several sources, the callback spans from the first source's start to the last
        // source's end.
        mergeCallback.initialize(first.getURL1(), first.getRevision1(), last.getURL2(), last.getRevision2());
        // The current handler is saved so the finally can restore it.
        ISVNEventHandler eventHandler = getEventDispatcher();
        eventAdapter = SVNEventHandlerAdapter.wrap(eventHandler, extendedMergeEventHandler);
        setEventHandler(eventAdapter);
        try {
            super.doMerge(resultCatalog, mergeSources, target, targetEntry, adminArea, sourcesAncestral, sourcesRelated, sameRepository,
                    ignoreAncestry, force, dryRun, recordOnly, squelchMergeInfoNotifications, depth);
        } finally {
            // Restored and cleared even on failure, so a later merge without a callback sees none
            // of this state.
            setEventHandler(eventHandler);
            mergeCallback = null;
            eventAdapter = null;
        }
    }

    /**
     * Tells the extended callback of each revision range before it is merged.
     */
    public ISVNReusableEditor driveMergeReportEditor(File targetWCPath, SVNURL url1, long revision1, SVNURL url2, long revision2,
            List childrenWithMergeInfo, boolean isRollBack, SVNDepth depth, SVNAdminArea adminArea, SVNMergeCallback mergeCallback,
            ISVNReusableEditor editor) throws SVNException {
        // Set only during an extended merge pass; otherwise ranges go straight to the base drive.
        if (this.mergeCallback != null) {
            this.mergeCallback.startRange(new SVNRevisionRange(SVNRevision.create(revision1), SVNRevision.create(revision2)));
        }
        return super.driveMergeReportEditor(targetWCPath, url1, revision1, url2, revision2, childrenWithMergeInfo, isRollBack, depth,
                adminArea, mergeCallback, editor);
    }

    /**
     * Refuses a working copy whose entries have different revisions or that has a switched entry.
     * Added, deleted and absent entries have no revision of their own, and a subdirectory is
     * judged by its own this-dir entry, so those are passed over.
     */
    private void checkWorkingCopy(final File target, SVNDepth depth) throws SVNException {
        // -1 means no revision seen yet; the first entry counted sets the revision all others must
        // match.
        final long[] revision = {-1};
        myWCAccess.walkEntries(target, new ISVNEntryHandler() {
            public void handleEntry(File path, SVNEntry entry) throws SVNException {
                if (entry.isScheduledForAddition() || entry.isDeleted() || entry.isAbsent() || (entry.isDirectory() && !entry.isThisDir())) {
                    return;
                }
                if (revision[0] < 0) {
                    revision[0] = entry.getRevision();
                } else if (revision[0] != entry.getRevision()) {
                    SVNErrorManager.error(SVNErrorMessage.create(SVNExtendedMergeErrorCode.EXT_MERGE_WC_MIXED_REV,
                            "Working copy ''{0}'' contains entries with different revisions", target), SVNLogType.WC);
                }
                // The target itself has no parent to compare with. A child's URL must be its
                // parent's URL plus its encoded name; for example, parent .../trunk and name "a b"
                // require .../trunk/a%20b.
                SVNEntry parent = path.equals(target) ? null : myWCAccess.getEntry(path.getParentFile(), false);
                if (parent != null && !SVNPathUtil.append(parent.getURL(), SVNEncodingUtil.uriEncode(path.getName())).equals(entry.getURL())) {
                    SVNErrorManager.error(SVNErrorMessage.create(SVNExtendedMergeErrorCode.EXT_MERGE_WC_SWITCHED_ENTRY,
                            "Working copy entry ''{0}'' is switched", path), SVNLogType.WC);
                }
            }

            public void handleError(File path, SVNErrorMessage error) throws SVNException {
                // Any error during the walk stops the check and with it the merge.
                SVNErrorManager.error(error, SVNLogType.WC);
            }
        }, false, depth);
    }
}
