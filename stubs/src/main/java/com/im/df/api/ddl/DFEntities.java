/* Stand-in for the host application's entity utilities: only what the module calls. */
package com.im.df.api.ddl;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.util.DIFUtilities;

public final class DFEntities {

    private DFEntities() {
    }

    /** A virtual entity is not backed by a database table. */
    public static boolean isVirtual(DFEntity entity) {
        return DIFUtilities.findCapability(entity, DBEntityCapability.class) == null;
    }

    /** A structure entity is a structure table. */
    public static boolean isStructureEntity(DFEntity entity) {
        return DIFUtilities.findCapability(entity, StructureEntityCapability.class) != null;
    }
}
