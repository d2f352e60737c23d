/*
 * Resolves the schema that a new entity should be imported into, then opens the quick import
 * wizard for it. performAction first checks the license, then starts an ImportRunner. The runner's
 * first phase runs in the background and calls findOrCreateSchema. That method walks each selected
 * node up its parents to find schema cookies. If none is found, it scans the open projects'
 * logical views, and when nothing exists there it creates a local database or a whole local
 * project. The second phase runs on the AWT thread: it asks for a file and opens the wizard with
 * the schema, a new-entity flag and the file path stored as properties.
 */
package com.im.ijc.io.quickimport;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.api.support.DFFeedbackWithModalProgressDialog;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.workbench.project.api.Projects;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * This action allow to easily import a file to a new Entity in a Schema.
 *
 * <br><br><h4><font color=blue>NOTE: The Schema is created if it does not exist, so it's important
 * that any code calling this action takes that in consideration. The check for the existence of
 * a Schema is made simply by verifying the current Schema nodes, if any, in the LogicalView of
 * the open projects. If any Schema is found or is created, its <code>SchemaProvider</code> will
 * be loaded.</font></h4>
 *
 */

public final class QuickImportNewEntityWizardAction extends NodeAction {

    private static final String ICON_RESOURCE
        = "com/im/ijc/io/resources/Import.gif";

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger
        .getLogger(QuickImportNewEntityWizardAction.class.getName());

    public @Override String getName() {
        return NbBundle.getMessage(QuickImportNewEntityWizardAction.class,
                                   "NAME_quickImportAction");
    }

    public @Override String iconResource() {
        return ICON_RESOURCE;
    }

    public @Override HelpCtx getHelpCtx() {
        return new HelpCtx("importing_data");
    }

    /**
     * Returning false makes performAction run synchronously on the caller's thread, so the slow
     * schema lookup and creation are handed to ImportRunner instead.
     */
    protected @Override boolean asynchronous() {
        return false;
    }

    /**
     * This method returns the <code>SchemaProviderCookie</code> of the Schema that corresponds to
     * a Node and takes into account the hierarchy of Nodes as seen in the Workbench Explorer.
     */

    @VisibleForTesting
    Optional<SchemaProviderCookie> findSchemaProviderCookie(Node node) {
        // The first cookie found on the way up the parent chain wins, so any node nested under a
        // schema node resolves to that schema. Reaching a root without a cookie yields absent.
        SchemaProviderCookie spCookie = node.getCookie(SchemaProviderCookie.class);
        if (spCookie != null)
            return Optional.of(spCookie);

        Node parent = node.getParentNode();
        if (parent != null)
            return findSchemaProviderCookie(parent);
        else
            return Optional.absent();
    }

    @Override
    public void performAction(Node[] nodes) {
        //check for an active license
        if (!IJCLicenses.hasIJCLicense()) {
            Dialogs.showError(NbBundle.getMessage(QuickImportNewEntityWizardAction.class, //NOI18N
                                                  "ERR_NO_LICENSE")); //NOI18N
            return;
        }

        //Proceed with this action

        UIBackgroundRunnerRO runner = new ImportRunner(nodes);
        runner.start();
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // The action is always enabled, even with an empty selection; the license check only
        // happens when it runs.
        return true;
    }

    /**
     * This method returns the single schema the selected nodes belong to. If the nodes belong to
     * no schema, a single schema is searched for or created; if they belong to more than one
     * schema, we can't tell what schema to use in order to create the new entity.
     */

    @VisibleForTesting
    Optional<SchemaProviderCookie> findOrCreateSchema(Node[] nodes) {
        // Iterate through all nodes to see if there is a single SchemaProviderCookie

        Set<SchemaProviderCookie> foundCookies = Sets.newHashSet();

        // Collecting into a set merges repeated cookies, so several nodes under the same schema
        // count as one schema.
        for (Node node : nodes) {
            Optional<SchemaProviderCookie> scCookie = findSchemaProviderCookie(node);
            if (scCookie.isPresent())
                foundCookies.add(scCookie.get());
        }

        // Example: two nodes under schema A give {A}, so A is used; nodes under A and B give {A,
        // B}, which is ambiguous, so absent; nodes under no schema fall through to the global
        // search.
        if (foundCookies.size() == 1)
            return Optional.of(foundCookies.iterator().next());
        else
            if (foundCookies.isEmpty())
                return findOrCreateSchema();
            else
                return Optional.absent();
    }

    /**
     * This method tries to find a single Schema, but if there are no Schemas, it creates one.
     */

