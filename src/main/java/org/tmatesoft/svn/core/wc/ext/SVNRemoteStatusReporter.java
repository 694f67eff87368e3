/*
 * Describes one directory's working-copy entries to the server as the report half of a status
 * request. The entries map is keyed by entry name, with the directory itself under ""; beneath it
 * only files are reported, never subdirectories, and the report always ends with finishReport.
 */
package org.tmatesoft.svn.core.wc.ext;

import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

class SVNRemoteStatusReporter implements ISVNReporterBaton {

    private Map entries;
    private long revision;
    
    public SVNRemoteStatusReporter(Map entries, long revision) {
        this.entries = entries;
        this.revision = revision;
    }

    public void report(ISVNReporter reporter) throws SVNException {
        SVNEntry root = (SVNEntry) entries.get("");
        // A missing or newly added root is reported at the given revision and then deleted, so the
        // server describes the whole target as new.
        if (root == null || root.isScheduledForAddition()) {
            reporter.setPath("", null, revision, SVNDepth.INFINITY, root != null ? root.isIncomplete() : true);
            reporter.deletePath("");
            reporter.finishReport();
        } else {
            reporter.setPath("", null, root.getRevision(), SVNDepth.INFINITY, root.isIncomplete());
            boolean inComplete = root.isIncomplete();
            String repositoryUrl = root.getURL();
            for (Iterator paths = entries.values().iterator(); paths.hasNext();) {
                SVNEntry entry = (SVNEntry) paths.next();
                if ("".equals(entry.getName())) {
                    continue;
                }
                String path = entry.getName();
                // Deleted or absent entries are removed from the report only when the root was
                // reported complete; an incomplete root already starts empty.
                if (entry.isDeleted() || entry.isAbsent()) {
                    if (!inComplete) {
                        reporter.deletePath(entry.getName());
                    }
                } else {
                    // nothing to report for added entries.
                    if (entry.isScheduledForAddition() || entry.isDirectory()) {
                        continue;
                    }
                    // An unswitched file's URL is the root URL plus its URI-encoded name; a file
                    // with any other URL is reported through linkPath.
                    String url = SVNPathUtil.append(repositoryUrl, SVNEncodingUtil.uriEncode(entry.getName()));
                    if (inComplete) {
                        if (!entry.getURL().equals(url)) {
                            reporter.linkPath(SVNURL.parseURIEncoded(entry.getURL()), path, entry.getLockToken(), entry.getRevision(), SVNDepth.INFINITY, false);
                        } else {
                            reporter.setPath(path, entry.getLockToken(), entry.getRevision(), SVNDepth.INFINITY, false);
                        }
                    } else {
                        if (!entry.isScheduledForReplacement() && !entry.getURL().equals(url)) {
                            reporter.linkPath(SVNURL.parseURIEncoded(entry.getURL()), path, entry.getLockToken(), entry.getRevision(), SVNDepth.INFINITY, false);
                        } else if (entry.getRevision() != root.getRevision() || entry.getLockToken() != null) {
                            reporter.setPath(path, entry.getLockToken(), entry.getRevision(), SVNDepth.INFINITY, false);
                        }
                    }
                }
            }
            reporter.finishReport();
        }
    } 
}
