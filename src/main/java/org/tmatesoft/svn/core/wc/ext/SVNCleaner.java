/*
 * Repairs a working copy one admin area at a time and then re-fetches its items. doCleanUpdate
 * opens the starting directory, and cleanup deletes wcprops, runs and removes log files and clears
 * tmp. Entries are then grouped by directory URL and revision into SVNCleanerEditor instances, and
 * each group runs against one repository connection. Afterwards cleanup recurses into the
 * subdirectories through the same access. Failures other than cancellation go to the optional
 * ISVNCleanUpdateHandler and the walk continues. This class also acts as the event handler and
 * canceller for the access and the repositories, relaying both to the user's handler.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNHashMap;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.internal.wc.admin.SVNWCAccess;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * The <b>SVNCleaner</b> performs cleanup/update operations over working copies 
 * with a broken administrative area: it removes "wcprops", runs and deletes log 
 * files, clears temporary files and then updates the working copy items from the 
 * repository, recursing into subdirectories. Repository access is obtained 
 * through the {@link org.tmatesoft.svn.core.wc.ISVNRepositoryPool} passed to the 
 * {@link #SVNCleaner(ISVNRepositoryPool, ISVNOptions) constructor}.
 */
public class SVNCleaner implements ISVNEventHandler {
    
    /**
     * Optional. When it is null, events are dropped and cancellation never happens.
     */
    private ISVNEventHandler eventHandler;
    /**
     * May be null; getOptions then fills in default options on first use.
     */
    private ISVNOptions options;
    private ISVNRepositoryPool repositoryPool;
    /**
     * Optional; when it is set, it is attached to every repository this class creates.
     */
    private ISVNDebugLog debugLog;
    
    public SVNCleaner(ISVNRepositoryPool repositoryPool, ISVNOptions options) {
        this.repositoryPool = repositoryPool;
        this.options = options;
    }

    /**
     * Sets a event handler to dispatch all events occurred during cleanup 
     * operations to (it could also be used for canceling the current operation). 
     * 
     * @param eventHandler   a user's event handler
     */
    public void setEventHandler(ISVNEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
    
    /**
     * Sets debug logging object. Use with care.
     * 
     * @param log   debug log object
     */
    public void setDebugLog(ISVNDebugLog log){
    	debugLog = log;
    }

    /**
     * This call dispatches <code>event</code> to the user's handler if specified. 
     */
    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        if (eventHandler != null) {
            eventHandler.handleEvent(event, progress);
        }
    }

    /**
     * Installed as the canceller of every repository created here and checked between update
     * groups and subdirectories, so the user's handler can stop both network work and the walk.
     */
    public void checkCancelled() throws SVNCancelException {
        if (eventHandler != null) {
            eventHandler.checkCancelled();
        }
    }
    
    protected ISVNOptions getOptions() {
        if (options == null) {
            options = SVNWCUtil.createDefaultOptions(true);
        }
        return this.options;
    }
    
