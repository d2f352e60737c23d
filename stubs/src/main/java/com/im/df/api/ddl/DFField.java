/* Stand-in for the host application's field (a column of an entity) with its convertor. */
package com.im.df.api.ddl;

import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;

public interface DFField {

    enum Required {
        NO,
        /** Valued by the database on insert. */
        AUTO
    }

    String getId();

    String getName();

    /** The field type, e.g. IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl. */
    String getType();

    DFEntity getEntity();

    Required getRequired();

    /** {@code null} when the field has no default value. */
    DefaultValue getDefaultValue();

    DFDataConvertor getConvertor();
}
