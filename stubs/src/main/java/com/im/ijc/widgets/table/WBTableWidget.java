/* Stand-in for the host application's table widget: the bound fields of a vertex state in a WBTable. */
package com.im.ijc.widgets.table;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.util.List;

public class WBTableWidget extends AbstractTableWidget {

    public WBTableWidget(DFResultSet.VertexState vertexState, List<? extends DFField> boundFields) {
        super(vertexState, boundFields, new WBTable(vertexState, boundFields));
    }
}
