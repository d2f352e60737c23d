/* Stand-in for the host application's export engine: the settings of one export, stored as XML. */
package com.chemaxon.ijc.export.api.config;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ExportConfig {

    private FileExtension extension;
    private String dataTreeId;
    private String entityId;
    @XmlElementWrapper(name = "fields")
    @XmlElement(name = "field")
    private List<Field> fields = new ArrayList<>();
    @XmlElementWrapper(name = "conditionalFormattingFields")
    @XmlElement(name = "field")
    private List<String> conditionalFormattingFields = new ArrayList<>();
    private Map<String, String> titles = new LinkedHashMap<>();

    ExportConfig() {
    }

    ExportConfig(FileExtension extension) {
        this.extension = extension;
    }

    public FileExtension getExtension() {
        return extension;
    }

    public String getDescription() {
        return extension.getDescription();
    }

    /** A config of the same kind and file type with default settings. */
    public abstract ExportConfig newInstance();

    public void setDataTreeId(String dataTreeId) {
        this.dataTreeId = dataTreeId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void clearExportedFields() {
        fields.clear();
        conditionalFormattingFields.clear();
    }

    public void addExportedField(FieldReference field) {
        fields.add(new Field(field.getEntityId(), field.getFieldId()));
    }

    /** Ids of the exported fields in their order; read by the export engine. */
    public List<String> getExportedFieldIds() {
        List<String> ids = new ArrayList<>();
        for (Field field : fields) {
            ids.add(field.fieldId);
        }
        return ids;
    }

    public void addConditionalFormattingField(String fieldId) {
        if (!conditionalFormattingFields.contains(fieldId)) {
            conditionalFormattingFields.add(fieldId);
        }
    }

    public void setTitleForField(String fieldId, String title) {
        titles.put(fieldId, title);
    }

    public String getTitleForField(String fieldId) {
        return titles.get(fieldId);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Field {
        @XmlAttribute
        private String entityId;
        @XmlAttribute
        private String fieldId;

        Field() {
        }

        Field(String entityId, String fieldId) {
            this.entityId = entityId;
            this.fieldId = fieldId;
        }
    }
}
