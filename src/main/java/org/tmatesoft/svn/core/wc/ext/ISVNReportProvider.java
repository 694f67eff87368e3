package org.tmatesoft.svn.core.wc.ext;

import java.io.File;

/**
 * The <b>ISVNReportProvider</b> interface is responsible for providing a 
 * working copy tree model made of {@link SVNReportEntry} objects.
 * 
 * @see org.tmatesoft.svn.core.wc.ext.SVNReportEntry
 */
public interface ISVNReportProvider {
	
	/**
	 * Returns a path to the working copy root directory.
	 * 
	 * @return an absolute path to the working copy root
	 */
    File getRootFile();
    
    /**
     * Returns a root entry (represented by {@link SVNReportEntry}) of 
     * the working copy tree model.
     * 
     * @return working copy tree model root entry
     */
    SVNReportEntry getRootEntry();
    
    /**
     * Returns the immediate child entries of the specified <code>parent</code>.
     * 
     * @param parent a parent entry to get the children of
     * @return immediate child entries of <code>parent</code>
     */
    SVNReportEntry[] getChildren(SVNReportEntry parent); 
    
    /**
     * Returns the directory entry that corresponds to the specified <code>entry</code>.
     * 
     * @param entry an entry of the working copy tree model
     * @return directory entry
     */
    SVNReportEntry getDirectoryEntry(SVNReportEntry entry);
    
    /**
     * Returns the entry of the working copy tree model for the specified <code>file</code>.
     * 
     * @param file a working copy path
     * @return the entry found
     */
    SVNReportEntry findEntry(File file);
}
