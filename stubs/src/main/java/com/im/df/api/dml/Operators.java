/* Stand-in for the host application's query operators: only those the module uses. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import com.im.df.impl.memory.FieldKind;

import java.util.ArrayList;
import java.util.List;

public final class Operators {

    public static final DFOperator EQUALS = new DFOperator("=");
    public static final DFOperator AND = new DFOperator("AND");

    private Operators() {
    }

    /** The field operators a query may apply to the field: equality for the field types whose values compare. */
    public static List<DFOperator> getOperatorsAcceptableFor(DFField field) {
        List<DFOperator> result = new ArrayList<>();
        if (FieldKind.forType(field.getType()).isComparable()) {
            result.add(EQUALS);
        }
        return result;
    }
}
