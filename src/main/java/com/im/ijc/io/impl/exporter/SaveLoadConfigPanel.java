/*
 * Buttons that each export settings editor embeds: save writes the model's current configuration,
 * as the editor's controls show it, to an XML file the user picks; load reads such a file back
 * into the model and refills the editor from it.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.im.commons.ui.Dialogs;
import com.im.ijc.io.export.ExportToFileWizardPanelAdapter;

import jakarta.xml.bind.JAXBException;

import java.awt.FlowLayout;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

final class SaveLoadConfigPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(SaveLoadConfigPanel.class.getName());
    private static final String XML_EXT = ".xml"; // NOI18N

    /** Folder of the last saved or loaded settings file, shared by all editors. */
    private static File lastDir;

    private ExportModel exportModel;
    private AbstractConfigEditor editor;

    SaveLoadConfigPanel() {
        super(new FlowLayout(FlowLayout.LEADING, 5, 5));
        JButton saveB = new JButton();
        JButton loadB = new JButton();
        Mnemonics.setLocalizedText(saveB, NbBundle.getMessage(SaveLoadConfigPanel.class, "LBL_saveConfig")); // NOI18N
        saveB.setToolTipText(NbBundle.getMessage(SaveLoadConfigPanel.class, "DESC_saveConfig")); // NOI18N
        Mnemonics.setLocalizedText(loadB, NbBundle.getMessage(SaveLoadConfigPanel.class, "LBL_loadConfig")); // NOI18N
        loadB.setToolTipText(NbBundle.getMessage(SaveLoadConfigPanel.class, "DESC_loadConfig")); // NOI18N
        saveB.addActionListener(e -> saveConfig());
        loadB.addActionListener(e -> loadConfig());
        add(saveB);
        add(loadB);
    }

    void setExportModel(ExportModel exportModel) {
        this.exportModel = exportModel;
    }

    void setEditor(AbstractConfigEditor editor) {
        this.editor = editor;
    }

    private void saveConfig() {
        JFileChooser chooser = createChooser();
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            save(chooser.getSelectedFile());
        }
    }

    /** Saves the settings the editor shows to the chosen file, ".xml" added when missing. */
    void save(File chosen) {
        File file = chosen;
        if (!file.getName().toLowerCase().endsWith(XML_EXT)) {
            file = new File(file.getParentFile(), file.getName() + XML_EXT);
        }
        lastDir = file.getParentFile();
        if (!ExportToFileWizardPanelAdapter.confirmFileOverwrite(file)) {
            return;
        }
        // the controls are written into the config first, so that the file holds what is shown
        ((ExportConfigEditor) editor).configure();
        try {
            exportModel.serializeConfig(file);
        } catch (JAXBException e) {
            String message = NbBundle.getMessage(SaveLoadConfigPanel.class, "MSG_cannotSaveConfig", file.getPath(), e.getMessage());
            LOG.log(Level.INFO, message, e);
            Dialogs.showError(message);
        }
    }

    private void loadConfig() {
        JFileChooser chooser = createChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            load(chooser.getSelectedFile());
        }
    }

    /** Loads the settings of the chosen file into the model and the editor. */
    void load(File file) {
        lastDir = file.getParentFile();
        ExportConfig oldConfig = exportModel.getExportConfig();
        try {
            exportModel.deserializeConfig(file);
        } catch (JAXBException e) {
            String message = NbBundle.getMessage(SaveLoadConfigPanel.class, "MSG_cannotLoadConfig", file.getPath(),
                    e.getMessage() != null ? e.getMessage() : String.valueOf(e.getCause()));
            LOG.log(Level.INFO, message, e);
            Dialogs.showError(message);
            return;
        }
        ExportConfig config = exportModel.getExportConfig();
        if (config == oldConfig) {
            // the model keeps its config when the file holds settings of another file type
            Dialogs.showError(NbBundle.getMessage(SaveLoadConfigPanel.class, "MSG_otherConfigType", file.getPath(), config.getDescription()));
            return;
        }
        // the loaded settings now belong to the data being exported
        config.setDataTreeId(exportModel.getDataTreeId());
        config.setEntityId(exportModel.getEntityId());
        exportModel.setConfigLoadedByUser(true);
        editor.updateEditor(config);
    }

    private JFileChooser createChooser() {
        File dir = lastDir;
        if (dir == null && exportModel.getExportFile() != null) {
            dir = exportModel.getExportFile().getParentFile();
        }
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileFilter(new FileNameExtensionFilter(
                NbBundle.getMessage(SaveLoadConfigPanel.class, "LBL_configFiles"), "xml")); // NOI18N
        return chooser;
    }
}
