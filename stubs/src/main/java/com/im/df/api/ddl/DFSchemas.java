/* Stand-in for the host application's schema look-up, plus the one way to create a local in-memory schema. */
package com.im.df.api.ddl;

import com.im.df.impl.memory.MemorySchema;

public final class DFSchemas {

    private DFSchemas() {
    }

    /** The schema that holds the given schema item (an entity, field or data tree). */
    public static DFSchema find(Object item) {
        if (item instanceof DFSchema schema) {
            return schema;
        } else if (item instanceof DFEntity entity) {
            return entity.getSchema();
        } else if (item instanceof DFField field) {
            return field.getEntity().getSchema();
        } else if (item instanceof DFDataTree dataTree) {
            return dataTree.getRootVertex().getEntity().getSchema();
        }
        throw new IllegalArgumentException("Not a schema item: " + item);
    }

    /**
     * Creates an empty schema that keeps its items and rows in memory. The extra capabilities (e.g. the
     * host's schema provider cookie) are found on the schema by {@code DIFUtilities.findCapability}.
     */
    public static DFSchema createLocalSchema(String name, Object... capabilities) {
        return new MemorySchema(name, capabilities);
    }
}
