/* Stand-in for the host application's export engine: settings of a structure file export (SDF, SMILES). */
package com.chemaxon.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "structureFileConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public final class MarvinConfig extends ExportConfig {

    private String structureFormat;

    MarvinConfig() {
    }

    /** SDF files get "sdf", SMI files "smiles" until the user picks another format. */
    public MarvinConfig(FileExtension extension) {
        super(extension);
        structureFormat = extension == FileExtension.SDF ? "sdf" : "smiles";
    }

    @Override
    public ExportConfig newInstance() {
        return new MarvinConfig(getExtension());
    }

    public String getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(String structureFormat) {
        this.structureFormat = structureFormat;
    }
}
