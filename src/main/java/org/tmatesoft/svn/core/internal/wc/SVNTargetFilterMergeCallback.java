/*
 * Wraps another extended merge callback and passes every call through unchanged, except that the
 * target paths it returns are filtered. A path is kept only if it fits the requested depth
 * relative to the target file and the working copy entries allow it. getTrueMergeTargets turns
 * each returned name into a file under the target. isIncluded then runs checkDepth before
 * checkEntry, and checkEntry falls back to checkParent when neither the file nor its parent has an
 * entry.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.admin.SVNEntry;
import org.tmatesoft.svn.core.internal.wc.admin.SVNWCAccess;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;

class SVNTargetFilterMergeCallback implements ISVNExtendedMergeCallback {
	private ISVNExtendedMergeCallback mergeCallback;
	private File targetFile;
	private SVNWCAccess access;
	private SVNDepth depth;

	public SVNTargetFilterMergeCallback(SVNWCAccess access, File targetFile,
			ISVNExtendedMergeCallback mergeCallback, SVNDepth depth) {
		this.access = access;
		this.targetFile = targetFile;
		this.mergeCallback = mergeCallback;
		this.depth = depth;
	}

	private SVNWCAccess getAccess() {
		return access;
	}

	private File getTargetFile() {
		return targetFile;
	}

	private ISVNExtendedMergeCallback getMergeCallback() {
		return mergeCallback;
	}

	private SVNDepth getDepth() {
		return depth;
	}

	private List newList(int size) {
		return new ArrayList(size);
	}

	public void initialize(SVNURL url1, long revision1, SVNURL url2,
			long revision2) throws SVNException {
		getMergeCallback().initialize(url1, revision1, url2, revision2);
	}

	public void startRange(SVNRevisionRange range) throws SVNException {
		getMergeCallback().startRange(range);
	}

	/**
	 * Returns null when the wrapped callback does, and null names are dropped. For example, with
	 * the target /wc and depth FILES, "b.txt" is kept (its parent is /wc), while "a/b.txt" is
	 * dropped because its parent /wc/a is not the target.
	 */
	public String[] getTrueMergeTargets(String targetName, long revision,
			SVNEditorAction action) throws SVNException {
		String paths[] = getMergeCallback().getTrueMergeTargets(targetName,
				revision, action);
		if (paths == null) {
			return null;
		}
		List filtered = newList(paths.length);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (shouldInclude(path)) {
				filtered.add(path);
			}
		}
		return (String[]) filtered.toArray(new String[filtered.size()]);
	}

	private boolean shouldInclude(String path) throws SVNException {
		if (path == null) {
			return false;
		}
		return isIncluded(new File(getTargetFile(), path), SVNNodeKind.FILE);
	}

	/**
	 * The target itself passes before any depth check, so even depth EMPTY keeps it. Every other
	 * file must pass the depth rule and then the entry rule.
	 */
	protected boolean isIncluded(File file, SVNNodeKind kind)
			throws SVNException {
		if (file.equals(getTargetFile())) {
			return true;
		}
		if (!checkDepth(file, kind)) {
			return false;
		}
		return checkEntry(file, kind);
	}

	/**
	 * EMPTY rejects everything but the target. IMMEDIATES and FILES accept only direct children of
	 * the target, and FILES also requires kind FILE. Any other depth accepts any file.
	 */
	private boolean checkDepth(File file, SVNNodeKind kind) {
		if (getDepth() == SVNDepth.EMPTY && !file.equals(getTargetFile())) {
			return false;
		}
		if (getDepth() == SVNDepth.IMMEDIATES || getDepth() == SVNDepth.FILES) {
			if (!getTargetFile().equals(file.getParentFile())) {
				return false;
			}
		}
		if (getDepth() == SVNDepth.FILES) {
			if (kind != SVNNodeKind.FILE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A file with its own entry is accepted. Otherwise the depth recorded on the parent's entry
	 * decides. If the parent has no entry either, the search climbs further up.
	 */
	private boolean checkEntry(File target, SVNNodeKind kind)
			throws SVNException {
		if (getAccess().getEntry(target, true) != null) {
			return true;
		}
		File parent = target.getParentFile();
		SVNEntry parentEntry = getAccess().getEntry(parent, true);
		if (parentEntry != null) {
			return checkDepthKind(parentEntry.getDepth(), kind);
		}
		return checkParent(parent);
	}

	/**
	 * Climbs until it reaches the target or the filesystem root, either of which accepts the file.
	 * The first ancestor that has an entry decides, judging the child directory below it as kind
	 * DIR.
	 */
	private boolean checkParent(File parent) throws SVNException {
		if (getTargetFile().equals(parent)) {
			return true;
		}
		File pParent = parent.getParentFile();
		if (pParent == null) {
			return true;
		}
		SVNEntry entry = getAccess().getEntry(pParent, true);
		if (entry != null) {
			return checkDepthKind(entry.getDepth(), SVNNodeKind.DIR);
		}
		return checkParent(pParent);
	}

	/**
	 * EMPTY allows no children, and FILES allows only files.
	 */
	private boolean checkDepthKind(SVNDepth depth, SVNNodeKind kind) {
		if (depth == SVNDepth.EMPTY) {
			return false;
		}
		if (depth == SVNDepth.FILES && kind != SVNNodeKind.FILE) {
			return false;
		}
		return true;
	}

	public SVNCopyTask getTargetCopySource(String path, long revision)
			throws SVNException {
		return getMergeCallback().getTargetCopySource(path, revision);
	}

	public SVNLocation transformToMergeStart(String path, long revision)
			throws SVNException {
		return getMergeCallback().transformToMergeStart(path, revision);
	}
}
