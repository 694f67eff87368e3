/*
 * Runs a remote status check for one working-copy root and passes each remote change to an
 * ISVNRemoteStatusHandler. doRemoteStatus opens a session at the root's URL and asks what the
 * repository holds there at the given revision. A deleted or replaced root is reported directly;
 * for a directory, it gathers locks, pairs SVNRemoteStatusReporter2 with SVNRemoteStatusEditor2
 * and runs repos.status. The scanner also serves as the event and cancel handler for the wrapped
 * editor, forwarding both to the optional eventHandler.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLog;

public class SVNRemoteStatusScanner implements ISVNEventHandler {

    private ISVNEventHandler eventHandler;
    private ISVNOptions options;
    private ISVNRepositoryPool repositoryPool;
    private ISVNDebugLog debugLog;
    
    public SVNRemoteStatusScanner(ISVNRepositoryPool repositoryPool, ISVNOptions options) {
        this.repositoryPool = repositoryPool;
        this.options = options;
    }
    
    public void setEventHandler(ISVNEventHandler eventHandler) {
        this.eventHandler = eventHandler; 
    }
    
    public void setDebugLog(ISVNDebugLog debugLog) {
        this.debugLog = debugLog;
    }
    
    public void checkCancelled() throws SVNCancelException {
        if (eventHandler != null) {
            eventHandler.checkCancelled();
        }
    }

    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        if (eventHandler != null) {
            // The given progress is not passed on; it is replaced with UNKNOWN when forwarding.
            eventHandler.handleEvent(event, ISVNEventHandler.UNKNOWN);
        }
    }
    
    public void doRemoteStatus(ISVNReportProvider reportProvider, long revision, SVNDepth depth, boolean includeExternals, boolean needLocks, ISVNRemoteStatusHandler remoteStatusHandler) throws SVNException {
        SVNReportEntry entry = reportProvider.getRootEntry();
        File rootFile = reportProvider.getRootFile();
        SVNURL url = SVNURL.parseURIEncoded(entry.getURL());
        SVNRepository repos = repositoryPool.createRepository(url, false);
        try {
            if (debugLog != null) {
                repos.setDebugLog(debugLog);
            }
            // A root scheduled for addition has nothing in the repository to compare with; the
            // finally block still closes the session.
            if (reportProvider.getRootEntry().isScheduledForAddition()) {
                return;
            }
            checkCancelled();
            SVNNodeKind kind = repos.checkPath("", revision);
            if (kind == SVNNodeKind.NONE) {
                // item was deleted.
                SVNRemoteStatus remoteStatus = new SVNRemoteStatus(rootFile, SVNStatusType.STATUS_DELETED, SVNStatusType.STATUS_NONE, entry.getKind(), null);
                remoteStatusHandler.handleStatus(remoteStatus);
            } else if (kind == SVNNodeKind.FILE) {
                // The root now holds a file, so it is reported as replaced, carrying the file's
                // lock when locks were requested.
                SVNLock rootLock = needLocks ? repos.getLock("") : null;
                // item was replaced by file.
                SVNRemoteStatus remoteStatus = new SVNRemoteStatus(rootFile, SVNStatusType.STATUS_REPLACED, SVNStatusType.STATUS_NONE, SVNNodeKind.FILE, rootLock);
                remoteStatusHandler.handleStatus(remoteStatus);
            } else if (kind == SVNNodeKind.DIR) {
                SVNLock[] locks = needLocks ? repos.getLocks("") : new SVNLock[0];
                // Locks are re-keyed to paths relative to the session location so that the editor
                // can match them to the paths it edits.
                Map locksMap = getLocksMap(repos.getRepositoryRoot(true), repos.getLocation(), locks, depth);
                // need to check if repository supports depths.
                boolean supportsDepth = repos.hasCapability(SVNCapability.DEPTH);
                boolean requestDepth = supportsDepth && includeExternals;
                SVNRemoteStatusReporter2 reporter = new SVNRemoteStatusReporter2(reportProvider, depth, requestDepth);
                ISVNEditor editor = new SVNRemoteStatusEditor2(rootFile, locksMap, remoteStatusHandler, reportProvider);
                // Without server depth support the editor is wrapped in SVNEntryDepthFilterEditor
                // with the provider; requestDepth is then false, so the reporter does not honor
                // the requested depth either.
                if (includeExternals && !supportsDepth) {
                    editor = new SVNEntryDepthFilterEditor(editor, reportProvider);
                }
                editor = SVNCancellableEditor.newInstance(editor, this, (debugLog != null ? debugLog : SVNDebugLog.getDefaultLog()));
                // When depth is requested and is not EMPTY, UNKNOWN is sent and the depths given
                // in the report apply; otherwise the requested depth is sent unchanged.
                repos.status(revision, null, requestDepth && depth != SVNDepth.EMPTY ? SVNDepth.UNKNOWN : depth, reporter, editor);
            }
        } finally {
            repos.closeSession();
        }
    }
    
    /**
     * For example, a root path of /repo and a location of /repo/trunk give the suffix /trunk, and
     * a lock on /trunk/a/b.txt becomes a/b.txt. For depths other than INFINITY or UNKNOWN, only
     * paths of at most one segment are kept, so a/b.txt is dropped while b.txt stays.
     */
    private static Map getLocksMap(SVNURL reposRootURL, SVNURL reposLocationURL, SVNLock[] locks, SVNDepth depth) {
        String commonSuffix = reposLocationURL.getPath().substring(reposRootURL.getPath().length());
        Map mayBeChanged = new HashMap();
        for (int i = 0; i < locks.length; i++) {
            SVNLock lock = locks[i];
            String nodePath = lock.getPath().substring(commonSuffix.length());
            if (nodePath.startsWith("/")) {
                nodePath = nodePath.substring("/".length());
            }
            if (depth == SVNDepth.INFINITY || depth == SVNDepth.UNKNOWN) {
                mayBeChanged.put(nodePath, lock);
            } else if (SVNPathUtil.getSegmentsCount(nodePath) <= 1) {
                // only direct children for limited depths.
                mayBeChanged.put(nodePath, lock);
            }
        }
        return mayBeChanged;
    }
}
