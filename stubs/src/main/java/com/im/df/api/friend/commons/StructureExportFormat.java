/* Stand-in for the host application's structure export restriction: structures may be exported in any format. */
package com.im.df.api.friend.commons;

public final class StructureExportFormat {

    private StructureExportFormat() {
    }

    /** Whether structures may only be exported as molfiles. */
    public static boolean isExportMolOnly() {
        return false;
    }
}
