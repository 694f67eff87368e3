/*
 * Records what an update from the repository would change without touching the working copy.
 * Deletions, added or replaced files, and text or property changes become SVNRemoteStatus objects
 * kept in a map by editor path, with "" for the root. Once the edit has finished, report passes
 * every collected status to a handler, in HashMap order, which is not fixed. closeEdit returns
 * commit info carrying the revision received in targetRevision.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNStatusType;

class SVNRemoteStatusEditor implements ISVNEditor {

    private File rootDir;
    /**
     * Keyed by the path as the editor passes it; each item's File is made by resolving that path
     * against rootDir.
     */
    private Map statuses;
    private long revision;
    
    public SVNRemoteStatusEditor(File rootDir) {
        this.rootDir = rootDir;
        this.statuses = new HashMap();
    }

    public void targetRevision(long revision) throws SVNException {
        this.revision = revision;
    }


    public void openRoot(long revision) throws SVNException {
    }


    public void deleteEntry(String path, long revision) throws SVNException {
        // A deletion records no property change and no remaining node kind.
        setStatus(path, SVNStatusType.STATUS_DELETED, SVNStatusType.STATUS_NONE, SVNNodeKind.NONE);
    }


    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        // Example: deleteEntry("a.txt") followed by addFile("a.txt") finds the DELETED status and
        // turns it into REPLACED.
        SVNRemoteStatus status = findStatus(path);
        if (status != null && status.getRemoteContentsStatus() == SVNStatusType.STATUS_DELETED) {
            setStatus(path, SVNStatusType.STATUS_REPLACED, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE);
        } else {
            setStatus(path, SVNStatusType.STATUS_ADDED, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE);
        }
    }


    public void openFile(String path, long revision) throws SVNException {
    }


    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        // Only regular properties count; entry and working-copy properties are ignored.
        if (!SVNProperty.isRegularProperty(propertyName)) {
            return;
        }
        SVNRemoteStatus status = findStatus(path);
        // New or replaced files get NORMAL properties, while others get MODIFIED; the null
        // contents status keeps whatever was recorded. Example: openFile("b") followed by a
        // property change creates a status with null contents and MODIFIED properties.
        if (status != null && (status.getRemoteContentsStatus() == SVNStatusType.STATUS_ADDED || 
                status.getRemoteContentsStatus() == SVNStatusType.STATUS_REPLACED)) {
            setStatus(path, null, SVNStatusType.STATUS_NORMAL, SVNNodeKind.FILE);
        } else {
            setStatus(path, null, SVNStatusType.STATUS_MODIFIED, SVNNodeKind.FILE);
        }
    }


    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        SVNRemoteStatus status = findStatus(path);
        // Text for a new or replaced file is already covered by its ADDED or REPLACED status, so
        // only other files are marked MODIFIED; the null property status keeps any earlier value.
        if (status == null || (status.getRemoteContentsStatus() != SVNStatusType.STATUS_ADDED && 
                status.getRemoteContentsStatus() != SVNStatusType.STATUS_REPLACED)) {
            setStatus(path, SVNStatusType.STATUS_MODIFIED, null, SVNNodeKind.FILE);
        }
    }


    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        return null;
    }


    public void textDeltaEnd(String path) throws SVNException {
    }


    public void closeFile(String path, String textChecksum) throws SVNException {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    }


    public void openDir(String path, long revision) throws SVNException {
    }


    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        if (SVNProperty.isRegularProperty(name)) {
            // No path is passed, so a directory property change is always recorded on the root
            // entry "" with kind DIR, and its contents status is set to NONE.
            setStatus(null, SVNStatusType.STATUS_NONE, SVNStatusType.STATUS_MODIFIED, SVNNodeKind.DIR);
        }        
    }


    public void closeDir() throws SVNException {
    }

    public void absentFile(String path) throws SVNException {
    }

    public void absentDir(String path) throws SVNException {
    }


    public SVNCommitInfo closeEdit() throws SVNException {
        return new SVNCommitInfo(revision, null, null);
    }


    public void abortEdit() throws SVNException {
    }
    
    /**
     * Call only after the edit has completed; cancellation is checked before each status is handed
     * over.
     */
    public void report(ISVNRemoteStatusHandler statusHandler, ISVNEventHandler eventHandler) throws SVNException {
        for (Iterator statusesIter = statuses.values().iterator(); statusesIter
                .hasNext();) {
            eventHandler.checkCancelled();
            SVNRemoteStatus remoteStatus = (SVNRemoteStatus) statusesIter.next();
            statusHandler.handleStatus(remoteStatus);
        }
    }
    
    private SVNRemoteStatus findStatus(String path) {
        return (SVNRemoteStatus) statuses.get(path);
    }
    
    private void setStatus(String fullPath, SVNStatusType contentsStatus, SVNStatusType propertiesStatus, SVNNodeKind kind) {
        // A null path stands for rootDir itself and is stored under "".
        File file = fullPath == null ? rootDir : new File(rootDir, fullPath);
        String path = fullPath == null ? "" : fullPath;
        // The first call for a path creates its status; later calls merge through update, which
        // keeps any field whose new value is null.
        if (!statuses.containsKey(path)) {
            SVNRemoteStatus status = new SVNRemoteStatus(file, contentsStatus, propertiesStatus, kind, null);
            statuses.put(path, status);
        } else {
            SVNRemoteStatus status = (SVNRemoteStatus) statuses.get(path);
            status.update(contentsStatus, propertiesStatus, kind);
        }
    }
}
