/* Stand-in for the host application's table of a table widget: a column per field, a row per id of the vertex state. */
package com.im.ijc.widgets.table;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.util.List;

public class WBTable extends AbstractWBTable {

    public WBTable(DFResultSet.VertexState vertexState, List<? extends DFField> fields) {
        setAutoCreateColumnsFromModel(false);
        setModel(new VertexStateTableModel(vertexState, fields));
        setColumnSelectionAllowed(true);
        for (int i = 0; i < fields.size(); i++) {
            addColumn(new WBTableColumn(i, fields.get(i)));
        }
    }
}
