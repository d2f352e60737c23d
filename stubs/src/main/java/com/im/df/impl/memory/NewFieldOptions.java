/* Part of the in-memory stand-in for the host application's data layer: options of a new field. */
package com.im.df.impl.memory;

import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class NewFieldOptions extends DFNewTypeOptions implements DFNewTypeWellKnownOptions.NewDBField {

    final MemoryEntity entity;
    final FieldKind kind;
    final DFNewTypeWellKnownOptions.DBColumnInfo column = new DFNewTypeWellKnownOptions.DBColumnInfo("");
    private final FieldConvertor convertor;

    NewFieldOptions(MemoryEntity entity, FieldKind kind) {
        this.entity = entity;
        this.kind = kind;
        this.convertor = kind.createConvertor();
    }

    @Override
    public DFDataConvertor getConvertor() {
        return convertor;
    }

    @Override
    public DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        return new DFNewTypeWellKnownOptions.DBColumnInfo[]{column};
    }

    @Override
    protected boolean isNameUsed(String name) {
        return entity.fields.findItemByName(name) != null;
    }

    /** The column is named after the field. */
    @Override
    protected void nameChanged(String name) {
        column.setColumnName(DbNames.free(name, entity::isColumnUsed));
    }

    @Override
    protected String validateOptions() {
        String error = DbNames.check(column.getColumnName());
        if (error == null && entity.isColumnUsed(column.getColumnName())) {
            error = "Column " + column.getColumnName() + " already exists in " + entity.getName();
        }
        return error;
    }
}
