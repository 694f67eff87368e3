/*
 * Fixed set of three tree-conflict check outcomes: conflict, clean, or unknown.
 */
package org.tmatesoft.svn.core.internal.wc;

class SVNTreeConflictCheckResult {

	public static final SVNTreeConflictCheckResult TREE_CONFLICT = new SVNTreeConflictCheckResult(
			"TREE_CONFLICT");
	public static final SVNTreeConflictCheckResult CLEAN = new SVNTreeConflictCheckResult(
			"CLEAN");
	public static final SVNTreeConflictCheckResult UNDEFINED = new SVNTreeConflictCheckResult(
			"UNDEFINED");
	private final String name;

	/**
	 * Private, so the three constants are the only instances and results can be compared with ==.
	 */
	private SVNTreeConflictCheckResult(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

}
