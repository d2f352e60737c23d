/* Part of the in-memory stand-in for the host application's data layer: options of a new standard table. */
package com.im.df.impl.memory;

import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.im.commons.db.util.SchemaQualifiedName;

public class EntityOptions extends DBNewEntityAbstractNTO {

    final MemorySchema schema;

    EntityOptions(MemorySchema schema) {
        this.schema = schema;
    }

    @Override
    protected boolean isNameUsed(String name) {
        return schema.entities.findItemByName(name) != null;
    }

    /** The table is named after the entity. */
    @Override
    protected void nameChanged(String name) {
        setTableName(new SchemaQualifiedName(MemorySchema.DB_SCHEMA, DbNames.free(name, schema::isTableUsed)));
    }

    @Override
    protected String validateOptions() {
        SchemaQualifiedName table = getTableName();
        if (table == null) {
            return "No table name";
        }
        String error = DbNames.check(table.getName());
        if (error == null && schema.isTableUsed(table.getName())) {
            error = "Table " + table.getName() + " already exists";
        }
        return error;
    }
}
