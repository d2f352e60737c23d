/*
 * Builds test data in a fresh local project. The constructor creates a structure entity, adds Name
 * and Weight fields and inserts the given rows, then creates the data tree over the entity.
 * addSamples then adds a second entity joined many-to-one to the first and hangs it below the data
 * tree's root. All writes go through one shared unlocked environment, and dataTreeNode wraps the
 * result as a project-tree node for tests.
 */
package com.im.ijc.io.export;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.workbench.project.api.Projects;

import java.io.File;
import java.util.Map;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

/**
 * Test data: a local project whose schema holds a structure entity (ID, Structure, Name, Weight),
 * a data tree over it and the given rows of SMILES, name and weight.
 */
public final class ExportFixture {

    /**
     * The field type id prefix; addField joins it with a type name such as "DBTextImpl".
     */
    private static final String TYPE = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";
    /**
     * One writable environment made from DEV_NULL without a lock, shared by every fixture and
     * every write in them.
     */
    static final DFEnvironmentRW ENV = DFEnvironmentRO.DEV_NULL.createRW(null);

    public final File projectDir;
    public final SchemaProviderCookie schemaCookie;
    public final DFEntity entity;
    public final DFField structure;
    public final DFField name;
    public final DFField weight;
    public final DFDataTree dataTree;

    public ExportFixture(Object[]... rows) throws Exception {
        Project project = Projects.createLocalProject();
        projectDir = FileUtil.toFile(project.getProjectDirectory());
        // The schema file is taken as the first child of the project directory's first child,
        // which relies on the order getChildren returns.
        FileObject schemaFile = project.getProjectDirectory().getChildren()[0].getChildren()[0];
        schemaCookie = new SchemaProviderCookie(DataObject.find(schemaFile), "LocalDB");
        DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
        // The entity comes from the first entity type; its ID and Structure fields come with that
        // type, which is why Structure is looked up by name.
        entity = schema.getEntities().getNewTypes().get(0).create(ENV).get(0);
        structure = entity.getFields().findItemByName("Structure");
        name = addField("Name", "DBTextImpl");
        weight = addField("Weight", "DBFloatField");
        for (Object[] row : rows) {
            // Map.of rejects nulls, so each row needs three non-null values in the order
            // structure, name, weight, for example {"CCO", "Ethanol", 46.07}.
            schema.getDataProvider().getEntityDataProvider(entity).insert(Map.of(
                    structure.getId(), row[0], name.getId(), row[1], weight.getId(), row[2]), null, ENV);
        }
        // The data tree is created after the rows are inserted.
        dataTree = DFDataTrees.createDataTree(entity, "Compounds", ENV);
    }

    /**
     * Adds a standard entity "Samples" (Parent, Batch) whose rows belong to a structure row, and a
     * to-many edge to it below the data tree's root; each batch names a sample of the row with that id.
     */
    public void addSamples(Object[]... idAndBatch) {
        DFSchema schema = entity.getSchema();
        // Samples come from the second entity type, index 1.
        DFNewType<DFEntity> entityType = schema.getEntities().getNewTypes().get(1);
        entityType.getOptions().setNewDFItemNameSafe("Samples");
        DFEntity samples = entityType.create(ENV).get(0);
        DFField parent = addField(samples, "Parent", "DBIntegerImpl");
        DFField batch = addField(samples, "Batch", "DBTextImpl");
        DFNewType<DFRelationship> relationshipType = schema.getRelationships().getNewTypes().get(0);
        // The cast expects the options of the first relationship type to be of the simple
        // relationship kind.
        DFNewTypeWellKnownOptions.NewRelationshipSimple options =
                (DFNewTypeWellKnownOptions.NewRelationshipSimple) relationshipType.getOptions();
        options.setSrcField(parent);
        options.setDstField(entity.getFields().findItemByName("ID"));
        // Each sample's Parent points to one structure row's ID, so one structure has many
        // samples.
        options.setRelType(DFRelationship.Type.MANY_TO_ONE);
        // The reverse of the new relationship runs from the structure entity to Samples, so the
        // edge leaves the root as a to-many edge.
        dataTree.getRootVertex().addEdge(relationshipType.create(ENV).get(0).getReverse(), ENV);
        for (Object[] row : idAndBatch) {
            // Each pair is a structure row id and a batch text, both non-null; for example {1,
            // "B-1"} gives row 1 a sample named B-1.
            schema.getDataProvider().getEntityDataProvider(samples).insert(
                    Map.of(parent.getId(), row[0], batch.getId(), row[1]), null, ENV);
        }
    }

    private DFField addField(String fieldName, String type) {
        return addField(entity, fieldName, type);
    }

    private static DFField addField(DFEntity entity, String fieldName, String type) {
        DFNewType<DFField> nt = DIFUtilities.findAppropriateNewType(entity.getFields().getNewTypes(), false, TYPE + type);
        nt.getOptions().setNewDFItemNameSafe(fieldName);
        // Returns the first field that create makes.
        return nt.create(ENV).get(0);
    }

    /** The data tree's node in the project tree. */
    public Node dataTreeNode() {
        // Carries the same two cookies as a data tree node in the project tree: the data tree
        // cookie and the schema cookie.
        return new AbstractNode(Children.LEAF, Lookups.fixed(new DataTreeCookie(dataTree), schemaCookie));
    }
}
