/* Stand-in for the host application's data tree: a root entity and entities joined to it by relationships. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.List;

public interface DFDataTree {

    interface Vertex {

        DFEntity getEntity();

        DFDataTree getDataTree();

        /** {@code null} for the root vertex. */
        Edge getIncomingEdge();

        List<Edge> getEdges();

        Edge addEdge(DFRelationship.Direction direction, DFEnvironmentRW env);
    }

    interface Edge {

        Vertex getOrigin();

        Vertex getDestination();

        DFRelationship.Direction getRelationshipDir();
    }

    String getId();

    String getName();

    Vertex getRootVertex();

    DFContainer<DFView> getViews();
}
