package org.tmatesoft.svn.core.wc.ext17;

/**
 * Receives progress text; repairSuccessful tells whether the problem in an unexpected message
 * was repaired.
 */
public interface ISvnCleanerMessageListener {

    void generalMessage(String message);

    void unexpectedMessage(String message, boolean repairSuccessful);

}
