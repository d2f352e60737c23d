/*
 * Stand-in for the host application's sheet widget: the bound fields of the vertex state's first row,
 * one per table row, titled by the row settings; its lookup gives the values' renderer.
 */
package com.im.ijc.widgets.sheet;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Reads only the vertex state's first id into a one-column table, and its lookup's renderer
 * provider gives that column's renderer whatever field is passed in.
 */
public class WBSheet extends JPanel implements IJCWidget {

    private final DFResultSet.VertexState vertexState;
    private final List<? extends DFField> boundFields;
    private final Settings settings = new Settings();
    private final WBSheetTable table;
    private final Lookup lookup;

    public WBSheet(DFResultSet.VertexState vertexState, List<? extends DFField> boundFields) {
        super(new BorderLayout());
        this.vertexState = vertexState;
        this.boundFields = boundFields;
        List<? extends Comparable<?>> ids = vertexState.getIds();
        Map<String, Object> row = ids.isEmpty() ? Collections.<String, Object>emptyMap()
                : vertexState.getData(ids.subList(0, 1), DFEnvironmentRO.DEV_NULL).get(ids.get(0));
        Object[] values = new Object[boundFields.size()];
        String[] titles = new String[boundFields.size()];
        for (int i = 0; i < values.length; i++) {
            DFField field = boundFields.get(i);
            values[i] = row.get(field.getId());
            titles[i] = field.getName();
            settings.rows.add(new WBSheetRowSettings(titles[i]));
        }
        table = new WBSheetTable(values);
        lookup = Lookups.singleton(
                (IJCWidget.RendererProvider) field -> table.getColumnModel().getColumn(0).getCellRenderer());
        JList<String> rowHeader = new JList<>(titles);
        rowHeader.setFixedCellHeight(table.getRowHeight());
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setRowHeaderView(rowHeader);
        add(scrollPane, BorderLayout.CENTER);
    }

    public WBSheetTable getTable() {
        return table;
    }

    public Settings getWidgetSettings() {
        return settings;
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

    /** The sheet's settings: a row settings per bound field. */
    public static final class Settings {

        private final List<WBSheetRowSettings> rows = new ArrayList<>();

        public List<WBSheetRowSettings> getRows() {
            return rows;
        }
    }
}
