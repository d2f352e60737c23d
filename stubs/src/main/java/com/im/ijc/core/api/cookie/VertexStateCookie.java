/* Stand-in for the host application's vertex-state cookie: carries a result set's vertex state. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.dml.DFResultSet;

import org.openide.nodes.Node;

public final class VertexStateCookie implements Node.Cookie {

    private final DFResultSet.VertexState vertexState;

    public VertexStateCookie(DFResultSet.VertexState vertexState) {
        this.vertexState = vertexState;
    }

    public DFResultSet.VertexState getVertexState() {
        return vertexState;
    }
}
