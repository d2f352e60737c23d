/*
 * Runs the export once the wizard reaches its last page and shows its progress there, in the
 * status bar and in an output tab. readSettings takes the ExportModel from the wizard, saves its
 * config, creates an ExportRunner bound to the foreground progress environment, attaches both
 * listeners, starts a background progress handle and posts the runner to a RequestProcessor
 * thread. ExportRunnerListener turns runner phase events into feedback messages and wizard change
 * events. FgFeedbackListener copies foreground progress into the status-bar handle and the output
 * tab. After Finish, or at the end of a background run, the exported file or its folder can be
 * opened on the desktop, at most once per panel.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportModel;
import chemaxon.ijc.export.api.ExportRunner;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFFeedback;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRO;

import jakarta.xml.bind.JAXBException;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.ErrorManager;
import org.openide.WizardDescriptor;
import org.openide.util.Cancellable;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.NodeAction;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;

/**
 * <p>
 * The third panel of the export wizard displays progress of exporting
 * </p>
 */
final class ExportToFileWizardPanel3 extends ExportToFileWizardPanelAdapter
        implements WizardDescriptor.FinishablePanel<WizardDescriptor> {

    private static final Logger LOG = Logger.getLogger(ExportToFileWizardPanel3.class.getName());

    /**
     * Created lazily by getComponent; storeSettings, runOnBackground and the runner listener use
     * it without a null check, so the panel must have been displayed first.
     */
    private ExportToFileVisualPanel3 component;

    /**
     * The listeners read this field directly and rely on readSettings having created it through
     * getFgProgress.
     */
    private ProgressPanelEnvironmentRO fgProgress;

    /**
     * Status-bar handle created once per panel by initBgProgress; it mirrors the foreground
     * progress.
     */
    private ProgressHandle bgProgress;

    /**
     * Volatile because the cancel callback and the listeners read it off the EDT; it is null
     * before readSettings and after storeSettings, hence the null checks.
     */
    private volatile ExportRunner exportRunner;

    private Dialog dialog;

    private NodeAction action;

    private InputOutput inputOutput;

    /**
     * Set on the EDT by runOnBackground and read by listeners on the runner thread; it decides
     * whether finalization opens the file and re-enables the action.
     */
    private volatile boolean isRunningOnBackground;

    /**
     * Keeps openFileOrDirectory from opening anything twice, whether it is reached from
     * storeSettings or from the finalized phase.
     */
    private boolean isFileOpened = false;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new ExportToFileVisualPanel3(this);
            component.setName(NbBundle.getMessage(ExportToFileWizardPanel3.class, "NAME_monitorExport")); // NOI18N
        }
        return component;
    }

    @Override
    public boolean isValid() {
        // Finish becomes possible only once a runner exists and has stopped; the "running"
        // property change fires a change event, so the wizard checks this again when the export
        // ends.
        return exportRunner != null && !exportRunner.isRunning();
    }
    
    @Override
    public boolean isFinishPanel() {
        return isValid();
    }

    ProgressPanelEnvironmentRO getFgProgress() {
        if (fgProgress == null) {
            fgProgress = new ProgressPanelEnvironmentRO(NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_fileExport"), true);
        }
        return fgProgress;
    }
    
    private void initBgProgress() {
        // A second readSettings on the same instance would throw IllegalStateException here
        // instead of creating a second handle.
        Preconditions.checkState(bgProgress == null, "BG progress allready exists");
        // Cancelling from the status bar is passed to the runner, and returning true accepts it;
        // the action brings the output tab forward.
        this.bgProgress = ProgressHandleFactory.createHandle(NbBundle.getMessage(ExportToFileWizardPanel3.class, "ExportToFile"), new Cancellable() {
            @Override
            public boolean cancel() {
                if (exportRunner != null) {
                    exportRunner.cancel();
                }
                return true;
            }
        }, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getInputOutput().select();
            }
        });
        bgProgress.start();
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        exportModel = (ExportModel)settings.getProperty("exportModel"); // NOI18N
        // The configured settings are written to the project's .export folder, in a file named by
        // the data tree ID or else the entity ID; a JAXB failure is only logged and the export
        // goes on.
        exportModel.configureConfig();
        File configFile = getExportConfigFile(exportModel.getDataTreeId(), exportModel.getEntityId());
        try{
            exportModel.serializeConfig(configFile);
        }catch(JAXBException e){
            LOG.log(Level.SEVERE, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_PERSIST_SETTINGS_FAILED"), e);
        }
        dialog = (Dialog) settings.getProperty("dialog"); // NOI18N
        action = (NodeAction) settings.getProperty("action"); // NOI18N
        exportRunner = exportModel.createExportRunner(getFgProgress());
        // Both listeners are attached before the runner is posted, so no early event is missed.
        exportRunner.addPropertyChangeListener(new ExportRunnerListener());
        getFgProgress().getFeedback().addPropertyChangeListener(new FgFeedbackListener());
        initBgProgress();
        // The export runs on a RequestProcessor thread, not on the EDT.
        RequestProcessor.getDefault().post(exportRunner);
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
        // Only Finish opens the result and saves preferences; any other closing value just drops
        // the runner.
        if (settings.getValue() == WizardDescriptor.FINISH_OPTION) {
            openFileOrDirectory();
            component.savePreferences();
        }
        // Clearing the runner makes isValid false again.
        exportRunner = null;
    }
    
    private void openFileOrDirectory() {
        if (isFileOpened) {
            return;
        }

        isFileOpened = true;
        if (component.isOpenFileSelected()) {
            openFileOnDesktop(exportModel.getExportFile());
        }
        if (component.isOpenDirectorySelected()) {
            // The export file's parent directory; when both boxes are checked, the file and its
            // folder are both opened.
            openFileOnDesktop(exportModel.getExportFile().getParentFile());
        }
    }
    
    private void openFileOnDesktop(final File file) {
        // Desktop.open can block, so a call made on the EDT is moved to a worker thread, and
        // doOpenFileOnDesktop asserts that it is not on the EDT.
        if (EventQueue.isDispatchThread()) {
            RequestProcessor.getDefault().post(new Runnable() {
                @Override
                public void run() {
                    doOpenFileOnDesktop(file);
                }
            });
        } else {
            doOpenFileOnDesktop(file);
        }
    }

    private void doOpenFileOnDesktop(File file) {
        UIUtilities.checkNotEDT();
        
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException ex) {
            String message = NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_CannotOpenFileOnDesktop", file.getAbsolutePath());
            LOG.log(Level.INFO, message, ex); // NOI18N
            Dialogs.showInfo(message);
        }    
    }
    
    void runOnBackground() {
        // The flag is set before the dialog is disposed, so the runner listener can see background
        // mode when the export is finalized.
        this.isRunningOnBackground = true;
        dialog.dispose();
        component.savePreferences();
        getInputOutput().select();
    }

    private InputOutput getInputOutput() {
        if (inputOutput == null) {
        String handlerName = NbBundle.getMessage(ExportToFileWizardPanel3.class, "ExportToFile");
            // It uses the same display name as the progress handle; passing false to getIO lets an
            // existing tab with that name be reused.
            inputOutput = IOProvider.getDefault().getIO(handlerName, false);
        }
        return inputOutput;
    }

    private class ExportRunnerListener implements PropertyChangeListener {
        
        /**
         * Remembers a cancel, so that the finalized phase does not open a partial result.
         */
        private boolean wasCanceled = false;

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propName = evt.getPropertyName();
            if ("running".equals(propName)) {
                fireChangeEvent();
                // The listener removes itself once running turns false; the null check covers
                // storeSettings having already cleared the field.
                if (evt.getNewValue().equals(false) && exportRunner != null) {
                    exportRunner.removePropertyChangeListener(this);
                }
            } else if ("canceled".equals(propName)) {
                wasCanceled = true;
                fgProgress.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_CANCELLING_EXPORT"), null);
                // The cancel is passed on to the foreground progress so that its display stops as
                // well.
                fgProgress.cancel();
            } else if ("phaseStartingExport".equals(propName)) {
                fgProgress.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_STARTING_EXPORT"), null);
            } else if ("phaseExportSucceeded".equals(propName)) {
                fgProgress.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_EXPORT_SUCCEED"), null);
            } else if ("phaseExportFailed".equals(propName)) {
                fgProgress.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_EXPORT_FAILED"), null);
                // For a failure the event's new value is the Throwable.
                ErrorManager.getDefault().notify((Throwable) evt.getNewValue());
            } else if ("phaseExportFinalized".equals(propName)) {
                component.enableBackgroundButton(false);
                fgProgress.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_EXPORT_FINISHED"), null);
                // Only in background mode is the file opened here; in dialog mode it happens on
                // Finish.
                if (isRunningOnBackground && !wasCanceled) {
                    openFileOrDirectory();
                }
            }
        }
    }

    private class FgFeedbackListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            if ("progress".equals(propertyName)) {
                // Each progress event is forwarded so that the status-bar indicator stays in step
                // with the dialog.
                bgProgress.progress(((Integer) evt.getNewValue()).intValue());
            } else if ("progressMessage".equals(propertyName)) {
                bgProgress.progress((String) evt.getNewValue());
            } else if ("switchToIndeterminate".equals(propertyName)) {
                bgProgress.switchToIndeterminate();
            } else if ("switchToDeterminate".equals(propertyName)) {
                bgProgress.switchToDeterminate(((Integer) evt.getNewValue()).intValue());
            } else if ("outputMessage".equals(propertyName)) {
                // The payload is a three-element array: the message type, the text, and a
                // Throwable that may be null.
                Object[] arr = (Object[]) evt.getNewValue();
                InputOutput io = getInputOutput();
                DFFeedback.Type type = (DFFeedback.Type) arr[0];
                String message = (String) arr[1];
                Throwable exception = (Throwable) arr[2];
                // INFO goes plain to the output stream; WARNING is formatted and goes there with
                // any stack trace; ERROR goes to the error stream; any other type throws
                // AssertionError.
                switch (type) {
                    case INFO:
                        io.getOut().println(message);
                        io.getOut().flush();
                        break;
                    case WARNING:
                        io.getOut().println(NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_warning", new Object[]{message}));
                        if (exception != null) {
                            exception.printStackTrace(io.getOut());
                        }
                        io.getOut().flush();
                        break;
                    case ERROR:
                        io.getErr().println(NbBundle.getMessage(ExportToFileWizardPanel3.class, "MSG_error", new Object[]{message}));
                        if (exception != null) {
                            exception.printStackTrace(io.getErr());
                        }
                        io.getErr().flush();
                        break;
                    default:
                        throw new AssertionError("Illegal message type: " + type);
                }
            } else if ("finish".equals(propertyName)) {
                // In background mode the node action is enabled again, on the EDT because it is a
                // UI object.
                if (isRunningOnBackground) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            action.setEnabled(true);
                        }
                    });
                }
                // "finish" is handled as the last event: the listener removes itself and the
                // status-bar handle is closed.
                fgProgress.getFeedback().removePropertyChangeListener(this);
                bgProgress.finish();
            }
        }
    }
}
