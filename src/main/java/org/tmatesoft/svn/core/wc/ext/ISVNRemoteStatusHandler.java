package org.tmatesoft.svn.core.wc.ext;

import org.tmatesoft.svn.core.SVNException;

/**
 * Callback for SVNRemoteStatus objects. handleStatus may throw SVNException.
 */
public interface ISVNRemoteStatusHandler {
    /**
     * Handles a remote status.
     * 
     * @param status
     * @throws SVNException
     */
    public void handleStatus(SVNRemoteStatus status) throws SVNException;    
}
