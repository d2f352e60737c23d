/* Stand-in for the host application's query expression: all data, a field compared to values, or AND of expressions. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.List;

public final class DFTermExpression implements DFTerm {

    /** Finds every row. */
    public static final DFTermExpression ALL_DATA = new DFTermExpression(null, null, null, List.of());

    private final DFOperator operator;
    private final DFField field;
    private final Object[] values;
    private final List<DFTermExpression> children;

    DFTermExpression(DFOperator operator, DFField field, Object[] values, List<DFTermExpression> children) {
        this.operator = operator;
        this.field = field;
        this.values = values;
        this.children = children;
    }

    /** {@code null} for {@link #ALL_DATA}. */
    public DFOperator getOperator() {
        return operator;
    }

    public DFField getField() {
        return field;
    }

    public Object[] getValues() {
        return values;
    }

    public List<DFTermExpression> getChildren() {
        return children;
    }

    /** Checks the expression, for a query of {@code entity} when given. */
    public TermErrors validate(DFEntity entity) {
        TermErrors errors = new TermErrors();
        validate(entity, errors);
        return errors;
    }

    private void validate(DFEntity entity, TermErrors errors) {
        if (operator == Operators.AND) {
            if (children.isEmpty()) {
                errors.add(this, "AND needs at least one term");
            }
            for (DFTermExpression child : children) {
                child.validate(entity, errors);
            }
        } else if (operator == Operators.EQUALS) {
            if (field == null) {
                errors.add(this, "No field to compare");
                return;
            }
            if (entity != null && !entity.getId().equals(field.getEntity().getId())) {
                errors.add(this, "Field " + field.getName() + " is not a field of " + entity.getName());
            }
            if (!Operators.getOperatorsAcceptableFor(field).contains(operator)) {
                errors.add(this, "Field " + field.getName() + " cannot be compared with " + operator);
            }
            if (values == null || values.length != 1 || values[0] == null) {
                errors.add(this, "Field " + field.getName() + " must be compared with one value");
                return;
            }
            try {
                field.getConvertor().convert(values[0], null);
            } catch (IllegalArgumentException ex) {
                errors.add(this, "Field " + field.getName() + ": " + ex.getMessage());
            }
        }
    }
}
