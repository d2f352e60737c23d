/* Stand-in for the host application's base of new database entity options: the table name. */
package com.chemaxon.dif.db.api.entity.newtype;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public abstract class DBNewEntityAbstractNTO extends DFNewTypeOptions implements DFNewTypeWellKnownOptions.NewDBEntity {

    private SchemaQualifiedName tableName;
    private boolean createdByImport;

    @Override
    public SchemaQualifiedName getTableName() {
        return tableName;
    }

    @Override
    public void setTableName(SchemaQualifiedName tableName) {
        change(() -> this.tableName = tableName);
    }

    /** Marks the entity as made for imported data. */
    public void setCreatedByImport(boolean createdByImport) {
        this.createdByImport = createdByImport;
    }
}
