/* Stand-in for the host application's schema data provider: entity data providers, hierarchical insert, result sets. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;

public interface DFSchemaDataProvider {

    DFEntityDataProvider getEntityDataProvider(DFEntity entity);

    /**
     * Stores every row of the description and of the descriptions created from it, filling the link field of
     * each pair of rows connected through a relationship. All rows are stored or, on failure, none.
     */
    void insert(DFInsertDescription description, DFEnvironmentRO env);

    boolean hasDefaultResultSet(DFDataTree dataTree);

    /** The data tree's default result set; {@code null} when there is none and {@code create} is false. */
    DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean create, DFEnvironmentRO env);
}
