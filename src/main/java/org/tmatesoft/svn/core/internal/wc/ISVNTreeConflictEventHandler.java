package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

/**
 * Told of each path that a merge finds in a tree conflict or finds clean.
 */
public interface ISVNTreeConflictEventHandler {

    /**
     * Declares no SVNException, so it cannot stop a merge by throwing one.
     */
    void handleTreeConflict(File path, SVNEditorAction action);

    void handleCleanPath(File path, SVNEditorAction action);

}
