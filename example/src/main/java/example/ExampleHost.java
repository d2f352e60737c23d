/*
 * Builds a small desktop host around the module's actions. main creates and opens a local project
 * and takes the schema cookie from the first child node of the project's logical view. It then
 * fills that schema with an entity, its data tree and a view under a schema lock, and builds the
 * window on the event dispatch thread. showSchema rebuilds the node tree from the schema as it
 * stands. Each node carries the shared schema cookie, the module's actions and, when it has a data
 * tree cookie, an Open action that ends in openGridView.
 */
package example;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.io.export.ExportToFileAction;
import com.im.ijc.io.quickimport.QuickImportIntoExistingWizardAction;
import com.im.ijc.io.quickimport.QuickImportNewEntityWizardAction;
import com.im.ijc.io.rdfimport.RdfImportAction;
import com.im.ijc.widgets.table.AbstractTableWidget;
import com.im.workbench.project.api.Projects;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * The host's part and no more: an open project with a local schema holding a structure entity
 * (id, structure, a text and a number field) and its data tree, a window with the schema, entity,
 * field and data-tree nodes, the module's actions on the selected node (right-click), and the
 * rows of a data tree or entity in its grid view (double-click), with the export on a right-click of
 * its table. The window's activated nodes follow the tree's selection, as in the application.
 */
public final class ExampleHost extends TopComponent implements ExplorerManager.Provider {

    /**
     * Resolved to their shared SystemAction instances each time a node's context menu is built, in
     * this order; each class must extend SystemAction or asSubclass throws ClassCastException.
     */
    private static final Class<?>[] ACTIONS = {QuickImportIntoExistingWizardAction.class,
        QuickImportNewEntityWizardAction.class, RdfImportAction.class, ExportToFileAction.class};

    /**
     * Holds the tree's root and selection; the lookup built from it in the constructor is what
     * lets the window's activated nodes follow the tree's selection.
     */
    private final ExplorerManager manager = new ExplorerManager();
    private final SchemaProviderCookie schemaCookie;

    private ExampleHost(SchemaProviderCookie schemaCookie) {
        setLayout(new BorderLayout());
        // ExplorerUtils.createLookup merges the selected nodes' lookups with the action map, so
        // the actions find their cookies through the window's lookup.
        associateLookup(ExplorerUtils.createLookup(manager, getActionMap()));
        // Must be set before showSchema below, because node() puts it into List.of, which throws
        // on null.
        this.schemaCookie = schemaCookie;
        // BeanTreeView finds the ExplorerManager through the Provider interface of an enclosing
        // component, so it shows whatever root the manager holds.
        add(new BeanTreeView(), BorderLayout.CENTER);
        JButton refresh = new JButton("Refresh");
        // Rebuilds the whole tree from the schema, so entities or data trees made since the last
        // build show up; the selection goes back to the root.
        refresh.addActionListener(e -> showSchema());
        add(refresh, BorderLayout.SOUTH);
        showSchema();
    }

