/* Part of the table widget stand-in: the rows of a vertex state, read again on fireTableDataChanged. */
package com.im.ijc.widgets.table;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

final class VertexStateTableModel extends AbstractTableModel {

    private final DFResultSet.VertexState vertexState;
    private final List<? extends DFField> fields;
    private List<? extends Comparable<?>> ids;
    private Map<Comparable<?>, Map<String, Object>> rows;

    VertexStateTableModel(DFResultSet.VertexState vertexState, List<? extends DFField> fields) {
        this.vertexState = vertexState;
        this.fields = fields;
        read();
    }

    private void read() {
        ids = vertexState.getIds();
        rows = vertexState.getData(ids, DFEnvironmentRO.DEV_NULL);
    }

    /**
     * Unlike AbstractTableModel, whose fireTableDataChanged only notifies listeners, this first
     * reads the ids and rows from the vertex state again.
     */
    @Override
    public void fireTableDataChanged() {
        read();
        super.fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return ids.size();
    }

    @Override
    public int getColumnCount() {
        return fields.size();
    }

    @Override
    public String getColumnName(int column) {
        return fields.get(column).getName();
    }

    @Override
    public Object getValueAt(int row, int column) {
        Map<String, Object> values = rows.get(ids.get(row));
        return values == null ? null : values.get(fields.get(column).getId());
    }
}
