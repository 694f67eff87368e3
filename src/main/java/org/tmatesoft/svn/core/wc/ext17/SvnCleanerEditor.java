/*
 * Receives an editor drive and turns it into one PathHandler callback per closed file and
 * directory, with the path joined to rootPath, the node kind, the text checksum and the properties
 * collected. Directory state lives on a stack pushed by openRoot, addDir and openDir and popped by
 * closeDir, while a single file baton holds the file opened last until closeFile. Deletions,
 * absent entries and text deltas are accepted but only checked for cancellation. Every call first
 * consults the optional canceller.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.OutputStream;
import java.util.Stack;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class SvnCleanerEditor implements ISVNEditor {

    private final ISVNCanceller canceller;
    private Baton fileBaton;
    /**
     * One Baton per open directory; the top one receives directory property changes, so opens and
     * closes must nest.
     */
    private final Stack dirBatons;
    private final PathHandler pathHandler;
    private final String rootPath;
    /**
     * Starts true and turns false for the rest of the drive once svn:BOGOSITY arrives; it is never
     * reset.
     */
    private boolean propertiesAvailable;

    public SvnCleanerEditor(ISVNCanceller canceller, PathHandler pathHandler, String rootPath) {
        super();
        this.canceller = canceller;
        this.pathHandler = pathHandler;
        this.rootPath = rootPath;
        this.fileBaton = null;
        this.dirBatons = new Stack();
        this.propertiesAvailable = true;
    }

    private void checkCancelled() throws SVNCancelException {
        if (canceller != null) {
            canceller.checkCancelled();
        }
    }

    /**
     * A null handler leaves only cancellation checks; the flag passed is the editor-wide value at
     * call time, so nodes reported before svn:BOGOSITY arrived still got true.
     */
    private void notifyPathHandler(Baton baton, SVNNodeKind nodeKind) throws SVNException {
        if (pathHandler != null) {
            final String path = SVNPathUtil.append(rootPath, baton.path);
            pathHandler.handlePath(path, nodeKind, baton.checksum, baton.properties, arePropertiesAvailable());
        }
    }

    public void targetRevision(long revision) throws SVNException {
        checkCancelled();
    }

    public void openRoot(long revision) throws SVNException {
        checkCancelled();
        dirBatons.push(new Baton(""));
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        checkCancelled();
    }

    public void absentDir(String path) throws SVNException {
        checkCancelled();
    }

    public void absentFile(String path) throws SVNException {
        checkCancelled();
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        checkCancelled();
        dirBatons.push(new Baton(path));
    }

    public void openDir(String path, long revision) throws SVNException {
        checkCancelled();
        dirBatons.push(new Baton(path));
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        checkCancelled();
        if (!handleSpecialProperty(name, value)) {
            ((Baton) dirBatons.peek()).properties.put(name, value);
        }
    }

    public void closeDir() throws SVNException {
        checkCancelled();
        // Files and subdirectories close before their parent, so a directory is reported after
        // everything inside it, with the properties gathered since it was opened.
        notifyPathHandler((Baton) dirBatons.pop(), SVNNodeKind.DIR);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        checkCancelled();
        // Only one file is tracked; opening a second before closing the first replaces the baton
        // and drops the first one's properties.
        fileBaton = new Baton(path);
    }

    public void openFile(String path, long revision) throws SVNException {
        checkCancelled();
        fileBaton = new Baton(path);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        checkCancelled();
        if (!handleSpecialProperty(name, value)) {
            fileBaton.properties.put(name, value);
        }
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        checkCancelled();
        // The checksum comes only from closeFile; textDeltaChunk returns no stream, so file
        // content is never read here.
        fileBaton.checksum = textChecksum;
        notifyPathHandler(fileBaton, SVNNodeKind.FILE);
        fileBaton = null;
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        checkCancelled();
        return null;
    }

    public void abortEdit() throws SVNException {
        checkCancelled();
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        checkCancelled();
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        checkCancelled();
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
        checkCancelled();
    }

    private boolean handleSpecialProperty(String name, SVNPropertyValue value) {
        // svn:BOGOSITY is not stored among the node's properties; it only flips
        // propertiesAvailable.
        if ("svn:BOGOSITY".equals(name)) {
            propertiesAvailable = false;
            return true;
        }
        return false;
    }

    public boolean arePropertiesAvailable() {
        return propertiesAvailable;
    }

    private static class Baton {

        private Baton(String path) {
            this.path = path;
            this.properties = new SVNProperties();
        }

        private String path;
        private SVNProperties properties;
        private String checksum;
    }

    public interface PathHandler {
        void handlePath(String path, SVNNodeKind nodeKind, String checksum, SVNProperties properties, boolean propertiesAvailable) throws SVNException;
    }

}
