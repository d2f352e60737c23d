/* Stand-in for the host application's schema: entities, relationships and data trees, a data provider, a lock. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.dml.DFSchemaDataProvider;

public interface DFSchema {

    String getName();

    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    DFContainer<DFDataTree> getDataTrees();

    DFSchemaDataProvider getDataProvider();

    DFLockable getLockable();
}
