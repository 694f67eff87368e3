/*
 * Static helpers for a working copy's pristine store: deriving a SHA-1 checksum from a pristine
 * file name, locating the admin and pristine directories, computing MD5 or SHA-1 digests of file
 * content, and walking the working-copy database to run a text-modification check on each present
 * file or symlink.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;
import org.tmatesoft.svn.core.internal.wc17.SVNWCContext;
import org.tmatesoft.svn.core.internal.wc17.db.ISVNWCDb;
import org.tmatesoft.svn.core.wc2.SvnChecksum;
import org.tmatesoft.svn.util.SVNLogType;

public class SvnCleanerUtil
{

    public static SvnChecksum getSha1ChecksumByFilename(File file) {
        final String name = SVNFileUtil.getFileName(file);
        // The name must end in .svn-base: the suffix is cut and the rest lowercased, so
        // ABCD.svn-base yields sha1 abcd; a name shorter than the suffix makes substring throw.
        final String value = name.substring(0, name.length() - ".svn-base".length()).toLowerCase();
        return new SvnChecksum(SvnChecksum.Kind.sha1, value);
    }

    /**
     * Resolves the admin directory inside the given directory.
     */
    public static File getAdminDirectory(File directory) {
        return new File(directory, SVNFileUtil.getAdminDirectoryName());
    }

    public static File getPristineFilesDirectory(File file) {
        // Pristine copies sit in a pristine folder inside the admin directory of the given
        // directory.
        return new File(getAdminDirectory(file), "pristine");
    }

    public static SvnChecksum calculateMd5(File file) throws SVNException {
        return calculateMd5(file, null);
    }

    public static SvnChecksum calculateMd5(File file, ISVNCanceller canceller) throws SVNException {
        return calculateChecksum(file, SvnChecksum.Kind.md5, canceller);
    }

    public static SvnChecksum calculateSha1(File file) throws SVNException {
        return calculateSha1(file, null);
    }

    public static SvnChecksum calculateSha1(File file, ISVNCanceller canceller) throws SVNException {
        return calculateChecksum(file, SvnChecksum.Kind.sha1, canceller);
    }

    public static SvnChecksum calculateChecksum(File file, SvnChecksum.Kind kind, ISVNCanceller canceller) throws SVNException {
        // Content is pulled through SVNChecksumInputStream in 1024-byte reads; the bytes are
        // discarded and only the running digest is kept.
        byte[] buffer = new byte[1024];
        FileInputStream fis = null;
        SVNChecksumInputStream checksumStream = null;
        try {
            fis = new FileInputStream(file);
            checksumStream = new SVNChecksumInputStream(fis, kind.name());
            while (true) {
                if (canceller != null) {
                    // Checked before every read, so a large file can be abandoned within one
                    // buffer of a cancel request.
                    canceller.checkCancelled();
                }
                int r = checksumStream.read(buffer);
                if (r < 0) {
                    break;
                }
            }
            return new SvnChecksum(kind, checksumStream.getDigest());
        } catch (FileNotFoundException e) {
            // Both failure kinds are reported with IO_ERROR through SVNErrorManager, the first one
            // naming the missing file.
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "''{0}'' does not exist", file), SVNLogType.WC);
        } catch (IOException e) {
            SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), SVNLogType.WC);
        } finally {
            // The wrapping stream and the underlying file stream are both closed whether reading
            // finished or failed.
            SVNFileUtil.closeFile(fis);
            SVNFileUtil.closeFile(checksumStream);
        }
        return null;
    }

    public static void repairTimestamps(SVNWCContext context, File root) throws SVNException {
        context.checkCancelled();
        ISVNWCDb.WCDbInfo info = context.getDb().readInfo(root, ISVNWCDb.WCDbInfo.InfoField.status, ISVNWCDb.WCDbInfo.InfoField.kind);
        // Server-excluded, deleted, excluded and not-present nodes are skipped together with
        // anything below them.
        if (info.status == ISVNWCDb.SVNWCDbStatus.ServerExcluded
                || info.status == ISVNWCDb.SVNWCDbStatus.Deleted
                || info.status == ISVNWCDb.SVNWCDbStatus.Excluded
                || info.status == ISVNWCDb.SVNWCDbStatus.NotPresent) {
            return;
        }
        if (info.kind == ISVNWCDb.SVNWCDbKind.File || info.kind == ISVNWCDb.SVNWCDbKind.Symlink) {
            // The returned flag is ignored; the call is made once for each present file or symlink
            // reached, with false as its second argument.
            context.isTextModified(root, false);
        } else if (info.kind == ISVNWCDb.SVNWCDbKind.Dir) {
            // Children come from the database rather than a disk listing, and each goes through
            // the same recursion, so the walk is depth-first.
            final Set<String> children = context.getDb().readChildren(root);
            for (String name : children) {
                final File child = SVNFileUtil.createFilePath(root, name);
                repairTimestamps(context, child);
            }
        }
    }

}
