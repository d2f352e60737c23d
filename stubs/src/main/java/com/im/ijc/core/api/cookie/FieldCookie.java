/* Stand-in for the host application's field cookie: carries the field a node stands for. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFField;

import org.openide.nodes.Node;

public final class FieldCookie implements Node.Cookie {

    private final DFField item;

    public FieldCookie(DFField item) {
        this.item = item;
    }

    public DFField getItem() {
        return item;
    }
}
