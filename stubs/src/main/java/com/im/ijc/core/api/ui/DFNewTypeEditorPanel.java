/* Stand-in for the host application's editor of new-type options: a property sheet over the options bean. */
package com.im.ijc.core.api.ui;

import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.IntrospectionException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;

public class DFNewTypeEditorPanel extends JPanel {

    public DFNewTypeEditorPanel(DFNewType<?> newType) {
        super(new BorderLayout(5, 5));
        final DFNewTypeOptions options = newType.getOptions();
        PropertySheet sheet = new PropertySheet();
        try {
            sheet.setNodes(new Node[]{new BeanNode<>(options)});
        } catch (IntrospectionException ex) {
            throw new IllegalStateException(ex);
        }
        final JLabel errorLabel = new JLabel(" ");
        errorLabel.setForeground(Color.RED);
        options.addPropertyChangeListener(evt -> {
            String msg = options.getErrorMessage();
            errorLabel.setText(msg == null ? " " : msg);
        });
        add(sheet, BorderLayout.CENTER);
        add(errorLabel, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(450, 250));
    }
}
