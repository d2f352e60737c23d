/* Stand-in for the host application's entity cookie: carries the entity a node stands for. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFEntity;

import org.openide.nodes.Node;

public final class EntityCookie implements Node.Cookie {

    private final DFEntity item;

    public EntityCookie(DFEntity item) {
        this.item = item;
    }

    public DFEntity getItem() {
        return item;
    }
}
