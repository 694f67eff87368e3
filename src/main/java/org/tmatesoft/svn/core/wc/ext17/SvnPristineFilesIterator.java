/*
 * Lazily walks a pristine store two levels deep, going through each entry of the given directory
 * in listing order and yielding the files inside it whose names end in .svn-base. Listings are
 * fetched only when first needed, and a directory's file list is dropped once passed; a null
 * listing counts as empty. Position is kept one element ahead: advance moves to the next match
 * before next returns, so hasNext only reads the finished flag.
 */
package org.tmatesoft.svn.core.wc.ext17;

import java.io.File;
import java.util.Iterator;

import org.tmatesoft.svn.core.internal.wc.SVNFileListUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SvnPristineFilesIterator implements Iterator {

    private final static File[] EMPTY_FILES = new File[0];

    private final File directory;
    private File[] directories;
    private File[] currentDirFiles;
    private int directoryIndex;
    private int fileIndex;
    private boolean started;
    private boolean finished;

    public SvnPristineFilesIterator(File directory) {
        this.directory = directory;
        finished = false;
        started = false;
        // -1 means no file of the current directory has been examined yet; advance increments
        // before reading.
        fileIndex = -1;
        directoryIndex = 0;
    }

    @Override
    public boolean hasNext() {
        if (!started) {
            advance();
            started = true;
        }
        return !finished;
    }

    @Override
    public File next() {
        if (!started) {
            advance();
            started = true;
        }
        // The current match is taken before advancing; once iteration has finished, next returns
        // null.
        final File result = finished ? null : currentFiles()[fileIndex];
        advance();
        return result;
    }

    @Override
    public void remove() {
        // not supported
    }

    private void advance() {
        if (finished) {
            return;
        }
        // An empty or unlistable top directory ends iteration before any inner listing is made.
        if (directories().length == 0) {
            finished = true;
            return;
        }
        while (true) {
            if (fileIndex < currentFiles().length - 1) {
                fileIndex++;
                if (isPristineFile(currentFiles()[fileIndex])) {
                    return;
                }
            } else {
                // With directory a holding x.svn-base and y.tmp, x is returned at index 0; then y
                // at index 1 fails the test and, being last, leads here to the next directory with
                // its list cleared.
                currentDirFiles = null;
                fileIndex = -1;
                if (directoryIndex < directories().length - 1) {
                    directoryIndex++;
                } else {
                    finished = true;
                }
            }
            if (finished) {
                return;
            }
        }
    }

    private boolean isPristineFile(File file) {
        final String name = SVNFileUtil.getFileName(file);
        return name.endsWith(".svn-base");
    }

    private File[] currentFiles() {
        if (currentDirFiles == null) {
            currentDirFiles = listFilesOrEmpty(directories()[directoryIndex]);
        }
        return currentDirFiles;
    }

    private File[] directories() {
        if (directories == null) {
            directories = listFilesOrEmpty(directory);
        }
        return directories;
    }

    private File[] listFilesOrEmpty(File parent) {
        final File[] files = SVNFileListUtil.listFiles(parent);
        return files == null ? EMPTY_FILES : files;
    }
}
