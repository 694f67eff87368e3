package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNException;

/**
 * Receives one extended event for each merge, copy or move of a file, with its final action.
 */
public interface ISVNExtendedMergeEventHandler {

    /**
     * The merge editor fires a path's event only after the change to that path is applied.
     */
    void handleEvent(SVNExtendedMergeEvent event) throws SVNException;

}
