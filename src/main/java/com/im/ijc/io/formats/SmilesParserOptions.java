/*
 * Holds a SMILES import option that cuts trailing text from each record before it is stored.
 * processMolecule applies the choice with anchored regular expressions. TrimPropertyEditor exposes
 * the enum constants as tags so a property sheet can choose one.
 */
package com.im.ijc.io.formats;

import java.beans.PropertyEditorSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmilesParserOptions extends MolImporterOptions {
    
    static final String PROP_TRIM_TRAILING_TEXT = "trimTrailingText";
    private static final Pattern PATT_TRIM_SMILES = Pattern.compile("^\\S*");
    /**
     * The pattern takes the leading run of non-whitespace, any whitespace after it, and an
     * optional block between pipes that has no pipe or asterisk inside. For example, "CCO |c:1|
     * name" gives "CCO |c:1|", and "CCO name" gives "CCO " with the space kept.
     */
    private static final Pattern PATT_TRIM_CXSMILES = Pattern.compile("^\\S*\\s*(\\|[^\\|*]*\\|)?");
    
    public enum TrimType {TRIM_NONE, TRIM_CXSMILES, TRIM_SMILES}

    private TrimType trimTrailingText = TrimType.TRIM_NONE;
    
    public SmilesParserOptions() {
    }
    
    public TrimType getTrimTrailingText() {
        return trimTrailingText;
    }

    public void setTrimTrailingText(TrimType trimTrailingText) {
        TrimType old = this.trimTrailingText;
        this.trimTrailingText = trimTrailingText;
        firePropertyChange(PROP_TRIM_TRAILING_TEXT, old, trimTrailingText);
    }

    @Override
    public String processMolecule(String mol, String format) {
        // Null and empty input is returned unchanged, so no matcher is built for it.
        if (mol == null || mol.length() == 0) {
            return mol;
        }
        Matcher m = null;
        switch (trimTrailingText) {
            case TRIM_NONE:
                return mol;
            case TRIM_SMILES:
                m = PATT_TRIM_SMILES.matcher(mol);
                break;
            case TRIM_CXSMILES:
                m = PATT_TRIM_CXSMILES.matcher(mol);
                break;
        }
        // Both patterns are anchored with ^ and may match zero characters, so find always succeeds
        // on non-empty input. Input that begins with whitespace therefore comes out empty, while
        // "CCO ethanol" under TRIM_SMILES comes out "CCO".
        if (m != null && m.find()) {
            return m.group();
        } else {
            return mol;
        }
    }
    
    public static class TrimPropertyEditor extends PropertyEditorSupport {

        public TrimPropertyEditor() {
            super();
        }

        public TrimPropertyEditor(Object source) {
            super(source);
        }

        @Override
        public String[] getTags() {
            TrimType[] values = TrimType.values();
            String[] tags = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                // The enum does not override toString, so each tag is the constant name and can be
                // read back by setAsText.
                tags[i] = values[i].toString();
            }
            return tags;
        }

        @Override
        public void setAsText(String text) throws IllegalArgumentException {
            // valueOf accepts only exact constant names such as "TRIM_CXSMILES". Any other text
            // raises IllegalArgumentException and leaves the value unchanged.
            TrimType type = TrimType.valueOf(text);
            setValue(type);
        }

    }
    
}
