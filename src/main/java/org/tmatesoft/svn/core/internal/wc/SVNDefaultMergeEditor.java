/*
 * Implements the editor side of a repository diff drive for one merge range. The drive opens the
 * root, then nests openDir/addDir and closeDir calls; these push and pop a chain of directory
 * infos, and each pushed directory inherits skipping from its parent. Each file goes through
 * addFile or openFile, then applyTextDelta, textDeltaChunk and textDeltaEnd, then closeFile. Only
 * one file is open at a time, so fileInfo, lastChangedRevision and deltaProcessor are shared
 * across those calls. All base and new texts live in one temporary directory that cleanup removes.
 * Subclasses reroute changes by overriding mergeFile, deleteFile and isSkipped.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Merge editor for old-format (1.6) working copies. It turns the repository diff drive into calls
 * of the diff callback, which changes the working copy, and tells the progress handler of each
 * result as a merge does. Paths are relative to the merge target; base files come from the
 * repository at the start revision.
 */
class SVNDefaultMergeEditor implements ISVNReusableEditor {

    /**
     * Serves checkPath, getDir, getFile and info; base texts and base properties are always read
     * at targetRevision.
     */
    protected SVNRepository repository;
    /**
     * The merge's start revision, where a deleted path still exists.
     */
    protected long targetRevision;
    /**
     * The merge's end revision: the revision of added files and the revision at which a missing
     * committed revision is looked up.
     */
    protected long sourceRevision;
    /**
     * Location of the changes, the merge's second URL.
     */
    protected SVNURL url;
    protected File target;
    /**
     * The innermost directory of the drive; it is null until openRoot, and closeDir moves it back
     * to the parent.
     */
    protected SVNDirectoryInfo directoryInfo;
    /**
     * Replaced by each addFile, openFile or file deletion, so it is only valid for the file the
     * drive is on now.
     */
    protected SVNFileInfo fileInfo;
    /**
     * The current file's svn:entry:committed-rev at the source revision.
     */
    protected long lastChangedRevision;

    private SVNAdminArea adminArea;
    private AbstractDiffCallback callback;
    private boolean dryRun;
    private ISVNEventHandler progressHandler;
    private ISVNEventHandler cancelHandler;
    /**
     * Gives a fresh delta processor for each text delta; deltaProcessor holds the current one from
     * applyTextDelta until textDeltaEnd.
     */
    private ISVNDeltaProcessorPool deltaProcessorPool;
    private SVNDeltaProcessor deltaProcessor;
    /**
     * Created by the first createTempFile and removed, with every file in it, by cleanup.
     */
    private File tempDirectory;

    public SVNDefaultMergeEditor(SVNAdminArea adminArea, File target, AbstractDiffCallback callback, SVNURL url, SVNRepository repository,
            long revision1, long revision2, boolean dryRun, ISVNEventHandler progressHandler, ISVNEventHandler cancelHandler) {
        this.adminArea = adminArea;
        this.target = target;
        this.callback = callback;
        this.url = url;
        this.repository = repository;
        this.dryRun = dryRun;
        this.progressHandler = progressHandler;
        this.cancelHandler = cancelHandler;
        this.deltaProcessorPool = new SVNDeltaProcessorFactory();
        reset(revision1, revision2);
    }

    /**
     * Reusing the editor for another range only changes these two revisions; temporary files stay
     * until cleanup. For example, with range 5:10, bases are read at r5 and added files are
     * reported at r10.
     */
    public void reset(long revision1, long revision2) {
        targetRevision = revision1;
        sourceRevision = revision2;
    }

    public void cleanup() throws SVNException {
        if (tempDirectory != null) {
            SVNFileUtil.deleteAll(tempDirectory, true);
            // Clearing the field makes a later createTempFile start a new directory, and a second
            // cleanup does nothing.
            tempDirectory = null;
        }
    }

    /**
     * Ignored: the revisions come from the constructor or reset.
     */
    public void targetRevision(long revision) throws SVNException {
    }

