/* Stand-in for the host application's entity data provider: the rows of one entity. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;

public interface DFEntityDataProvider {

    DFLockable getLockable();

    int getRowCount(DFEnvironmentRO env);

    /** The ids of the rows the query finds. */
    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env);

    /** Inserts a row (field id to value); the id field is valued here. */
    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> options, DFEnvironmentRW env);

    /** Inserts the rows, giving one result per row in the same order. */
    List<DFUpdateInfo> insert(List<Map<String, Object>> rows, Map<String, Object> options, DFEnvironmentRW env);

    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFEnvironmentRW env, boolean stopOnFirstError);

    void deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    /** Re-runs the queries of the result sets showing this entity, so that they show the current rows. */
    void reloadData();
}
