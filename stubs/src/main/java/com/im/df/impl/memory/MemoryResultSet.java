/*
 * Part of the in-memory stand-in for the host application's data layer: the result set of a data tree. The
 * root vertex holds the ids its query found; the other vertices follow the tree's edges from them. Rows are
 * read as they are stored when asked for.
 */
package com.im.df.impl.memory;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class MemoryResultSet implements DFResultSet {

    private final MemorySchemaDataProvider dataProvider;
    private final DFDataTree dataTree;
    private final MemoryLockable lockable;
    private final Map<DFDataTree.Vertex, State> states = new ConcurrentHashMap<>();
    private volatile DFTermExpression lastQuery = DFTermExpression.ALL_DATA;
    private volatile DFTermExpression workingQuery = DFTermExpression.ALL_DATA;
    private volatile List<Integer> rootIds = List.of();

    MemoryResultSet(MemorySchemaDataProvider dataProvider, DFDataTree dataTree) {
        this.dataProvider = dataProvider;
        this.dataTree = dataTree;
        this.lockable = new MemoryLockable("Result set of " + dataTree.getName());
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public DFTermExpression getLastExecutedQuery() {
        return lastQuery;
    }

    @Override
    public void setWorkingQuery(DFTermExpression query, DFEnvironmentRO env) {
        workingQuery = query;
    }

    @Override
    public void applyWorkingQuery(DFEnvironmentRO env) {
        MemoryEntity root = (MemoryEntity) dataTree.getRootVertex().getEntity();
        DFTermExpression query = workingQuery;
        rootIds = root.dataProvider.queryForIds(query, SortDirective.EMPTY, env);
        lastQuery = query;
    }

    @Override
    public VertexState getRootVertexState() {
        return getVertexState(dataTree.getRootVertex());
    }

    @Override
    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        return states.computeIfAbsent(vertex, State::new);
    }

    private final class State implements VertexState {

        private final DFDataTree.Vertex vertex;

        private State(DFDataTree.Vertex vertex) {
            this.vertex = vertex;
        }

        @Override
        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        @Override
        public DFResultSet getResultSet() {
            return MemoryResultSet.this;
        }

        @Override
        public List<Integer> getIds() {
            DFDataTree.Edge incoming = vertex.getIncomingEdge();
            if (incoming == null) {
                return rootIds;
            }
            List<Integer> ids = new ArrayList<>();
            for (Integer parentId : ((State) getVertexState(incoming.getOrigin())).getIds()) {
                for (Integer id : dataProvider.follow(incoming.getRelationshipDir(), parentId)) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
            return ids;
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
            return ((MemoryEntity) vertex.getEntity()).dataProvider.getRows(ids);
        }

        @Override
        public List<Integer> getChildIds(Object id, DFDataTree.Edge edge) {
            return dataProvider.follow(edge.getRelationshipDir(), (Integer) id);
        }
    }
}
