/*
 * Wizard iterator that runs three export steps in order: file choice, settings editor and
 * progress. On teardown it cancels the export model's runner and enables the action again.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportModel;

import com.im.commons.ui.wizard.WizardIterator;
import com.im.commons.ui.wizard.WizardPanel;

import org.openide.WizardDescriptor;
import org.openide.util.actions.NodeAction;

final class ExportToFileWizardIterator extends WizardIterator {

    /**
     * Descriptor property keys. uninitialize casts and uses the model and action values without
     * null checks, so both must be set.
     */
    static final String PROP_EXPORT_MODEL = "exportModel";
    static final String PROP_DIALOG = "dialog";
    static final String PROP_ACTION = "action";

    ExportToFileWizardIterator() {
        super(new WizardPanel[]{new ExportToFileWizardPanel1(), new ExportToFileWizardPanel2(), new ExportToFileWizardPanel3()});
    }

    @Override
    public void uninitialize(WizardDescriptor wizardDescriptor) {
        super.uninitialize(wizardDescriptor);
        ExportModel model = (ExportModel) wizardDescriptor.getProperty(PROP_EXPORT_MODEL);
        model.cancelExportRunner();
        NodeAction action = (NodeAction) wizardDescriptor.getProperty(PROP_ACTION);
        action.setEnabled(true); // enable action again
    }
    
    
}
