/*
 * Error codes for extended merge checks on the working copy, for mixed revisions and switched
 * entries.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNErrorCode;

public class SVNExtendedMergeErrorCode extends SVNErrorCode {

    public static SVNExtendedMergeErrorCode EXT_MERGE_WC_MIXED_REV = new SVNExtendedMergeErrorCode(1400000, 0, "Working copy contains entries with different revisions");
    public static SVNExtendedMergeErrorCode EXT_MERGE_WC_SWITCHED_ENTRY = new SVNExtendedMergeErrorCode(1400000, 1, "Working copy contains switched entry");
    
    protected SVNExtendedMergeErrorCode(int category, int code, String message) {
        // Both numbers are negated, so 1400000 and code 1 become -1400000 and -1.
        super(-1 * category, -1 * code, message);
    }
    
    
}
