/*
 * Builds the report half of a status request from an ISVNReportProvider by walking the working
 * tree recursively. It tells the reporter each path's revision, depth, lock token, switched URL
 * and deletion. report sets the root and then calls reportChildren, which recurses into
 * subdirectories when the depth allows; the report is finished on success and aborted on any
 * failure. depth is the requested depth, and honorDepth decides whether it overrides the depths
 * recorded in the entries.
 */
package org.tmatesoft.svn.core.wc.ext;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.util.SVNLogType;

class SVNRemoteStatusReporter2 implements ISVNReporterBaton {

    private ISVNReportProvider reportProvider;
    private SVNDepth depth;
    private boolean honorDepth;

    public SVNRemoteStatusReporter2(ISVNReportProvider reportProvider, SVNDepth depth, boolean honorDepth) {
        this.reportProvider = reportProvider;
        this.depth = depth;
        this.honorDepth = honorDepth;
    }

    public void report(ISVNReporter reporter) throws SVNException {
        try {
            SVNReportEntry root = reportProvider.getRootEntry();

            // An added root directory is reported at its own revision and then deleted, so the
            // server sends everything as added; an UNKNOWN depth is widened to INFINITY for this
            // case.
            if (root.isDirectory() && root.isScheduledForAddition()) {
                long wcRevision = root.getRevision();
                if (this.depth == SVNDepth.UNKNOWN) {
                    this.depth = SVNDepth.INFINITY;
                }
                reporter.setPath("", null, wcRevision, this.depth, root.isIncomplete());
                reporter.deletePath("");
                reporter.finishReport();
                return;
            }

            long wcRevision = root.getRevision();
            // The requested depth wins only when honorDepth is set and the depth is EMPTY or
            // FILES; for example, honorDepth true with FILES gives FILES, while honorDepth false
            // gives root.getDepth().
            SVNDepth depth = !honorDepth || this.depth != SVNDepth.EMPTY && this.depth != SVNDepth.FILES ? root.getDepth() : this.depth;

            reporter.setPath("", null, wcRevision, depth, root.isIncomplete());
            if (root.isDirectory()) {

                if (this.depth != SVNDepth.EMPTY) {
                    reportChildren(reporter, root, "", wcRevision, root.isIncomplete(), this.depth);
                }
            } else if (root.isFile()) {
            }
            reporter.finishReport();
        } catch (SVNException svne) {
            try {
                reporter.abortReport();
            } catch (SVNException svne2) {
            }
            throw svne;
        } catch (Throwable th) {
            try {
                reporter.abortReport();
            } catch (SVNException svne2) {
            }
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "WC report failed: {0}", th.getMessage()), th, SVNLogType.NETWORK);
        }
    }

    /**
     * Reports the children of entry under ancestorPath. wcRevision is the revision the children
     * inherit from their directory's report, and didReportAsIncomplete means that directory
     * started empty, so every surviving child must be set explicitly.
     */
    private void reportChildren(ISVNReporter reporter, SVNReportEntry entry, String ancestorPath, long wcRevision, boolean didReportAsIncomplete, SVNDepth pathDepth) throws SVNException {

        final String entryURL = entry.getURL();

        SVNReportEntry[] children = reportProvider.getChildren(entry);
        for (int i = 0; i < children.length; i++) {
            SVNReportEntry childEntry = children[i];
            if ("".equals(childEntry.getName())) {
                continue;
            }

            String childEntryName = "".equals(ancestorPath) ? childEntry.getName() : SVNPathUtil.append(ancestorPath, childEntry.getName());

            if (childEntry.isDeleted() || childEntry.isAbsent()) {
                if (!didReportAsIncomplete) {
                    reporter.deletePath(childEntryName);
                }
            } else if (childEntry.isScheduledForAddition()) {
                continue;
            } else {

                // A child is unswitched when its URL equals the parent URL plus its URI-encoded
                // name; any other URL is reported through linkPath.
                final String upath = SVNEncodingUtil.uriEncode(childEntry.getName());
                final String entryURLPath = SVNPathUtil.append(entryURL, upath);
                if (childEntry.isFile()) {
                    String url = childEntry.getURL();
                    if (didReportAsIncomplete) {
                        if (!url.equals(entryURLPath)) {
                            reporter.linkPath(SVNURL.parseURIEncoded(url), childEntryName, childEntry.getLockToken(), childEntry.getRevision(), childEntry.getDepth(), false);
                        } else {
                            reporter.setPath(childEntryName, childEntry.getLockToken(), childEntry.getRevision(), childEntry.getDepth(), false);
                        }
                    } else {
                        if (!childEntry.isScheduledForReplacement() && !url.equals(entryURLPath)) {
                            reporter.linkPath(SVNURL.parseURIEncoded(url), childEntryName, childEntry.getLockToken(), childEntry.getRevision(), childEntry.getDepth(), false);
                        } else if (childEntry.getRevision() != wcRevision || childEntry.getLockToken() != null) {
                            reporter.setPath(childEntryName, childEntry.getLockToken(), childEntry.getRevision(), childEntry.getDepth(), false);
                        }
                    }

                } else if (childEntry.isDirectory() && (pathDepth.compareTo(SVNDepth.FILES) > 0 || pathDepth == SVNDepth.UNKNOWN)) {

                    // Subdirectories are visited only when pathDepth is deeper than FILES or is
                    // UNKNOWN; the provider supplies the directory's own entry, which holds its
                    // URL, revision and depth.
                    SVNReportEntry childDirEntry = reportProvider.getDirectoryEntry(childEntry);
                    final String childDirURL = childDirEntry.getURL();
                    // When the requested depth is honored and is not INFINITY, each subdirectory
                    // is reported as EMPTY; otherwise the subdirectory keeps its recorded depth.
                    SVNDepth childDepth = honorDepth && depth != SVNDepth.INFINITY ? SVNDepth.EMPTY : childDirEntry.getDepth();
                    final boolean didReportChildAsIncomplete = childDirEntry.isIncomplete();

                    if (didReportAsIncomplete) {

                        if (!childDirURL.equals(entryURLPath)) {
                            reporter.linkPath(SVNURL.parseURIEncoded(childDirURL), childEntryName, childDirEntry.getLockToken(), childDirEntry.getRevision(), childDepth, didReportChildAsIncomplete);
                        } else {
                            reporter.setPath(childEntryName, childDirEntry.getLockToken(), childDirEntry.getRevision(), childDepth, didReportChildAsIncomplete);
                        }
                    } else if (!childDirURL.equals(entryURLPath)) {

                        reporter.linkPath(SVNURL.parseURIEncoded(childDirURL), childEntryName, childDirEntry.getLockToken(), childDirEntry.getRevision(), childDepth, didReportChildAsIncomplete);
                    } else if ((childDirEntry.getLockToken() != null) || (childDirEntry.getRevision() != wcRevision) || didReportChildAsIncomplete || (honorDepth && depth == SVNDepth.IMMEDIATES && (childDirEntry.getDepth() != SVNDepth.EMPTY) && pathDepth != SVNDepth.FILES) || (entry.getDepth() == SVNDepth.EMPTY) || (entry.getDepth() == SVNDepth.FILES)
                            || (entry.getDepth() == SVNDepth.IMMEDIATES && (childDirEntry.getDepth() != SVNDepth.EMPTY))) {

                        // An unswitched subdirectory of a complete parent gets its own line only
                        // if it differs from what the parent implies: it has a lock token, another
                        // revision or an incomplete flag, the parent depth is EMPTY or FILES, or
                        // the parent or honored requested depth is IMMEDIATES while the child is
                        // not EMPTY.
                        reporter.setPath(childEntryName, childDirEntry.getLockToken(), childDirEntry.getRevision(), childDepth, childDirEntry.isIncomplete());
                    }

                    // Recursion happens only for INFINITY or UNKNOWN, and the subdirectory's
                    // revision and incomplete flag become the baseline for its children.
                    if (pathDepth == SVNDepth.INFINITY || pathDepth == SVNDepth.UNKNOWN) {
                        reportChildren(reporter, childDirEntry, childEntryName, childDirEntry.getRevision(), childDirEntry.isIncomplete(), pathDepth);
                    }
                }
            }
        }
    }
}
