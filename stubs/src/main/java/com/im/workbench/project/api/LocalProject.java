/*
 * Stand-in for the host application's project: a folder and its local schemas; its logical view
 * lists the schema nodes, each with the schema's data trees below it.
 */
package com.im.workbench.project.api;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.filesystems.FileObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Schemas are held only in memory, in a copy-on-write list, and the logical view's findPath always
 * gives null, so it never locates a node for a target.
 */
final class LocalProject implements Project {

    private final FileObject dir;
    private final List<SchemaProviderCookie> schemas = new CopyOnWriteArrayList<>();
    private final Lookup lookup = Lookups.fixed(new LogicalView());

    LocalProject(FileObject dir) {
        this.dir = dir;
    }

    @Override
    public FileObject getProjectDirectory() {
        return dir;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    void addSchema(SchemaProviderCookie schema) {
        schemas.add(schema);
    }

    /** Each call makes new nodes, so they show the schemas and data trees of that moment. */
    private final class LogicalView implements LogicalViewProvider {

        @Override
        public Node createLogicalView() {
            Children.Array children = new Children.Array();
            for (SchemaProviderCookie cookie : schemas) {
                children.add(new Node[]{schemaNode(cookie)});
            }
            AbstractNode root = new AbstractNode(children);
            root.setName(dir.getName());
            return root;
        }

        @Override
        public Node findPath(Node root, Object target) {
            return null;
        }
    }

    private static Node schemaNode(final SchemaProviderCookie cookie) {
        Children.Keys<DFDataTree> dataTrees = new Children.Keys<DFDataTree>() {
            @Override
            protected void addNotify() {
                setKeys(cookie.getSchemaProvider(false).getState().getSchema().getDataTrees().getItems());
            }

            @Override
            protected Node[] createNodes(DFDataTree dataTree) {
                AbstractNode node = new AbstractNode(Children.LEAF,
                        Lookups.fixed(new DataTreeCookie(dataTree), cookie));
                node.setName(dataTree.getName());
                return new Node[]{node};
            }
        };
        AbstractNode node = new AbstractNode(dataTrees, Lookups.singleton(cookie));
        node.setName(cookie.getSchemaProvider(false).getState().getSchema().getName());
        return node;
    }
}
