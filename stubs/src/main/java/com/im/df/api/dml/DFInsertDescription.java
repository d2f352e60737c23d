/*
 * Stand-in for the host application's hierarchical insert description: rows to insert into one entity, and
 * (through createDescription) into others, with rows connected through relationships.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DFInsertDescription {

    private final DFEntity targetEntity;
    /** This description and every one created from it, shared by all of them. */
    private final List<DFInsertDescription> descriptions;
    private final List<InsertRow> rows = new ArrayList<>();
    private DFLock lock;
    private DFField lookupField;

    private DFInsertDescription(DFEntity targetEntity, List<DFInsertDescription> descriptions) {
        this.targetEntity = targetEntity;
        this.descriptions = descriptions;
        descriptions.add(this);
    }

    public static DFInsertDescription create(DFEntity targetEntity) {
        return new DFInsertDescription(targetEntity, new ArrayList<>());
    }

    /** A description of rows for another (or the same) entity, inserted together with this one. */
    public DFInsertDescription createDescription(DFEntity targetEntity) {
        return new DFInsertDescription(targetEntity, descriptions);
    }

    public DFEntity getTargetEntity() {
        return targetEntity;
    }

    public void setLock(DFLock lock) {
        this.lock = lock;
    }

    /** A row whose value of the lookup field is already stored is not inserted again: the stored row is used. */
    public void setLookupField(DFField lookupField) {
        this.lookupField = lookupField;
    }

    public DFField getLookupField() {
        return lookupField;
    }

    /** Adds a row (field id to value). */
    public InsertRow insertRow(Map<String, Object> values) {
        InsertRow row = new InsertRow(new LinkedHashMap<>(values));
        rows.add(row);
        return row;
    }

    /** Every description inserted together with this one, this one included, in order of creation. */
    public List<DFInsertDescription> getDescriptions() {
        return descriptions;
    }

    public List<InsertRow> getRows() {
        return rows;
    }

    public final class InsertRow {

        private final Map<String, Object> values;
        private final List<Connection> connections = new ArrayList<>();

        private InsertRow(Map<String, Object> values) {
            this.values = values;
        }

        public DFInsertDescription getInsertion() {
            return DFInsertDescription.this;
        }

        /** Links this row to {@code other} through the direction leading from this row's entity to the other's. */
        public void connectRow(DFRelationship.Direction direction, InsertRow other) {
            connections.add(new Connection(direction, other));
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public List<Connection> getConnections() {
            return connections;
        }
    }

    public record Connection(DFRelationship.Direction direction, InsertRow row) {
    }
}
