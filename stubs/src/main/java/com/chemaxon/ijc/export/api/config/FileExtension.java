/* Stand-in for the host application's export engine: the file types an export can write. */
package com.chemaxon.ijc.export.api.config;

public enum FileExtension {
    CSV(".csv", "Comma separated values (*.csv)"),
    TXT(".txt", "Tab separated text (*.txt)"),
    XLSX(".xlsx", "Excel workbook (*.xlsx)"),
    SDF(".sdf", "SD file with data fields (*.sdf)"),
    SMI(".smi", "SMILES with data fields (*.smi)"),
    SMILES(".smiles", "One structure field, one SMILES per line (*.smiles)"),
    ZIP(".zip", "One structure field, one molfile per structure in a ZIP archive (*.zip)");

    private final String extension;
    private final String description;

    FileExtension(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    /** The extension with its leading dot, e.g. ".csv". */
    public String getExtension() {
        return extension;
    }

    String getDescription() {
        return description;
    }
}
