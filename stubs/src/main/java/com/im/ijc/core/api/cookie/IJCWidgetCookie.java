/* Stand-in for the host application's widget cookie: carries the widget a node stands for. */
package com.im.ijc.core.api.cookie;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;

public final class IJCWidgetCookie implements Node.Cookie {

    private final IJCWidget widget;

    public IJCWidgetCookie(IJCWidget widget) {
        this.widget = widget;
    }

    public IJCWidget getWidget() {
        return widget;
    }
}
