/*
 * Runs the actual import as the last wizard step. readSettings collects the entity, the parser and
 * the field models stored by earlier steps. It adds a progress panel, then posts an ImportThread
 * to a background request processor. When that task ends, a cartridge index is built for a newly
 * created entity and the step becomes valid. storeSettings passes the user's show and reload
 * choices on through the descriptor.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.ui.Wizards;
import com.im.df.api.capabilities.JChemCartridgeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRW;
import com.im.ijc.io.api.ExistingFieldModel;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.io.api.Parser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.TaskListener;

final class QuickImportWizardPanel3 extends QuickImportWizardAdapter {

    private static final Logger LOGGER = Logger.getLogger(QuickImportWizardPanel3.class.getName());
    /**
     * One processor is shared by every instance of this panel.
     */
    private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(ImportThread.class);

    private QuickImportVisualPanel3 component;
    /**
     * Volatile because the task listener sets it on the worker thread while isValid reads it on
     * another.
     */
    private volatile boolean importFinished = false;

    private WizardDescriptor wd;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new QuickImportVisualPanel3();
        }

        return component;
    }

    @Override
    public boolean isValid() {
        return importFinished;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        wd = settings;
        final DFEntity entity = (DFEntity) Wizards.getWDProperty(wd, "entity");
        Parser parser = (Parser) Wizards.getWDProperty(wd, "parser");
        Collection<FieldImportModel> fileFieldsModels = (Collection<FieldImportModel>) Wizards.getWDProperty(wd, "fileFields");
        Collection<FieldImportModel> newFieldsModels = (Collection<FieldImportModel>) Wizards.getWDProperty(wd, "newFields");
        Collection<ExistingFieldModel> dbFieldsModels = (Collection<ExistingFieldModel>) Wizards.getWDProperty(wd, "dbFields");

        // Defaults to false when the property was never set, and also needs a non-null entity.
        final boolean newEntityCreated = ((Boolean) Wizards.getWDProperty(wd, "newEntityCreated", false)).booleanValue()
                && entity != null;
        component.enableShowDataWhenFinished(newEntityCreated);
        // Reloading is offered only when the entity has active result sets.
        component.enableReloadDataWhenFinished(!IJCCoreUtils.findActiveResultSetsFor(entity).isEmpty());

        final ProgressPanelEnvironmentRW ppEnv = new ProgressPanelEnvironmentRW(null,
                NbBundle.getMessage(QuickImportWizardPanel3.class, "NAME_importing"), true);
        wd.putProperty("progressEnv", ppEnv);
        // The same object is stored under cancelLock and given to the import, so the descriptor's
        // holders and the import share one monitor.
        Object cancelLock = new Object();
        wd.putProperty("cancelLock", cancelLock);
        ((Container) getComponent()).add(ppEnv, BorderLayout.CENTER);

        // MERGE is used when no merge mode was chosen.
        ImportThread.MergeMode mergeMode = (ImportThread.MergeMode) Wizards.getWDProperty(wd,
            "mergeMode", ImportThread.MergeMode.MERGE);

        Runnable runnable = new ImportThread(entity, fileFieldsModels, newFieldsModels, dbFieldsModels, parser,
            cancelLock, ppEnv, mergeMode);
        Task task = REQUEST_PROCESSOR.post(runnable);
        // NetBeans calls a listener at once if the task has already finished, so a very fast
        // import still reaches it.
        task.addTaskListener(new TaskListener() {
            @Override
            public void taskFinished(Task task) {
                // The finally block marks the step finished and fires the change even if index
                // creation throws, so the wizard can still complete.
                try {
                    if (newEntityCreated) {
                        JChemCartridgeCapability cap = DIFUtilities.findCapability(
                            entity, JChemCartridgeCapability.class);
                        if (cap != null) {
                            cap.createCartridgeIndex(ppEnv.getFeedback());
                        }
                    }
                } finally {
                    LOGGER.info("Import task finished");
                    importFinished = true;
                    fireChangeEvent();
                }
            }

        });
    }

    @Override
    public void storeSettings(WizardDescriptor wd) {
        // Passes the user's show and reload choices from the visual panel on through the
        // descriptor.
        wd.putProperty("showData", component.isShowDataWhenFinished());
        wd.putProperty("reloadData", component.isReloadDataWhenFinished());
    }
}
