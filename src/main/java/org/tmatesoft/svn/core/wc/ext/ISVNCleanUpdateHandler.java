package org.tmatesoft.svn.core.wc.ext;

import java.io.File;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * The handler for the {@link SVNCleaner#doCleanUpdate(java.io.File, ISVNCleanUpdateHandler)
 * SVNCleaner.doCleanUpdate()} to notify of some events during the cleanup
 * procedure.
 * 
 * <p>
 * If during a call to {@link #onUpdate(File, SVNErrorMessage)} the errorMessage object is 
 * <span class="javakeyword">null</span> then this method is invoked after
 * a successful update of the working copy directory.
 * 
 * @see org.tmatesoft.svn.core.wc.ext.SVNCleaner
 */
public interface ISVNCleanUpdateHandler {
	/**
	 * Notifies that an administrative area in the working copy under
	 * <code>path</code> directory could not be opened. This happens either for 
	 * the target directory of the cleanup or for any of its subdirectories.
	 * 
	 * @param path   an absolute path to a directory which could not be opened
	 * @param errorMessage  error message containing data why the directory can't be 
	 * locked and opened
	 * @throws SVNException
	 *             if user callback decides to interrupt the cleanup process by
	 *             throwing an exception
	 */
    void onOpenError(File path, SVNErrorMessage errorMessage) throws SVNException;
	
    /**
     * Notifies of errors while running log files in the administrative area
     * of <code>path</code>.
     * 
     * @param path   an absolute path to a directory where this method has been invoked for
     * @param errorMessage  error message containing data why the logs could not be run
     * @throws SVNException
     */
    void onLogError(File path, SVNErrorMessage errorMessage) throws SVNException;

    /**
     * Notifies of the result of updating items of the working copy. 
     * 
     * <p>
     * In case when no exceptions occured, 
     * the <code>errorMessage</code> parameter will be
     * <span class="javakeyword">null</span>. Otherwise, it describes the error.
     * 
     * @param path    an absolute path to the working item for that this method has been invoked for
     * @param errorMessage  error message containing data why the item can't be updated
     * @throws SVNException
     */
    void onUpdate(File path, SVNErrorMessage errorMessage) throws SVNException;
}
