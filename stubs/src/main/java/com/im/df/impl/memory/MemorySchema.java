/*
 * Part of the in-memory stand-in for the host application's data layer: a schema whose items and rows live
 * in memory. Its containers offer new types, which create entities (standard or structure tables), fields,
 * relationships (simple or many-to-many) and data trees.
 */
package com.im.df.impl.memory;

import com.im.commons.db.DBType;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class MemorySchema implements DFSchema, MemoryItem {

    /** The database schema the tables are in. */
    public static final String DB_SCHEMA = "APP";

    private final String name;
    private final List<Object> capabilities = new ArrayList<>();
    private final MemoryLockable lockable;
    final MemoryContainer<DFEntity> entities;
    final MemoryContainer<DFRelationship> relationships;
    final MemoryContainer<DFDataTree> dataTrees;
    final MemorySchemaDataProvider dataProvider;
    private int lastId;

    public MemorySchema(String name, Object... extraCapabilities) {
        this.name = name;
        this.lockable = new MemoryLockable("Schema " + name);
        this.entities = new MemoryContainer<>(this::entityNewTypes, e -> removeEntity((MemoryEntity) e));
        this.relationships = new MemoryContainer<>(this::relationshipNewTypes, r -> removeRelationship((MemoryRelationship) r));
        this.dataProvider = new MemorySchemaDataProvider(this);
        this.dataTrees = new MemoryContainer<>(this::dataTreeNewTypes, dataProvider::dropResultSet);
        capabilities.add((DBSchemaCapability) () -> DBType.DERBY);
        capabilities.addAll(Arrays.asList(extraCapabilities));
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Object> getCapabilities() {
        return capabilities;
    }

    @Override
    public MemoryContainer<DFEntity> getEntities() {
        return entities;
    }

    @Override
    public MemoryContainer<DFRelationship> getRelationships() {
        return relationships;
    }

    @Override
    public MemoryContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    @Override
    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    synchronized String nextId(String prefix) {
        return prefix + "_" + (++lastId);
    }

    boolean isTableUsed(String table) {
        for (DFEntity entity : entities.getItems()) {
            if (((MemoryEntity) entity).table.getName().equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /** Structure table first, standard table last. */
    private List<DFNewType<DFEntity>> entityNewTypes() {
        StructureEntityOptions structureOptions = new StructureEntityOptions(this);
        structureOptions.setNewDFItemNameSafe("Structures");
        EntityOptions standardOptions = new EntityOptions(this);
        standardOptions.setNewDFItemNameSafe("Table");
        return List.of(
                new MemoryNewType<>(FieldKind.STRUCTURE_ENTITY_TYPE, "Structure table", structureOptions,
                        Set.of(DBEntityCapability.class, StructureEntityCapability.class, JChemEntityCapability.class),
                        () -> createEntity(structureOptions, true)),
                new MemoryNewType<>(FieldKind.STANDARD_ENTITY_TYPE, "Standard table", standardOptions,
                        Set.of(DBEntityCapability.class),
                        () -> createEntity(standardOptions, false)));
    }

    private DFEntity createEntity(EntityOptions options, boolean structureTable) {
        MemoryEntity entity;
        if (structureTable) {
            StructureEntityOptions o = (StructureEntityOptions) options;
            entity = new MemoryEntity(this, nextId("ENTITY"), options.getNewDFItemName(), FieldKind.STRUCTURE_ENTITY_TYPE,
                    options.getTableName(), o.getJchemTableType(), o.isEmptyStructuresAllowed());
            entity.idField = entity.addField(FieldKind.INTEGER, "ID", "CD_ID", DFField.Required.AUTO, null);
            entity.addField(FieldKind.STRUCTURE, "Structure", "CD_STRUCTURE", DFField.Required.NO, null);
        } else {
            entity = new MemoryEntity(this, nextId("ENTITY"), options.getNewDFItemName(), FieldKind.STANDARD_ENTITY_TYPE,
                    options.getTableName(), -1, true);
            entity.idField = entity.addField(FieldKind.INTEGER, "ID", "ID", DFField.Required.AUTO, null);
        }
        entities.add(entity);
        return entity;
    }

    /** Removes the relationships and data trees of the entity with it. */
    private void removeEntity(MemoryEntity entity) {
        for (DFRelationship r : relationships.getItems()) {
            MemoryRelationship rel = (MemoryRelationship) r;
            if (rel.getForward().getSrcField().getEntity() == entity || rel.getForward().getDestField().getEntity() == entity) {
                relationships.remove(rel, true, null);
            }
        }
        for (DFDataTree dt : dataTrees.getItems()) {
            if (dt.getRootVertex().getEntity() == entity) {
                dataTrees.remove(dt, true, null);
            }
        }
    }

    /** Simple relationship first, many-to-many second. */
    private List<DFNewType<DFRelationship>> relationshipNewTypes() {
        RelationshipOptions simple = new RelationshipOptions(this, false);
        simple.setNewDFItemNameSafe("Relationship");
        RelationshipOptions manyToMany = new RelationshipOptions(this, true);
        manyToMany.setNewDFItemNameSafe("Relationship");
        return List.of(
                new MemoryNewType<>("IJC_Default_Implementation_v1_DBRelationshipSimple", "Relationship", simple,
                        Set.of(), () -> createRelationship(simple)),
                new MemoryNewType<>("IJC_Default_Implementation_v1_DBRelationshipMtoN", "Many-to-many relationship",
                        manyToMany, Set.of(DBRelationshipMtoN.class), () -> createRelationship(manyToMany)));
    }

    private DFRelationship createRelationship(RelationshipOptions options) {
        MemoryRelationship rel = new MemoryRelationship(nextId("RELATIONSHIP"), options.getNewDFItemName(),
                options.srcField, options.dstField, options.relType, options.manyToMany);
        relationships.add(rel);
        return rel;
    }

    /** Removes the data tree edges following the relationship. */
    void removeRelationship(MemoryRelationship rel) {
        for (DFDataTree dt : dataTrees.getItems()) {
            ((MemoryDataTree.MemoryVertex) dt.getRootVertex()).prune(rel);
        }
    }

    private List<DFNewType<DFDataTree>> dataTreeNewTypes() {
        DataTreeOptions options = new DataTreeOptions(this);
        options.setNewDFItemNameSafe("Data tree");
        return List.of(new MemoryNewType<>("IJC_Default_Implementation_v1_DataTree", "Data tree", options, Set.of(),
                () -> {
                    MemoryDataTree dt = new MemoryDataTree(this, nextId("DATATREE"), options.getNewDFItemName(), options.root);
                    dataTrees.add(dt);
                    return dt;
                }));
    }
}