    public void openRoot(long revision) throws SVNException {
        // The root has no parent, so it never inherits a skip, and it works in the editor's own
        // admin area.
        directoryInfo = new SVNDirectoryInfo(null, "", false);
        directoryInfo.adminArea = adminArea;
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        checkCancelled();
        // The kind is asked at the start revision, because the deleted path no longer exists at
        // the end revision.
        SVNNodeKind kind = repository.checkPath(path, targetRevision);
        // The lenient lookup gives null when the parent's area was deleted or closed earlier in
        // the merge, and reportDeletion turns that into a skip.
        SVNAdminArea parent = getAdminArea(directoryInfo.adminArea, true);
        // Deletions under a skipped or obstructed directory are dropped without any event.
        if (directoryInfo.skipped || directoryInfo.obstructed) {
            return;
        }
        reportDeletion(path, kind, parent);
    }

    /**
     * Deletes the path from the working copy through the callback; a parent that is no longer
     * versioned gives a skip.
     */
    protected void reportDeletion(String path, SVNNodeKind kind, SVNAdminArea parentArea) throws SVNException {
        if (parentArea == null) {
            // A path whose parent is not versioned is reported with MISSING contents.
            notify(path, kind, SVNEventAction.SKIP, SVNEventAction.UPDATE_DELETE, SVNStatusType.MISSING, SVNStatusType.UNKNOWN);
        } else if (kind == SVNNodeKind.FILE) {
            // The base text and properties at the start revision are loaded, so the callback can
            // compare the working file with them before deleting.
            fileInfo = new SVNFileInfo(path, false);
            loadBaseFile(fileInfo);
            deleteFile(path);
        } else if (kind == SVNNodeKind.DIR && !isSkipped(path, kind, SVNEventAction.UPDATE_DELETE)) {
            // The callback sets this one-element array to report a tree conflict.
            boolean[] conflicted = {false};
            SVNStatusType status = callback.directoryDeleted(path, conflicted);
            notify(path, kind, getAction(SVNEventAction.UPDATE_DELETE, status, conflicted[0]), SVNEventAction.UPDATE_DELETE, status, SVNStatusType.UNKNOWN);
        }
    }

    /**
     * Deletes the working file at path, whose base the current file info holds.
     */
    protected void deleteFile(String path) throws SVNException {
        if (isSkipped(path, SVNNodeKind.FILE, SVNEventAction.UPDATE_DELETE)) {
            fileInfo.skipped = true;
            return;
        }
        boolean[] conflicted = {false};
        String mimeType = fileInfo.baseProperties.getStringValue(SVNProperty.MIME_TYPE);
        SVNStatusType status = callback.fileDeleted(path, fileInfo.baseFile, null, mimeType, null, fileInfo.baseProperties, conflicted);
        fileInfo.obstructed = status == SVNStatusType.OBSTRUCTED;
        notify(path, SVNNodeKind.FILE, getAction(SVNEventAction.UPDATE_DELETE, status, conflicted[0]), SVNEventAction.UPDATE_DELETE, status, SVNStatusType.UNKNOWN);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        checkCancelled();
        // The new info links to the current one as its parent, so closeDir can return to it.
        directoryInfo = new SVNDirectoryInfo(directoryInfo, path, true);
        if (directoryInfo.skipped || isSkipped(path, SVNNodeKind.DIR, SVNEventAction.UPDATE_ADD)) {
            directoryInfo.skipped = true;
            return;
        }
        boolean[] conflicted = {false};
        SVNStatusType status = callback.directoryAdded(path, sourceRevision, conflicted);
        directoryInfo.obstructed = status == SVNStatusType.OBSTRUCTED;
        // A conflicted or missing directory is marked skipped, so every file and subdirectory
        // under it is skipped too.
        directoryInfo.skipped = conflicted[0] || status == SVNStatusType.MISSING;
        // A dry run creates no directory, so its admin area stays null.
        if (!dryRun) {
            directoryInfo.adminArea = retrieve(path);
        }
        notify(path, SVNNodeKind.DIR, getAction(SVNEventAction.UPDATE_ADD, status, conflicted[0]), SVNEventAction.UPDATE_ADD, status, SVNStatusType.UNKNOWN);
    }

