/*
 * Part of the in-memory stand-in for the host application's data layer: a relationship. A simple one joins
 * the rows whose field values are equal (a foreign key holding an id); a many-to-many one keeps the linked
 * pairs of values, as a join table would.
 */
package com.im.df.impl.memory;

import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class MemoryRelationship implements DFRelationship, MemoryItem {

    private final String id;
    private final String name;
    final boolean manyToMany;
    private final MemoryDirection forward;
    private final MemoryDirection reverse;
    private final Set<List<Object>> pairs = new LinkedHashSet<>();

    MemoryRelationship(String id, String name, MemoryField srcField, MemoryField dstField, Type type, boolean manyToMany) {
        this.id = id;
        this.name = name;
        this.manyToMany = manyToMany;
        this.forward = new MemoryDirection(srcField, dstField, type, true);
        this.reverse = new MemoryDirection(dstField, srcField, opposite(type), false);
    }

    private static Type opposite(Type type) {
        switch (type) {
            case MANY_TO_ONE:
                return Type.ONE_TO_MANY;
            case ONE_TO_MANY:
                return Type.MANY_TO_ONE;
            default:
                return type;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Direction getForward() {
        return forward;
    }

    @Override
    public Direction getReverse() {
        return reverse;
    }

    @Override
    public List<Object> getCapabilities() {
        List<Object> list = new ArrayList<>();
        if (manyToMany) {
            list.add(new DBRelationshipMtoN() {
            });
        }
        return list;
    }

    /** Many-to-many: links the value of the forward source field to the value of the forward destination field. */
    synchronized boolean link(Object srcValue, Object dstValue) {
        return pairs.add(List.of(srcValue, dstValue));
    }

    synchronized void unlink(Object srcValue, Object dstValue) {
        pairs.remove(List.of(srcValue, dstValue));
    }

    /** Many-to-many: the values linked to {@code value} of the direction's source field. */
    synchronized List<Object> linked(Object value, boolean forwardDirection) {
        List<Object> result = new ArrayList<>();
        for (List<Object> pair : pairs) {
            if (pair.get(forwardDirection ? 0 : 1).equals(value)) {
                result.add(pair.get(forwardDirection ? 1 : 0));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    final class MemoryDirection implements Direction {

        private final MemoryField srcField;
        private final MemoryField destField;
        private final Type type;
        final boolean isForward;

        private MemoryDirection(MemoryField srcField, MemoryField destField, Type type, boolean isForward) {
            this.srcField = srcField;
            this.destField = destField;
            this.type = type;
            this.isForward = isForward;
        }

        @Override
        public DFField getSrcField() {
            return srcField;
        }

        @Override
        public DFField getDestField() {
            return destField;
        }

        @Override
        public Type getType() {
            return type;
        }

        MemoryRelationship relationship() {
            return MemoryRelationship.this;
        }
    }
}
