/* Stand-in for the host application's entity data provider look-up. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    public static DFEntityDataProvider find(DFEntity entity) {
        return entity.getSchema().getDataProvider().getEntityDataProvider(entity);
    }
}
