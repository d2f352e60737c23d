/*
 * Combo box listing every Charset the JVM reports, in canonical-name order, with the platform
 * default preselected; the typed getter and setter wrap the untyped selection.
 */
package com.im.ijc.io.ui;

import java.nio.charset.Charset;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class CharsetChooser extends JComboBox {
    
    private static SortedMap<String,Charset> allCharactersets = Charset.availableCharsets();
    
    public CharsetChooser() {
        super();
        Vector<Charset> charsets = new Vector<Charset>(allCharactersets.values());
        setModel(new DefaultComboBoxModel(charsets));
        // The default charset is among the available charsets, so it becomes the initial
        // selection.
        setSelectedItem(Charset.defaultCharset());
    }
    
    public Charset getSelectedCharacterset() {
        return (Charset) getSelectedItem();
    }
    
    public void setSelectedCharacterset(Charset charset) {
        setSelectedItem(charset);
    }
}
