/* Stand-in for the host application's view utilities: only what the module calls. */
package com.im.df.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.impl.memory.MemoryDataTree;

public final class DFViewsUtils {

    private DFViewsUtils() {
    }

    /** Adds a grid view of the data tree, named {@code name} or, when null, "Grid view for <root entity name>". */
    public static DFView createViewForDataTree(DFDataTree dataTree, String name, DFEnvironmentRW env) {
        String viewName = name != null ? name : "Grid view for " + dataTree.getRootVertex().getEntity().getName();
        return ((MemoryDataTree) dataTree).createView(viewName);
    }
}
