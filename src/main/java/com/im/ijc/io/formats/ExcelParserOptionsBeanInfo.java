/*
 * Describes the two ExcelParserOptions properties to JavaBeans introspection, with localized
 * labels and descriptions from the resource bundle.
 */
package com.im.ijc.io.formats;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class ExcelParserOptionsBeanInfo extends SimpleBeanInfo {

    private static final Logger LOGGER = Logger.getLogger(ExcelParserOptionsBeanInfo.class.getName());

    public ExcelParserOptionsBeanInfo() {
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Index 0 is the header switch and index 1 is the sheet name; this order sets the order in
        // which the properties are listed.
        PropertyDescriptor[] properties = new PropertyDescriptor[2];
        Class beanClass = ExcelParserOptions.class;
        try {
            // The getter and setter names must match ExcelParserOptions exactly, or the
            // constructor throws IntrospectionException.
            properties[0] = new PropertyDescriptor("firstLineAsFieldNames", beanClass, "isFirstLineAsFieldNames", "setFirstLineAsFieldNames");
            properties[0].setDisplayName(getMsg("LBL_firstLineIsFieldNames"));
            properties[0].setShortDescription(getMsg("DESCR_firstLineIsFieldNames"));
            properties[1] = new PropertyDescriptor("dataSheetName", beanClass, "getDataSheetName", "setDataSheetName");
            properties[1].setDisplayName(getMsg("LBL_dataSheetName"));
            properties[1].setShortDescription(getMsg("DESCR_dataSheetName"));
            
        } catch (IntrospectionException exc) {
            // On any introspection failure no properties are exposed at all, rather than a partly
            // filled array.
            LOGGER.log(Level.SEVERE, "Error when creating BeanInfo for " + beanClass.getName(), exc);
            return new PropertyDescriptor[0];
        }
        return properties;
    }

    private static String getMsg(String name) {
        return NbBundle.getMessage(ExcelParserOptionsBeanInfo.class, name);
    }

}
