/* Stand-in for the host application's update description: new values (field id to value) for rows of an entity. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DFUpdateDescription {

    private final DFEntity entity;
    private final List<Comparable<?>> ids;
    private final Map<String, Object> values;

    private DFUpdateDescription(DFEntity entity, List<Comparable<?>> ids, Map<String, Object> values) {
        this.entity = entity;
        this.ids = ids;
        this.values = values;
    }

    public static DFUpdateDescription create(DFEntity entity, List<? extends Comparable<?>> ids, Map<String, Object> values) {
        return new DFUpdateDescription(entity, new ArrayList<>(ids), new LinkedHashMap<>(values));
    }

    public DFEntity getEntity() {
        return entity;
    }

    public List<Comparable<?>> getIds() {
        return ids;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
