/* Stand-in for the host application's query term factory: only what the module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.List;

public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /** {@code field operator values}; the vertex (may be null) is where the field is reached in a data tree. */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field,
            DFDataTree.Vertex vertex, Object[] values) {
        return new DFTermExpression(operator, field, values == null ? null : values.clone(), List.of());
    }

    /** The terms joined by the operator (AND). */
    public static DFTermExpression createExprAndOr(DFOperator operator, List<DFTermExpression> terms,
            DFDataTree.Vertex vertex) {
        if (operator != Operators.AND) {
            throw new IllegalArgumentException("Not a logical operator: " + operator);
        }
        return new DFTermExpression(operator, null, null, new ArrayList<>(terms));
    }
}
