/*
 * Describes SmilesParserOptions to the property sheet of the parser options dialog: the character
 * set and the trimming of the text after each SMILES, chosen among the TrimPropertyEditor's tags.
 */
package com.im.ijc.io.formats;

import com.im.ijc.io.ui.CharactersetPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmilesParserOptionsBeanInfo extends SimpleBeanInfo {

    private static final Logger LOGGER = Logger.getLogger(SmilesParserOptionsBeanInfo.class.getName());

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[]{
                SDFParserOptionsBeanInfo.describe(SmilesParserOptions.class, "characterset", "NAME_charset", "DESCR_charset",
                        CharactersetPropertyEditor.class),
                SDFParserOptionsBeanInfo.describe(SmilesParserOptions.class, "trimTrailingText", "LBL_trimTrailingText",
                        "DESCR_trimTrailingText", SmilesParserOptions.TrimPropertyEditor.class)};
        } catch (IntrospectionException exc) {
            LOGGER.log(Level.SEVERE, "Error when creating BeanInfo for " + SmilesParserOptions.class.getName(), exc);
            return new PropertyDescriptor[0];
        }
    }
}
