/* Part of the in-memory stand-in for the host application's data layer: an entity (a table) and its fields. */
package com.im.df.impl.memory;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class MemoryEntity implements DFEntity, MemoryItem {

    final MemorySchema schema;
    private final String id;
    private final String name;
    private final String type;
    final SchemaQualifiedName table;
    /** Structure tables only: the table type and whether a row may lack a structure. */
    final int jchemTableType;
    final boolean emptyStructuresAllowed;
    final MemoryContainer<DFField> fields;
    MemoryField idField;
    final MemoryEntityDataProvider dataProvider;

    MemoryEntity(MemorySchema schema, String id, String name, String type, SchemaQualifiedName table,
            int jchemTableType, boolean emptyStructuresAllowed) {
        this.schema = schema;
        this.id = id;
        this.name = name;
        this.type = type;
        this.table = table;
        this.jchemTableType = jchemTableType;
        this.emptyStructuresAllowed = emptyStructuresAllowed;
        this.fields = new MemoryContainer<>(this::fieldNewTypes, f -> removeField((MemoryField) f));
        this.dataProvider = new MemoryEntityDataProvider(this);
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
        return type;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DFContainer<DFField> getFields() {
        return fields;
    }

    @Override
    public DFField getIdField() {
        return idField;
    }

    boolean isStructureTable() {
        return FieldKind.STRUCTURE_ENTITY_TYPE.equals(type);
    }

    @Override
    public List<Object> getCapabilities() {
        List<Object> list = new ArrayList<>();
        list.add(new DBEntityCapability() {
            @Override
            public String getTableName() {
                return table.getName();
            }

            @Override
            public SchemaQualifiedName[] getTableInfos() {
                return new SchemaQualifiedName[]{table};
            }
        });
        if (isStructureTable()) {
            list.add((StructureEntityCapability) () -> jchemTableType);
            // structures are stored as given: no standardizer configured
            list.add((JChemEntityCapability) () -> null);
        }
        return list;
    }

    boolean isColumnUsed(String column) {
        for (DFField field : fields.getItems()) {
            if (((MemoryField) field).column.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    MemoryField addField(FieldKind kind, String fieldName, String column, DFField.Required required,
            DFNewTypeWellKnownOptions.DBColumnInfo columnInfo) {
        int length = 0;
        if (columnInfo != null && columnInfo.getNativeTypeDefinition() != null) {
            length = columnInfo.getNativeTypeDefinition().getLength();
        } else if (kind == FieldKind.TEXT || kind == FieldKind.TEXT_ARRAY || kind == FieldKind.URL) {
            length = MemoryField.DEFAULT_TEXT_LENGTH;
        }
        MemoryField field = new MemoryField(this, schema.nextId("FIELD"), fieldName, kind, required, column, length);
        fields.add(field);
        return field;
    }

    /** One new type per field kind; a structure field only while the entity has none. */
    private List<DFNewType<DFField>> fieldNewTypes() {
        boolean hasStructure = false;
        for (DFField field : fields.getItems()) {
            hasStructure |= ((MemoryField) field).kind == FieldKind.STRUCTURE;
        }
        List<DFNewType<DFField>> list = new ArrayList<>();
        for (FieldKind kind : FieldKind.values()) {
            if (kind == FieldKind.STRUCTURE && hasStructure) {
                continue;
            }
            NewFieldOptions options = new NewFieldOptions(this, kind);
            options.setNewDFItemNameSafe(kind.getDisplayName());
            list.add(new MemoryNewType<>(kind.getType(), kind.getDisplayName(), options, Set.of(),
                    () -> addField(kind, options.getNewDFItemName(), options.column.getColumnName(), DFField.Required.NO,
                            options.column)));
        }
        return list;
    }

    /** The id field stays; relationships through the field and its values go with it. */
    private void removeField(MemoryField field) {
        if (field == idField) {
            throw new IllegalArgumentException("The id field of " + name + " cannot be removed");
        }
        for (DFRelationship r : schema.relationships.getItems()) {
            if (r.getForward().getSrcField() == field || r.getForward().getDestField() == field) {
                schema.relationships.remove(r, true, null);
            }
        }
        dataProvider.removeValues(field.getId());
    }

    @Override
    public String toString() {
        return name;
    }
}
