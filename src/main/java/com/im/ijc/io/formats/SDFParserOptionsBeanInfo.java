/*
 * Describes SDFParserOptions (SD, RD, MOL and MRV files) to the property sheet of the parser
 * options dialog: the character set, the conversion of 3D structures to 2D and the chiral flag.
 */
package com.im.ijc.io.formats;

import com.im.ijc.io.ui.CharactersetPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class SDFParserOptionsBeanInfo extends SimpleBeanInfo {

    private static final Logger LOGGER = Logger.getLogger(SDFParserOptionsBeanInfo.class.getName());

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[]{
                describe(SDFParserOptions.class, "characterset", "NAME_charset", "DESCR_charset", CharactersetPropertyEditor.class),
                describe(SDFParserOptions.class, "convertTo2D", "LBL_convertTo2D", "DESCR_convertTo2D", null),
                describe(SDFParserOptions.class, "chiralFlag", "LBL_chiralFlag", "DESCR_chiralFlag", null)};
        } catch (IntrospectionException exc) {
            LOGGER.log(Level.SEVERE, "Error when creating BeanInfo for " + SDFParserOptions.class.getName(), exc);
            return new PropertyDescriptor[0];
        }
    }

    /** The bean's property with its label and description from the bundle, edited by {@code editor} when given. */
    static PropertyDescriptor describe(Class<?> bean, String name, String label, String description, Class<?> editor)
            throws IntrospectionException {
        PropertyDescriptor property = new PropertyDescriptor(name, bean);
        property.setDisplayName(NbBundle.getMessage(SDFParserOptionsBeanInfo.class, label));
        property.setShortDescription(NbBundle.getMessage(SDFParserOptionsBeanInfo.class, description));
        property.setPropertyEditorClass(editor);
        return property;
    }
}
