/* Stand-in for the host application's access rules: the stand-in host has no users, so everything is allowed. */
package com.im.df.api.friend.security;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

public final class AccessControls {

    private AccessControls() {
    }

    public static boolean canExportData(DFSchema schema) {
        return true;
    }

    public static boolean canExportStructures(DFEntity entity) {
        return true;
    }
}
