/* Stand-in for the host application's export engine: settings of a single structure field export. */
package com.chemaxon.ijc.export.api.config;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "singleFieldConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public final class SingleFieldConfig extends ExportConfig {

    private String options;

    SingleFieldConfig() {
    }

    /** SMILES files hold one structure per line, ZIP files one molfile per structure. */
    public SingleFieldConfig(FileExtension extension) {
        super(extension);
    }

    @Override
    public ExportConfig newInstance() {
        return new SingleFieldConfig(getExtension());
    }

    /** The format the field is written in; the typed options follow it after a colon. */
    public String getParamString() {
        return getExtension() == FileExtension.ZIP ? "mol" : "smiles";
    }

    /** Read by the export engine. */
    public boolean isOneFilePerStructure() {
        return getExtension() == FileExtension.ZIP;
    }

    /** Read by the export engine: the format with the typed options, e.g. "smiles:u". */
    public String getFormat() {
        if (options == null) {
            return getParamString();
        }
        return options.contains(":") ? options : getParamString() + ":" + options;
    }

    public void setNamedField(FieldReference field, String options) {
        clearExportedFields();
        addExportedField(field);
        this.options = options;
    }
}
