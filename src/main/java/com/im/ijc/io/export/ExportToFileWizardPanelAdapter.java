package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportModel;

import com.google.common.base.Preconditions;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Contains some export related stuff which are needed in different export 
 * wizard panels to avoid copying the implementation to those classes. 
 */
public abstract class ExportToFileWizardPanelAdapter extends WizardPanel {

    private static final Logger LOG = Logger.getLogger(ExportToFileWizardPanelAdapter.class.getName());

    private File projectFolder;

    /**
     * The export model.
     */
    ExportModel exportModel;

    @Override
    public HelpCtx getHelp() {
        return new HelpCtx("exporting_data"); // NOI18N
    }

    /**
     * Called after first panel of the wizard was shown, i.e. export model is 
     * set.
     */
    File getProjectFolder() {
        if (projectFolder == null) {
            FileObject folder = null;
            SchemaProviderCookie sc = DIFUtilities.findCapability(
                exportModel.getDataSource().getEntity().getSchema(), SchemaProviderCookie.class);
            if (sc != null) {
                DataObject dobj = sc.getDataObject();
                if (dobj != null) {
                    FileObject fo = dobj.getPrimaryFile();	// schema file
                    fo = fo.getParent();			// schema folder
                    if (fo != null) {
                        folder = fo.getParent();		// project
                    }
                }
            }
            projectFolder = FileUtil.toFile(folder);
        }
        return projectFolder;
    }

    /**
     * Gets config file corresponding to the selected export parameters or 
     * provide default config file.
     * This is a quite lazy implementation only checks the datatree ID or in 
     * lack of it the entity ID.
     */
    File getExportConfigFile(final String dataTreeId, final String entityId) {
        final String xmlExt = ".xml"; // NOI18N
        final String folderName = ".export"; // NOI18N
        final String fileName = dataTreeId != null ? dataTreeId : entityId;
        final File folder = new File(getProjectFolder(), folderName);
        if (!folder.exists() || !folder.isDirectory()) {
            if (!folder.mkdir()) {
                LOG.log(Level.WARNING, NbBundle.getMessage(
                    ExportToFileWizardPanelAdapter.class, "MSG_cannotCreateExportFolder", folder.getAbsolutePath()));
            }
        }
        return new File(folder, fileName + xmlExt); // NOI18N
    }

    /**
     * Confirms overwriting files. Checks whether file exists, and if yes,
     * pops up request, whether overwriting is to be performed.
     * 
     * @param file the file to be written
     * @return {@code true} if the file does not exist or the user confirmed writing
     * @NotNull
     */
    public static boolean confirmFileOverwrite(File file) {
        Preconditions.checkNotNull(file, "file cannot be null"); // NOI18N
		if (file.exists()) {
			NotifyDescriptor.Confirmation dd = new NotifyDescriptor.Confirmation(
			    NbBundle.getMessage(
			        ExportToFileWizardPanelAdapter.class,
			        "MSG_ConfirmOverwrite", // NOI18N
			        file.getPath()),
			    NbBundle.getMessage(ExportToFileWizardPanelAdapter.class, "TITLE_Overwrite"),
			    NotifyDescriptor.YES_NO_OPTION);
			if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.YES_OPTION) {
			    return false;
			}
		}
        return true;
    }

    /**
     * Releases the export model. Override this if necessary to free further
     * resources at the end of the wizard run.
     */
    protected void uninitialize() {
        exportModel = null;
    }
}
