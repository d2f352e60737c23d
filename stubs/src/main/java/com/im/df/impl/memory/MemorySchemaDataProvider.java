/*
 * Part of the in-memory stand-in for the host application's data layer: the schema's data. It inserts row
 * hierarchies (rows connected through relationships get their link fields filled, referred rows first, and
 * nothing stays stored when a row is refused) and keeps one default result set per data tree.
 */
package com.im.df.impl.memory;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MemorySchemaDataProvider implements DFSchemaDataProvider {

    private final MemorySchema schema;
    private final Map<DFDataTree, MemoryResultSet> resultSets = new ConcurrentHashMap<>();

    MemorySchemaDataProvider(MemorySchema schema) {
        this.schema = schema;
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        return ((MemoryEntity) entity).dataProvider;
    }

    @Override
    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        return resultSets.containsKey(dataTree);
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean create, DFEnvironmentRO env) {
        if (!create) {
            return resultSets.get(dataTree);
        }
        return resultSets.computeIfAbsent(dataTree, dt -> {
            MemoryResultSet rs = new MemoryResultSet(this, dt);
            rs.applyWorkingQuery(env);
            return rs;
        });
    }

    void dropResultSet(DFDataTree dataTree) {
        resultSets.remove(dataTree);
    }

    /** Runs the last query of the result sets whose root is the entity again. */
    void requery(MemoryEntity entity) {
        for (MemoryResultSet rs : resultSets.values()) {
            if (rs.getDataTree().getRootVertex().getEntity() == entity) {
                rs.setWorkingQuery(rs.getLastExecutedQuery(), DFEnvironmentRO.DEV_NULL);
                rs.applyWorkingQuery(DFEnvironmentRO.DEV_NULL);
            }
        }
    }

    /** The ids of the rows reached from row {@code id} of the direction's source entity. */
    List<Integer> follow(DFRelationship.Direction direction, Integer id) {
        MemoryRelationship.MemoryDirection dir = (MemoryRelationship.MemoryDirection) direction;
        MemoryEntity src = (MemoryEntity) dir.getSrcField().getEntity();
        MemoryEntity dest = (MemoryEntity) dir.getDestField().getEntity();
        Object value = src.dataProvider.getValue(id, dir.getSrcField().getId());
        if (value == null) {
            return List.of();
        }
        if (!dir.relationship().manyToMany) {
            return dest.dataProvider.findIds(dir.getDestField().getId(), value);
        }
        List<Integer> result = new ArrayList<>();
        for (Object linked : dir.relationship().linked(value, dir.isForward)) {
            for (Integer destId : dest.dataProvider.findIds(dir.getDestField().getId(), linked)) {
                if (!result.contains(destId)) {
                    result.add(destId);
                }
            }
        }
        return result;
    }

    @Override
    public void insert(DFInsertDescription description, DFEnvironmentRO env) {
        new HierarchicalInsert().run(description);
    }

    private static boolean isIdField(DFField field) {
        return field.getEntity().getIdField() == field;
    }

    /** One run of a hierarchical insert. */
    private static final class HierarchicalInsert {

        private final Map<DFInsertDescription.InsertRow, Integer> ids = new IdentityHashMap<>();
        /** Rows to store before the key row, because it takes a value from them. */
        private final Map<DFInsertDescription.InsertRow, List<DFInsertDescription.InsertRow>> before = new IdentityHashMap<>();
        /** Connections from other rows whose destination field is in the key row. */
        private final Map<DFInsertDescription.InsertRow, List<Object[]>> incoming = new IdentityHashMap<>();
        private final Set<DFInsertDescription.InsertRow> visiting = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<Runnable> undo = new ArrayList<>();

        void run(DFInsertDescription description) {
            for (DFInsertDescription d : description.getDescriptions()) {
                for (DFInsertDescription.InsertRow row : d.getRows()) {
                    for (DFInsertDescription.Connection c : row.getConnections()) {
                        MemoryRelationship.MemoryDirection dir = (MemoryRelationship.MemoryDirection) c.direction();
                        if (dir.relationship().manyToMany) {
                            continue;
                        }
                        if (isIdField(dir.getDestField())) {
                            // this row's field refers to the other row
                            before.computeIfAbsent(row, r -> new ArrayList<>()).add(c.row());
                        } else {
                            // the other row's field refers to this row
                            before.computeIfAbsent(c.row(), r -> new ArrayList<>()).add(row);
                            incoming.computeIfAbsent(c.row(), r -> new ArrayList<>()).add(new Object[]{dir, row});
                        }
                    }
                }
            }
            try {
                for (DFInsertDescription d : description.getDescriptions()) {
                    for (DFInsertDescription.InsertRow row : d.getRows()) {
                        store(row);
                    }
                }
                for (DFInsertDescription d : description.getDescriptions()) {
                    for (DFInsertDescription.InsertRow row : d.getRows()) {
                        linkManyToMany(row);
                    }
                }
            } catch (RuntimeException ex) {
                for (int i = undo.size() - 1; i >= 0; i--) {
                    undo.get(i).run();
                }
                throw ex;
            }
        }

        private Integer store(DFInsertDescription.InsertRow row) {
            Integer stored = ids.get(row);
            if (stored != null) {
                return stored;
            }
            if (!visiting.add(row)) {
                throw new IllegalStateException("The rows to insert refer to each other in a cycle");
            }
            for (DFInsertDescription.InsertRow other : before.getOrDefault(row, List.of())) {
                store(other);
            }
            Map<String, Object> values = new LinkedHashMap<>(row.getValues());
            for (DFInsertDescription.Connection c : row.getConnections()) {
                DFRelationship.Direction dir = c.direction();
                if (!((MemoryRelationship.MemoryDirection) dir).relationship().manyToMany && isIdField(dir.getDestField())) {
                    values.put(dir.getSrcField().getId(), valueOf(c.row(), dir.getDestField()));
                }
            }
            for (Object[] in : incoming.getOrDefault(row, List.of())) {
                DFRelationship.Direction dir = (DFRelationship.Direction) in[0];
                values.put(dir.getDestField().getId(), valueOf((DFInsertDescription.InsertRow) in[1], dir.getSrcField()));
            }
            MemoryEntity entity = (MemoryEntity) row.getInsertion().getTargetEntity();
            DFField lookup = row.getInsertion().getLookupField();
            Integer id = null;
            if (lookup != null && values.get(lookup.getId()) != null) {
                List<Integer> found = entity.dataProvider.findIds(lookup.getId(),
                        lookup.getConvertor().convert(values.get(lookup.getId()), null));
                id = found.isEmpty() ? null : found.get(0);
            }
            if (id == null) {
                Integer newId = entity.dataProvider.store(values);
                undo.add(() -> entity.dataProvider.delete(newId));
                id = newId;
            }
            ids.put(row, id);
            visiting.remove(row);
            return id;
        }

        private Object valueOf(DFInsertDescription.InsertRow row, DFField field) {
            MemoryEntity entity = (MemoryEntity) field.getEntity();
            return entity.dataProvider.getValue(ids.get(row), field.getId());
        }

        private void linkManyToMany(DFInsertDescription.InsertRow row) {
            for (DFInsertDescription.Connection c : row.getConnections()) {
                MemoryRelationship.MemoryDirection dir = (MemoryRelationship.MemoryDirection) c.direction();
                if (dir.relationship().manyToMany) {
                    Object mine = valueOf(row, dir.getSrcField());
                    Object other = valueOf(c.row(), dir.getDestField());
                    Object src = dir.isForward ? mine : other;
                    Object dst = dir.isForward ? other : mine;
                    if (dir.relationship().link(src, dst)) {
                        undo.add(() -> dir.relationship().unlink(src, dst));
                    }
                }
            }
        }
    }
}
