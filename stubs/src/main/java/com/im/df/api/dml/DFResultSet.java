/*
 * Stand-in for the host application's result set of a data tree: the rows of the root entity that the last
 * query found, and for each vertex its state, which reads rows and follows the tree's edges.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;

import java.util.List;
import java.util.Map;

public interface DFResultSet {

    interface VertexState {

        DFDataTree.Vertex getVertex();

        DFResultSet getResultSet();

        /** The root vertex: the ids the last query found. Another vertex: the ids related to those. */
        List<? extends Comparable<?>> getIds();

        /** Id to row (field id to value) for the given ids of this vertex's entity. */
        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        /** The ids of the rows reached from the row {@code id} of this vertex through {@code edge}. */
        List<? extends Comparable<?>> getChildIds(Object id, DFDataTree.Edge edge);
    }

    DFDataTree getDataTree();

    DFLockable getLockable();

    DFTermExpression getLastExecutedQuery();

    void setWorkingQuery(DFTermExpression query, DFEnvironmentRO env);

    /** Runs the working query: the root vertex then holds the ids it finds. */
    void applyWorkingQuery(DFEnvironmentRO env);

    VertexState getRootVertexState();

    VertexState getVertexState(DFDataTree.Vertex vertex);
}
