/*
 * First wizard step, where the user picks the target file and export format in a save dialog whose
 * filters come from the model's file exporters. A chosen file must pass a writability probe and an
 * overwrite confirmation. Only then are its config, output and path stored in the export model.
 * Static fields remember the last file, filter, config, directory and tree and entity ids across
 * wizard runs, so reopening for the same data restores the choice. validate rechecks the name in
 * the text field and blocks the step when the check fails.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportModel;
import chemaxon.ijc.export.api.FileExporter;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.google.common.base.Objects;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

final class ExportToFileWizardPanel1 extends ExportToFileWizardPanelAdapter {

    private static final Logger LOG = Logger.getLogger(ExportToFileWizardPanel1.class.getName());
    /**
     * Static fields are shared by every instance, so a selection outlives a single wizard run.
     */
    private static File lastUsedDir;
    private static File lastSelectedFile;
    private static FileFilter lastSelectedFileFilter;
    private static ExportConfig lastSelectedExportConfig;
    private static String lastDataTreeId;
    private static String lastEntityId;
    private ExportToFileVisualPanel1 component;
    private JFileChooser chooser;
    /**
     * Set only by checkExportFile; while it is true and file and config are unchanged, later
     * checks return at once.
     */
    private boolean fileCheckPassed = false;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new ExportToFileVisualPanel1(this);
            component.setName(NbBundle.getMessage(ExportToFileWizardPanel1.class, "NAME_chooseFile"));
        }
        return component;
    }

    @Override
    public boolean isValid() {
        return component.isPanelValid();
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        // init writes into the component, so getComponent must have been called before the wizard
        // reads settings.
        exportModel = (ExportModel) settings.getProperty(ExportToFileWizardIterator.PROP_EXPORT_MODEL);
        init();
    }

    @Override
    public void validate() throws WizardValidationException {
        // The typed name is checked against the config from the last successful dialog choice.
        // Example: after choosing a file, pressing Next again hits the early return and no
        // overwrite prompt repeats.
        checkExportFile(new File(component.getFileName()), lastSelectedExportConfig);

        if (!fileCheckPassed) {
            throw new WizardValidationException(component, null, null);
        }
    }

    private void init() {
        // Restores the selection only when it was made for the same data tree and entity and its
        // exporter still supports the current data source; Objects.equal treats two nulls as
        // equal.
        if ((lastSelectedFile != null) && (lastSelectedExportConfig != null)
                && Objects.equal(lastDataTreeId, exportModel.getDataTreeId())
                && Objects.equal(lastEntityId, exportModel.getEntityId())
                && exportModel.getFileExporter(lastSelectedExportConfig).supports(exportModel.getDataSource())) {
            component.setFileName(lastSelectedFile.getPath());

            // The reused config gets the ids that just matched before it is handed to the model.
            lastSelectedExportConfig.setDataTreeId(lastDataTreeId);
            lastSelectedExportConfig.setEntityId(lastEntityId);

            exportModel.setExportConfig(lastSelectedExportConfig);
        } else {
            // Otherwise the selection is forgotten and the current ids are recorded, so the next
            // run compares against this data.
            lastSelectedFile = null;
            lastSelectedExportConfig = null;
            lastDataTreeId = exportModel.getDataTreeId();
            lastEntityId = exportModel.getEntityId();
        }
    }

    private boolean checkExportFile(File newFile, ExportConfig selectedExportConfig) {
        // The config is compared by reference and the file by equals.
        if ((selectedExportConfig == lastSelectedExportConfig) && newFile.equals(lastSelectedFile) && fileCheckPassed) {
            return true;
        }

        // Cleared first, so every failure path below leaves the step blocked.
        fileCheckPassed = false;

        try {
            canWriteFile(newFile);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, NbBundle.getMessage(ExportToFileWizardPanel1.class,
                    "MSG_fileNotWritable", newFile.getAbsolutePath()), e);

            return false;
        }

        // If the user declines to overwrite, the model keeps its previous config and output.
        if (!ExportToFileWizardPanelAdapter.confirmFileOverwrite(newFile)) {
            return false;
        }

        // The model is changed only after both checks succeed.
        ExportOutputImpl exportOutput = new ExportOutputImpl(newFile);

        exportModel.setExportConfig(selectedExportConfig);
        exportModel.setExportOutput(exportOutput);
        component.setFileName(newFile.getPath());
        exportModel.setExportFile(newFile);

        fileCheckPassed = true;

        return true;
    }

    private static void canWriteFile(final File f) throws IOException {
        // An existing read-only file fails at once. For a new path, createNewFile below throws
        // IOException when it cannot be created.
        if (f.exists() && !f.canWrite()) {
            throw new IOException(NbBundle.getMessage(ExportToFileWizardPanel1.class, "MSG_cannotWriteToFile", f.getAbsolutePath()));
        }

        // Probe: a file created only for the test is deleted again. An existing file is left as it
        // is, because createNewFile returns false for it.
        if (f.createNewFile()) {
            f.delete();
        }
    }

    void showFileChooser() {
        JFileChooser jfc = getFileChooser();

        // Cancelling changes nothing and fires no event. An approved choice fires a change event
        // even when the check failed, so the wizard re-reads isValid.
        if (jfc.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {

            final File newFile = jfc.getSelectedFile();

            if (newFile == null) {
                return;
            }

            // The cast holds because the all-files filter is off and only ExportConfigFileFilter
            // instances are added.
            ExportConfigFileFilter ff = (ExportConfigFileFilter) jfc.getFileFilter();

            final ExportConfig selectedExportConfig = ff.getExportConfig();
            String fName = newFile.getName();

            // userExt keeps its dot, so the config's extension is compared with a dot-prefixed
            // suffix. Example with ".csv": "data" becomes "data.csv", "data.txt" becomes
            // "data.txt.csv", and "DATA.CSV" is kept as typed.
            final int dotIndex = fName.lastIndexOf('.');
            final String fileExtLCase = selectedExportConfig.getExtension().getExtension().toLowerCase();
            File file;
            if (dotIndex == -1) {
                file = new File(newFile.getParentFile(), fName + fileExtLCase);
            } else {
                String userExt = fName.substring(dotIndex);
                if (!userExt.equalsIgnoreCase(fileExtLCase)) {
                    file = new File(newFile.getParentFile(), fName + fileExtLCase);
                } else {
                    file = newFile;
                }
            }

            // Only a selection that passed is remembered, including the directory the dialog
            // showed.
            if (checkExportFile(file, selectedExportConfig)) {
                lastSelectedFile = file;
                lastSelectedFileFilter = jfc.getFileFilter();
                lastSelectedExportConfig = selectedExportConfig;
                lastUsedDir = jfc.getCurrentDirectory();
            }

            fireChangeEvent();
        }
    }

    private JFileChooser getFileChooser() {
        if (chooser == null) {
            // Every file set into the dialog loses its extension, so the name field shows the base
            // name while the filter picks the format; showFileChooser adds the extension back.
            chooser = new JFileChooser() {

                @Override
                public void setSelectedFile(File file) {
                    super.setSelectedFile(getFileWOExtension(file));
                }

                private File getFileWOExtension(File file) {
                    if (file == null) {
                        return null;
                    }

                    String fName = file.getName();

                    int dotIndex = fName.lastIndexOf('.');

                    // Testing dotIndex > 0 keeps a name that starts with a dot whole; "result.csv"
                    // becomes "result".
                    if (dotIndex > 0) {
                        fName = fName.substring(0, dotIndex);
                    }

                    return new File(file.getParentFile(), fName);
                }
            };
            chooser.setName(NbBundle.getMessage(ExportToFileWizardPanel1.class, "NAME_enterFileName"));
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            // With no all-files filter, the cast in showFileChooser is always valid.
            chooser.setAcceptAllFileFilterUsed(false);

            Map<FileExporter, ExportConfig[]> exporters = exportModel.getFileExporters();
            FileFilter defaultFF = null;

            // One filter for each config of each exporter that supports the data source. The first
            // filter added becomes the default, in the map's iteration order.
            for (Map.Entry<FileExporter, ExportConfig[]> entry : exporters.entrySet()) {
                FileExporter exporter = entry.getKey();

                if (exporter.supports(exportModel.getDataSource())) {
                    for (ExportConfig exportConfig : entry.getValue()) {
                        FileFilter filter = new ExportConfigFileFilter(exportConfig);

                        if (defaultFF == null) {
                            defaultFF = filter;
                        }
                        chooser.addChoosableFileFilter(filter);
                    }
                }
            }

            chooser.setFileFilter(defaultFF);

            // The suggested name is the data source name, with its extension stripped by the
            // override above.
            chooser.setSelectedFile(new File(exportModel.getDataSource().getName()));

            chooser.setCurrentDirectory(getProjectFolder());
        }

        // These run on every opening, so remembered values override the defaults set when the
        // chooser was created.
        if (lastUsedDir != null) {
            chooser.setCurrentDirectory(lastUsedDir);
        }

        // The remembered filter is applied only if an equal filter is in this chooser, which may
        // be a fresh one after a new wizard run.
        if ((lastSelectedFileFilter != null) && lastFilterMatches()) {
            chooser.setFileFilter(lastSelectedFileFilter);
        }

        if (lastSelectedFile != null) {
            chooser.setSelectedFile(lastSelectedFile);
        }

        return chooser;
    }

    private boolean lastFilterMatches() {
        for (FileFilter choosableFileFilter : chooser.getChoosableFileFilters()) {
            if (choosableFileFilter.equals(lastSelectedFileFilter)) {
                return true;
            }
        }

        return false;
    }

    private static final class ExportConfigFileFilter extends FileFilter {

        private final ExportConfig config;

        private ExportConfigFileFilter(ExportConfig config) {
            this.config = config;
        }

        @Override
        public boolean accept(File file) {
            // Directories are always accepted so the user can navigate; files match by
            // case-insensitive suffix.
            if (file.isDirectory()) {
                return true;
            }

            if (file.isFile()) {
                if (file.getName().toUpperCase().endsWith(config.getExtension().getExtension().toUpperCase())) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String getDescription() {
            return config.getDescription();
        }

        public ExportConfig getExportConfig() {
            return config;
        }

        /**
         * Equality uses only the extension, so filters of two configs with the same extension are
         * equal and lastFilterMatches stops at the first.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ExportConfigFileFilter)) {
                return false;
            }

            ExportConfigFileFilter e = (ExportConfigFileFilter) obj;
            return e.config.getExtension().equals(config.getExtension());
        }

        @Override
        public int hashCode() {
            // The hash also uses only the extension, which keeps it consistent with equals.
            int result = 17;
            result = 37 * result + config.getExtension().hashCode();
            return result;
        }
    }
}
