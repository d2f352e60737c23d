/* Stand-in for the host application's field acceptors: which field types can hold a value. */
package com.chemaxon.dif.db.api.field;

import com.im.df.api.support.DFDataAcceptor;
import com.im.df.impl.memory.FieldKind;

import java.util.ArrayList;
import java.util.List;

public final class FieldAcceptors {

    private static final FieldAcceptors INSTANCE = new FieldAcceptors();

    private FieldAcceptors() {
    }

    public static FieldAcceptors getInstance() {
        return INSTANCE;
    }

    /** An acceptor for every field type, as a new modifiable list. */
    public List<DFDataAcceptor> getAllAcceptors() {
        List<DFDataAcceptor> list = new ArrayList<>();
        for (FieldKind kind : FieldKind.values()) {
            list.add(kind.createConvertor());
        }
        return list;
    }

    /**
     * Acceptors for the field types a table of the entity type takes from imported data, most specific first:
     * integer, float, date, boolean, text, text array, and structure for a structure table.
     */
    public List<DFDataAcceptor> getAcceptors(String entityType) {
        List<DFDataAcceptor> list = new ArrayList<>();
        for (FieldKind kind : new FieldKind[]{FieldKind.INTEGER, FieldKind.FLOAT, FieldKind.DATE, FieldKind.BOOLEAN,
                FieldKind.TEXT, FieldKind.TEXT_ARRAY}) {
            list.add(kind.createConvertor());
        }
        if (FieldKind.STRUCTURE_ENTITY_TYPE.equals(entityType)) {
            list.add(FieldKind.STRUCTURE.createConvertor());
        }
        return list;
    }
}