    public void openDir(String path, long revision) throws SVNException {
        checkCancelled();
        directoryInfo = new SVNDirectoryInfo(directoryInfo, path, false);
        if (directoryInfo.skipped || isSkipped(path, SVNNodeKind.DIR, SVNEventAction.UPDATE_UPDATE)) {
            directoryInfo.skipped = true;
            return;
        }
        // A directory that is not versioned or not open in the access gives null here; it is then
        // skipped with a MISSING event.
        directoryInfo.adminArea = retrieve(path);
        boolean[] conflicted = {false};
        callback.directoryOpened(path, revision, conflicted);
        // An opened directory with no problem gives no event here; its property changes are
        // reported in closeDir.
        if (directoryInfo.adminArea == null || conflicted[0]) {
            directoryInfo.skipped = true;
            notify(path, SVNNodeKind.DIR, getAction(SVNEventAction.UPDATE_UPDATE, SVNStatusType.MISSING, conflicted[0]), SVNEventAction.UPDATE_UPDATE,
                    SVNStatusType.MISSING, SVNStatusType.UNKNOWN);
        }
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        // Only regular properties are gathered; entry and working copy properties in the drive are
        // dropped.
        if (SVNProperty.isRegularProperty(name)) {
            directoryInfo.propertyDiff.put(name, value);
        }
    }

