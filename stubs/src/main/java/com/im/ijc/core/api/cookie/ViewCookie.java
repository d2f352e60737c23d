/* Stand-in for the host application's view cookie: carries the view a node stands for. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFView;

import org.openide.nodes.Node;

public final class ViewCookie implements Node.Cookie {

    private final DFView item;

    public ViewCookie(DFView item) {
        this.item = item;
    }

    public DFView getItem() {
        return item;
    }
}
