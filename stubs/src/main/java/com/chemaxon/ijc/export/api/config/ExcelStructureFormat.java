/* Stand-in for the host application's export engine: how structures go into Excel cells. */
package com.chemaxon.ijc.export.api.config;

public enum ExcelStructureFormat {
    /** The spreadsheet add-in's structure cell; without the add-in the stand-in draws a picture. */
    JC4XL("Structure add-in cell", false),
    PNG("PNG image", true),
    JPEG("JPEG image", true),
    TEXT("Text", false);

    private final String displayName;
    private final boolean image;

    ExcelStructureFormat(String displayName, boolean image) {
        this.displayName = displayName;
        this.image = image;
    }

    public boolean isImage() {
        return image;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
