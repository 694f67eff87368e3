/*
 * Holds the repository-side status of one item: contents and property status, node kind, an
 * optional lock, and the revision, author and date that callers may set afterwards. Editors build
 * one per path and refine it with update, which ignores null arguments, so later calls change only
 * what they know.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.util.Date;

import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * The <b>SVNRemoteStatus</b> class represents the status of a working copy
 * item as reported by the repository.
 */
public class SVNRemoteStatus {

    private SVNStatusType contentsStatus;
    private SVNStatusType propertiesStatus;
    private SVNNodeKind kind;
    private File file;
    private SVNLock lock;
    private Date date;
    /**
     * Stays 0 until setRemoteRevision is called; author and date stay null likewise.
     */
    private long revision;
    private String author;

    public SVNRemoteStatus(File file, SVNStatusType contentsStatus, SVNStatusType propertiesStatus, SVNNodeKind kind, SVNLock lock) {
        this.file = file;
        this.lock = lock;
        this.contentsStatus = contentsStatus;
        this.propertiesStatus = propertiesStatus;
        this.kind = kind;
    }

    public File getFile() {
        return file;
    }

    public SVNStatusType getRemoteContentsStatus() {
        return contentsStatus;
    }

    public SVNStatusType getRemotePropertiesStatus() {
        // A missing property status is replaced by STATUS_NONE on first read and stays stored that
        // way.
        if (propertiesStatus == null) {
            propertiesStatus = SVNStatusType.STATUS_NONE;
        }
        return propertiesStatus;
    }
    
    public String getRemoteAuthor() {
        return author;
    }
    
    public Date getRemoteDate() {
        return date;
    }

    public long getRemoteRevision() {
        return revision;
    }
    
    public SVNNodeKind getRemoteKind() {
        return kind;
    }
    
    public SVNLock getRemoteLock() {
        return lock;
    }
    
    public void setRemoteRevision(long revision) {
        this.revision = revision;
    }
    
    public void setRemoteAuthor(String author) {
        this.author = author;
    }
    
    public void setRemoteDate(Date date) {
        this.date = date;
    }
    
    /**
     * Example: a status created as (ADDED, NONE, FILE) and then updated with (null, MODIFIED,
     * null) becomes (ADDED, MODIFIED, FILE).
     */
    public void update(SVNStatusType contentsStatus, SVNStatusType propertiesStatus, SVNNodeKind kind) {
        if (contentsStatus != null) {
            this.contentsStatus = contentsStatus;
        }
        if (propertiesStatus != null) {
            this.propertiesStatus = propertiesStatus;
        }
        if (kind != null) {
            this.kind = kind;
        }
    }
}
