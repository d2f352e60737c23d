/*
 * Pairs an existing database field with a default value, passed through the field's convertor each
 * time it is set.
 */
package com.im.ijc.io.api;

import com.im.df.api.ddl.DFField;

public final class ExistingFieldModel {
    private final DFField field;
    private Object defaultValue;

    public ExistingFieldModel(DFField field) {
        this.field = field;
    }

    public DFField getField() {
        return field;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = field.getConvertor().convert(defaultValue, null);
    }

}
