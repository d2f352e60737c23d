/*
 * Stand-in for the host application's schema chooser: the schemas of the open projects in a combo
 * box, with the error message (property "errorMessage") or the final message once one is chosen.
 */
package com.im.ijc.core.api.ui;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.nodes.Node;

public class SchemaSelector extends JPanel {

    private final boolean connect;
    private final DefaultComboBoxModel<SchemaProviderCookie> model = new DefaultComboBoxModel<>();
    private final JLabel statusLabel = new JLabel(" ");
    private String finalMessage = " ";
    private String errorMessage;

    /** @param connect whether the chosen schema is loaded */
    public SchemaSelector(boolean connect) {
        super(new BorderLayout(5, 5));
        this.connect = connect;
        JComboBox<SchemaProviderCookie> combo = new JComboBox<>(model);
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value == null ? null
                        : ((SchemaProviderCookie) value).getSchemaProvider(false).getState().getSchema().getName();
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        combo.addActionListener(e -> update());
        add(new JLabel("Schema:"), BorderLayout.WEST);
        add(combo, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        setName("Schema");
    }

    public void setFinalMessageOnConnected(String message) {
        this.finalMessage = message;
        update();
    }

    /** Lists the schemas of the open projects and selects {@code cookie}, or else the first one. */
    public void updateConnection(SchemaProviderCookie cookie) {
        model.removeAllElements();
        for (Project project : OpenProjects.getDefault().getOpenProjects()) {
            Node root = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
            for (Node node : root.getChildren().getNodes()) {
                SchemaProviderCookie spc = node.getCookie(SchemaProviderCookie.class);
                if (spc != null) {
                    model.addElement(spc);
                }
            }
        }
        if (cookie != null) {
            if (model.getIndexOf(cookie) < 0) {
                model.addElement(cookie);
            }
            model.setSelectedItem(cookie);
        }
        update();
    }

    public SchemaProviderCookie getSelectedSchemaProvider() {
        return (SchemaProviderCookie) model.getSelectedItem();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValidSelector() {
        return errorMessage == null;
    }

    private void update() {
        SchemaProviderCookie cookie = getSelectedSchemaProvider();
        String old = errorMessage;
        if (cookie == null) {
            errorMessage = "No schema is open.";
        } else if (cookie.getSchemaProvider(connect).getState().getSchema() == null) {
            errorMessage = "The schema is not connected.";
        } else {
            errorMessage = null;
        }
        statusLabel.setText(errorMessage == null ? finalMessage : errorMessage);
        if (!Objects.equals(old, errorMessage)) {
            firePropertyChange("errorMessage", old, errorMessage);
        }
    }
}