    private static Optional<SchemaProviderCookie> findOrCreateSchema() {
        // Example: no schema in any open project means one is created; exactly one means it is
        // reused; two or more means absent, because the choice would be ambiguous.
        Set<SchemaProviderCookie> foundCookies = findSchemaProviderCookies();

        if (foundCookies.isEmpty()) {
            try {
                return Optional.of(createSchema());
            } catch (IOException ex) {
                // A creation failure is only logged, and absent is returned. The runner then opens
                // the wizard with a null "selectedSchema".
                LOG.log(Level.INFO, "Can't create schema", ex); //NOI18N
                return Optional.absent();
            }
        } else
            if (foundCookies.size() == 1) {
                return Optional.of(foundCookies.iterator().next());
            } else {
                return Optional.absent();
            }
    }

    /**
     * This method collects the <code>SchemaProviderCookie</code>s of the schema nodes of all
     * open projects.
     */

    private static Set<SchemaProviderCookie> findSchemaProviderCookies() {
        //Iterate through all projects to find schemas
        Set<SchemaProviderCookie> foundCookies = Sets.newHashSet();

        // Only the direct children of each project's logical view root are examined, so schema
        // nodes nested deeper are not found here. Each open project is expected to provide a
        // LogicalViewProvider.
        Project[] openProjects = OpenProjects.getDefault().getOpenProjects();
        for (Project project : openProjects) {
            Node projectNode = project.getLookup().lookup(LogicalViewProvider.class)
                                 .createLogicalView();
            Node[] schemas = projectNode.getChildren().getNodes();
            for (Node schemaNode : schemas) {
                SchemaProviderCookie spc = schemaNode.getCookie(SchemaProviderCookie.class);
                if (spc != null)
                    foundCookies.add(spc);
            }
        }

        return foundCookies;
    }

    /**
     * This method create a new schema in an existing project node or in a new project created
     * for that purpose.
     */

    private static SchemaProviderCookie createSchema() throws IOException {
        // Precondition: no schema exists yet, which findOrCreateSchema guarantees before calling
        // this. The final checkState relies on it.
        Project[] openProjects = OpenProjects.getDefault().getOpenProjects();

        if (openProjects.length > 0) {
            // If there is at least one project open, we simply create a new schema under the
            // first one.

            Project project = openProjects[0];
            Projects.createLocalDBInProject(project);
        } else {
            // If there are no open projects, we create a new one and open it.

            Project project = Projects.createLocalProject();
            // The new project must be opened, because findSchemaProviderCookies scans only open
            // projects and would otherwise find no schema.
            OpenProjects.getDefault().open(new Project[] {project}, true);
        }

        Set<SchemaProviderCookie> cookies = findSchemaProviderCookies();
        // If the rescan finds anything other than exactly one schema, an IllegalStateException is
        // thrown. It is not an IOException, so the catch in findOrCreateSchema does not handle it.
        Preconditions.checkState(cookies.size() == 1);
        return cookies.iterator().next();
    }

    private class ImportRunner extends UIBackgroundRunnerRO {
        private final Node[] nodes;
        /**
         * Written by phase1 in the request processor thread and read by phase2 in the AWT thread;
         * volatile makes the write visible across the two threads.
         */
        private volatile Optional<SchemaProviderCookie> schemaCookie;

        public ImportRunner(Node[] nodes) {
            super(NbBundle.getMessage(QuickImportIntoExistingWizardAction.class, //NOI18N
                                      "Creating_schema"),
                  true);
            this.nodes = nodes;
        }

        @Override
        public void phase1InRequestProcessor() {
            // The modal progress dialog is opened only when the feedback supports it.
            DFFeedback feedback = getEnvironment().getFeedback();
            if (feedback instanceof DFFeedbackWithModalProgressDialog)
                ((DFFeedbackWithModalProgressDialog) feedback).openModalProgressDialog();

            schemaCookie = findOrCreateSchema(nodes);

            if (schemaCookie.isPresent()) {
                // Make sure that the schema cookie's schema provider is loaded at this point.

                schemaCookie.get().getSchemaProvider(true);
            }
        }

        @Override
        public void phase2InAWT() {
            Optional<File> selectedFile = ImportFileChooser.getInstance().chooseFile();
            // If the file chooser is cancelled, no wizard is shown, and a schema created in phase1
            // remains.
            if (!selectedFile.isPresent())
                return;

            QuickImportWizardIterator iterator = new QuickImportWizardIterator();
            Wizard wizard = new Wizard(iterator);
            // An absent cookie becomes null. The schema panel then starts empty and resetIndex
            // does not skip it.
            wizard.putProperty("selectedSchema", schemaCookie.orNull());
            wizard.putProperty("isForNewEntity", true);
            wizard.putProperty("structureFile", selectedFile.get().getAbsolutePath());

            // This must come after the putProperty calls, because resetIndex reads the "entity"
            // and "selectedSchema" properties to choose the first panel.
            iterator.resetIndex();
            wizard.showDialog(NbBundle.getMessage(QuickImportNewEntityWizardAction.class,
                                                  "Name_quickImportWizardNew"));
        }
    }
}
