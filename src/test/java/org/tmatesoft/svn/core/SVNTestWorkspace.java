package org.tmatesoft.svn.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc2.SvnWcGeneration;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;

/**
 * A file:// repository with trunk, branch and working copies in a temporary folder, for tests.
 */
public class SVNTestWorkspace {

    public final File root;
    public final SVNURL url;
    /**
     * Client that makes old-format (1.6) working copies.
     */
    public final SVNClientManager manager16;
    /**
     * Client that makes 1.7+ working copies.
     */
    public final SVNClientManager manager;

    /**
     * Makes the repository with trunk holding the given files (name, contents, name, ...) at r1.
     * SVNKit does not wait for timestamps to change here: the tests' edits change file sizes,
     * which it notices without them.
     */
    public SVNTestWorkspace(File root, String... files) throws Exception {
        FSRepositoryFactory.setup();
        SVNFileUtil.setSleepForTimestamp(false);
        this.root = root;
        url = SVNRepositoryFactory.createLocalRepository(new File(root, "repo"), true, false);
        SvnOperationFactory factory = new SvnOperationFactory();
        // V16 makes manager16 write old-format admin areas, which the tests read directly, e.g.
        // .svn/text-base.
        factory.setPrimaryWcGeneration(SvnWcGeneration.V16);
        manager16 = SVNClientManager.newInstance(factory);
        manager = SVNClientManager.newInstance();
        File imported = new File(root, "import");
        // Files come in name/contents pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            write(new File(imported, "trunk/" + files[i]), files[i + 1]);
        }
        // The import folder's trunk subfolder becomes url/trunk in the first revision.
        manager.getCommitClient().doImport(imported, url, "import", null, false, false, SVNDepth.INFINITY);
    }

    public SVNURL url(String path) throws SVNException {
        return url.appendPath(path, false);
    }

    /**
     * Copies trunk to branch in the repository and returns the new revision.
     */
    public long branch() throws SVNException {
        // The branch is taken from trunk at HEAD, so it holds whatever trunk had at the call.
        SVNCopySource source = new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, url("trunk"));
        return manager.getCopyClient().doCopy(new SVNCopySource[] {source}, url("branch"), false, false, true, "branch", null).getNewRevision();
    }

    public File checkout(String path, String name, boolean oldFormat) throws SVNException {
        File wc = new File(root, name);
        (oldFormat ? manager16 : manager).getUpdateClient().doCheckout(url(path), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        return wc;
    }

    /**
     * Returns the new revision, which tests use as merge range ends and in expected strings.
     */
    public long commit(File wc) throws SVNException {
        return manager.getCommitClient().doCommit(new File[] {wc}, false, "change", null, null, false, false, SVNDepth.INFINITY).getNewRevision();
    }

    public static void write(File file, String text) throws IOException {
        // Creates missing parents so nested names such as trunk/sub/e.txt can be written in one
        // call.
        file.getParentFile().mkdirs();
        // UTF-8 on both sides, so read returns exactly the text write stored.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
