/* Stand-in for the host application's entity (a table): fields and the auto-valued id field. */
package com.im.df.api.ddl;

public interface DFEntity {

    String getId();

    String getName();

    /** The entity type, e.g. IJC_Default_Implementation_v1_DBEntityStandard. */
    String getType();

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFField getIdField();
}
