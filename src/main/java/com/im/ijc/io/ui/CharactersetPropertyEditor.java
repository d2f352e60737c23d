/*
 * Lets a property sheet edit a Charset value as a drop-down of charset names: getTags offers every
 * canonical name the JVM reports, in sorted order, and setAsText turns a chosen name back into its
 * Charset, rejecting any name not in that list.
 */
package com.im.ijc.io.ui;

import java.beans.PropertyEditorSupport;
import java.nio.charset.Charset;
import java.util.SortedMap;

import org.openide.util.NbBundle;

public class CharactersetPropertyEditor extends PropertyEditorSupport {
    
    private static SortedMap<String, Charset> allCharactersets = Charset.availableCharsets();
    
    public CharactersetPropertyEditor() {
        super();
    }

    public CharactersetPropertyEditor(Object source) {
        super(source);
    }
    
    @Override
    public boolean supportsCustomEditor() {
        return false;
    }
    
    @Override
    public String[] getTags() {
        String[] tags = new String[allCharactersets.size()];
        allCharactersets.keySet().toArray(tags);
        return tags;
    }
    
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Lookup uses the canonical-name keys of the available-charsets map, so an alias that
        // Charset.forName would accept is rejected here.
        if (allCharactersets.containsKey(text)) {
            setValue(allCharactersets.get(text));
        } else {
            throw new IllegalArgumentException(NbBundle.getMessage(CharactersetPropertyEditor.class, 
                    "EXC_UnsuppCharset", text));
        }
    }
}
