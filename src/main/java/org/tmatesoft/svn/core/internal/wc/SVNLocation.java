package org.tmatesoft.svn.core.internal.wc;

/**
 * A repository location that the caller's callback maps a path to.
 */
public class SVNLocation {
}
