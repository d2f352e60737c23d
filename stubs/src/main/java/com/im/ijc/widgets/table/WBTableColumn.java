/* Stand-in for the host application's table widget column: bound to a field, with its header look. */
package com.im.ijc.widgets.table;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

public class WBTableColumn extends TableColumn {

    private final DFField field;

    /** A column titled with the field's name, whose values a text renderer shows. */
    public WBTableColumn(int modelIndex, DFField field) {
        super(modelIndex);
        this.field = field;
        setHeaderValue(field.getName());
        setCellRenderer(new IJCWidgetTextRenderer(null));
    }

    public DFField getField() {
        return field;
    }

    public String getHeaderTitle() {
        return String.valueOf(getHeaderValue());
    }

    public Font getHeaderFont() {
        return UIManager.getFont("TableHeader.font");
    }

    public int getHeaderAlignment() {
        return SwingConstants.CENTER;
    }

    public Color getHeaderBackgroundColorOrDefault() {
        return UIManager.getColor("TableHeader.background");
    }
}
