/*
 * Runs the first quick-import wizard step, which turns the file fields found by the visual panel
 * into import models and prepares the target entity. readSettings stores the descriptor and loads
 * the selected schema into the visual panel, and validate depends on that. validate either creates
 * a new entity, with its data tree and view, under a schema lock, or only tests whether the
 * existing entity's schema can be locked. It then publishes one FieldImportModel per file field,
 * plus models of the entity's database fields, under descriptor properties for later steps.
 * Finally it maps a structure field and auto-maps the remaining fields.
 */
package com.im.ijc.io.quickimport;

import com.google.common.collect.Maps;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.Wizards;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.io.api.ExistingFieldModel;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.io.api.FileParserHelper;
import com.im.ijc.io.api.Parser;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

/**
 * As an asynchronous validating panel, prepareValidation is called on the event thread before
 * validate runs in the background.
 */
final class QuickImportWizardPanel1 extends QuickImportWizardAdapter
        implements WizardDescriptor.AsynchronousValidatingPanel<WizardDescriptor> {
    
    /**
     * Set by readSettings; every later method that reads or writes descriptor properties relies on
     * it being non-null.
     */
    private WizardDescriptor wd;
    private QuickImportVisualPanel1 component;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new QuickImportVisualPanel1();
            // Forwards only the visual panel's validity property, so the wizard asks isValid again
            // whenever that validity changes.
            component.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("QuickImportVisualPanel1Valid".equals(evt.getPropertyName())) {
                        QuickImportWizardPanel1.this.fireChangeEvent();
                    }
                }
            });
        }

        return component;
    }

    @Override
    public boolean isValid() {
        // Delegates to the visual panel, so getComponent must have created it before this is
        // called.
        return component.isDataValid();
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        this.wd = settings;
        SchemaProviderCookie schemaCookie = (SchemaProviderCookie) Wizards.getWDProperty(wd, "selectedSchema");
        component.setWizardDescriptor(wd);
        // The change event fired next makes the wizard re-evaluate isValid once the panel holds
        // the schema's data.
        component.initData(schemaCookie);
        fireChangeEvent();
    }

    @Override
    public void prepareValidation() {
        // The flag is set before the background validation starts and is cleared at the start of
        // validate.
        wd.putProperty("noGoingBack", Boolean.TRUE);
    }

    @Override
    public void validate() throws WizardValidationException {
        SchemaProviderCookie schemaCookie = (SchemaProviderCookie) Wizards.getWDProperty(wd, "selectedSchema");
        DFNewType<DFEntity> entityNewType = (DFNewType<DFEntity>) Wizards.getWDProperty(wd, "entityNewType");
        DFEntity entity = (DFEntity) Wizards.getWDProperty(wd, "entity");
        wd.putProperty("noGoingBack", Boolean.FALSE);

        Map<String, FieldImportModel> fileFieldsModels;
        
        // A null entity means the descriptor's entityNewType describes an entity that does not
        // exist yet.
        if (entity == null) {
            // create new entity
            DFEnvironmentRW envRw = null;
            DFLock lock = null;
            try {
                DFSchema schema = schemaCookie.getSchemaProvider(true).getState().getSchema();
                // A schema provider without a schema stops validation with a message instead of
                // creating anything.
                if (schema == null) {
                    throw new WizardValidationException(null, NbBundle.getMessage(QuickImportWizardPanel1.class, "MSG_schemaNotInit"),
                        NbBundle.getMessage(QuickImportWizardPanel1.class, "MSG_unableToCreateDBConn"));
                }
                // The read-only DEV_NULL environment is wrapped together with the schema lock into
                // a writable environment, and all creation steps go through that environment.
                DFEnvironmentRO env = DFEnvironmentRO.DEV_NULL;
                lock = QuickImportWizardIterator.getSchemaLock(schema);
                wd.putProperty("canLockSchema", true);
                envRw = EnvUtils.createRWFromRO(env, lock);
                // Only the first item returned by create is used as the new entity.
                entity = entityNewType.create(envRw).iterator().next();
                DFDataTree dataTree = DFDataTrees.createDataTree(entity, entity.getName(), envRw);
                DFViewsUtils.createViewForDataTree(dataTree, null, envRw);
                wd.putProperty("entity", entity);
                wd.putProperty("newEntityCreated", true);
            } finally {
                if (lock != null) {
                    lock.release();
                }
                if (envRw != null) {
                    envRw.getFeedback().finish();
                }
            }

            // Each file field's acceptors for a new field in a new entity decide which field types
            // its model offers.
            fileFieldsModels = createFieldImportModelsForNewEntity(entity, component.getDataAcceptorTesters());
        } else {
            // existing entity
            boolean createNewFieldAllowed = false;
            // The lock is only a probe and is released at once: getting it means new fields may be
            // created, while AlreadyLockedException leaves creation disabled.
            DFLock lock = null;
            try {
                lock = QuickImportWizardIterator.getSchemaLock(entity.getSchema());
                createNewFieldAllowed = true;
            } catch (AlreadyLockedException ignored) {
                // fields can't be created
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
            wd.putProperty("canLockSchema", createNewFieldAllowed);
            fileFieldsModels = createFieldImportModelsForExistingEntity(component.getDataAcceptorTesters(), createNewFieldAllowed);
        }

        // The values of a linked map, so later steps see the file fields in the testers' iteration
        // order.
        wd.putProperty("fileFields", fileFieldsModels.values());
        List<DFField> fields = entity.getFields().getItems();
        Collection<ExistingFieldModel> dbFieldModels = FileParserHelper.createDBFieldModels(fields);
        wd.putProperty("dbFields", dbFieldModels);

        // If the entity has a structure field, the parser's named structure field is looked up
        // among the file fields. That lookup gives null when the name is not a file field. Without
        // a name, the first file field compatible with the structure type is used: with two
        // compatible fields, the earlier one in file order wins.
        DFField structureField = DFFields.findStructureField(entity);
        ExistingFieldModel structureExistingFieldModel = null;
        if (structureField != null) {
            structureExistingFieldModel = new ExistingFieldModel(structureField);
            FieldImportModel structureFieldModel = null;
            Parser parser = (Parser) Wizards.getWDProperty(wd, "parser");
            String structureFieldName = parser.getStructureFieldName();
            if (structureFieldName != null) {
                structureFieldModel = fileFieldsModels.get(structureFieldName);
            } else {
                List<FieldImportModel> structureComaptibleFields = FieldImportModel.findAllFieldsCompatibleWithType(
                        fileFieldsModels.values(),
                        "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl");
                if (structureComaptibleFields.size() > 0) {
                    structureFieldModel = structureComaptibleFields.get(0);
                }
            }

            if (structureFieldModel != null) {
                FileParserHelper.mapToExisitingField(structureFieldModel, structureExistingFieldModel);
            }
        }
        
        // Runs after the structure mapping, so that mapping is already in place when the other
        // fields are matched.
        FileParserHelper.autoMapUnmappedFields(fileFieldsModels.values(), dbFieldModels);
    }

    /**
     * Each candidate new field type for the entity is named after the file field, and it is kept
     * only if some acceptor reports its type. For example, with acceptors for types A and B and
     * candidates A, C and B, the model offers A and B. Its field type list keeps the acceptors'
     * order.
     */
    private static FieldImportModel createFieldImportModelForNewEntity(DFEntity entity, String fieldName,
            List<DFDataAcceptor> acceptors) {
        List<String> allPossibleFieldTypes = getAllPossibleFieldTypes(acceptors);
        List<DFNewType<DFField>> newTypes = FileParserHelper.createPossibleFieldNewTypes(entity);
        List<DFNewType<DFField>> validNewTypes = new ArrayList<DFNewType<DFField>>();
        for (DFNewType<DFField> nt : newTypes) {
            DFNewTypeWellKnownOptions.FieldOptions options = (DFNewTypeWellKnownOptions.FieldOptions) nt.getOptions();
            options.setNewDFItemNameSafe(fieldName);
            // The name is set on every candidate before filtering, including those that are
            // dropped.
            if (allPossibleFieldTypes.contains(nt.getType())) {
                validNewTypes.add(nt);
            }
        }

        return new FieldImportModel(fieldName, validNewTypes, allPossibleFieldTypes, true);
    }

    /**
     * Builds one model per tester key, the file field name, in the testers' iteration order; an
     * empty tester map gives an empty map.
     */
    private static Map<String, FieldImportModel> createFieldImportModelsForNewEntity(DFEntity entity,
            Map<String, DataAcceptorTester> dataAcceptorTesters) {
        Map<String, FieldImportModel> models = Maps.newLinkedHashMap();
        for (Map.Entry<String, DataAcceptorTester> e : dataAcceptorTesters.entrySet()) {
            String name = e.getKey();
            DataAcceptorTester daTester = e.getValue();
            List<DFDataAcceptor> acceptors = daTester.getNewEntityNewFieldAcceptors();
            FieldImportModel m = createFieldImportModelForNewEntity(entity, name, acceptors);
            models.put(name, m);
        }
        return models;
    }

    /**
     * Unlike the new-entity case, all supplied new types are kept without filtering. They are
     * named with setNewDFItemName rather than the safe variant, and the caller's permission to
     * create fields is passed through.
     */
    private static FieldImportModel createFieldImportModelForExistingEntity(String fieldName,
            List<DFNewType<DFField>> newTypes, DataAcceptorTester acceptorTester, boolean createNewFieldAllowed) {
        for (DFNewType<DFField> nt : newTypes) {
            DFNewTypeWellKnownOptions.FieldOptions options = (DFNewTypeWellKnownOptions.FieldOptions) nt.getOptions();
            options.setNewDFItemName(fieldName);
        }

        // The allowed field types still come from the acceptors for a new field in a new entity.
        List<String> allPossibleFieldTypes = getAllPossibleFieldTypes(acceptorTester.getNewEntityNewFieldAcceptors());
        return new FieldImportModel(fieldName, newTypes, allPossibleFieldTypes, createNewFieldAllowed);
    }
    
    /**
     * Maps each acceptor to its field type in order; duplicates are kept and empty input gives an
     * empty list.
     */
    private static List<String> getAllPossibleFieldTypes(Collection<DFDataAcceptor> acceptors) {
        List<String> result = new ArrayList<String>();
        for (DFDataAcceptor da : acceptors) {
            result.add(da.getFieldType());
        }
        return result;
    }

    /**
     * Same loop as the new-entity case, but uses the tester's new types for an existing entity and
     * carries createNewFieldAllowed into every model.
     */
    private static Map<String, FieldImportModel> createFieldImportModelsForExistingEntity(
            Map<String, DataAcceptorTester> dataAcceptorTesters, boolean createNewFieldAllowed) {
        Map<String, FieldImportModel> models = new LinkedHashMap<String, FieldImportModel>();
        for (Map.Entry<String, DataAcceptorTester> e : dataAcceptorTesters.entrySet()) {
            String name = e.getKey();
            DataAcceptorTester daTester = e.getValue();
            List<DFNewType<DFField>> newTypes = daTester.getExistingEntityNewFieldNewTypes();
            FieldImportModel m = createFieldImportModelForExistingEntity(name, newTypes, daTester, createNewFieldAllowed);
            models.put(name, m);
        }
        return models;
    }
}
