/* Stand-in for the host application's field utilities: only what the module calls. */
package com.im.df.api.ddl;

import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

public final class DFFields {

    private static final String TEXT_TYPE = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";

    private DFFields() {
    }

    /** The fields of the vertex's entity that a view of the vertex shows. */
    public static List<DFField> forVertex(DFDataTree.Vertex vertex) {
        return vertex.getEntity().getFields().getItems();
    }

    /** The entity's structure field, or {@code null}. */
    public static DFField findStructureField(DFEntity entity) {
        for (DFField field : entity.getFields().getItems()) {
            if (isStructure(field)) {
                return field;
            }
        }
        return null;
    }

    public static boolean isText(DFField field) {
        return TEXT_TYPE.equals(field.getType());
    }

    public static boolean isStructure(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null;
    }
}
