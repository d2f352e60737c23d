/* Stand-in for the host application's export engine: settings of a delimited text export. */
package com.chemaxon.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.nio.charset.Charset;

@XmlRootElement(name = "delimitedTextConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public final class DelineatedTextConfig extends ExportConfig {

    private String structureFormat = "smiles";
    private String charset;
    private boolean includeFieldNamesAsHeader = true;

    DelineatedTextConfig() {
    }

    /** CSV files are comma separated, TXT files tab separated. */
    public DelineatedTextConfig(FileExtension extension) {
        super(extension);
    }

    @Override
    public ExportConfig newInstance() {
        return new DelineatedTextConfig(getExtension());
    }

    /** Read by the export engine. */
    public char getSeparator() {
        return getExtension() == FileExtension.CSV ? ',' : '\t';
    }

    public String getStructureFormat() {
        return structureFormat;
    }

    public void setStructureFormat(String structureFormat) {
        this.structureFormat = structureFormat;
    }

    public Charset getCharset() {
        return charset == null ? null : Charset.forName(charset);
    }

    public void setCharset(Charset charset) {
        this.charset = charset == null ? null : charset.name();
    }

    public boolean isIncludeFieldNamesAsHeader() {
        return includeFieldNamesAsHeader;
    }

    public void setIncludeFieldNamesAsHeader(boolean includeFieldNamesAsHeader) {
        this.includeFieldNamesAsHeader = includeFieldNamesAsHeader;
    }
}
