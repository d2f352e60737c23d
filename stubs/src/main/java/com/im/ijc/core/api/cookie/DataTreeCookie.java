/* Stand-in for the host application's data tree cookie: carries the data tree a node stands for. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;

import org.openide.nodes.Node;

public final class DataTreeCookie implements Node.Cookie {

    private final DFDataTree item;

    public DataTreeCookie(DFDataTree item) {
        this.item = item;
    }

    public DFDataTree getItem() {
        return item;
    }
}
