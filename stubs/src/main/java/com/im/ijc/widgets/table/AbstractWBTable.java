/* Stand-in for the host application's base table of table widgets: its columns are WBTableColumns. */
package com.im.ijc.widgets.table;

import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;

public abstract class AbstractWBTable extends JTable {

    /** The fields of the selected columns. */
    public Collection<DFField> getSelectedFields() {
        List<DFField> fields = new ArrayList<>();
        for (int column : getSelectedColumns()) {
            fields.add(((WBTableColumn) getColumnModel().getColumn(column)).getField());
        }
        return fields;
    }
}
