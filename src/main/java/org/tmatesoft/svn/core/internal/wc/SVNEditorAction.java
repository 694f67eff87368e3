/*
 * Three fixed editor actions, add, modify and delete; the private constructor permits no others,
 * and toString gives the lowercase name.
 */
package org.tmatesoft.svn.core.internal.wc;

public final class SVNEditorAction {

    public static final SVNEditorAction ADD = new SVNEditorAction("add");
    public static final SVNEditorAction MODIFY = new SVNEditorAction("modify");
    public static final SVNEditorAction DELETE = new SVNEditorAction("delete");

    private String name;

    private SVNEditorAction(String n) {
        name = n;
    }

    public String toString() {
        return name;
    }
}
