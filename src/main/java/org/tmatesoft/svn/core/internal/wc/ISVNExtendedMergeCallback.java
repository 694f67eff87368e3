package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;

/**
 * The caller's part of an extended merge: it tells where each change really belongs.
 */
public interface ISVNExtendedMergeCallback {

    /**
     * Receives the span of the whole merge: the first source's start and the last source's end.
     */
    void initialize(SVNURL url1, long revision1, SVNURL url2, long revision2) throws SVNException;

    /**
     * Told of each revision range before that range's drive starts.
     */
    void startRange(SVNRevisionRange range) throws SVNException;

    /**
     * @param revision the revision the change comes from; for a delete, the merge's start
     *                 revision, where the path still exists
     * @return paths relative to the merge target that receive the change, null for the path
     *         itself, or an empty array for nowhere
     */
    String[] getTrueMergeTargets(String path, long revision, SVNEditorAction action) throws SVNException;

    SVNCopyTask getTargetCopySource(String path, long revision) throws SVNException;

    SVNLocation transformToMergeStart(String path, long revision) throws SVNException;

}
