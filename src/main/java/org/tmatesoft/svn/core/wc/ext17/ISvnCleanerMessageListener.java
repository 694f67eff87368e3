package org.tmatesoft.svn.core.wc.ext17;

/**
 * Receives progress text; fatal marks an unexpected message that should stop the run.
 */
public interface ISvnCleanerMessageListener {

    void generalMessage(String message);

    void unexpectedMessage(String message, boolean fatal);

}
