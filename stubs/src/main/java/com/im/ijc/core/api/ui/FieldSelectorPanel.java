/*
 * Stand-in for the host application's field chooser: lists fields (flat, or a data tree walked from
 * its root vertex) with a check box each; the checked ones are the chosen fields, in list order.
 */
package com.im.ijc.core.api.ui;

import com.google.common.base.Predicate;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class FieldSelectorPanel extends JPanel {

    private final List<DFField> fields = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"", "Field"}, 0) {
        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }
    };
    private boolean ignoreStructure;

    public FieldSelectorPanel() {
        super(new BorderLayout());
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Whether structure fields are left out of the list. */
    public void setIgnoreStructure(boolean ignoreStructure) {
        this.ignoreStructure = ignoreStructure;
    }

    public void setData(DFField[] allFields, DFField[] selectedFields) {
        clear();
        List<DFField> selected = Arrays.asList(selectedFields);
        for (DFField field : allFields) {
            addRow(field, field.getName(), selected);
        }
    }

    public void setData(DFDataTree.Vertex root, DFField[] selectedFields,
            Predicate<DFDataTree.Edge> edgeFilter) {
        clear();
        addVertex(root, Arrays.asList(selectedFields), edgeFilter);
    }

    public List<DFField> getChosenFields() {
        List<DFField> chosen = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
                chosen.add(fields.get(i));
            }
        }
        return chosen;
    }

    private void addVertex(DFDataTree.Vertex vertex, List<DFField> selected,
            Predicate<DFDataTree.Edge> edgeFilter) {
        for (DFField field : DFFields.forVertex(vertex)) {
            addRow(field, vertex.getEntity().getName() + "." + field.getName(), selected);
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            if (edgeFilter.apply(edge)) {
                addVertex(edge.getDestination(), selected, edgeFilter);
            }
        }
    }

    private void addRow(DFField field, String label, List<DFField> selected) {
        if (ignoreStructure && DFFields.isStructure(field)) {
            return;
        }
        fields.add(field);
        model.addRow(new Object[]{selected.contains(field), label});
    }

    private void clear() {
        fields.clear();
        model.setRowCount(0);
    }
}
