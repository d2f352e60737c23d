/* Part of the in-memory stand-in for the host application's data layer: a container of schema items. */
package com.im.df.impl.memory;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class MemoryContainer<T> implements DFContainer<T> {

    private final List<T> items = new CopyOnWriteArrayList<>();
    private final Supplier<List<DFNewType<T>>> newTypes;
    private final Consumer<T> beforeRemove;

    MemoryContainer(Supplier<List<DFNewType<T>>> newTypes, Consumer<T> beforeRemove) {
        this.newTypes = newTypes;
        this.beforeRemove = beforeRemove;
    }

    @Override
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public T findItemById(String id) {
        for (T item : items) {
            if (((MemoryItem) item).getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The item of that name; names differ in more than case, so a match ignoring case is taken too. */
    @Override
    public T findItemByName(String name) {
        T match = null;
        for (T item : items) {
            String itemName = ((MemoryItem) item).getName();
            if (itemName.equals(name)) {
                return item;
            } else if (match == null && itemName.equalsIgnoreCase(name)) {
                match = item;
            }
        }
        return match;
    }

    @Override
    public List<DFNewType<T>> getNewTypes() {
        return newTypes.get();
    }

    @Override
    public void remove(T item, boolean dropData, DFEnvironmentRW env) {
        if (items.contains(item)) {
            beforeRemove.accept(item);
            items.remove(item);
        }
    }

    void add(T item) {
        items.add(item);
    }
}
