/*
 * Re-fetches the pristine text and base properties of chosen entries of one working-copy directory
 * from the repository and installs them through the directory's log. Callers first register
 * entries with addFile(name, entryName), mapping each repository name to its local entry name. run
 * then optionally checks the directory's children against the repository listing, drives an update
 * in which every registered non-root target is reported missing, and receives the resent data
 * through this class's editor methods. Text lands in staging text-base files opened by
 * getOutputStream, while properties and checksums collect in changedProperties. The final loop in
 * run turns both into log commands and runs them.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNHashMap;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNAdminUtil;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNAdminArea;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.internal.wc.admin.SVNLog;
import org.tmatesoft.svn.core.internal.wc.admin.SVNVersionedProperties;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

class SVNCleanerEditor implements ISVNEditor {

    private SVNAdminArea adminArea;
    /**
     * Maps the tail name the repository uses for an item to its local entry name; the key ""
     * stands for the directory itself, and every lookup in the editor callbacks goes through this
     * map.
     */
    private Map entryNames;
    /**
     * Collects received properties per local entry name, including the checksum that closeFile
     * stores as an entry property; run reads them after the update has finished.
     */
    private Map changedProperties;
    private ISVNCanceller canceller;
    /**
     * One processor serves every file, so each file's delta must run from applyTextDelta to
     * textDeltaEnd before the next file's delta starts.
     */
    private SVNDeltaProcessor deltaProcessor;
    
    public SVNCleanerEditor(SVNAdminArea adminArea, ISVNCanceller canceller) {
        this.adminArea = adminArea;
        this.changedProperties = new SVNHashMap();
        this.canceller = canceller;
        entryNames = new SVNHashMap();
        deltaProcessor = new SVNDeltaProcessor();
    }
    
    public void filePropertyChanged(String path, String name, SVNPropertyValue value) throws SVNException {
        // Looks the file up by its last path segment only, then accumulates the property under the
        // matching local entry name.
        String fileName = SVNPathUtil.tail(path);
        String realName = (String) entryNames.get(fileName);
        SVNProperties props =  (SVNProperties) changedProperties.get(realName);
        if (props == null) {
            props = new SVNProperties();
            changedProperties.put(realName, props);
        }
        if (name != null) {
            props.put(name, value);
        }
    }

    public OutputStream getOutputStream(String path) throws SVNException {
        String fileName = SVNPathUtil.tail(path);
        String realFileName = (String) entryNames.get(fileName);
        // Writes to the staging text base (the true flag), so the current pristine file stays
        // untouched until run's log moves the new one over it.
        File base = adminArea.getFile(SVNAdminUtil.getTextBasePath(realFileName, true));
        // The staging folder may not exist yet, so its parent directories are created first.
        base.getParentFile().mkdirs();
        return SVNFileUtil.openFileForWriting(base);
    }

    /**
     * Registers the local entry name for a repository name.
     */
    public void addFile(String name, String entryName) {
        entryNames.put(name, entryName);
    }

    /**
     * The adminArea parameter shadows the field here: depth, entries and the log come from the
     * parameter, while getOutputStream writes staged text bases under the field's directory. All
     * addFile registrations must be made before this call.
     */
    public void run(SVNRepository repos, long revision, SVNAdminArea adminArea, ISVNCleanUpdateHandler handler) throws SVNException {
        // fetch repository children.
        SVNDepth depth = adminArea.getEntry(adminArea.getThisDirName(), false).getDepth();
        // A missing or unknown depth is treated as INFINITY, so both the listing check and the
        // update then cover the whole subtree.
        if (depth == null || depth == SVNDepth.UNKNOWN) {
            depth = SVNDepth.INFINITY;
        }
        final SVNDepth requestedDepth = depth;
        // The root properties are fetched whenever the directory itself ("") is registered; the
        // children check runs only when its depth is above EMPTY.
        if (entryNames.containsKey("")) {
            final Set repositoryEntries = new HashSet();
            final Set localRepositoryEntries = new HashSet();
            final SVNProperties rootProps = new SVNProperties();
            // Lists the repository directory at revision and fills rootProps with its properties.
            // Each child becomes a "name@kind" string, so a file and a directory with the same
            // name differ; with FILES depth only file children are kept.
            repos.getDir("", revision, rootProps, -1, new ISVNDirEntryHandler() {
                public void handleDirEntry(SVNDirEntry dirEntry) throws SVNException {
                    if ("".equals(dirEntry.getName())) {
                        return;
                    }
                    if (requestedDepth.getId() == SVNDepth.FILES.getId()) {
                        if (dirEntry.getKind() == SVNNodeKind.FILE) {
                            repositoryEntries.add(dirEntry.getName() + "@" + dirEntry.getKind().toString()); 
                        }
                    } else {
                        repositoryEntries.add(dirEntry.getName() + "@" + dirEntry.getKind().toString());
                    }
                }
            });
            // The root's fetched properties are stored under the key "", so run's loop finds them
            // when entryNames maps "" to "".
            changedProperties.put("", rootProps);
            // fetch local children (w/o this_dir entry).
            for(Iterator entries = adminArea.entries(false); entries.hasNext();) {
                SVNEntry entry = (SVNEntry) entries.next();
                // Entries scheduled for addition are left out because they have no counterpart in
                // the repository listing.
                if (entry.isThisDir() || entry.isScheduledForAddition()) {
                    continue;
                }
                localRepositoryEntries.add(entry.getName() + "@" + entry.getKind().toString());
            }
            // Example: repository children a.txt and sub against the single local entry a.txt give
            // sets of two and one elements, so at IMMEDIATES or INFINITY the directory is reported
            // corrupt; at EMPTY the comparison is ignored.
            if (depth.compareTo(SVNDepth.EMPTY) > 0 && !localRepositoryEntries.equals(repositoryEntries)) {
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.WC_CORRUPT, "''{0}'' directory entries does not match those in repository", adminArea.getRoot()), SVNLogType.WC);
            }
        }
        final String[] targets = (String[]) entryNames.keySet().toArray(new String[entryNames.size()]);
        // When "" is the only registration, getDir has already supplied everything that is needed,
        // so no update is run.
        if (!entryNames.containsKey("") || entryNames.size() != 1) {
            repos.update(revision, "", false, new ISVNReporterBaton() {

                public void report(ISVNReporter reporter) throws SVNException {
                    // Reports the directory as present at revision with the requested depth, then
                    // marks each registered child missing, so the server sends it back in full as
                    // an add through this editor.
                    reporter.setPath("", null, revision, requestedDepth, false);
                    for (int i = 0; i < targets.length; i++) {
                        if ("".equals(targets[i])) {
                            continue;
                        }
                        reporter.deletePath(targets[i]);
                    }
                    reporter.finishReport();
                }
                
            }, SVNCancellableEditor.newInstance(this, canceller, repos.getDebugLog()));
        }
        SVNLog log = adminArea.getLog();
        // process changed props.
        for(Iterator paths = entryNames.keySet().iterator(); paths.hasNext();) {
            // Handles each registration in turn: properties are split by kind and written, and for
            // files the staged text base is then moved into place.
            String path = (String) paths.next();
            String name = (String) entryNames.get(path);
            SVNProperties props = (SVNProperties) changedProperties.get(name);
            SVNProperties[] allProps = splitProperties(props);
            // splitProperties never returns null elements, so this block and the next one run for
            // every registered path; a path that received no properties ends up with empty base
            // properties.
            if (allProps[1] != null) {
                // write entry props through the log.
                log.logChangedEntryProperties(name, allProps[1]);
            }
            if (allProps[0] != null) {
                // write changed props via versioned properties saver,
                SVNVersionedProperties baseProps = adminArea.getBaseProperties(name);
                // Base properties are replaced rather than merged, so anything the repository did
                // not send is dropped.
                baseProps.removeAll();
                for(Iterator propNames = allProps[0].nameSet().iterator(); propNames.hasNext();) {
                    String propName = (String) propNames.next();
                    baseProps.setPropertyValue(propName, allProps[0].getSVNPropertyValue(propName));
                }
                adminArea.saveVersionedProperties(log, false);
            }
            // move the fetched text base into place and reset the working size.
            if (!"".equals(name)) {
                // For file entries (the root "" is skipped), three log commands are added: move
                // the staged base over the real one, mark it read-only, and set the entry's
                // working size to -1.
                SVNProperties attributes = new SVNProperties();
                attributes.put ( SVNLog.NAME_ATTR , SVNAdminUtil.getTextBasePath(name, true) );
                attributes.put ( SVNLog.DEST_ATTR , SVNAdminUtil.getTextBasePath(name, false) );            
                log.addCommand ( SVNLog.MOVE, attributes, false );
                attributes.clear();
                attributes.put ( SVNLog.NAME_ATTR , SVNAdminUtil.getTextBasePath(name, false) );
                log.addCommand ( SVNLog.READONLY , attributes, false );
                attributes.clear();
                attributes.put(SVNLog.NAME_ATTR , name );
                attributes.put(SVNProperty.shortPropertyName ( SVNProperty.WORKING_SIZE ), Long.toString(-1L));                    
                log.addCommand ( SVNLog.MODIFY_ENTRY , attributes, false);                
            }
        }
        // Nothing above touches the text bases or the entries until the saved log is run here.
        log.save();
        adminArea.runLogs(true);
    }

    /**
     * Puts names recognised as entry properties into the second set under their short name, drops
     * working-copy properties, and keeps the rest as regular ones; a null input yields two empty
     * sets. Example: svn:entry:checksum from closeFile becomes checksum in the entry set.
     */
    private static SVNProperties[] splitProperties(SVNProperties props) {
        SVNProperties regular = new SVNProperties();
        SVNProperties entryProps = new SVNProperties();
        if (props != null) {
            for(Iterator names = props.nameSet().iterator(); names.hasNext();) {
                String name = (String) names.next();
                if (SVNProperty.isEntryProperty(name)) {
                    entryProps.put(SVNProperty.shortPropertyName(name), props.getSVNPropertyValue(name));
                } else if (!SVNProperty.isWorkingCopyProperty(name)) {
                    regular.put(name, props.getSVNPropertyValue(name));
                }
            }
        }
        return new SVNProperties[] {regular, entryProps};
    }
    
    /**
     * The structural callbacks below do nothing, because only file text, file properties and
     * checksums matter here, all keyed by tail name.
     */
    public void abortEdit() throws SVNException {
    }

    public void absentDir(String path) throws SVNException {
    }

    public void absentFile(String path) throws SVNException {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        filePropertyChanged(path, propertyName, propertyValue);
    }

    public void closeDir() throws SVNException {
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        return null;
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        // Stores the checksum as an entry property, so run writes it into the entry together with
        // the new text base.
        changeFileProperty(path, "svn:entry:checksum", SVNPropertyValue.create(textChecksum));
    }

    public void deleteEntry(String path, long revision) throws SVNException {
    }

    public void openDir(String path, long revision) throws SVNException {
    }

    public void openFile(String path, long revision) throws SVNException {
    }

    public void openRoot(long revision) throws SVNException {
    }

    public void targetRevision(long revision) throws SVNException {
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        // Opens the staging text base for this file; DUMMY_IN stands in for the source text, since
        // the file was reported missing and arrives as a full add.
        deltaProcessor.applyTextDelta(SVNFileUtil.DUMMY_IN, getOutputStream(path), false);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        return deltaProcessor.textDeltaChunk(diffWindow);
    }

    public void textDeltaEnd(String path) throws SVNException {
        deltaProcessor.textDeltaEnd();
    }

}
