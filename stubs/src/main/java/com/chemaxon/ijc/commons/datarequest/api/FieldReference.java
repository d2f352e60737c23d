/* Stand-in for the host application's field reference: a field named by its entity id and its own id. */
package com.chemaxon.ijc.commons.datarequest.api;

public final class FieldReference {

    private final String entityId;
    private final String fieldId;

    public FieldReference(String entityId, String fieldId) {
        this.entityId = entityId;
        this.fieldId = fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
