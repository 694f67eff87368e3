/*
 * Carries one extended merge notification: the target file, the action decided and the action
 * expected. Depending on its kind, it also holds either two merge sources with revisions or a copy
 * source given as a local file and/or a URL with revision. Instances come only from the static
 * factories, each of which fills the fields its kind uses and sets the rest to null or -1. Only
 * the action can change after construction, so a handler can rewrite it once the real outcome is
 * known.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;

public class SVNExtendedMergeEvent {
    
    private File file;
    private SVNExtendedMergeEventAction action;
    private SVNExtendedMergeEventAction expectedAction;
    private SVNURL mergeSource1;
    private long mergeRevision1;
    private SVNURL mergeSource2;
    private long mergeRevision2;
    private File copySource;
    private SVNURL copySourceURL;
    private long copySourceRevision;
    
    /**
     * Expected and actual action start equal, and there are no sources.
     */
    public static SVNExtendedMergeEvent createProgressEvent(File file, SVNExtendedMergeEventAction action) {
        return new SVNExtendedMergeEvent(file, action, action, null, -1, null, -1, null, null, -1);        
    }

    /**
     * A null expected action defaults to the given action, so the two start equal; the same rule
     * holds in every factory below.
     */
    public static SVNExtendedMergeEvent createMergeEvent(File file, SVNExtendedMergeEventAction action, SVNExtendedMergeEventAction expectedAction, SVNURL mergeSource1, long mergeRevision1, SVNURL mergeSource2, long mergeRevision2) {
        if (expectedAction == null) {
            expectedAction = action;
        }
        return new SVNExtendedMergeEvent(file, action, expectedAction, mergeSource1, mergeRevision1, mergeSource2, mergeRevision2, null, null, -1);
    }

    /**
     * Copy from a repository URL only; the local copy source stays null.
     */
    public static SVNExtendedMergeEvent createRemoteCopyEvent(File file, SVNExtendedMergeEventAction action,
            SVNExtendedMergeEventAction expectedAction, SVNURL copySourceURL, long copySourceRevision) {
        if (expectedAction == null) {
            expectedAction = action;
        }
        return new SVNExtendedMergeEvent(file, action, expectedAction, null, -1, null, -1, null, copySourceURL, copySourceRevision);
    }

    /**
     * Copy from a local file; the URL stays null and the revision -1.
     */
    public static SVNExtendedMergeEvent createCopyEvent(File file, SVNExtendedMergeEventAction action, 
            SVNExtendedMergeEventAction expectedAction, File copySource) {
        if (expectedAction == null) {
            expectedAction = action;
        }
        return new SVNExtendedMergeEvent(file, action, expectedAction, null, -1, null, -1, copySource, null, -1);
    }
    
    /**
     * Sets both the local copy source and the URL with revision.
     */
    public static SVNExtendedMergeEvent createVirtualCopyEvent(File file, SVNExtendedMergeEventAction action,
            SVNExtendedMergeEventAction expectedAction, File copySource, SVNURL copySourceURL, long copySourceRevision) {
        if (expectedAction == null) {
            expectedAction = action;
        }
        return new SVNExtendedMergeEvent(file, action, expectedAction, null, -1, null, -1, copySource, copySourceURL, copySourceRevision);
    }    
    
    private SVNExtendedMergeEvent(File file, SVNExtendedMergeEventAction action, SVNExtendedMergeEventAction expectedAction,
                            SVNURL mergeSource1, long mergeRevision1, SVNURL mergeSource2, long mergeRevision2,
                            File copySource, SVNURL copySourceURL, long copySourceRevision) {
        this.file = file;
        this.action = action;
        this.expectedAction = expectedAction;
        this.mergeSource1 = mergeSource1;
        this.mergeRevision1 = mergeRevision1;
        this.mergeSource2 = mergeSource2;
        this.mergeRevision2 = mergeRevision2;
        this.copySource = copySource;
        this.copySourceURL = copySourceURL;
        this.copySourceRevision = copySourceRevision; 
    }

    public File getFile() {
        return file;
    }
    
    public SVNExtendedMergeEventAction getAction() {
        return action;
    }
    
    /**
     * Rewrites only the decided action; the expected action stays fixed.
     */
    public void setAction(SVNExtendedMergeEventAction action) {
        this.action = action;
    }
    
    public SVNExtendedMergeEventAction getExpectedAction() {
        return expectedAction;
    }

    public SVNURL getMergeSource1() {
        return mergeSource1;
    }
    
    public long getMergeRevision1() {
        return mergeRevision1;
    }
    
    public SVNURL getMergeSource2() {
        return mergeSource2;
    }
    
    public long getMergeRevision2() {
        return mergeRevision2;
    }

    public File getCopySource() {
        return copySource;
    }
    
    public SVNURL getCopySourceURL() {
        return copySourceURL;
    }
    
    public long getCopySourceRevision() {
        return copySourceRevision;
    }
    
    /**
     * For an expected MERGE_UPDATE, MERGE_ADD or MERGE_DELETE, prints both merge sources, such as
     * "from=URL1@10, to=URL2@12". Otherwise it prints the local copy source when set, or else the
     * URL with revision, which is "null@-1" when neither was given.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SVNExtendedMergeEvent");
        buffer.append("[");
        buffer.append("file=").append(getFile());
        buffer.append(", action=").append(getAction());
        buffer.append(", expectedAction=").append(getExpectedAction());
        if (getExpectedAction() == SVNExtendedMergeEventAction.MERGE_UPDATE 
                || getExpectedAction() == SVNExtendedMergeEventAction.MERGE_ADD 
                || getExpectedAction() == SVNExtendedMergeEventAction.MERGE_DELETE) {
            buffer.append(", from=").append(getMergeSource1());
            buffer.append("@").append(getMergeRevision1());
            buffer.append(", to=").append(getMergeSource2());
            buffer.append("@").append(getMergeRevision2());
        } else {
            if (getCopySource() != null) {
                buffer.append(", copySource=").append(getCopySource());
            } else {
                buffer.append(", copySource=").append(getCopySourceURL());
                buffer.append("@").append(getCopySourceRevision());
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

}
