/*
 * Turns the edit stream a server sends for a status request into per-path SVNRemoteStatus objects
 * and hands the interesting ones to an ISVNRemoteStatusHandler. Each open, add or delete call
 * records or merges a pending status in statusMap, keyed by path relative to rootFile, and the
 * parent's pending status is flushed as soon as a child is touched. closeFile flushes the file,
 * closeDir flushes everything under the closing directory, and closeEdit flushes whatever is left.
 * currentDir follows the directory being edited so that directory property changes land on the
 * right entry. Repository locks arrive as a map keyed by relative path, and each one is attached
 * to the first status created for its path.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.util.SVNLogType;

class SVNRemoteStatusEditor2 implements ISVNEditor {

    private long revision;
    /**
     * Pending statuses keyed by path relative to rootFile, with the root under ""; reportStatus
     * removes an entry as it hands it out, so each pending status is flushed at most once.
     */
    private Map statusMap;
    private ISVNRemoteStatusHandler statusHandler;
    /**
     * Directory that changeDirProperty applies to; it is set by openRoot, addDir and openDir,
     * moved to the parent by closeDir, and is null until openRoot runs.
     */
    private String currentDir;
    private File rootFile;
    /**
     * Locks keyed by relative path; addStatus removes each lock it attaches, so what remains at
     * closeEdit belongs to paths the edit never touched.
     */
    private Map locks;
    private ISVNReportProvider reportProvider;
    
    public SVNRemoteStatusEditor2(File rootFile, Map locks, ISVNRemoteStatusHandler handler, ISVNReportProvider provider) {
        statusMap = new HashMap();
        statusHandler = handler;
        this.locks = locks;
        this.rootFile = rootFile;
        this.reportProvider = provider;
    }

    public void targetRevision(long revision) throws SVNException {
        this.revision = revision;
    }

    public void openRoot(long revision) throws SVNException {
        addStatus("", SVNStatusType.STATUS_NONE, SVNStatusType.STATUS_NONE, SVNNodeKind.DIR);
        currentDir = "";
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        addStatus(path, SVNStatusType.STATUS_DELETED, SVNStatusType.STATUS_NONE, SVNNodeKind.NONE);
        // The deleted path stays pending so that a later add of the same path can turn it into a
        // replacement; only the parent is flushed here.
        reportParent(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        currentDir = path;
        addStatus(path, SVNStatusType.STATUS_ADDED, SVNStatusType.STATUS_NONE, SVNNodeKind.DIR);
        reportParent(path);
    }

    public void openDir(String path, long revision) throws SVNException {
        currentDir = path;
        addStatus(path, SVNStatusType.STATUS_NONE, SVNStatusType.STATUS_NONE, SVNNodeKind.DIR);
        reportParent(path);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        String propertyValue = value == null ? null : value.getString();
        // The directory may already have been flushed by reportParent when one of its children was
        // touched, and in that case the change is dropped.
        SVNRemoteStatus status = getStatus(currentDir);
        if (status == null) {
            return;
        }
        if (SVNProperty.COMMITTED_DATE.equals(name) && propertyValue != null) {
            status.setRemoteDate(SVNDate.parseDate(propertyValue));
        } else if (SVNProperty.COMMITTED_REVISION.equals(name) && propertyValue != null) {
            try {
                status.setRemoteRevision(Long.parseLong(propertyValue));
            }  catch (NumberFormatException nfe) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, nfe), SVNLogType.NETWORK);
            }
        } else if (SVNProperty.LAST_AUTHOR.equals(name)) {
            status.setRemoteAuthor(propertyValue);
        } else if (SVNProperty.isRegularProperty(name)) {
            // A regular property change marks properties modified, but for a directory whose
            // contents status is added it sets them to normal instead.
            addStatus(currentDir, 
                    null, 
                    status.getRemoteContentsStatus() == SVNStatusType.STATUS_ADDED ? SVNStatusType.STATUS_NORMAL : SVNStatusType.STATUS_MODIFIED, 
                    SVNNodeKind.DIR);
        }
    }

    public void closeDir() throws SVNException {
        if (currentDir == null) {
            return;
        }
        // Everything pending under the directory is flushed before the directory itself; for
        // example, closing "a" flushes "a/b" and "a/c" and then "a", and currentDir becomes "".
        reportDescendants(currentDir);
        currentDir = SVNPathUtil.removeTail(currentDir);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        reportParent(path);
        addStatus(path, SVNStatusType.STATUS_ADDED, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE);
    }

    public void openFile(String path, long revision) throws SVNException {
        reportParent(path);
        addStatus(path, SVNStatusType.STATUS_NONE, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        String propertyValue = value == null ? null : value.getString();
        SVNRemoteStatus status = getStatus(path);
        if (status == null) {
            return;
        }
        if (SVNProperty.COMMITTED_DATE.equals(name) && propertyValue != null) {
            status.setRemoteDate(SVNDate.parseDate(propertyValue));
        } else if (SVNProperty.COMMITTED_REVISION.equals(name) && propertyValue != null) {
            try {
                status.setRemoteRevision(Long.parseLong(propertyValue));
            }  catch (NumberFormatException nfe) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, nfe), SVNLogType.NETWORK);
            }
        } else if (SVNProperty.LAST_AUTHOR.equals(name)) {
            status.setRemoteAuthor(propertyValue);
        } else if (SVNProperty.isRegularProperty(name)) {
            addStatus(path, 
                    null, 
                    status.getRemoteContentsStatus() == SVNStatusType.STATUS_ADDED ? SVNStatusType.STATUS_NORMAL : SVNStatusType.STATUS_MODIFIED, 
                    SVNNodeKind.FILE);
        }
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        SVNRemoteStatus status = getStatus(path);
        if (status == null) {
            return;
        }
        // Only a file with no contents change recorded yet becomes modified; an added, deleted or
        // replaced status is left as it is.
        if (status.getRemoteContentsStatus() == null || 
            status.getRemoteContentsStatus() == SVNStatusType.STATUS_NONE) {
            addStatus(path, SVNStatusType.STATUS_MODIFIED, null, SVNNodeKind.FILE);
        }        
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        // No delta data is consumed, because applyTextDelta has already recorded the text change.
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {        
    }

    public void closeFile(String path, String checksum) throws SVNException {
        reportStatus(path);
    }

    public void absentDir(String path) throws SVNException {
    }

    public void absentFile(String path) throws SVNException {
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        // lock-only insides.
        if (!locks.isEmpty()) {
            // The loop iterates over a copy because addStatus removes each lock from locks while
            // it runs; these locked paths get no-change file statuses that reportStatus keeps only
            // because they carry a lock.
            Set lockedPaths = new HashMap(locks).keySet();
            for (Iterator paths = lockedPaths.iterator(); paths.hasNext();) {
                String path = (String) paths.next();
                addStatus(path, SVNStatusType.STATUS_NONE, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE);
            }
        }
        // Flushes everything still pending, since every path descends from the root "".
        reportDescendants("");
        return new SVNCommitInfo(revision, null, null);
    }

    public void abortEdit() throws SVNException {
    }

    private void reportParent(String path) throws SVNException {
        reportStatus(SVNPathUtil.removeTail(path));
    }
    
    /**
     * Removes the pending status for path and passes it to the handler unless its contents and
     * properties are both none or normal with no lock, or unless shouldReport rejects it.
     */
    private void reportStatus(String path) throws SVNException {
        SVNRemoteStatus status = (SVNRemoteStatus) statusMap.remove(path);
        if (status == null) {
            return;
        }

        SVNStatusType remoteContentsStatus = status.getRemoteContentsStatus();
        SVNStatusType remotePropertiesStatus = status.getRemotePropertiesStatus(); 
        if ((remoteContentsStatus == SVNStatusType.STATUS_NONE || remoteContentsStatus == SVNStatusType.STATUS_NORMAL) && 
            (remotePropertiesStatus == SVNStatusType.STATUS_NONE || remotePropertiesStatus == SVNStatusType.STATUS_NORMAL) && 
            status.getRemoteLock() == null) {
            return;
        }
        
        if (shouldReport(status)) {
            statusHandler.handleStatus(status);
        }
    }
    
    private boolean shouldReport(SVNRemoteStatus status) {
        // When there is no working entry, or the entry is marked deleted or absent, only items
        // added in the repository are reported; for example, a deleted status for a path the
        // working copy lacks is dropped.
        SVNReportEntry entry = reportProvider.findEntry(status.getFile());
        if (entry == null || entry.isDeleted() || entry.isAbsent()) {
            return status.getRemoteContentsStatus() == SVNStatusType.STATUS_ADDED;
        }
        return true;
    }

    private void reportDescendants(String path) throws SVNException {
        // The keys are copied into a list because reportStatus removes entries from statusMap
        // while this loop runs.
        for (Iterator paths = new LinkedList(statusMap.keySet()).iterator(); paths.hasNext();) {
            String p = (String) paths.next();
            if (SVNPathUtil.isAncestor(path, p)) {
                reportStatus(p);
            }
        }
        reportStatus(path);
    }
    
    /**
     * Creates the pending status the first time a path is seen and merges later calls into it; a
     * lock is taken from locks only when the status is created.
     */
    private void addStatus(String path, SVNStatusType contentsStatus, SVNStatusType propertiesStatus, SVNNodeKind remoteKind) {
        path = path == null ? "" : path;
        if (!statusMap.containsKey(path)) {
            File file = "".equals(path) ? rootFile : new File(rootFile, path);
            SVNLock lock = (SVNLock) locks.remove(path);
            SVNRemoteStatus status = new SVNRemoteStatus(file, contentsStatus, propertiesStatus, remoteKind, lock);
            statusMap.put(path, status);
        } else {
            SVNRemoteStatus status = (SVNRemoteStatus) statusMap.get(path);
            // An add that follows a pending delete of the same path becomes a replacement; for
            // example, deleteEntry("x") followed by addFile("x") yields STATUS_REPLACED.
            if (contentsStatus == SVNStatusType.STATUS_ADDED && status.getRemoteContentsStatus() == SVNStatusType.STATUS_DELETED) {
                contentsStatus = SVNStatusType.STATUS_REPLACED;
            }
            status.update(contentsStatus, propertiesStatus, remoteKind);
        }
    }
    
    private SVNRemoteStatus getStatus(String path) {
        return (SVNRemoteStatus) statusMap.get(path);
    }
}
