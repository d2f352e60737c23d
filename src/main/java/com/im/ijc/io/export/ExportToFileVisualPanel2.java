/*
 * Swing panel that shows one export-settings editor at a time, filling the center of an inner
 * holder panel. initComponents must run before setEditorPanel because it creates that holder.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportConfigEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

@SuppressWarnings("serial")
final class ExportToFileVisualPanel2 extends JPanel {

    private JPanel settingsPanel;

    ExportToFileVisualPanel2() {
        initComponents();
    }

    void setEditorPanel(ExportConfigEditor editorPanel) {
        // The old editor is always removed, so passing null empties the holder, but in that case
        // revalidate and repaint are skipped.
        settingsPanel.removeAll();

        if (editorPanel != null) {
            settingsPanel.add((Component) editorPanel, BorderLayout.CENTER);
            revalidate();
            repaint();
        }
    }

    private void initComponents() {
        settingsPanel = new JPanel();

        setMinimumSize(new Dimension(200, 100));
        setLayout(new BorderLayout());

        settingsPanel.setPreferredSize(new Dimension(450, 340));
        settingsPanel.setLayout(new BorderLayout());
        add(settingsPanel, BorderLayout.CENTER);
    }
}
