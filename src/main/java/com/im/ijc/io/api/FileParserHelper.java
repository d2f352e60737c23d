/*
 * Static helpers that parser implementations use to build import field models. They build the
 * candidate types for new fields and wrap existing entity fields as ExistingFieldModel. They also
 * auto-map source fields onto existing fields by name and type, changing each FieldImportModel's
 * action and mapped field, which fires its property change events.
 */
package com.im.ijc.io.api;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper class for parser implementations.
 */
public final class FileParserHelper {

    /**
     * The class has only static members and is never instantiated.
     */
    private FileParserHelper() {}

    /**
     * Returns seven lookups in a fixed order: integer, float, date, boolean, URL, text, text
     * array. Each is found among the entity's new field types by its type identifier. The order
     * matters because FieldImportModel.getPreferredNewType falls back to the first entry.
     */
    public static List<DFNewType<DFField>> createPossibleFieldNewTypes(final DFEntity ety) {
        final DFContainer<DFField> fields = ety.getFields();
        final List<DFNewType<DFField>> allNewTypes = fields.getNewTypes();
        final List<DFNewType<DFField>> list = new ArrayList<DFNewType<DFField>>();

        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl"));
        list.add(DIFUtilities.findAppropriateNewType(allNewTypes, false, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl"));

        return list;
    }

    /**
     * Setting the action first means listeners see USE_EXISTING_FIELD before the mapped field
     * changes.
     */
    public static void mapToExisitingField(final FieldImportModel model, final ExistingFieldModel field) {
        model.setAction(FieldImportModel.ImportAction.USE_EXISTING_FIELD);
        model.setMappedField(field);
    }

    /* Create ExistingFieldModels out of DFFields. */
    public static Collection<ExistingFieldModel> createDBFieldModels(final Collection<DFField> fields) {
        // Each model starts with a null default value.
        final List<ExistingFieldModel> result = new ArrayList<ExistingFieldModel>();
        for (final DFField field : fields) {
            result.add(new ExistingFieldModel(field));
        }
        return result;
    }

    /**
     * Attempt to automatically map the given import fields to the entity fields. Only fields that have an action of
     * CREATE_NEW_FIELD or DO_NOT_IMPORT will be considered for automapping, all others will be ignored. The
     * unmappedEntityFields will be searched for a case-insensitive match of the source name against the field name
     * or its column names, with a matching type. If found, the import field will be mapped to that field, unless the
     * entity field is automatically filled, in which case the import field is not imported.
     */
    public static void autoMapUnmappedFields(final Collection<FieldImportModel> fileFields, final Collection<ExistingFieldModel> unmappedEntityFields) {
        // Matched entries are not removed from unmappedEntityFields, so two source fields can map
        // to the same existing field.
        for (final FieldImportModel fim : fileFields) {
            autoMapField(fim, unmappedEntityFields);
        }
    }

    private static void autoMapField(final FieldImportModel fieldImportModel, final Collection<ExistingFieldModel> unmappedFieldModels) {
        final FieldImportModel.ImportAction action = fieldImportModel.getAction();
        // Fields already set to USE_EXISTING_FIELD or USE_FOR_MERGE are left untouched.
        if (action != FieldImportModel.ImportAction.CREATE_NEW_FIELD && action != FieldImportModel.ImportAction.DO_NOT_IMPORT) {
            return;
        }

        // The first field in iteration order that matches both name and type wins. A name match
        // with no type match moves on to the next field.
        for (final ExistingFieldModel m : unmappedFieldModels) {
            final DFField fld = m.getField();
            boolean maybeMappedField = false;

            // The field name is checked first. Column names are checked only when the field name
            // does not match, and both checks ignore case.
            if (fieldImportModel.getSourceName().equalsIgnoreCase(fld.getName())) {
                maybeMappedField = true;
            } else {
                for (final String columnName : columnNamesForField(fld)) {
                    if (fieldImportModel.getSourceName().equalsIgnoreCase(columnName)) {
                        maybeMappedField = true;
                        break;
                    }
                }
            }

            if (maybeMappedField) {
                for (final DFNewType<DFField> nt : fieldImportModel.getPossibleNewTypes()) {
                    String ntType = nt.getType();
                    String fldType = fld.getType();

                    // When both types have exactly one '#', only the parts after it are compared.
                    // For example, "A#T" and "B#T" match. Otherwise the full strings must be
                    // equal.
                    final String[] ntTypes = ntType.split("#");
                    final String[] fldTypes = fldType.split("#");
                    if (ntTypes.length == 2 && fldTypes.length == 2) {
                        ntType = ntTypes[1];
                        fldType = fldTypes[1];
                    }
                    
                    if (ntType.equals(fldType)) {
                        // A field whose Required is AUTO gets no imported values, so the source
                        // field is set to DO_NOT_IMPORT instead of being mapped.
                        if (fld.getRequired() == DFField.Required.AUTO) {
                            fieldImportModel.setAction(FieldImportModel.ImportAction.DO_NOT_IMPORT);
                        } else {
                            fieldImportModel.setAction(FieldImportModel.ImportAction.USE_EXISTING_FIELD);
                            fieldImportModel.setMappedField(m);
                        }
                        // The search stops at the first matching type, so later entity fields are
                        // never considered.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns an empty array when the field has no DBFieldCapability, so matching then falls back
     * to the field name alone.
     */
    private static String[] columnNamesForField(final DFField fld) {
        final DBFieldCapability c = DIFUtilities.findCapability(fld, DBFieldCapability.class);
        if (c == null) {
            return new String[0];
        }
        final List<DBFieldCapability.DBColumn> cols = c.getColumns();
        final String s[] = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            s[i] = cols.get(i).getColumnName();
        }
        return s;
    }
}
