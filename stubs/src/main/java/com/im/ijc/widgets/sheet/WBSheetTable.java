/* Stand-in for the host application's sheet table: one column of values, a row per field. */
package com.im.ijc.widgets.sheet;

import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class WBSheetTable extends JTable {

    public WBSheetTable(Object[] values) {
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (Object value : values) {
            model.addRow(new Object[]{value});
        }
        setModel(model);
        getColumnModel().getColumn(0).setCellRenderer(new IJCWidgetTextRenderer(null));
    }
}
