/* Part of the in-memory stand-in for the host application's data layer: a field (a column) of an entity. */
package com.im.df.impl.memory;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;

import java.util.ArrayList;
import java.util.List;

final class MemoryField implements DFField, MemoryItem {

    /** The length of a text column made without a column definition. */
    static final int DEFAULT_TEXT_LENGTH = 4000;

    private final MemoryEntity entity;
    private final String id;
    private final String name;
    final FieldKind kind;
    private final Required required;
    final String column;
    /** The longest text the column holds, 0 when not limited. */
    final int length;
    private final FieldConvertor convertor;

    MemoryField(MemoryEntity entity, String id, String name, FieldKind kind, Required required, String column, int length) {
        this.entity = entity;
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.required = required;
        this.column = column;
        this.length = length;
        this.convertor = kind.createConvertor();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return kind.getType();
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public Required getRequired() {
        return required;
    }

    /** Fields made through the new types have no default value. */
    @Override
    public DefaultValue getDefaultValue() {
        return null;
    }

    @Override
    public DFDataConvertor getConvertor() {
        return convertor;
    }

    @Override
    public List<Object> getCapabilities() {
        List<Object> list = new ArrayList<>();
        DBFieldCapability.DBColumn dbColumn = new DBFieldCapability.DBColumn() {
            @Override
            public String getColumnName() {
                return column;
            }

            @Override
            public int getLength() {
                return length;
            }
        };
        list.add((DBFieldCapability) () -> List.of(dbColumn));
        if (kind == FieldKind.STRUCTURE) {
            list.add(new DFFieldStructureCapability() {
            });
        }
        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
