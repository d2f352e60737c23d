/* Stand-in for the host application's data tree utilities: only what the module calls. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public final class DFDataTrees {

    private DFDataTrees() {
    }

    /** Creates a data tree with the entity as its root, named {@code name} or, when taken, a free variant of it. */
    public static DFDataTree createDataTree(DFEntity root, String name, DFEnvironmentRW env) {
        DFNewType<DFDataTree> nt = root.getSchema().getDataTrees().getNewTypes().get(0);
        DFNewTypeWellKnownOptions.NewDataTree options = (DFNewTypeWellKnownOptions.NewDataTree) nt.getOptions();
        options.setRootEntity(root);
        nt.getOptions().setNewDFItemNameSafe(name);
        return nt.create(env).get(0);
    }
}
