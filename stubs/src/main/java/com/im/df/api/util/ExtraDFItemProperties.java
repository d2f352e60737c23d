/* Stand-in for the host application's extra item properties: in-memory items carry none. */
package com.im.df.api.util;

public final class ExtraDFItemProperties {

    private ExtraDFItemProperties() {
    }

    /** The item's value of the extra property, {@code null} when not set. */
    public static String getExtraProperty(Object item, Class<?> property) {
        return null;
    }
}
