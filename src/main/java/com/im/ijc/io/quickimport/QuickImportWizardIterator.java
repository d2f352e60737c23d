/*
 * Steps through the four quick import panels, which share their state only as named properties of
 * one WizardDescriptor. resetIndex picks the start panel from those properties, and hasPrevious
 * blocks going back once an entity is set. When the wizard closes, uninitialize branches on the
 * outcome. On cancel it cancels a running import, or removes a freshly created entity that holds
 * no rows. On finish it reloads or shows the data. In every case it releases the lock, closes the
 * parser and finishes both environments.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.Wizards;
import com.im.commons.ui.wizard.WizardIterator;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRW;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.io.api.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

/** <p>Iterator over the panels of the quick import wizard. When the wizard
 * is closed it cleans up the import, or reloads and shows the imported
 * data.</p>
 *
 */

final class QuickImportWizardIterator extends WizardIterator {
    private static final Logger LOGGER = Logger.getLogger(QuickImportWizardIterator.class
        .getName());

    /**
     * Set by initialize and again by uninitialize. Every getWDProperty call reads through it.
     */
    private WizardDescriptor wd;

    QuickImportWizardIterator() {
        super(new WizardPanel[] {
              new QuickImportWizardPanel0(),
              new QuickImportWizardPanel1(),
              new QuickImportWizardPanel2(),
              new QuickImportWizardPanel3()
              });
    }

    public @Override boolean hasPrevious() {
        // Example: once "entity" is set, or "noGoingBack" is true, the Back button is disabled
        // whatever panel is current.
        if (getWDProperty("entity") != null //NOI18N
                || getWDProperty("noGoingBack", false) //NOI18N
            ) {
            //When an Entity is already set or going back is disabled, there is no
            //previous step
            return false;
        } else {
            return super.hasPrevious();
        }
    }

    public void initialize(org.openide.WizardDescriptor settings) {
        wd = settings;
    }

    void resetIndex() {
        // Example: with an entity already set, the wizard starts at panel 1. With a selected
        // schema whose state holds a schema that is not locked forever, it also starts at 1,
        // skipping schema selection. Otherwise the index is left unchanged.
        if (getWDProperty("entity") != null) { //NOI18N
            //When an Entity is already set, we skip the first step.
            setIndex(1);
        } else {
            SchemaProviderCookie schemaCookie = getWDProperty("selectedSchema"); //NOI18N
            if (schemaCookie != null) {
                // Uses getSchemaProvider(false); the new-entity action already called it with true
                // in its background phase.
                DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
                if (schema != null && !schema.getLockable().isLockedForever())
                    setIndex(1);
            }
        }
    }

    public @Override void uninitialize(org.openide.WizardDescriptor settings) {
        // The descriptor passed in at close time is the one read from here on.
        wd = settings;
        DFEntity entity = getWDProperty("entity"); //NOI18N
        boolean showData = getWDProperty("showData", false); //NOI18N
        boolean reloadData = getWDProperty("reloadData", false); //NOI18N
        // A true "newEntityCreated" flag counts only when an entity is actually present.
        boolean newEntityCreated = getWDProperty("newEntityCreated", false) //NOI18N
                                   && entity != null;

        Parser parser = getWDProperty("parser"); //NOI18N
        ProgressPanelEnvironmentRW progressEnv = getWDProperty("progressEnv"); //NOI18N
        DFEnvironmentRW crdEnv = null;
        DFLock lock = null;

        try {
            // A live progress environment means an import was running, so it is cancelled. Entity
            // removal is tried only when there is no progress environment.
            if (isCanceled()) {
                if (progressEnv != null) {
                    cancelProgressEnvironment(progressEnv);
                } else
                    if (newEntityCreated && entity != null) {
                        // We need to remove the Entity if it was just created
                        lock = getSchemaLock(entity.getSchema());
                        // The removal runs in a write environment that reports to DEV_NULL and
                        // holds the schema lock obtained just above. The finally block releases
                        // that lock.
                        crdEnv = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
                        removeEntity(entity, crdEnv);
                    }
            } else {
                if (entity != null) {
                    if (reloadData)
                        IJCCoreUtils.reloadDataInResultSetsFor(entity, false);
                    if (showData)
                        showData(entity, progressEnv);
                }
            }
        } finally {
            // Cleanup runs on every path, including failures. It releases the lock, closes the
            // parser while ignoring close errors, finishes the removal feedback, and finally
            // detaches the lock from the progress environment before finishing it.
            if (lock != null)
                lock.release();
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    // ignored
                }
            }

