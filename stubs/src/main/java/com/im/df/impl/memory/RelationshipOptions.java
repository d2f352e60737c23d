/* Part of the in-memory stand-in for the host application's data layer: options of a new relationship. */
package com.im.df.impl.memory;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class RelationshipOptions extends DFNewTypeOptions
        implements DFNewTypeWellKnownOptions.NewRelationshipSimple, DFNewTypeWellKnownOptions.NewRelationshipMN {

    private final MemorySchema schema;
    final boolean manyToMany;
    MemoryField srcField;
    MemoryField dstField;
    DFRelationship.Type relType;
    private boolean createConstraints;
    private SchemaQualifiedName joinTable;
    private final DFNewTypeWellKnownOptions.ForeignKeyInfo foreignKey = new DFNewTypeWellKnownOptions.ForeignKeyInfo();

    RelationshipOptions(MemorySchema schema, boolean manyToMany) {
        this.schema = schema;
        this.manyToMany = manyToMany;
        this.relType = manyToMany ? DFRelationship.Type.MANY_TO_MANY : DFRelationship.Type.MANY_TO_ONE;
    }

    @Override
    public void setSrcField(DFField field) {
        change(() -> srcField = (MemoryField) field);
    }

    @Override
    public void setDstField(DFField field) {
        change(() -> dstField = (MemoryField) field);
    }

    @Override
    public void setRelType(DFRelationship.Type type) {
        change(() -> relType = type);
    }

    @Override
    public void setCreateConstraints(boolean create) {
        createConstraints = create;
    }

    @Override
    public DFNewTypeWellKnownOptions.ForeignKeyInfo getForeignKey() {
        return foreignKey;
    }

    @Override
    public void setJoinTableName(SchemaQualifiedName joinTable) {
        this.joinTable = joinTable;
    }

    @Override
    protected boolean isNameUsed(String name) {
        return schema.relationships.findItemByName(name) != null;
    }

    @Override
    protected String validateOptions() {
        if (srcField == null || dstField == null) {
            return "Both fields of the relationship must be set";
        }
        if (manyToMany != (relType == DFRelationship.Type.MANY_TO_MANY)) {
            return "Relationship type " + relType + " does not fit this kind of relationship";
        }
        return null;
    }
}
