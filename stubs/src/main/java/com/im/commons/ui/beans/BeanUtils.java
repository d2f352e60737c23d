/*
 * Stand-in for the host application's bean utilities: the editor of a bean is the customizer its BeanInfo
 * names, or else (when asked) a property sheet over the bean's properties.
 */
package com.im.commons.ui.beans;

import java.beans.BeanInfo;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;

public final class BeanUtils {

    private static final Logger LOG = Logger.getLogger(BeanUtils.class.getName());

    private BeanUtils() {
    }

    public static JComponent findUICustomizer(Object bean, boolean usePropertySheet) {
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass());
            Class<?> customizerClass = info.getBeanDescriptor().getCustomizerClass();
            if (customizerClass != null && JComponent.class.isAssignableFrom(customizerClass)) {
                JComponent customizer = (JComponent) customizerClass.getDeclaredConstructor().newInstance();
                if (customizer instanceof Customizer) {
                    ((Customizer) customizer).setObject(bean);
                }
                return customizer;
            }
            if (usePropertySheet) {
                PropertySheet sheet = new PropertySheet();
                sheet.setNodes(new Node[]{new BeanNode<Object>(bean)});
                return sheet;
            }
        } catch (IntrospectionException | ReflectiveOperationException ex) {
            LOG.log(Level.INFO, "No customizer for " + bean, ex);
        }
        return null;
    }
}
