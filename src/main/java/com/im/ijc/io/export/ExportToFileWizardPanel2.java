/*
 * Second wizard step, which builds the settings editor for the chosen export config and shows it
 * in its visual panel. On the first readSettings it gives the model a new config instance, loads
 * saved settings from the file for the tree and entity, and creates the editor. Later calls
 * replace the editor only when the factory yields a different editor class. validate rejects
 * non-mol structure formats for delimited text when only mol export is allowed.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.ijc.io.api.ExportConfigEditorFactory;
import com.im.ijc.io.impl.exporter.DelineatedTextExporterConfigEditor;

import jakarta.xml.bind.JAXBException;

import java.awt.Component;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

final class ExportToFileWizardPanel2 extends ExportToFileWizardPanelAdapter {

    private static final Logger LOG = Logger.getLogger(ExportToFileWizardPanel2.class.getName());
    private ExportToFileVisualPanel2 component;
    private ExportConfigEditor editorPanel;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new ExportToFileVisualPanel2();
            component.setName(NbBundle.getMessage(ExportToFileWizardPanel2.class, "NAME_selectFields"));
        }
        return component;
    }

    @Override
    public boolean isValid() {
        // Always true; the format rule is enforced in validate instead.
        return true;
    }

    @Override
    public void validate() throws WizardValidationException {
        if (StructureExportFormat.isExportMolOnly() && (editorPanel instanceof DelineatedTextExporterConfigEditor)) {
            DelineatedTextExporterConfigEditor deliEce = (DelineatedTextExporterConfigEditor) editorPanel;
            String structureFormat = deliEce.getStructureFormat();

            // Example: a format named "mol" or starting with "mol" passes; any other name is
            // rejected with a message naming it.
            if (!structureFormat.startsWith("mol")) {
                throw new WizardValidationException(component,
                        NbBundle.getMessage(ExportToFileWizardPanel2.class, "MSG_invalidStructureFormat", structureFormat), null);
            }
        }
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        // The model being null marks the first call; component must already exist because the
        // editor is placed into it.
        if (exportModel == null) {
            exportModel = (ExportModel) settings.getProperty(ExportToFileWizardIterator.PROP_EXPORT_MODEL);
            exportModel.setExportConfig(exportModel.getExportConfig().newInstance());

            File configFile = getExportConfigFile(exportModel.getDataTreeId(), exportModel.getEntityId());

            try {
                exportModel.deserializeConfig(configFile);
            } catch (JAXBException e) {
                // A JAXBException is only logged at INFO, and the step goes on with the config as
                // it stands.
                LOG.log(Level.INFO, NbBundle.getMessage(ExportToFileWizardPanel2.class, "MSG_CannotDeserializeExportSettings"), e);
            }
            editorPanel = ExportConfigEditorFactory.create(exportModel);
            exportModel.setExportConfigEditor(editorPanel);
            component.setEditorPanel(editorPanel);
        } else {
            // If the first step changed the format, an editor of the same class is kept, so
            // entered settings survive. A different class replaces it in both the model and the
            // panel.
            ExportConfigEditor newEditorPanel = ExportConfigEditorFactory.create(exportModel);

            if (!newEditorPanel.getClass().equals(editorPanel.getClass())) {
                exportModel.setExportConfigEditor(newEditorPanel);
                component.setEditorPanel(newEditorPanel);
                editorPanel = newEditorPanel;
            }
        }
    }

    @Override
    protected void uninitialize() {
        super.uninitialize();
        // Drops the editor reference and empties the visual panel.
        editorPanel = null;
        component.setEditorPanel(null);
    }
}