    public static void main(String[] args) throws Exception {
        Project project = Projects.createLocalProject();
        // The second argument false leaves subprojects unopened.
        OpenProjects.getDefault().open(new Project[]{project}, false);
        Node view = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        // The schema is taken from the first child node of the project's logical view; a node
        // without this cookie yields null here.
        SchemaProviderCookie cookie = view.getChildren().getNodes()[0].getCookie(SchemaProviderCookie.class);
        // The schema is filled before the window exists, so the first showSchema already lists the
        // new entity and data tree.
        createCompounds(cookie.getSchemaProvider(true).getState().getSchema());
        // Swing components are made and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            ExampleHost host = new ExampleHost(cookie);
            host.setName("Example host");
            host.setPreferredSize(new Dimension(400, 500));
            host.open();
            host.requestActive();
        });
    }

    private static void createCompounds(DFSchema schema) {
        // All changes below are made under one schema lock, released in the finally block even
        // when a creation step throws.
        DFLock lock = schema.getLockable().obtainLock("Example host");
        try {
            // A writable environment bound to the lock, made from the DEV_NULL read-only
            // environment.
            DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
            // The entity is created from the first of the schema's entity types; create returns a
            // list and only its first item is used.
            DFNewType<DFEntity> structureTable = schema.getEntities().getNewTypes().get(0);
            structureTable.getOptions().setNewDFItemNameSafe("Compounds");
            DFEntity entity = structureTable.create(env).get(0);
            addField(entity, "DBTextImpl", "Name", env);
            addField(entity, "DBFloatField", "MW", env);
            DFDataTree dataTree = DFDataTrees.createDataTree(entity, "Compounds", env);
            // A view is made now so that the first double-click opens a grid at once; openGridView
            // makes one only when none exists.
            DFViewsUtils.createViewForDataTree(dataTree, null, env);
        } finally {
            lock.release();
        }
    }

    private static void addField(DFEntity entity, String type, String name, DFEnvironmentRW env) {
        // The type id is a fixed prefix joined with the given type name, and
        // findAppropriateNewType chooses the matching field type among the entity's own types.
        DFNewType<DFField> nt = DIFUtilities.findAppropriateNewType(entity.getFields().getNewTypes(), false,
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_" + type);
        nt.getOptions().setNewDFItemNameSafe(name);
        nt.create(env);
    }

    /** Shows the schema as it is now: entities with their fields, and data trees. */
    private void showSchema() {
        // Reads the schema afresh on each call, so the nodes reflect its current items.
        DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
        List<Node> items = new ArrayList<>();
        for (DFEntity entity : schema.getEntities().getItems()) {
            List<Node> fields = new ArrayList<>();
            for (DFField field : entity.getFields().getItems()) {
                // Field nodes are leaves with no data tree cookie, so they have no preferred
                // action.
                fields.add(node(field.getName(), Children.LEAF, new FieldCookie(field), null));
            }
            // An entity node gets the cookie of the first data tree rooted at it, so
            // double-clicking the entity opens that tree's grid.
            items.add(node(entity.getName(), children(fields), new EntityCookie(entity), dataTreeOf(entity, schema)));
        }
        for (DFDataTree dataTree : schema.getDataTrees().getItems()) {
            // Data tree nodes pass their cookie in the data tree slot, so both the preferred
            // action and the actions' lookup find it.
            items.add(node("Data tree " + dataTree.getName(), Children.LEAF, null, new DataTreeCookie(dataTree)));
        }
        Node root = node(schema.getName(), children(items), null, null);
        manager.setRootContext(root);
        try {
            // Selecting the root makes it the activated node; on a veto the previous selection
            // stays.
            manager.setSelectedNodes(new Node[]{root});
        } catch (java.beans.PropertyVetoException e) {
            // keep the selection as it is
        }
    }

    private static Children children(List<Node> nodes) {
        Children.Array children = new Children.Array();
        // Children.Array keeps the nodes in list order: entities first, then data trees.
        children.add(nodes.toArray(new Node[0]));
        return children;
    }

    /** The cookie of the entity's data tree, which the export takes its data from; null when it has none. */
    private static DataTreeCookie dataTreeOf(DFEntity entity, DFSchema schema) {
        for (DFDataTree dataTree : schema.getDataTrees().getItems()) {
            // Matching is by reference on the root vertex's entity; the first match wins.
            if (dataTree.getRootVertex().getEntity() == entity) {
                return new DataTreeCookie(dataTree);
            }
        }
        return null;
    }

    /** A node with the schema cookie, the item's cookies and the module's actions. */
    private Node node(String name, Children children, Node.Cookie cookie, Node.Cookie dataTreeCookie) {
        // The schema cookie comes first in every node's lookup, followed by any item cookie and
        // any data tree cookie.
        List<Object> all = new ArrayList<>(List.of(schemaCookie));
        if (cookie != null) {
            all.add(cookie);
        }
        if (dataTreeCookie != null) {
            all.add(dataTreeCookie);
        }
        Lookup cookies = Lookups.fixed(all.toArray());
        AbstractNode node = new AbstractNode(children, cookies) {
            @Override
            public Action getPreferredAction() {
                // Without a data tree cookie no preferred action is given, so a double-click only
                // expands or collapses the node.
                return dataTreeCookie == null ? null : new AbstractAction("Open") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openGridView(((DataTreeCookie) dataTreeCookie).getItem());
                    }
                };
            }

            @Override
            public Action[] getActions(boolean context) {
                // A new array on each call, holding the same singleton actions each time.
                Action[] actions = new Action[ACTIONS.length];
                for (int i = 0; i < ACTIONS.length; i++) {
                    actions[i] = SystemAction.get(ACTIONS[i].asSubclass(SystemAction.class));
                }
                return actions;
            }
        };
        node.setName(name);
        return node;
    }

    /**
     * Double-click on a data tree or entity: shows the rows in the data tree's grid view, made when it has none;
     * a right-click on its table offers the export of the view's activated nodes.
     */
    private static void openGridView(DFDataTree dataTree) {
        // A view is created only when the data tree has none, under a lock taken from the data
        // tree's own schema.
        if (dataTree.getViews().getItems().isEmpty()) {
            DFLock lock = DFSchemas.find(dataTree).getLockable().obtainLock("Example host");
            try {
                DFViewsUtils.createViewForDataTree(dataTree, null, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
            } finally {
                lock.release();
            }
        }
        // The first view is used even when there are several.
        DFView view = dataTree.getViews().getItems().get(0);
        // The view is opened first, so getIfOpened below returns its window.
        AbstractViewTopComponent.getViewRegistry().open(view);
        JPopupMenu menu = new JPopupMenu();
        menu.add(((Presenter.Popup) SystemAction.get(ExportToFileAction.class)).getPopupPresenter());
        // The window's first widget is cast to a table widget; the menu holding the export's popup
        // presenter replaces its table's popup menu.
        AbstractViewTopComponent window = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
        ((AbstractTableWidget) window.getWidgets().iterator().next()).getTable().setComponentPopupMenu(menu);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    @Override
    public int getPersistenceType() {
        // Never persisted, so a later session does not reopen the window.
        return PERSISTENCE_NEVER;
    }

    /** Closing the host's window ends the host. */
    @Override
    protected void componentClosed() {
        // Exits the whole JVM, not just this window.
        System.exit(0);
    }
}
