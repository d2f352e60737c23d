/*
 * Stand-in for the host application's hierarchical row data: rows of one entity, each with the row sets it
 * requires (rows it refers to) and the row sets that depend on it (rows referring to it), keyed by
 * relationship id.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFLock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RowSetData {

    private final String entityID;
    private final String lookupFieldID;
    private final DFLock lock;
    private final String matchFieldID;
    private final RowData data = new RowData();

    public RowSetData(String entityID, String lookupFieldID, DFLock lock, String matchFieldID) {
        this.entityID = entityID;
        this.lookupFieldID = lookupFieldID;
        this.lock = lock;
        this.matchFieldID = matchFieldID;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getLookupFieldID() {
        return lookupFieldID;
    }

    public DFLock getLock() {
        return lock;
    }

    public RowData getData() {
        return data;
    }

    public static final class RowData {

        private final List<Row> rows = new ArrayList<>();

        public List<Row> getRowList() {
            return rows;
        }

        public void startRow() {
            rows.add(new Row());
        }

        public void setValueForCurrentRow(String fieldID, Object value) {
            currentRow().values.put(fieldID, value);
        }

        /** Rows of another entity whose field {@code myFieldID} refers to the current row's {@code otherFieldID}. */
        public RelatedData addDependentRowSet(String entityID, DFLock lock, String lookupFieldID,
                String myFieldID, String otherFieldID, String matchFieldID, String relationshipID) {
            return add(currentRow().dependents, entityID, lock, lookupFieldID, myFieldID, otherFieldID, matchFieldID, relationshipID);
        }

        /** Rows of another entity that the current row's field {@code otherFieldID} refers to. */
        public RelatedData addRequiredRowSet(String entityID, DFLock lock, String lookupFieldID,
                String myFieldID, String otherFieldID, String matchFieldID, String relationshipID) {
            return add(currentRow().requireds, entityID, lock, lookupFieldID, myFieldID, otherFieldID, matchFieldID, relationshipID);
        }

        private Row currentRow() {
            if (rows.isEmpty()) {
                startRow();
            }
            return rows.get(rows.size() - 1);
        }

        private static RelatedData add(Map<String, RelatedData> related, String entityID, DFLock lock, String lookupFieldID,
                String myFieldID, String otherFieldID, String matchFieldID, String relationshipID) {
            RelatedData data = related.get(relationshipID);
            if (data == null) {
                data = new RelatedData(relationshipID, myFieldID, otherFieldID,
                        new RowSetData(entityID, lookupFieldID, lock, matchFieldID));
                related.put(relationshipID, data);
            }
            return data;
        }
    }

    public static final class Row {

        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Map<String, RelatedData> requireds = new LinkedHashMap<>();
        private final Map<String, RelatedData> dependents = new LinkedHashMap<>();

        /** Field id to value. */
        public Map<String, Object> getValues() {
            return values;
        }

        public Map<String, RelatedData> getRequireds() {
            return requireds;
        }

        public Map<String, RelatedData> getDependents() {
            return dependents;
        }
    }

    public static final class RelatedData {

        private final String relationshipID;
        private final String myFieldID;
        private final String otherFieldID;
        private final RowSetData rows;

        private RelatedData(String relationshipID, String myFieldID, String otherFieldID, RowSetData rows) {
            this.relationshipID = relationshipID;
            this.myFieldID = myFieldID;
            this.otherFieldID = otherFieldID;
            this.rows = rows;
        }

        public String getRelationshipID() {
            return relationshipID;
        }

        public String getMyFieldID() {
            return myFieldID;
        }

        public String getOtherFieldID() {
            return otherFieldID;
        }

        public RowSetData getRows() {
            return rows;
        }
    }
}
