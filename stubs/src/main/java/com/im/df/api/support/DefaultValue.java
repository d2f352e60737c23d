/* Stand-in for the host application's field default value: as typed and as converted. */
package com.im.df.api.support;

public final class DefaultValue {

    private final String[] stringValues;
    private final Object convertedValue;

    public DefaultValue(String[] stringValues, Object convertedValue) {
        this.stringValues = stringValues;
        this.convertedValue = convertedValue;
    }

    public boolean isNull() {
        return convertedValue == null && (stringValues.length == 0 || stringValues[0] == null);
    }

    public Object getConvertedValue() {
        return convertedValue;
    }

    public String[] getStringValues() {
        return stringValues;
    }
}
