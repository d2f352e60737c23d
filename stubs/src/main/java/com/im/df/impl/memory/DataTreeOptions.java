/* Part of the in-memory stand-in for the host application's data layer: options of a new data tree. */
package com.im.df.impl.memory;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class DataTreeOptions extends DFNewTypeOptions implements DFNewTypeWellKnownOptions.NewDataTree {

    private final MemorySchema schema;
    MemoryEntity root;

    DataTreeOptions(MemorySchema schema) {
        this.schema = schema;
    }

    @Override
    public void setRootEntity(DFEntity root) {
        change(() -> this.root = (MemoryEntity) root);
    }

    @Override
    protected boolean isNameUsed(String name) {
        return schema.dataTrees.findItemByName(name) != null;
    }

    @Override
    protected String validateOptions() {
        return root == null ? "No root entity" : null;
    }
}
