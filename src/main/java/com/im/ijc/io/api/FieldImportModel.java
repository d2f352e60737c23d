package com.im.ijc.io.api;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Model representation of a field that's being imported into a DF.  The source field might be mapped to
 * an existing database field instead of creating a new one.
 */
public class FieldImportModel {
    public static final String PROP_ACTION = "action";
    public static final String PROP_MAPPED_FIELD = "mappedField";
    public static final String PROP_PREFERRED_NEW_TYPE = "preferredNewType";
    public static final String PROP_IMPORT_OPTIONS = "importOptions";

    @SuppressWarnings("ClassWithoutLogger")
    public class ImportOptions {
        private String defaultValue;

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Enumerated type that defines possible actions for the field in the import operation.
     * It defaults to CREATE_NEW_FIELD if creating a new field is allowed and there are possible new types,
     * and to DO_NOT_IMPORT otherwise.
     */
    public enum ImportAction {
        /**
         * The field should not be imported.
         */
        DO_NOT_IMPORT,
        /**
         * A new field should be created for the field.
         */
        CREATE_NEW_FIELD,
        /**
         * There's an underlying database field to use instead of creating a new one for this field.
         */
        USE_EXISTING_FIELD,
        /**
         * There's an underlying database field that should be used for merging.
         */
        USE_FOR_MERGE;
    }

    PropertyChangeSupport pcs;
    private String sourceName;
    private List<DFNewType<DFField>> possibleNewTypes;
    private List<String> allPossibleFieldTypes;
    @SuppressWarnings("NullableProblems")
    private DFNewType<DFField> preferredNewType;
    @SuppressWarnings("NullableProblems")
    private ImportAction action;
    @SuppressWarnings("NullableProblems")
    private ImportOptions importOptions;
    private ExistingFieldModel mappedField;

    /**
     * Instantializes a FieldImportModel for the given sourceName and the given database types.  If the createNewFieldAllowed
     * parameter is true and possibleNewTypes is not empty, the default action will be CREATE_NEW_FIELD, otherwise DO_NOT_IMPORT.
     * @param sourceName the original name of the source field.
     * @param possibleNewTypes List of possible new types that can be created if a new field is created.  Never null.
     * @param allPossibleFieldTypes List of possible field types that can be used if mapping to an existing field (includes possibleNewTypes).  Never null.
     * @param createNewFieldAllowed If true, the action CREATE_NEW_FIELD is an allowed action.
     */
    public FieldImportModel(String sourceName, List<DFNewType<DFField>> possibleNewTypes, List<String> allPossibleFieldTypes, boolean createNewFieldAllowed) {
        this.sourceName = sourceName;
        this.possibleNewTypes = possibleNewTypes;
        this.allPossibleFieldTypes = allPossibleFieldTypes;
        importOptions = new ImportOptions();
        action = (createNewFieldAllowed && possibleNewTypes.size() != 0) ? ImportAction.CREATE_NEW_FIELD : ImportAction.DO_NOT_IMPORT;
        pcs = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Retrieve the name of the field from the import source.
     * @return The name of the field.
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Retrieve all the DBType that can be selected for creating a new DB field in this DF.
     * @return A list of possible DBTypes.
     */
    public List<DFNewType<DFField>> getPossibleNewTypes() {
        return possibleNewTypes;
    }

    /**
     * Retrieves all the DBType that can be selected to map to an existing field in the DF.
     * @return A list of possible DBTypes.
     */
    public List<String> getAllPossibleFieldTypes() {
        return allPossibleFieldTypes;
    }

    /**
     * Retreive the user selected action for the import operation.
     * @return The action to perform for this field in the import operation.  See the enum for details.
     */
    public ImportAction getAction() {
        return action;
    }

    /**
     * Set the selected action for this field in the import operation.  See the enum for details.
     * Any action other than USE_EXISTING_FIELD clears the mapped field.
     * @param action The action that should be taken with this field in the import operation.
     */
    public void setAction(ImportAction action) {
        final ImportAction old = this.action;
        this.action = action;
        pcs.firePropertyChange(PROP_ACTION, old, action);

        if (action != ImportAction.USE_EXISTING_FIELD && mappedField != null) {
            setMappedField(null);
        }
    }

    /**
     * Sets the preferred new DBType for the import operation.
     * @param nt Type from the list of possible new types.  May be null.
     */
    public void setPreferredNewType(DFNewType<DFField> nt) {
        final DFNewType<DFField> old = preferredNewType;
        preferredNewType = nt;
        pcs.firePropertyChange(PROP_PREFERRED_NEW_TYPE, old, nt);
    }

    /**
     * Returns the preferred new type for this field in the database.  If the preferred type is not in the list
     * returned by getPossibleNewTypes(), it is cleared and the first possible type is returned.
     * @return The DBField type.  May be null if there are no possible types.
     */
    public DFNewType<DFField> getPreferredNewType() {
        if (preferredNewType != null && possibleNewTypes.contains(preferredNewType)) {
            return preferredNewType;
        }

        preferredNewType = null;

        if(possibleNewTypes.size() > 0) {
            return possibleNewTypes.get(0);
        }
        
        return null;
    }

    /**
     * Returns the existing field that this field is mapped to.
     * @return May be null.
     */
    public ExistingFieldModel getMappedField() {
        return mappedField;
    }

    /**
     * Sets the field that this field is to be mapped to.
     * Calling setAction(...) on a different action than USE_EXISTING_FIELD will reset this to null.
     * @param mappedField Field that this source field is to be mapped to.
     */
    public void setMappedField(ExistingFieldModel mappedField) {
        final ExistingFieldModel old = this.mappedField;
        this.mappedField = mappedField;
        pcs.firePropertyChange(PROP_MAPPED_FIELD, old, mappedField);
    }

    /**
     * Returns the import options that are set for this field.
     * @return all the options for the field.
     */
    public ImportOptions getImportOptions() {
        return importOptions;
    }

    /**
     * Sets the import options for this field.
     * @param importOptions all the import options of this field.
     */
    public void setImportOptions(ImportOptions importOptions) {
        final ImportOptions old = this.importOptions;
        this.importOptions = importOptions;
        pcs.firePropertyChange(PROP_IMPORT_OPTIONS, old, importOptions);
    }
    
    /**
     * Searches a collection of FieldImportModels for those that support the given
     * field type.
     */
    public static List<FieldImportModel> findAllFieldsCompatibleWithType(
                    Collection<FieldImportModel> models,
                    String fieldType) {
        List<FieldImportModel> list = new ArrayList<FieldImportModel>();
        for (FieldImportModel model : models) {
            if (model.getAllPossibleFieldTypes().contains(fieldType)) {
                list.add(model);
            }
        }
        return list;
    }
}
