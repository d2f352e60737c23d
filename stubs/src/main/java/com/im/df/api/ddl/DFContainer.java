/* Stand-in for the host application's item container: the items, look-ups, new types and removal. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;

import java.util.List;

public interface DFContainer<T> {

    List<T> getItems();

    T findItemById(String id);

    T findItemByName(String name);

    /** New objects on every call, so that each caller can set up its own options. */
    List<DFNewType<T>> getNewTypes();

    /** Removes the item and everything that depends on it; {@code dropData} also deletes its rows. */
    void remove(T item, boolean dropData, DFEnvironmentRW env);
}
