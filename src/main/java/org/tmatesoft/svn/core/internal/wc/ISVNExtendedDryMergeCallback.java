package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNException;

/**
 * Receives every file that a dry-run merge would add, change or delete.
 */
public interface ISVNExtendedDryMergeCallback {

    /**
     * @param path        path relative to the merge target
     * @param revision    revision the change comes from
     * @param action      what the merge would do to the file
     * @param applicable  false when the file would be skipped or is obstructed
     */
    void register(String path, long revision, SVNEditorAction action, boolean applicable) throws SVNException;

}
