package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;

/**
 * Tells whether a working copy path lies inside a tree conflict.
 */
public interface ISVNTreeConflictChecker {

    /**
     * Only a TREE_CONFLICT result makes the extended merge editor skip the path.
     */
    SVNTreeConflictCheckResult checkTreeConflict(File path) throws SVNException;

}
