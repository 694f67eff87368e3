/*
 * Sits between an update and another editor, drops any call for items outside the depth the local
 * working copy records, and forwards the rest unchanged. Local entries come from an
 * ISVNReportProvider. Each openRoot, openDir or addDir pushes a DirBaton holding the matching
 * entry, its depth and a skip flag onto dirStack, and closeDir pops it and makes the parent
 * current, so calls must nest properly. File calls consult a single currentFile baton set by
 * addFile or openFile, while targetRevision, closeEdit and abortEdit pass straight through.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.OutputStream;
import java.util.LinkedList;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

class SVNEntryDepthFilterEditor implements ISVNEditor {

    private ISVNEditor nextEditor;
    private ISVNReportProvider reportProvider;
    private DirBaton currentDir;
    private FileBaton currentFile;
    private LinkedList dirStack;
    
    public SVNEntryDepthFilterEditor(ISVNEditor nextEditor, ISVNReportProvider reportProvider) {
        this.nextEditor = nextEditor;
        this.reportProvider = reportProvider;
        this.dirStack = new LinkedList();
    }

    public void targetRevision(long revision) throws SVNException {
        nextEditor.targetRevision(revision);
    }


    public void openRoot(long revision) throws SVNException {
        // With no parent, the root baton is never marked skip, so openRoot always reaches the next
        // editor.
        currentDir = createDirBaton(null, null, false);
        if (currentDir.skip) {
            return;
        }
        nextEditor.openRoot(revision);
    }


    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        currentDir = createDirBaton(path, currentDir, true);
        if (currentDir.skip) {
            return;
        }
        nextEditor.addDir(path, copyFromPath, copyFromRevision);
    }


    public void openDir(String path, long revision) throws SVNException {
        currentDir = createDirBaton(path, currentDir, false);
        if (currentDir.skip) {
            return;
        }
        nextEditor.openDir(path, revision);
    }


    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        // Directory-level calls check only the current baton, so inside a skipped directory they
        // are dropped.
        if (currentDir.skip) {
            return;
        }
        nextEditor.changeDirProperty(name, value);
    }

    public void closeDir() throws SVNException {
        // Pops before checking skip, because skipped directories were pushed too and the stack
        // must stay balanced.
        DirBaton db = (DirBaton) dirStack.removeLast();
        if (dirStack.isEmpty()) {
            currentDir = null;
        } else {
            currentDir = (DirBaton) dirStack.getLast();
        }
        if (db.skip) {
            return;
        }
        nextEditor.closeDir();
    }


    public void absentDir(String path) throws SVNException {
        if (currentDir.skip) {
            return;
        }
        nextEditor.absentDir(path);
    }


    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        currentFile = createFileBaton(path, currentDir);
        if (currentFile.skip) {
            return;
        }
        nextEditor.addFile(path, copyFromPath, copyFromRevision);
    }


    public void openFile(String path, long revision) throws SVNException {
        currentFile = createFileBaton(path, currentDir);
        if (currentFile.skip) {
            return;
        }
        nextEditor.openFile(path, revision);
    }


    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        if (currentFile.skip) {
            return;
        }
        nextEditor.changeFileProperty(path, propertyName, propertyValue);
    }


    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        if (currentFile.skip) {
            return;
        }
        nextEditor.applyTextDelta(path, baseChecksum);
    }


    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        if (currentFile.skip) {
            // A skipped file still gets a stream, so the caller can write the window without
            // special handling.
            return SVNFileUtil.DUMMY_OUT;
        }
        return nextEditor.textDeltaChunk(path, diffWindow);
    }


    public void textDeltaEnd(String path) throws SVNException {
        if (currentFile.skip) {
            return;
        }
        nextEditor.textDeltaEnd(path);
    }


    public void closeFile(String path, String textChecksum) throws SVNException {
        if (currentFile.skip) {
            return;
        }
        nextEditor.closeFile(path, textChecksum);
    }


    public void absentFile(String path) throws SVNException {
        if (currentDir.skip) {
            return;
        }
        nextEditor.absentFile(path);
    }


    public void deleteEntry(String path, long revision) throws SVNException {
        if (currentDir.skip) {
            return;
        }
        // Below IMMEDIATES (for instance EMPTY or FILES), the directory may lack some children
        // locally, so a delete is forwarded only when a local entry of that name exists.
        if (currentDir.depth.compareTo(SVNDepth.IMMEDIATES) < 0) {
            if (findEntry(path, currentDir) == null) {
                return;
            }
        }
        nextEditor.deleteEntry(path, revision);
    }


    public SVNCommitInfo closeEdit() throws SVNException {
        return nextEditor.closeEdit();
    }


    public void abortEdit() throws SVNException {
        nextEditor.abortEdit();
    }
    
    /**
     * Matches the last path segment against the children of db's local entry; with no parent and
     * an empty or null path it returns the root entry. A directory without a local entry, such as
     * a newly added one, yields no match.
     */
    private SVNReportEntry findEntry(String path, DirBaton db) {
        if (db == null && (path == null || "".equals(path))) {
            return reportProvider.getRootEntry(); 
        }
        if (db.entry == null) {
            return null;
        }
        SVNReportEntry[] children = reportProvider.getChildren(db.entry);
        for(int i = 0; i < children.length; i++) {
            SVNReportEntry child = children[i];
            if (child.getName().equals(SVNPathUtil.tail(path))) {
                return reportProvider.getDirectoryEntry(child);
            }
        }
        return null;
    }
    
    /**
     * A file is dropped when its directory is skipped, or when that directory has depth EMPTY and
     * holds no local entry for it; under FILES or deeper, every file passes.
     */
    private FileBaton createFileBaton(String path, DirBaton db) throws SVNException {
        FileBaton file = new FileBaton();
        if (db.skip) {
            file.skip = true;
        } else if (db.depth == SVNDepth.EMPTY) {
            SVNReportEntry entry = findEntry(path, db);
            if (entry == null) {
                // no such entry, skip.
                file.skip = true;
            }
        }
        return file;
        
    }

    private DirBaton createDirBaton(String path, DirBaton parent, boolean add) throws SVNException {
        // Inside a skipped directory the same baton is pushed again instead of a new one, so each
        // nested closeDir still pops exactly one element and everything below stays skipped.
        if (parent != null && parent.skip) {
            dirStack.addLast(parent);
            return parent;
        }
        DirBaton dir = new DirBaton();
        dirStack.addLast(dir);
        SVNReportEntry entry = findEntry(path, parent);
        dir.entry = entry;
        dir.depth = entry == null ? SVNDepth.UNKNOWN : entry.getDepth();
        // Added directories have no recorded depth. Example: adding "sub" under an IMMEDIATES
        // parent gives EMPTY, while any other parent gives INFINITY.
        if (add) {
            if ("".equals(path)) {
                dir.depth = SVNDepth.INFINITY;
            } else { 
                if (parent.depth == SVNDepth.IMMEDIATES) {
                    dir.depth = SVNDepth.EMPTY;
                } else {
                    // children depth should be INF in any other case.
                    dir.depth = SVNDepth.INFINITY;
                }
            }
        }
        // Under an EMPTY or FILES parent, a directory is kept only if it exists locally. Example:
        // openDir of an unknown "sub" under a FILES parent marks it skip, and every call inside it
        // is then dropped.
        if (parent != null && (parent.depth == SVNDepth.EMPTY || parent.depth == SVNDepth.FILES)) {
            if (entry == null) {
                dir.skip = true;
            }
        }
        return dir;
    }
    
    /**
     * Per-directory state: the local entry (null when none exists), the depth used to filter
     * children, and whether calls inside are dropped.
     */
    private class DirBaton {
        SVNReportEntry entry;
        boolean skip;
        SVNDepth depth;
    }

    private class FileBaton {
        boolean skip;
    }
}
