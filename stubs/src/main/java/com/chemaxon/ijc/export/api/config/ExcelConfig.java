/* Stand-in for the host application's export engine: settings of an Excel (.xlsx) export. */
package com.chemaxon.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "excelConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ExcelConfig extends ExportConfig {

    private ExcelStructureFormat structureFormat = ExcelStructureFormat.PNG;
    private int structureSizeWidth = 200;
    private int structureSizeHeight = 150;
    /** The structure's text format for TEXT; the image options for image formats. */
    private String structureTextFormat = "smiles";
    private boolean repeatRows;

    public ExcelConfig() {
        super(FileExtension.XLSX);
    }

    @Override
    public ExportConfig newInstance() {
        return new ExcelConfig();
    }

    public ExcelStructureFormat getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(ExcelStructureFormat structureFormat) {
        this.structureFormat = structureFormat;
    }

    public int getStructureSizeWidth() {
        return structureSizeWidth;
    }

    public void setStructureSizeWidth(int structureSizeWidth) {
        this.structureSizeWidth = structureSizeWidth;
    }

    public int getStructureSizeHeight() {
        return structureSizeHeight;
    }

    public void setStructureSizeHeight(int structureSizeHeight) {
        this.structureSizeHeight = structureSizeHeight;
    }

    public String getStructureTextFormat() {
        return structureTextFormat;
    }

    public void setStructureTextFormat(String structureTextFormat) {
        this.structureTextFormat = structureTextFormat;
    }

    public boolean isRepeatRows() {
        return repeatRows;
    }

    public void setRepeatRows(boolean repeatRows) {
        this.repeatRows = repeatRows;
    }
}
