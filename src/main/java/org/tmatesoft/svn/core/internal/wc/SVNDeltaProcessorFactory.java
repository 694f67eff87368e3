/*
 * Hands out a fresh SVNDeltaProcessor on each request; no instance is kept or reused.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;

class SVNDeltaProcessorFactory implements ISVNDeltaProcessorPool {

    public SVNDeltaProcessor createDeltaProcessor() {
        return new SVNDeltaProcessor();
    }

}
