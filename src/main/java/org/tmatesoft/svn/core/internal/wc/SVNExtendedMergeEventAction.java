/*
 * Names the kinds of change an extended merge reports, each a single shared instance whose
 * toString gives its label, such as "merge_update" or "virtual_move_src_delete". fromEventAction
 * bridges from the standard actions a working-copy operation sends: the three update actions map
 * to their merge counterparts, and SKIP and TREE_CONFLICT both become SKIP. The copy, move and
 * virtual constants are never returned by fromEventAction; code that builds copy events names them
 * directly, as the tests do with MOVE.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.wc.SVNEventAction;

/**
 * Fixed set of extended merge actions, compared by identity.
 */
public final class SVNExtendedMergeEventAction {

    public static final SVNExtendedMergeEventAction MERGE_UPDATE = new SVNExtendedMergeEventAction("merge_update");
    public static final SVNExtendedMergeEventAction MERGE_ADD = new SVNExtendedMergeEventAction("merge_add");
    public static final SVNExtendedMergeEventAction MERGE_DELETE = new SVNExtendedMergeEventAction("merge_delete");
    public static final SVNExtendedMergeEventAction COPY = new SVNExtendedMergeEventAction("copy");
    public static final SVNExtendedMergeEventAction VIRTUAL_COPY = new SVNExtendedMergeEventAction("virtual_copy");
    public static final SVNExtendedMergeEventAction REMOTE_COPY = new SVNExtendedMergeEventAction("remote_copy");
    public static final SVNExtendedMergeEventAction MOVE = new SVNExtendedMergeEventAction("move");
    public static final SVNExtendedMergeEventAction VIRTUAL_MOVE = new SVNExtendedMergeEventAction("virtual_move");
    public static final SVNExtendedMergeEventAction MOVE_SRC_DELETE = new SVNExtendedMergeEventAction("move_src_delete");
    public static final SVNExtendedMergeEventAction VIRTUAL_MOVE_SRC_DELETE = new SVNExtendedMergeEventAction("virtual_move_src_delete");
    public static final SVNExtendedMergeEventAction SKIP = new SVNExtendedMergeEventAction("skip");

    /**
     * Maps the merge's own event actions; any other action, ADD and DELETE included, gives null.
     */
    public static SVNExtendedMergeEventAction fromEventAction(SVNEventAction action) {
        if (action == SVNEventAction.UPDATE_UPDATE) {
            return MERGE_UPDATE;
        } else if (action == SVNEventAction.UPDATE_ADD) {
            return MERGE_ADD;
        } else if (action == SVNEventAction.UPDATE_DELETE) {
            return MERGE_DELETE;
        } else if (action == SVNEventAction.SKIP || action == SVNEventAction.TREE_CONFLICT) {
            return SKIP;
        }
        return null;
    }

    /**
     * Returned by toString; the tests rely on it when they join a file name and an action into
     * text such as "b.txt merge_update".
     */
    private String name;

    private SVNExtendedMergeEventAction(String n) {
        name = n;
    }

    public String toString() {
        return name;
    }
}
