/*
 * Describes TextParserOptions to the java.beans Introspector so property sheets show its five
 * properties with localized names and descriptions. The separator is edited through
 * SeparatorPropertyEditor's fixed tags and the charset through CharactersetPropertyEditor. Each
 * getter builds new descriptor arrays on every call. The GEN markers fence sections that the
 * NetBeans BeanInfo editor regenerates, so hand edits inside them can be overwritten.
 */
package com.im.ijc.io.formats;

import com.im.ijc.io.ui.CharactersetPropertyEditor;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.openide.util.NbBundle;

public class TextParserOptionsBeanInfo extends SimpleBeanInfo  { 

  // Bean descriptor//GEN-FIRST:BeanDescriptor
  private static BeanDescriptor getBdescriptor(){
    // A null customizer class means the bean declares no customizer.
    BeanDescriptor beanDescriptor  = new BeanDescriptor ( TextParserOptions.class , null );//GEN-HEADEREND:BeanDescriptor

    return beanDescriptor;         }//GEN-LAST:BeanDescriptor


  // Property identifiers//GEN-FIRST:Properties
  private static final int PROPERTY_characterset = 0;
  /**
   * These indexes are the slots of the descriptor array, so they must stay distinct and within 0
   * to 4 to match its size of 5.
   */
  private static final int PROPERTY_firstLineAsFieldNames = 1;
  private static final int PROPERTY_separator = 2;
  private static final int PROPERTY_stripQuotes = 3;
  private static final int PROPERTY_trimWhitespace = 4;

  // Property array 
  private static PropertyDescriptor[] getPdescriptor(){
    PropertyDescriptor[] properties = new PropertyDescriptor[5];

    try {
      // Naming the read and write methods explicitly makes the constructor throw
      // IntrospectionException if either is missing or has the wrong signature.
      properties[PROPERTY_characterset] = new PropertyDescriptor ( "characterset", TextParserOptions.class, "getCharacterset", "setCharacterset" );
      properties[PROPERTY_characterset].setDisplayName( NbBundle.getMessage(TextParserOptions.class ,"NAME_charset"));
      properties[PROPERTY_characterset].setShortDescription ( NbBundle.getMessage(TextParserOptions.class ,"DESCR_charset" ));
      properties[PROPERTY_characterset].setPropertyEditorClass(CharactersetPropertyEditor.class);

      properties[PROPERTY_firstLineAsFieldNames] = new PropertyDescriptor ( "firstLineAsFieldNames",
        TextParserOptions.class, "isFirstLineAsFieldNames", "setFirstLineAsFieldNames" );
      properties[PROPERTY_firstLineAsFieldNames].setDisplayName ( NbBundle.getMessage(TextParserOptions.class ,"LBL_firstLineIsFieldNames" ));
      properties[PROPERTY_firstLineAsFieldNames].setShortDescription ( NbBundle.getMessage(TextParserOptions.class ,"DESCR_firstLineIsFieldNames" ));
      properties[PROPERTY_separator] = new PropertyDescriptor ( "separator", TextParserOptions.class, "getSeparator", "setSeparator" );
      properties[PROPERTY_separator].setDisplayName(NbBundle.getMessage(TextParserOptions.class, "LBL_separator"));
      properties[PROPERTY_separator].setShortDescription(NbBundle.getMessage(TextParserOptions.class, "DESCR_separator"));
      properties[PROPERTY_separator].setPropertyEditorClass(TextParserOptions.SeparatorPropertyEditor.class);

      properties[PROPERTY_stripQuotes] = new PropertyDescriptor ( "stripQuotes", TextParserOptions.class, "isStripQuotes", "setStripQuotes" );
      properties[PROPERTY_stripQuotes].setDisplayName(NbBundle.getMessage(TextParserOptions.class, "LBL_stripQuotes"));
      properties[PROPERTY_stripQuotes].setShortDescription(NbBundle.getMessage(TextParserOptions.class, "DESCR_stripQuotes"));

      properties[PROPERTY_trimWhitespace] = new PropertyDescriptor ( "trimWhitespace", TextParserOptions.class, "isTrimWhitespace", "setTrimWhitespace" );
      properties[PROPERTY_trimWhitespace].setDisplayName(NbBundle.getMessage(TextParserOptions.class, "LBL_trimWhitespace"));
      properties[PROPERTY_trimWhitespace].setShortDescription(NbBundle.getMessage(TextParserOptions.class, "DESCR_trimWhitespace"));
    } catch (IntrospectionException e) {
      // On failure the partly filled array is still returned, and every slot after the failing one
      // stays null.
      e.printStackTrace();
    }//GEN-HEADEREND:Properties

    return properties;         }//GEN-LAST:Properties

  // EventSet identifiers//GEN-FIRST:Events
  // EventSet array
  private static EventSetDescriptor[] getEdescriptor(){
    // An empty array, unlike null, tells the Introspector there are no event sets, so it does not
    // fall back to reflection.
    EventSetDescriptor[] eventSets = new EventSetDescriptor[0];//GEN-HEADEREND:Events

    return eventSets;         }//GEN-LAST:Events

  // Method identifiers//GEN-FIRST:Methods
  // Method array 
  private static MethodDescriptor[] getMdescriptor(){
    // Likewise, an empty array exposes no methods instead of letting the Introspector discover
    // them.
    MethodDescriptor[] methods = new MethodDescriptor[0];//GEN-HEADEREND:Methods

    return methods;         }//GEN-LAST:Methods


  @Override
  public BeanDescriptor getBeanDescriptor() { return getBdescriptor(); }
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() { return getPdescriptor(); }
  @Override
  public EventSetDescriptor[] getEventSetDescriptors() { return getEdescriptor(); }
  @Override
  public MethodDescriptor[] getMethodDescriptors() { return getMdescriptor(); }

  @Override
  public int getDefaultPropertyIndex() { return defaultPropertyIndex; }
  @Override
  public int getDefaultEventIndex() { return defaultEventIndex; }

  // Property Index
  private static final int defaultPropertyIndex = -1;//GEN-BEGIN:Idx
  // Event Index
  private static final int defaultEventIndex = -1;//GEN-END:Idx

  
}