            if (crdEnv != null)
                crdEnv.getFeedback().finish();

            if (progressEnv != null) {
                progressEnv.setLock(null);
                progressEnv.finish();
            }
        }
    }

    private void cancelProgressEnvironment(ProgressPanelEnvironmentRW progressEnv) {
        Object cancelLock = getWDProperty("cancelLock"); //NOI18N
        // Requires a "cancelLock" property whenever a progress environment is set. Synchronizing
        // on that shared object keeps the cancel from interleaving with other code that locks the
        // same object.
        synchronized (cancelLock) {
            progressEnv.cancel();
        }
    }

    private static void removeEntity(final DFEntity entity, final DFEnvironmentRW crdEnvRW) {
        LOGGER.info(getMessage("MSG_RemoveEntity")); //NOI18N
        DFSchema schema = entity.getSchema();
        // Only an entity with a row count of zero is removed, so data already imported is never
        // dropped by a cancel.
        if (schema.getDataProvider().getEntityDataProvider(entity).getRowCount
                   (DFEnvironmentRO.DEV_NULL) == 0) {
            // Only an Entity that holds no rows yet is removed.
            schema.getEntities().remove(entity, true, crdEnvRW);
        }
    }

    private void showData(DFEntity entity, ProgressPanelEnvironmentRW progressEnv) {
        progressEnv.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                                             getMessage("MSG_displayingData"), null);
        final List<DFView> views2Open = new ArrayList<DFView>();
        List<DFDataTree.Vertex> vertices = DIFUtilities.findUsagesInDataTrees(entity);
        for (DFDataTree.Vertex vertex : vertices) {
            DFDataTree dataTree = vertex.getDataTree();
            // A data tree contributes only if it has a view named exactly "Grid view for " plus
            // the entity name; trees without one are skipped.
            DFView view = dataTree.getViews().findItemByName("Grid view for " + entity.getName());
            if (view != null)
                views2Open.add(view);
        }

        // The views are collected on the current thread but opened on the AWT thread, since
        // uninitialize may not run there.
        UIUtilities.invokeInAwtOrLater(new Runnable() {
                @Override public void run() {
                    for (DFView openView : views2Open)
                        AbstractViewTopComponent.getViewRegistry().open(openView);
                }
            });
    }

    private boolean isCanceled() {
        Object closedOption = wd.getValue();
        // Example: the value CANCEL_OPTION, or the Integer -1 (a closed window), counts as
        // cancelled. Any other value, such as a finish option, does not.
        if (closedOption == NotifyDescriptor.CANCEL_OPTION)
            return true;
        else
            if (closedOption instanceof Integer) {
                int closedOptionInt = ((Integer) closedOption).intValue();
                if (closedOptionInt == JOptionPane.CLOSED_OPTION)
                    return true;
            }

        return false;
    }

    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(QuickImportWizardIterator.class, key, params);
    }

    private <T> T getWDProperty(String propertyName, T defaultValue) {
        // The cast is unchecked, so a property of another type surfaces as a ClassCastException at
        // the caller's assignment.
        return (T) Wizards.getWDProperty(wd, propertyName, defaultValue);
    }

    private <T> T getWDProperty(String propertyName) {
        return getWDProperty(propertyName, (T) null);
    }

    static DFLock getSchemaLock(final DFSchema schema) {
        // The lock description comes from the QuickImportWizardPanel3 bundle.
        return DIFUtilities.getLockable(schema).obtainLock
                   (NbBundle.getMessage(QuickImportWizardPanel3.class, "LOCK_QuickImport")); //NOI18N
    }
}
