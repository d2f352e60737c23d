/* Part of the in-memory stand-in for the host application's data layer: convertor and acceptor of a field type. */
package com.im.df.impl.memory;

import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;

import java.util.List;

public final class FieldConvertor implements DFDataConvertor, DFDataAcceptor {

    private final FieldKind kind;

    FieldConvertor(FieldKind kind) {
        this.kind = kind;
    }

    @Override
    public String getFieldType() {
        return kind.getType();
    }

    @Override
    public Object createOptions() {
        return kind.createOptions();
    }

    @Override
    public Object convert(Object value, Object options) {
        return kind.convert(value, options, null);
    }

    @Override
    public Object convert(Object value, Object options, List<String> messages) {
        return kind.convert(value, options, messages);
    }

    @Override
    public boolean checkDataAcceptance(Object value, Object options) {
        try {
            kind.convert(value, options, null);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
