package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;

/**
 * Source of the delta processors that a merge editor applies text deltas with.
 */
interface ISVNDeltaProcessorPool {

    /**
     * The merge editor asks for a new processor each time it applies a text delta.
     */
    SVNDeltaProcessor createDeltaProcessor();

}
