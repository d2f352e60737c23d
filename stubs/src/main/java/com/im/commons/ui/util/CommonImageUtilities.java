/* Stand-in for the host application's image utilities: a bean's icon is the 16x16 icon its BeanInfo loads. */
package com.im.commons.ui.util;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

public final class CommonImageUtilities {

    private CommonImageUtilities() {
    }

    /** The icon of the bean's class, or {@code null} when it has none. */
    public static Image findIcon(Object bean) {
        try {
            return Introspector.getBeanInfo(bean.getClass()).getIcon(BeanInfo.ICON_COLOR_16x16);
        } catch (IntrospectionException ex) {
            return null;
        }
    }
}
