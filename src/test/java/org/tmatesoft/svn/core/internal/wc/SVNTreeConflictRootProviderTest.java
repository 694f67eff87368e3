/*
 * Tests SVNTreeConflictRootProvider on absolute paths that never need to exist. Conflicted roots
 * collapse to the outermost path whatever order they arrive in, and a sibling that merely shares a
 * name prefix stays separate. checkTreeConflict answers TREE_CONFLICT under a conflicted root even
 * when that root lies inside a clean one, CLEAN under a clean root only, and UNDEFINED elsewhere.
 */
package org.tmatesoft.svn.core.internal.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SVNTreeConflictRootProviderTest {

    /**
     * Builds the form the provider stores: an absolute path with forward slashes.
     */
    private static String path(String path) {
        return new File(path).getAbsolutePath().replace(File.separatorChar, '/');
    }

    @Test
    public void nestedRootsCollapseToTheOuterOne() {
        SVNTreeConflictRootProvider provider = new SVNTreeConflictRootProvider();
        provider.handleTreeConflict(new File("/tmp/A/B"), SVNEditorAction.MODIFY);
        // The outer root arrives after the inner one and still replaces it; the later /tmp/A/C is
        // absorbed too.
        provider.handleTreeConflict(new File("/tmp/A"), SVNEditorAction.MODIFY);
        provider.handleTreeConflict(new File("/tmp/A/C"), SVNEditorAction.ADD);
        // /tmp/AB starts with the text /tmp/A but is not inside that directory, so it stays a root
        // of its own.
        provider.handleTreeConflict(new File("/tmp/AB"), SVNEditorAction.DELETE);

        assertEquals(new HashSet(Arrays.asList(path("/tmp/A"), path("/tmp/AB"))), provider.getConflictedTreeRoots());
    }

    @Test
    public void conflictedRootsWinOverCleanOnes() throws Exception {
        SVNTreeConflictRootProvider provider = new SVNTreeConflictRootProvider();
        provider.handleCleanPath(new File("/tmp/wc"), SVNEditorAction.MODIFY);
        provider.handleTreeConflict(new File("/tmp/wc/sub"), SVNEditorAction.MODIFY);

        assertSame(SVNTreeConflictCheckResult.TREE_CONFLICT, provider.checkTreeConflict(new File("/tmp/wc/sub/a.txt")));
        // Inside the clean /tmp/wc but outside its conflicted sub, the answer is CLEAN.
        assertSame(SVNTreeConflictCheckResult.CLEAN, provider.checkTreeConflict(new File("/tmp/wc/a.txt")));
        assertSame(SVNTreeConflictCheckResult.UNDEFINED, provider.checkTreeConflict(new File("/tmp/other/a.txt")));
    }
}
