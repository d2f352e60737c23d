/*
 * Holds the two Excel import settings: whether the first row supplies column names (on by default)
 * and which sheet to read (unset by default, so the parser picks the first unprotected sheet).
 * Each setter fires a property change event under the matching constant name, with the old and new
 * values.
 */
package com.im.ijc.io.formats;

/**
 * This class is a placeholder for options belonging to Excel parsing
 *
 */
public class ExcelParserOptions extends AbstractParserOptions {

    static final String PROP_FIRST_LINE_AS_FIELD_NAMES = "firstLineAsFieldNames";
    static final String PROP_DATA_SHEET_NAME = "dataSheetName";

    private boolean firstLineAsFieldNames = true;
    private String dataSheetName = null;

    public boolean isFirstLineAsFieldNames() {
        return firstLineAsFieldNames;
    }

    public void setFirstLineAsFieldNames(boolean firstLineAsFieldNames) {
        boolean old = this.firstLineAsFieldNames;
        this.firstLineAsFieldNames = firstLineAsFieldNames;
        firePropertyChange(PROP_FIRST_LINE_AS_FIELD_NAMES, old, firstLineAsFieldNames);
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public void setDataSheetName(String dataSheetName) {
        String old = this.dataSheetName;
        this.dataSheetName = dataSheetName;
        firePropertyChange(PROP_DATA_SHEET_NAME, old, dataSheetName);
    }

}
