/* Part of the in-memory stand-in for the host application's data layer: options of a new structure table. */
package com.im.df.impl.memory;

import chemaxon.jchem.db.TableTypeConstants;

import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.Arrays;

public class StructureEntityOptions extends EntityOptions implements DFNewTypeWellKnownOptions.NewJChemBaseEntity {

    /** Any structures. */
    private int jchemTableType = 2;
    private int[] validJchemTableTypes;
    private boolean emptyStructuresAllowed;

    StructureEntityOptions(MemorySchema schema) {
        super(schema);
    }

    @Override
    public int getJchemTableType() {
        return jchemTableType;
    }

    @Override
    public void setJchemTableType(int tableType) {
        change(() -> jchemTableType = tableType);
    }

    /** The table types the data fits; another one is refused. */
    @Override
    public void setValidJchemTableTypes(int[] tableTypes) {
        change(() -> validJchemTableTypes = tableTypes.clone());
    }

    public boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    @Override
    public void setEmptyStructuresAllowed(boolean allowed) {
        emptyStructuresAllowed = allowed;
    }

    @Override
    protected String validateOptions() {
        if (jchemTableType < 0 || jchemTableType >= TableTypeConstants.TABLE_TYPE_NAMES.length) {
            return "Unknown table type: " + jchemTableType;
        }
        if (validJchemTableTypes != null && Arrays.stream(validJchemTableTypes).noneMatch(t -> t == jchemTableType)) {
            return "The data does not fit a table of " + TableTypeConstants.TABLE_TYPE_NAMES[jchemTableType];
        }
        return super.validateOptions();
    }
}
