/*
 * Decorates another extended merge event handler with debug logging, and the wrapped handler can
 * be replaced at any time through setDelegate.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Writes each extended event to the debug log, then passes it to the delegate, if any.
 */
class SVNExtendedMergeEventLogger implements ISVNExtendedMergeEventHandler {

    private ISVNExtendedMergeEventHandler delegate;

    public SVNExtendedMergeEventLogger(ISVNExtendedMergeEventHandler delegate) {
        this.delegate = delegate;
    }

    public ISVNExtendedMergeEventHandler getDelegate() {
        return delegate;
    }

    public void setDelegate(ISVNExtendedMergeEventHandler delegate) {
        this.delegate = delegate;
    }

    public void handleEvent(SVNExtendedMergeEvent event) throws SVNException {
        // Logging comes first, so the event is still logged when the delegate then throws; that
        // SVNException leaves handleEvent unchanged.
        SVNDebugLog.getDefaultLog().log(SVNLogType.WC, "merge-ext: " + event, Level.FINE);
        if (delegate != null) {
            delegate.handleEvent(event);
        }
    }
}