    /**
     * Merges the directory's property changes, then returns to the parent directory.
     */
    public void closeDir() throws SVNException {
        SVNDirectoryInfo info = directoryInfo;
        // The parent is restored before the skip check, so the drive's nesting stays matched even
        // for skipped directories.
        directoryInfo = info.parent;
        if (info.skipped || info.obstructed) {
            return;
        }
        boolean[] conflicted = {false};
        if (!info.propertyDiff.isEmpty()) {
            SVNProperties baseProperties = new SVNProperties();
            if (!info.added) {
                // An added directory has no base, so its base properties stay empty.
                repository.getDir(info.path, targetRevision, baseProperties, (Collection) null);
            }
            SVNStatusType status = callback.propertiesChanged(info.path, baseProperties.getRegularProperties(), info.propertyDiff, conflicted);
            // An event is sent only for a change, merge or conflict; its contents status is
            // INAPPLICABLE because only properties moved.
            if (conflicted[0] || isChanged(status)) {
                notify(info.path, SVNNodeKind.DIR, getAction(SVNEventAction.UPDATE_UPDATE, status, conflicted[0]), SVNEventAction.UPDATE_UPDATE,
                        SVNStatusType.INAPPLICABLE, status);
            }
        }
        // This runs even when there were no property changes, but never for skipped or obstructed
        // directories.
        callback.directoryClosed(info.path, conflicted);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        checkCancelled();
        fileInfo = new SVNFileInfo(path, true);
        // The value -1 means the drive has not sent the committed revision yet, so closeFile will
        // fetch it.
        lastChangedRevision = -1;
        fileInfo.skipped = directoryInfo.skipped || directoryInfo.obstructed;
        if (!fileInfo.skipped) {
            // An added file has no base at the start revision, so its delta is applied against an
            // empty temporary file.
            fileInfo.baseFile = createTempFile();
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        checkCancelled();
        fileInfo = new SVNFileInfo(path, false);
        lastChangedRevision = -1;
        fileInfo.skipped = directoryInfo.skipped || directoryInfo.obstructed;
        if (!fileInfo.skipped) {
            loadBaseFile(fileInfo);
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        // A null value means the property was removed and is ignored; otherwise the committed
        // revision is parsed as a decimal number.
        if (SVNProperty.COMMITTED_REVISION.equals(name) && value != null) {
            lastChangedRevision = Long.parseLong(value.getString());
        } else if (SVNProperty.isRegularProperty(name)) {
            fileInfo.propertyDiff.put(name, value);
        }
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        if (fileInfo.skipped) {
            return;
        }
        // The new text goes to its own temporary file, so the base file stays intact for the
        // callback.
        fileInfo.file = createTempFile();
        deltaProcessor = deltaProcessorPool.createDeltaProcessor();
        deltaProcessor.applyTextDelta(fileInfo.baseFile, fileInfo.file, false);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        if (fileInfo.skipped) {
            // Window data of a skipped file is written to a stream that discards it.
            return SVNFileUtil.DUMMY_OUT;
        }
        return deltaProcessor.textDeltaChunk(diffWindow);
    }

    public void textDeltaEnd(String path) throws SVNException {
        if (!fileInfo.skipped) {
            deltaProcessor.textDeltaEnd();
        }
    }

    /**
     * Merges the file unless it is skipped. The drive of a merge may leave out the committed
     * revision, which is then read from the repository at the merge's second URL.
     */
    public void closeFile(String path, String textChecksum) throws SVNException {
        // The lookup runs before the skip check, so lastChangedRevision is set even for skipped
        // files.
        if (lastChangedRevision < 0) {
            // The repository root path is cut from the URL's path; with root /repos, URL
            // /repos/trunk and path a/b.txt, the info call asks for /trunk/a/b.txt.
            String urlPath = url.getPath().substring(repository.getRepositoryRoot(true).getPath().length());
            lastChangedRevision = repository.info(SVNPathUtil.getAbsolutePath(SVNPathUtil.append(urlPath, path)), sourceRevision).getRevision();
        }
        if (fileInfo.skipped) {
            return;
        }
        // Without a text delta, for example on a properties-only change, the new text is the base
        // itself.
        if (fileInfo.file == null) {
            fileInfo.file = fileInfo.baseFile;
        }
        mergeFile(path);
    }

    /**
     * Applies the current file's change to the working file at path.
     */
    protected void mergeFile(String path) throws SVNException {
        if (isSkipped(path, SVNNodeKind.FILE, fileInfo.added ? SVNEventAction.UPDATE_ADD : SVNEventAction.UPDATE_UPDATE)) {
            fileInfo.skipped = true;
            return;
        }
        boolean[] conflicted = {false};
        String mimeType1 = fileInfo.baseProperties.getStringValue(SVNProperty.MIME_TYPE);
        // The new MIME type is taken from the property changes when they name the property;
        // otherwise it is the base's.
        String mimeType2 = fileInfo.propertyDiff.containsName(SVNProperty.MIME_TYPE) ? fileInfo.propertyDiff.getStringValue(SVNProperty.MIME_TYPE) : mimeType1;
        SVNStatusType[] status;
        SVNEventAction expectedAction;
        if (fileInfo.added) {
            expectedAction = SVNEventAction.UPDATE_ADD;
            // An added file's base is the empty temporary file, so 0 is passed as its start
            // revision.
            status = callback.fileAdded(path, fileInfo.baseFile, fileInfo.file, 0, sourceRevision, mimeType1, mimeType2,
                    fileInfo.propertyDiff, fileInfo.baseProperties, conflicted);
        } else {
            expectedAction = SVNEventAction.UPDATE_UPDATE;
            status = callback.fileChanged(path, fileInfo.baseFile, fileInfo.file, targetRevision, sourceRevision, mimeType1, mimeType2,
                    fileInfo.propertyDiff, fileInfo.baseProperties, conflicted);
        }
        fileInfo.obstructed = status[0] == SVNStatusType.OBSTRUCTED;
        // A conflict or a MISSING status marks the file skipped, in the same way as for
        // directories.
        fileInfo.skipped = conflicted[0] || status[0] == SVNStatusType.MISSING;
        SVNEventAction action = getAction(expectedAction, status[0], conflicted[0]);
        // A plain update that changed neither contents nor properties gives no event; for example,
        // UNCHANGED and UNCHANGED are dropped, while MERGED contents are reported.
        if (action == SVNEventAction.UPDATE_UPDATE && !isChanged(status[0]) && !isChanged(status[1])) {
            return;
        }
        notify(path, SVNNodeKind.FILE, action, expectedAction, status[0], status[1]);
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        // A merge makes no commit, so no commit info is returned.
        return null;
    }

    public void abortEdit() throws SVNException {
    }

    public void absentDir(String path) throws SVNException {
    }

    public void absentFile(String path) throws SVNException {
    }

    /**
     * Looks the area up again in the working copy access, since the merge may have deleted or
     * closed its directory; a lenient call gives null where a strict one fails.
     */
    protected SVNAdminArea getAdminArea(SVNAdminArea area, boolean lenient) throws SVNException {
        if (area == null) {
            return null;
        }
        try {
            // The area is looked up by its root directory, so a stale object yields the area the
            // access holds now.
            return adminArea.getWCAccess().retrieve(area.getRoot());
        } catch (SVNException e) {
            if (lenient) {
                return null;
            }
            throw e;
        }
    }

    /**
     * True when the path is to be left alone; the caller then marks it skipped. Nothing is skipped
     * here.
     */
    protected boolean isSkipped(String path, SVNNodeKind kind, SVNEventAction expectedAction) throws SVNException {
        return false;
    }

    protected void notify(String path, SVNNodeKind kind, SVNEventAction action, SVNEventAction expectedAction,
            SVNStatusType contentsStatus, SVNStatusType propertiesStatus) throws SVNException {
        if (progressHandler != null) {
            // The event path is the absolute path under the merge target; it has no revision, and
            // locks do not apply.
            SVNEvent event = SVNEventFactory.createSVNEvent(new File(target, path), kind, null, SVNRepository.INVALID_REVISION,
                    contentsStatus, propertiesStatus, SVNStatusType.LOCK_INAPPLICABLE, action, expectedAction, null, null);
            progressHandler.handleEvent(event, ISVNEventHandler.UNKNOWN);
        }
    }

    /**
     * A conflict takes precedence over a skip: a conflicted path with MISSING status gives
     * TREE_CONFLICT, not SKIP.
     */
    private static SVNEventAction getAction(SVNEventAction expectedAction, SVNStatusType status, boolean conflicted) {
        if (conflicted) {
            return SVNEventAction.TREE_CONFLICT;
        } else if (status == SVNStatusType.MISSING || status == SVNStatusType.OBSTRUCTED) {
            return SVNEventAction.SKIP;
        }
        return expectedAction;
    }

    private static boolean isChanged(SVNStatusType status) {
        // CONFLICTED counts as a change, so a text or property conflict is always reported.
        return status == SVNStatusType.CHANGED || status == SVNStatusType.MERGED || status == SVNStatusType.CONFLICTED;
    }

    /**
     * Any lookup failure gives null, which the callers treat as not versioned.
     */
    private SVNAdminArea retrieve(String path) {
        try {
            return adminArea.getWCAccess().retrieve(new File(target, path));
        } catch (SVNException e) {
            return null;
        }
    }

    /**
     * The base text at the start revision is streamed into a fresh temporary file; the stream is
     * closed even when the fetch fails.
     */
    private void loadBaseFile(SVNFileInfo info) throws SVNException {
        info.baseFile = createTempFile();
        OutputStream os = SVNFileUtil.openFileForWriting(info.baseFile);
        SVNProperties properties = new SVNProperties();
        try {
            repository.getFile(info.path, targetRevision, properties, os);
        } finally {
            SVNFileUtil.closeFile(os);
        }
        // Only regular properties become the base, to match the property changes gathered by
        // changeFileProperty.
        info.baseProperties = properties.getRegularProperties();
    }

    private File createTempFile() throws SVNException {
        if (tempDirectory == null) {
            tempDirectory = SVNFileUtil.createTempDirectory("merge");
        }
        // Every file gets a unique name in the shared directory, so no base or new text overwrites
        // another.
        return SVNFileUtil.createUniqueFile(tempDirectory, "merge", ".tmp", true);
    }

    private void checkCancelled() throws SVNException {
        // Without a cancel handler, the drive cannot be cancelled.
        if (cancelHandler != null) {
            cancelHandler.checkCancelled();
        }
    }

    /**
     * State of one directory of the drive; a directory under a skipped or obstructed one is
     * skipped too.
     */
    protected static class SVNDirectoryInfo {
        protected SVNDirectoryInfo parent;
        protected String path;
        protected boolean added;
        protected SVNAdminArea adminArea;
        protected boolean skipped;
        protected boolean obstructed;
        /**
         * Gathered by changeDirProperty and merged in closeDir.
         */
        protected SVNProperties propertyDiff = new SVNProperties();

        protected SVNDirectoryInfo(SVNDirectoryInfo parent, String path, boolean added) {
            this.parent = parent;
            this.path = path;
            this.added = added;
            // Only the root has no parent, so it is the one directory that cannot inherit a skip.
            this.skipped = parent != null && (parent.skipped || parent.obstructed);
        }
    }

    /**
     * State of the file being merged: its base at the start revision and its new text.
     */
    protected static class SVNFileInfo {
        protected String path;
        protected boolean added;
        protected boolean skipped;
        protected boolean obstructed;
        protected File baseFile;
        /**
         * It stays null until a text delta arrives; closeFile then uses baseFile in its place.
         */
        protected File file;
        protected SVNProperties baseProperties = new SVNProperties();
        protected SVNProperties propertyDiff = new SVNProperties();

        protected SVNFileInfo(String path, boolean added) {
            this.path = path;
            this.added = added;
        }
    }
}
