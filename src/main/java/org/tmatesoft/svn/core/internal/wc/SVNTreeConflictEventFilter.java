/*
 * Event handler that forwards each event to an optional delegate. It then reports every event that
 * has a file to a tree-conflict handler, either as a conflict or as a clean path.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;

class SVNTreeConflictEventFilter implements ISVNEventHandler {

	private ISVNEventHandler delegate;
	private ISVNTreeConflictEventHandler treeConflictHandler;

	public SVNTreeConflictEventFilter(ISVNEventHandler delegate,
			ISVNTreeConflictEventHandler treeConflictHandler) {
		this.delegate = delegate;
		this.treeConflictHandler = treeConflictHandler;
	}

	public ISVNEventHandler getDelegate() {
		return delegate;
	}

	public ISVNTreeConflictEventHandler getTreeConflictHandler() {
		return treeConflictHandler;
	}

	/**
	 * The delegate sees every event first, including ones without a file. Events without a file
	 * stop there. A TREE_CONFLICT action goes to handleTreeConflict, and any other action marks
	 * the path clean.
	 */
	public void handleEvent(SVNEvent event, double progress)
			throws SVNException {
		if (getDelegate() != null) {
			getDelegate().handleEvent(event, progress);
		}
		if (event.getFile() == null) {
			return;
		}
		SVNEditorAction action = getEditorAction(event);
		if (event.getAction() == SVNEventAction.TREE_CONFLICT) {
			getTreeConflictHandler().handleTreeConflict(event.getFile(), action);
		} else {
			getTreeConflictHandler().handleCleanPath(event.getFile(), action);
		}
	}

	/**
	 * Uses the expected action, not the actual one: an expected add maps to ADD, an expected
	 * delete to DELETE, and anything else counts as MODIFY.
	 */
	private static SVNEditorAction getEditorAction(SVNEvent event) {
		if (event.getExpectedAction() == SVNEventAction.UPDATE_ADD) {
			return SVNEditorAction.ADD;
		} else if (event.getExpectedAction() == SVNEventAction.UPDATE_DELETE) {
			return SVNEditorAction.DELETE;
		}
		return SVNEditorAction.MODIFY;
	}

	/**
	 * With no delegate, cancellation is never requested.
	 */
	public void checkCancelled() throws SVNCancelException {
		if (getDelegate() != null) {
			getDelegate().checkCancelled();
		}
	}
}