    /**
     * Connections come from the pool, with mayReuse passed through.
     */
    protected SVNRepository createRepository(SVNURL url,
            boolean mayReuse) throws SVNException {
        SVNRepository repository = repositoryPool.createRepository(url, mayReuse);
        if (debugLog != null) {
            repository.setDebugLog(debugLog);
        }
        // The repository reports cancellation through this object, which asks the user's handler.
        repository.setCanceller(this);
        return repository;
    }
    
    
    /**
     * Cleans up the working copy at <code>wcPath</code> (or its parent directory
     * if <code>wcPath</code> is a file) and updates its items from the repository,
     * recursively descending into subdirectories.
     * 
     * @param wcPath path to a working copy item
     * @param handler handler notified of errors and update results, may be 
     * <span class="javakeyword">null</span>
     * @throws SVNException
     * @throws SVNCancelException
     */
    public void doCleanUpdate(File wcPath, ISVNCleanUpdateHandler handler) throws SVNException {
        // A missing path is an error. A file or symlink is replaced by its parent directory,
        // because admin areas belong to directories.
        SVNFileType type = SVNFileType.getType(wcPath);
        if (type == SVNFileType.NONE) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_PATH_NOT_FOUND, "''{0}'' does not exist", wcPath), SVNLogType.WC);
        } else if (type == SVNFileType.FILE || type == SVNFileType.SYMLINK) {
            wcPath = wcPath.getParentFile();
        }
        
        // Passes this cleaner as the access's event handler, so its events reach the user's
        // handler.
        SVNWCAccess wcAccess = SVNWCAccess.newInstance(this);
        wcAccess.setOptions(getOptions());
        SVNAdminArea wcAdminArea = null;
        try {
            try {
                // Cancellation is rethrown. Any other open failure is reported to onOpenError and
                // cleanup is skipped. The access is closed in every case, which also closes the
                // subdirectory areas that cleanup opens through it.
                wcAdminArea = wcAccess.open(wcPath, true, true, 0);
            } catch (SVNCancelException e) {
                throw e;
            } catch (SVNException e) {
                wcAdminArea = null;
                if (handler != null) {
                    handler.onOpenError(wcPath, e.getErrorMessage());
                }
            }
            if (wcAdminArea != null) {
                cleanup(wcAdminArea, handler);
            }
        } finally {
            wcAccess.close();
        }
    }
    
    /**
     * The order matters: wcprops are removed first, then the logs are run before the log files and
     * tmp are deleted. That way pending logged work is applied before its files disappear.
     */
    protected void cleanup(SVNAdminArea wcAdminArea, ISVNCleanUpdateHandler handler) throws SVNException {
        deleteWCProps(wcAdminArea);
        try {
            // A failure to run the logs is reported, but cleanup goes on and deletes the log files
            // anyway.
            wcAdminArea.runLogs(true);
        } catch (SVNCancelException e) {
            throw e;
        } catch (SVNException e) {
            if (handler != null) {
                handler.onLogError(wcAdminArea.getRoot(), e.getErrorMessage());
            }
        }
        deleteLogFiles(wcAdminArea);
        SVNFileUtil.deleteAll(wcAdminArea.getAdminFile("tmp"), false);
        SVNURL rootURL = null;
        Map targets = new SVNHashMap();
        Collection subdirsList = new LinkedList();
        // Sorts the entries. Absent entries are skipped, subdirectories are queued for recursion
        // after this directory, and entries scheduled for addition without history are skipped.
        Iterator entries = wcAdminArea.entries(false);
        while (entries.hasNext()) {
            SVNEntry entry = (SVNEntry) entries.next();
            if (entry.isAbsent()) {
                continue;
            } else if (entry.isDirectory() && !entry.isThisDir()) {
                subdirsList.add(wcAdminArea.getFile(entry.getName()));
                continue;
            } else if (entry.isScheduledForAddition() && !entry.isCopied()) {
                continue;
            }
            // Only the this-dir entry sets rootURL. For a copied directory that is the copy
            // source, otherwise its own URL.
            if (entry.isThisDir()) {
                if (entry.isCopied()) {
                    rootURL = findCopyFromURL(wcAdminArea.getFile(entry.getName()), entry, null);
                    if (rootURL == null) {
                        if (handler != null) {
                            handler.onUpdate(wcAdminArea.getFile(entry.getName()), 
                                    SVNErrorMessage.create(SVNErrorCode.BAD_URL, "''{0}'' file and all its parents miss copyFromURL, while file is marked as copied", wcAdminArea.getRoot()));
                        }
                        // rootURL stays null, so the repository pass below is skipped for this
                        // directory, but subdirectories are still visited.
                        continue;
                    }
                } else {
                    rootURL = entry.getSVNURL();
                }
            }
            String url = null;
            long revision = -1;
            // Copied entries are fetched from their copy source and copy revision, found by
            // climbing the parents when the entry does not record them.
            if (entry.isCopied()) {
                SVNURL svnURL = findCopyFromURL(wcAdminArea.getFile(entry.getName()), entry, null);
                if (svnURL == null) {
                    if (handler != null) {
                        handler.onUpdate(wcAdminArea.getFile(entry.getName()), 
                                SVNErrorMessage.create(SVNErrorCode.BAD_URL, "''{0}'' file and all its parents miss copyFromURL, while file is marked as copied", wcAdminArea.getFile(entry.getName())));
                    }
                    continue;
                }
                url = svnURL.toString();
                revision = findCopyFromRevision(wcAdminArea.getFile(entry.getName()), entry);
            } else {
                url = entry.getURL();
                revision = entry.getRevision();
            }
            // A file groups under the URL of its directory. For example, ".../trunk/a.txt" at r5
            // and the this-dir entry ".../trunk" at r5 both give the key ".../trunk@5" and share
            // one editor.
            String dirURL = entry.isThisDir() ? url : SVNPathUtil.removeTail(url);
            // entries are grouped by their directory URL and revision
            String key = dirURL + "@" + revision;
            if (!targets.containsKey(key)) {
                targets.put(key, new SVNCleanerEditor(wcAdminArea, this));
            }
            SVNCleanerEditor cleaner = (SVNCleanerEditor) targets.get(key);
            // Files are registered with their decoded repository name and local name. The
            // directory itself is registered with two empty names.
            if (entry.isFile()) {
                cleaner.addFile(SVNEncodingUtil.uriDecode(SVNPathUtil.tail(url)), entry.getName());
            } else if (entry.isThisDir()) {
                cleaner.addFile("", "");
            }
        }
        // A single repository is opened at rootURL and moved to each group's directory URL in
        // turn.
        if (rootURL != null && !targets.isEmpty()) {
            SVNRepository repository = createRepository(rootURL, true);
            Iterator keys = targets.keySet().iterator();
            while (keys.hasNext()) {
                checkCancelled();
                String key = (String) keys.next();
                SVNCleanerEditor cleaner = (SVNCleanerEditor) targets.get(key);
                // Splits at the last '@', the one this loop appended, so an '@' inside the URL
                // does not break the split. A parse failure is reported as an IO error.
                String target = key.substring(0, key.lastIndexOf('@'));
                long rev = -1;
                try {
                    rev = Long.parseLong(key.substring(key.lastIndexOf('@') + 1));
                } catch (NumberFormatException e) {
                    SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), SVNLogType.WC);
                }
                try {
                    repository.setLocation(SVNURL.parseURIEncoded(target), false);
                    // On success onUpdate receives a null message. Log files and tmp are cleared
                    // after every group, whether it succeeded or failed.
                    cleaner.run(repository, rev, wcAdminArea, handler);
                    if (handler != null) {
                        handler.onUpdate(wcAdminArea.getRoot(), null);
                    }
                } catch (SVNCancelException e) {
                    throw e;
                } catch (SVNException e) { 
                    if (handler != null) {
                        handler.onUpdate(wcAdminArea.getRoot(), e.getErrorMessage());
                    }
                } finally {
                    deleteLogFiles(wcAdminArea);
                    SVNFileUtil.deleteAll(wcAdminArea.getAdminFile("tmp"), false);
                }
            }
        }
        // Subdirectories are handled after this directory's updates. A subdirectory whose open
        // fails for any reason is reported to onOpenError and skipped.
        Iterator iterator = subdirsList.iterator();
        while (iterator.hasNext()) {
            checkCancelled();
            File subdir = (File) iterator.next();
            SVNAdminArea admArea = null;
            try {
                admArea = wcAdminArea.getWCAccess().open(subdir, true, true, 0);
            } catch (SVNException e) {
                if (handler != null) {
                    handler.onOpenError(subdir, e.getErrorMessage());
                }
                continue;
            }
            cleanup(admArea, handler);
        }        
    }
    
    /**
     * Removes every admin-directory child whose name starts with "log". A null listing deletes
     * nothing.
     */
    protected void deleteLogFiles(SVNAdminArea wcAdminArea) {
        File[] children = wcAdminArea.getAdminDirectory().listFiles();
        for(int i = 0; children != null && i < children.length; i++) {
            File child = children[i];
            if (!child.getName().startsWith("log")) {
                continue;
            }
            SVNFileUtil.deleteAll(child, false);
        }
    }
    
    /**
     * Clears <i>.svn</i> directory in the given administrative area from all
     * kinds of "wcprops".
     *  
     * @param wcAdminArea the working copy admin area holding wcprops
     */
    protected void deleteWCProps(SVNAdminArea wcAdminArea) {
        // Cached wcprops are closed before their files are deleted.
        wcAdminArea.closeWCProperties();
        File allWCProps = wcAdminArea.getAdminFile("all-wcprops");
        File dirWCProps = wcAdminArea.getAdminFile("dir-wcprops");
        File wcprops = wcAdminArea.getAdminFile("wcprops");
        
        SVNFileUtil.deleteAll(allWCProps, false);
        SVNFileUtil.deleteAll(dirWCProps, false);
        SVNFileUtil.deleteAll(wcprops, false);
    }
    
    /**
     * Climbs parents until one records a copy source and appends the encoded path below it. For
     * /wc/A/B/f.txt where only A records U, the tail grows "f.txt" then "B/f.txt", giving
     * U/B/f.txt. Returns null once a level has no entry.
     */
    private static SVNURL findCopyFromURL(File path, SVNEntry entry, String encodedTail) throws SVNException {
        if (entry != null) {
            SVNURL url = entry.getCopyFromSVNURL();
            if (url != null) {
                return url;
            }
            if (encodedTail == null) {
                // The entry's own name is added when its path is climbed below.
                encodedTail = "";
            }
        }
        SVNWCAccess wcAccess = SVNWCAccess.newInstance(null);
        wcAccess.probeOpen(path, false, 0);
        SVNURL copyFromURL = null;
        try {
            SVNEntry parentEntry = wcAccess.getEntry(path, false);
            if (parentEntry == null) {
                return null;
            }
            copyFromURL = parentEntry.getCopyFromSVNURL();
            if (copyFromURL != null) {
                return copyFromURL.appendPath(encodedTail, true);
            }
            String tail = SVNPathUtil.append(SVNEncodingUtil.uriEncode(path.getName()), encodedTail);
            return findCopyFromURL(path.getParentFile(), null, tail);
        } finally {
            wcAccess.close();
        }
    }

    /**
     * Returns the first non-negative copy revision found, first on the entry and then on each
     * parent in turn. Every level opens and closes its own access.
     */
    private static long findCopyFromRevision(File path, SVNEntry entry) throws SVNException {
        if (entry != null) {
            long rev = entry.getCopyFromRevision();
            if (rev >= 0) {
                return rev;
            }
        }
        SVNWCAccess wcAccess = SVNWCAccess.newInstance(null);
        wcAccess.probeOpen(path, false, 0);
        try {
            long rev = wcAccess.getEntry(path, false).getCopyFromRevision();
            if (rev >= 0) {
                return rev;
            }
            return findCopyFromRevision(path.getParentFile(), null);
        } finally {
            wcAccess.close();
        }
    }

}
