package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * <b>SVNTreeConflictRootProvider</b> implements both
 * {@link ISVNTreeConflictEventHandler} and {@link ISVNTreeConflictChecker} and
 * allows to record tree conflicts items while processing operations handling a
 * tree conflict, and then to check if any path is inside a tree conflict
 * location
 */
public class SVNTreeConflictRootProvider implements ISVNTreeConflictChecker,
		ISVNTreeConflictEventHandler {

	private Set conflictedTreeRoots;
	private Set cleanTreeRoots;

	/**
	 * Demonstrates collapsing nested roots. /tmp/A/B is recorded first and then replaced when
	 * /tmp/A arrives.
	 */
	public static void main(String[] args) {
		SVNTreeConflictRootProvider provider = new SVNTreeConflictRootProvider();
		List paths = new ArrayList();
		paths.add(new File("/tmp/A/B"));
		paths.add(new File("/tmp/A"));
		paths.add(new File("/tmp/B"));
		paths.add(new File("/tmp/test"));
		paths.add(new File("/tmp/testme"));
		paths.add(new File("/tmp/testmeplease"));
		paths.add(new File("/tmp/testmeplease/deeper"));
		for (Iterator pathsIterator = paths.iterator(); pathsIterator.hasNext();) {
			File path = (File) pathsIterator.next();
			provider.handleTreeConflict(path, SVNEditorAction.MODIFY);
		}
		Set treeConflictRoots = provider.getConflictedTreeRoots();
		System.out.println("conflicts = " + treeConflictRoots);

	}

	/**
	 * Returns a <span class="javakeyword">set</span> containing paths recorded
	 * as tree conflicts roots
	 * 
	 * @return set of absolute paths with '/' separators
	 */
	public Set getConflictedTreeRoots() {
		if (this.conflictedTreeRoots == null) {
			this.conflictedTreeRoots = new HashSet();
		}
		return conflictedTreeRoots;
	}

	/**
	 * Returns a <span class="javakeyword">set</span> containing paths recorded
	 * as clean tree roots
	 * 
	 * @return set of absolute paths with '/' separators
	 */
	public Set getCleanTreeRoots() {
		if (this.cleanTreeRoots == null) {
			this.cleanTreeRoots = new HashSet();
		}
		return this.cleanTreeRoots;
	}

	public void handleTreeConflict(File path, SVNEditorAction action) {
		addTreeRoot(path, getConflictedTreeRoots());
	}

	public void handleCleanPath(File path, SVNEditorAction action) {
		addTreeRoot(path, getCleanTreeRoots());
	}

	/**
	 * The set never holds one root nested inside another. A path under an existing root is
	 * dropped, and existing roots under the new path are removed before it is added.
	 */
	private static void addTreeRoot(File rootPath, Set definedRoots) {
		String newRoot = rootPath.getAbsolutePath().replace(File.separatorChar,
				'/');
		boolean addNew = true;
		for (Iterator pathsIterator = definedRoots.iterator(); pathsIterator
				.hasNext();) {
			String path = (String) pathsIterator.next();

			String rootAsChild = SVNPathUtil.getPathAsChild(path, newRoot);
			String pathAsChild = SVNPathUtil.getPathAsChild(newRoot, path);
			if (rootAsChild != null) {
				// new root is already inside an existing root
				// path1/path2
				// path1
				addNew = false;
				// Because of the invariant, the set cannot hold an inner root if an enclosing root
				// exists, so stopping early misses nothing.
				break;
			} else if (pathAsChild != null) {
				// path1
				// path1/path2
				// remove path1/path2 as an inner root
				pathsIterator.remove();
			}
		}
		if (addNew) {
			definedRoots.add(newRoot);
		}
	}

	/**
	 * A conflicted root takes priority over a clean root that also covers the path.
	 */
	public SVNTreeConflictCheckResult checkTreeConflict(File path)
			throws SVNException {
		// if path is under a conflict root - return conflict.
		// if path is under a clean root - return clean.
		// otherwise undefined.
		Set conflictedRoots = getConflictedTreeRoots();
		Set cleanRoots = getCleanTreeRoots();
		if (isUnderTreeRoot(path, conflictedRoots)) {
			return SVNTreeConflictCheckResult.TREE_CONFLICT;
		} else if (isUnderTreeRoot(path, cleanRoots)) {
			return SVNTreeConflictCheckResult.CLEAN;
		}
		return SVNTreeConflictCheckResult.UNDEFINED;
	}

	/**
	 * Stored roots and the checked path are both compared with '/' separators.
	 */
	private static boolean isUnderTreeRoot(File path, Set definedRoots) {
		String pathStr = path.getAbsolutePath();
		for (Iterator roots = definedRoots.iterator(); roots.hasNext();) {

			String rootStr = (String) roots.next();
			rootStr = rootStr.replace(File.separatorChar, '/');
			pathStr = pathStr.replace(File.separatorChar, '/');
			String childPath = SVNPathUtil.getPathAsChild(rootStr, pathStr);
			if (childPath != null) {
				return true;
			}
		}
		return false;
	}

}
