/* Stand-in for the host application's list renderer of schema objects: shows their names. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.UIManager;

public class DFObjectListCellRenderer extends DefaultListCellRenderer {

    public static Icon resolveIcon(DFSchema schema) {
        return UIManager.getIcon("FileView.hardDriveIcon");
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Object shown = value;
        if (value instanceof DFNewType) {
            shown = ((DFNewType<?>) value).getName();
        } else if (value instanceof DFEntity) {
            shown = ((DFEntity) value).getName();
        } else if (value instanceof DFField) {
            shown = ((DFField) value).getName();
        }
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
