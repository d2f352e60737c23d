/*
 * Stand-in for the host application's base table widget: a scrolled table showing the bound fields
 * of a vertex state; its lookup gives each field's renderer (the cell renderer of its column).
 */
package com.im.ijc.widgets.table;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * The lookup's renderer provider scans the table's columns, casting each to WBTableColumn, and
 * gives null for a field that no column is bound to.
 */
public abstract class AbstractTableWidget extends JPanel implements IJCWidget {

    private final DFResultSet.VertexState vertexState;
    private final List<? extends DFField> boundFields;
    private final AbstractWBTable table;
    private final Lookup lookup;

    protected AbstractTableWidget(DFResultSet.VertexState vertexState, List<? extends DFField> boundFields,
            AbstractWBTable table) {
        super(new BorderLayout());
        this.vertexState = vertexState;
        this.boundFields = boundFields;
        this.table = table;
        this.lookup = Lookups.singleton((IJCWidget.RendererProvider) this::findRenderer);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public AbstractWBTable getTable() {
        return table;
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        return boundFields;
    }

    @Override
    public DFResultSet.VertexState getVertexState() {
        return vertexState;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    private Object findRenderer(DFField field) {
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            WBTableColumn column = (WBTableColumn) columns.nextElement();
            if (column.getField().equals(field)) {
                return column.getCellRenderer();
            }
        }
        return null;
    }
}
