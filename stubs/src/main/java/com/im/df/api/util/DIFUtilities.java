/* Stand-in for the host application's data layer utilities: only what the module calls. */
package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFNewType;
import com.im.df.impl.memory.MemoryItem;
import com.im.df.impl.memory.MemorySchema;

import java.util.ArrayList;
import java.util.List;

public final class DIFUtilities {

    private DIFUtilities() {
    }

    /** The item's capability of the given kind, or {@code null}. */
    public static <T> T findCapability(Object item, Class<T> capability) {
        if (item instanceof MemoryItem memoryItem) {
            for (Object c : memoryItem.getCapabilities()) {
                if (capability.isInstance(c)) {
                    return capability.cast(c);
                }
            }
        }
        return null;
    }

    /** The first new type of the type string, or {@code null}; {@code includeHidden} has no effect: none is hidden. */
    public static <T> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> newTypes, boolean includeHidden, String type) {
        for (DFNewType<T> nt : newTypes) {
            if (nt.getType().equals(type)) {
                return nt;
            }
        }
        return null;
    }

    /** The new types offering every required capability and none of the excluded ones (either array may be null). */
    public static <T> List<DFNewType<T>> findAllAppropriateNewTypes(List<DFNewType<T>> newTypes, boolean includeHidden,
            Class<?>[] required, Class<?>[] excluded) {
        List<DFNewType<T>> result = new ArrayList<>();
        for (DFNewType<T> nt : newTypes) {
            if (offersAll(nt, required) && offersNone(nt, excluded)) {
                result.add(nt);
            }
        }
        return result;
    }

    public static <T> DFNewType<T> findFirstAppropriateNewType(List<DFNewType<T>> newTypes, boolean includeHidden,
            Class<?>[] required, Class<?>[] excluded) {
        List<DFNewType<T>> all = findAllAppropriateNewTypes(newTypes, includeHidden, required, excluded);
        return all.isEmpty() ? null : all.get(0);
    }

    private static boolean offersAll(DFNewType<?> nt, Class<?>[] capabilities) {
        if (capabilities != null) {
            for (Class<?> c : capabilities) {
                if (!nt.getCapabilityTypes().contains(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean offersNone(DFNewType<?> nt, Class<?>[] capabilities) {
        if (capabilities != null) {
            for (Class<?> c : capabilities) {
                if (nt.getCapabilityTypes().contains(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The direction of the relationship that leads from the entity. */
    public static DFRelationship.Direction findDirectionFromOrigin(DFRelationship relationship, DFEntity origin) {
        DFRelationship.Direction forward = relationship.getForward();
        return forward.getSrcField().getEntity().getId().equals(origin.getId()) ? forward : relationship.getReverse();
    }

    /** The vertices of the schema's data trees that show the entity. */
    public static List<DFDataTree.Vertex> findUsagesInDataTrees(DFEntity entity) {
        List<DFDataTree.Vertex> result = new ArrayList<>();
        for (DFDataTree dataTree : entity.getSchema().getDataTrees().getItems()) {
            collectUsages(dataTree.getRootVertex(), entity, result);
        }
        return result;
    }

    private static void collectUsages(DFDataTree.Vertex vertex, DFEntity entity, List<DFDataTree.Vertex> result) {
        if (vertex.getEntity() == entity) {
            result.add(vertex);
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            collectUsages(edge.getDestination(), entity, result);
        }
    }

    /** The database schema new tables go to. */
    public static String getDefaultSchemaName(DFSchema schema) {
        return MemorySchema.DB_SCHEMA;
    }

    /** The lockable of a schema, entity data provider or result set. */
    public static DFLockable getLockable(Object item) {
        if (item instanceof DFSchema schema) {
            return schema.getLockable();
        } else if (item instanceof DFEntityDataProvider edp) {
            return edp.getLockable();
        } else if (item instanceof DFResultSet rs) {
            return rs.getLockable();
        }
        throw new IllegalArgumentException("Not lockable: " + item);
    }

    /** Whether the action may run on the item: the stand-in host restricts no action. */
    public static boolean isItemActionEnabled(Object item, String actionName) {
        return true;
    }
}
