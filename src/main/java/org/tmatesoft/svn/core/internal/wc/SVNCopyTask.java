package org.tmatesoft.svn.core.internal.wc;

/**
 * A copy that an extended merge is asked to make; handed back by the caller's callback.
 */
public class SVNCopyTask {
}
