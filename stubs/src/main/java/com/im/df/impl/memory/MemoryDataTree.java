/* Part of the in-memory stand-in for the host application's data layer: a data tree, its vertices, edges and views. */
package com.im.df.impl.memory;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MemoryDataTree implements DFDataTree, MemoryItem {

    private final MemorySchema schema;
    private final String id;
    private final String name;
    private final MemoryVertex root;
    private final MemoryContainer<DFView> views = new MemoryContainer<>(List::of, v -> { });

    MemoryDataTree(MemorySchema schema, String id, String name, MemoryEntity rootEntity) {
        this.schema = schema;
        this.id = id;
        this.name = name;
        this.root = new MemoryVertex(rootEntity, null);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Vertex getRootVertex() {
        return root;
    }

    @Override
    public DFContainer<DFView> getViews() {
        return views;
    }

    @Override
    public List<Object> getCapabilities() {
        return List.of();
    }

    /** Adds a grid view of the tree. */
    public DFView createView(String viewName) {
        MemoryView view = new MemoryView(schema.nextId("VIEW"), viewName);
        views.add(view);
        return view;
    }

    @Override
    public String toString() {
        return name;
    }

    final class MemoryVertex implements Vertex {

        private final MemoryEntity entity;
        private final MemoryEdge incoming;
        private final List<Edge> edges = new CopyOnWriteArrayList<>();

        private MemoryVertex(MemoryEntity entity, MemoryEdge incoming) {
            this.entity = entity;
            this.incoming = incoming;
        }

        @Override
        public DFEntity getEntity() {
            return entity;
        }

        @Override
        public DFDataTree getDataTree() {
            return MemoryDataTree.this;
        }

        @Override
        public Edge getIncomingEdge() {
            return incoming;
        }

        @Override
        public List<Edge> getEdges() {
            return new ArrayList<>(edges);
        }

        /** The direction must lead from this vertex's entity. */
        @Override
        public Edge addEdge(DFRelationship.Direction direction, DFEnvironmentRW env) {
            if (direction.getSrcField().getEntity() != entity) {
                throw new IllegalArgumentException("The relationship does not lead from " + entity.getName());
            }
            MemoryEdge edge = new MemoryEdge(this, direction);
            edges.add(edge);
            return edge;
        }

        /** Removes the edges (with what hangs below them) that follow the relationship. */
        void prune(MemoryRelationship rel) {
            for (Edge edge : edges) {
                if (((MemoryRelationship.MemoryDirection) edge.getRelationshipDir()).relationship() == rel) {
                    edges.remove(edge);
                } else {
                    ((MemoryVertex) edge.getDestination()).prune(rel);
                }
            }
        }
    }

    final class MemoryEdge implements Edge {

        private final MemoryVertex origin;
        private final MemoryVertex destination;
        private final DFRelationship.Direction direction;

        private MemoryEdge(MemoryVertex origin, DFRelationship.Direction direction) {
            this.origin = origin;
            this.direction = direction;
            this.destination = new MemoryVertex((MemoryEntity) direction.getDestField().getEntity(), this);
        }

        @Override
        public Vertex getOrigin() {
            return origin;
        }

        @Override
        public Vertex getDestination() {
            return destination;
        }

        @Override
        public DFRelationship.Direction getRelationshipDir() {
            return direction;
        }
    }

    final class MemoryView implements DFView, MemoryItem {

        private final String viewId;
        private final String viewName;

        private MemoryView(String viewId, String viewName) {
            this.viewId = viewId;
            this.viewName = viewName;
        }

        @Override
        public String getId() {
            return viewId;
        }

        @Override
        public String getName() {
            return viewName;
        }

        @Override
        public DFDataTree getDataTree() {
            return MemoryDataTree.this;
        }

        @Override
        public List<Object> getCapabilities() {
            return List.of();
        }

        @Override
        public String toString() {
            return viewName;
        }
    }
}
