/*
 * Stand-in for the host application's view window and its registry: opening a view shows the rows
 * of its data tree's default result set in a table widget; the window's node carries the view,
 * widget, vertex state, data tree and schema cookies.
 */
package com.im.ijc.core.api.views;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.widgets.table.WBTableWidget;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

public class AbstractViewTopComponent extends TopComponent {

    private static final ViewRegistry REGISTRY = new ViewRegistry();

    private final DFView view;
    private final IJCWidget widget;

    private AbstractViewTopComponent(DFView view) {
        this.view = view;
        DFDataTree dataTree = view.getDataTree();
        DFResultSet resultSet = DFSchemas.find(dataTree).getDataProvider()
                .getDefaultResultSet(dataTree, true, DFEnvironmentRO.DEV_NULL);
        DFResultSet.VertexState vertexState = resultSet.getRootVertexState();
        WBTableWidget tableWidget = new WBTableWidget(vertexState,
                DFFields.forVertex(vertexState.getVertex()));
        widget = tableWidget;
        setLayout(new BorderLayout());
        add(tableWidget, BorderLayout.CENTER);
        setName(view.getName());
        setDisplayName(view.getName());

        SchemaProviderCookie schemaCookie = DIFUtilities.findCapability(
                DFSchemas.find(dataTree), SchemaProviderCookie.class);
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.fixed(new ViewCookie(view),
                new IJCWidgetCookie(widget), new VertexStateCookie(vertexState),
                new DataTreeCookie(dataTree), schemaCookie));
        node.setName(view.getName());
        setActivatedNodes(new Node[]{node});
    }

    public static ViewRegistry getViewRegistry() {
        return REGISTRY;
    }

    public DFView getView() {
        return view;
    }

    public Collection<IJCWidget> getWidgets() {
        return Collections.singleton(widget);
    }

    /** The view's only widget counts as selected. */
    public Collection<IJCWidget> getSelectedIJCWidgets() {
        return Collections.singleton(widget);
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    @Override
    protected void componentClosed() {
        REGISTRY.opened.remove(view);
    }

    /** The opened view windows. */
    public static final class ViewRegistry {

        private final Map<DFView, AbstractViewTopComponent> opened = new ConcurrentHashMap<>();

        private ViewRegistry() {
        }

        public AbstractViewTopComponent getIfOpened(DFView view) {
            return opened.get(view);
        }

        /** Opens the view's window, or brings it to front when already open. */
        public void open(DFView view) {
            AbstractViewTopComponent tc = opened.computeIfAbsent(view, AbstractViewTopComponent::new);
            tc.open();
            tc.requestActive();
        }
    }
}
