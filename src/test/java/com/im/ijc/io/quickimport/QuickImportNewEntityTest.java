/*
 * Builds new entities from imported files: a structure entity from an SD file and from a CSV with
 * SMILES, and a standard table from a CSV without structures. Other tests cover entity naming,
 * cancel and the choice of schema. The action itself only shows its licence error, so the tests
 * call its findOrCreateSchema to get a schema cookie and openWizard to start the wizard on a file,
 * then step the wizard with next and finish on the event thread. finish returns the entity stored
 * in the wizard, and gridOf reads the rows from the grid view opened for it. Open projects and
 * recorded dialogs are cleared before each test, because findOrCreateSchema's result depends on
 * the open projects.
 */
package com.im.ijc.io.quickimport;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.io.RecordingDialogDisplayer;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.widgets.table.AbstractTableWidget;
import com.im.workbench.project.api.Projects;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * A file imported into a new entity. The action's licence check refuses; behind it the test
 * does what the action's runner does (find or create the schema, open the wizard on the chosen
 * file) and clicks through the wizard descriptor as the user would.
 */
class QuickImportNewEntityTest {

    /**
     * A molfile block of three atom lines and two bond lines, with no data items or terminator;
     * the SD file test appends those.
     */
    private static final String ETHANOL = "ethanol\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";
    private static final String METHANE = "methane\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    /**
     * SystemAction.get gives the shared instance of the action.
     */
    private final QuickImportNewEntityWizardAction action = SystemAction.get(QuickImportNewEntityWizardAction.class);

    @TempDir
    File dir;

    @BeforeEach
    void noOpenProjects() {
        // Tests create and open projects, so all open projects are closed first; otherwise one
        // test would see projects left by an earlier one.
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        // The list is static, so the licence test's indexes count from zero.
        RecordingDialogDisplayer.SHOWN.clear();
    }

    @Test
    void actionShowsTheLicenceErrorAndOpensNoWizard() throws Exception {
        // Called on the event thread, as the host calls actions there.
        onEdt(() -> { action.performAction(new Node[0]); return null; }); // as the host calls it

        assertEquals(1, RecordingDialogDisplayer.SHOWN.size());
        NotifyDescriptor shown = RecordingDialogDisplayer.SHOWN.get(0);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, shown.getMessageType());
        assertEquals(NbBundle.getMessage(QuickImportNewEntityWizardAction.class, "ERR_NO_LICENSE"), shown.getMessage());
        // behind the check the runner would find no project and create one before asking for a file
        Thread.sleep(500);
        onEdt(() -> null);
        assertEquals(0, OpenProjects.getDefault().getOpenProjects().length);
    }

    @Test
    void sdFileBecomesANewStructureEntityShownInItsGridView() throws Exception {
        File file = write("compounds.sdf", ETHANOL + "> <NAME>\nethanol\n\n> <MW>\n46.07\n\n$$$$\n"
                + METHANE + "> <NAME>\nmethane\n\n> <MW>\n16.04\n\n$$$$\n");
        // no project is open: the schema comes in a new local project, which is opened
        SchemaProviderCookie cookie = action.findOrCreateSchema(new Node[0]).get();
        // The new project is the only open one, and its single schema gives the returned cookie.
        assertEquals(List.of(cookie), schemaCookies());

        Wizard wizard = openWizard(cookie, file);
        // With a schema given, the wizard starts at the file step, not at the schema step.
        assertInstanceOf(QuickImportWizardPanel1.class, iterator(wizard).current());
        DFEntity entity = finish(wizard);

        // The entity takes the file's name without its extension.
        assertEquals("compounds", entity.getName());
        // ID and Structure come with the structure entity; NAME and MW are added in the order of
        // the data items.
        assertEquals(List.of("ID", "Structure", "NAME", "MW"), names(entity.getFields().getItems()));
        // Through kinds: NAME is typed Text and MW Float.
        assertEquals(List.of("Text", "Float"), kinds(entity.getFields().getItems().subList(2, 4)));
        TableModel grid = gridOf(entity);
        assertEquals(2, grid.getRowCount());
        // Row 1 is the second record, methane, so the grid keeps file order.
        assertEquals("methane", value(grid, 1, "NAME"));
        assertEquals(16.04, ((Number) value(grid, 1, "MW")).doubleValue(), 1e-9);
        assertNotNull(value(grid, 0, "Structure"));
    }

    @Test
    void csvWithSmilesBecomesANewStructureEntityWithTypedFields() throws Exception {
        File file = write("assay.csv", "Name,SMILES,MW,Count\nethanol,CCO,46.07,2\nbenzene,c1ccccc1,78.11,6\n");
        Wizard wizard = openWizard(action.findOrCreateSchema(new Node[0]).get(), file);
        // Next creates the entity and fills the mapping, so both can be read before finish.
        next(wizard);

        DFEntity entity = (DFEntity) wizard.getProperty("entity");
        List<String> mapped = new ArrayList<>();
        for (FieldImportModel m : (Iterable<FieldImportModel>) wizard.getProperty("fileFields")) {
            mapped.add(m.getSourceName() + ">" + (m.getMappedField() == null ? m.getAction() : m.getMappedField().getField().getName()));
        }
        // SMILES goes to the entity's Structure field; the other columns become new fields.
        assertEquals(List.of("Name>CREATE_NEW_FIELD", "SMILES>Structure", "MW>CREATE_NEW_FIELD", "Count>CREATE_NEW_FIELD"), mapped);
        finish(wizard);

        assertEquals(List.of("ID", "Structure", "Name", "MW", "Count"), names(entity.getFields().getItems()));
        // MW, which has decimals, is typed Float; Count, which has whole numbers, is typed
        // Integer.
        assertEquals(List.of("Text", "Float", "Integer"), kinds(entity.getFields().getItems().subList(2, 5)));
        TableModel grid = gridOf(entity);
        assertEquals(2, grid.getRowCount());
        assertEquals(6, ((Number) value(grid, 1, "Count")).intValue());
        assertEquals("benzene", value(grid, 1, "Name"));
    }

    @Test
    void fileWithoutStructuresBecomesAStandardTable() throws Exception {
        File file = write("plain.csv", "Name,Count\nA,1\nB,2\n");
        DFEntity entity = finish(openWizard(action.findOrCreateSchema(new Node[0]).get(), file));

        // With no structure column, the entity is of the standard type and has no Structure field.
        assertEquals("IJC_Default_Implementation_v1_DBEntityStandard", entity.getType());
        assertEquals(List.of("ID", "Name", "Count"), names(entity.getFields().getItems()));
        assertEquals(2, gridOf(entity).getRowCount());
    }

    @Test
    void theEntityNameTypedStaysWhenTheSameEntityTypeIsChosenAgain() throws Exception {
        Wizard wizard = openWizard(action.findOrCreateSchema(new Node[0]).get(), write("typed.csv", "SMILES,MW\nCCO,46.07\nC,16.04\n"));
        // Waits until the first step is valid before its entity type is read.
        awaitValid(wizard);
        DFNewType<?> type = (DFNewType<?>) wizard.getProperty("entityNewType");
        ((DFNewTypeWellKnownOptions.NewDBEntity) type.getOptions()).setNewDFItemName("Assays"); // typed in the options editor
        // The combo found is the one whose selection is that same type object.
        JComboBox<?> typeCombo = comboShowing((Container) iterator(wizard).current().getComponent(), type);
        // Selecting the already selected type again must not reset the typed name.
        onEdt(() -> { typeCombo.setSelectedItem(type); return null; });
        assertEquals("Assays", finish(wizard).getName());
    }

    @Test
    void cancelRemovesTheNewEntityThatHoldsNoRows() throws Exception {
        File file = write("cancelled.csv", "SMILES,MW\nCCO,46.07\nC,16.04\n");
        SchemaProviderCookie cookie = action.findOrCreateSchema(new Node[0]).get();
        Wizard wizard = openWizard(cookie, file);
        next(wizard);
        DFEntity entity = (DFEntity) wizard.getProperty("entity");
        DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
        // Once Next has passed the first step, the entity exists in the schema, named after the
        // file.
        assertSame(entity, schema.getEntities().findItemByName("cancelled"));

        onEdt(() -> { wizard.doCancelClick(); return null; });

        // Cancel removed the empty entity and left the schema with no data trees.
        assertNull(schema.getEntities().findItemByName("cancelled"));
        assertTrue(schema.getDataTrees().getItems().isEmpty());
    }

    @Test
    void schemaOfTheSelectionElseOfTheOpenProjectsAndTheWizardAsksWhenThereAreTwo() throws Exception {
        Project project = Projects.createLocalProject();
        // Opening a new local project gives one schema, which findOrCreateSchema then returns.
        OpenProjects.getDefault().open(new Project[]{project}, false);
        SchemaProviderCookie first = schemaCookies().get(0);
        assertSame(first, action.findOrCreateSchema(new Node[0]).get());

        // A second database in the project makes two schemas, so only a selected node can decide
        // which one is used.
        Projects.createLocalDBInProject(project);
        Node[] schemaNodes = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView()
                .getChildren().getNodes();
        SchemaProviderCookie second = schemaNodes[1].getCookie(SchemaProviderCookie.class);
        assertSame(second, action.findOrCreateSchema(new Node[]{schemaNodes[1]}).get());
        // Selecting both nodes, or none, gives no schema.
        assertFalse(action.findOrCreateSchema(schemaNodes).isPresent());
        assertFalse(action.findOrCreateSchema(new Node[0]).isPresent());

        // no single schema: the wizard starts at the schema step, which offers the open schemas;
        // going back to it from the new-entity step, another schema can be chosen
        Wizard wizard = openWizard(null, write("picked.csv", "SMILES,MW\nCCO,46.07\nC,16.04\n"));
        // With no schema given, the wizard starts at the schema step.
        assertInstanceOf(QuickImportWizardPanel0.class, iterator(wizard).current());
        next(wizard);
        // Passing the schema step without a choice selects the first schema.
        assertSame(first, wizard.getProperty("selectedSchema"));
        awaitValid(wizard);
        // Back on the schema step; its combo is the first one found in the panel.
        onEdt(() -> { wizard.doPreviousClick(); return null; });
        JComboBox<?> schemas = findComponent((Container) iterator(wizard).current().getComponent(), JComboBox.class);
        onEdt(() -> { schemas.setSelectedItem(second); return null; });
        next(wizard);
        DFEntity entity = finish(wizard);
        // The entity is created in the schema chosen on the second pass.
        assertSame(second.getSchemaProvider(false).getState().getSchema(), entity.getSchema());
        assertEquals(List.of("ID", "Structure", "MW"), names(entity.getFields().getItems()));
        assertEquals(2, gridOf(entity).getRowCount());
    }

    // ---- the runner's second phase, and the user's clicks

    private static Wizard openWizard(SchemaProviderCookie cookie, File file) throws Exception {
        QuickImportWizardIterator iterator = new QuickImportWizardIterator();
        Wizard wizard = new Wizard(iterator);
        // Sets what the runner sets before showing the wizard: the chosen schema (null makes the
        // wizard ask), new-entity mode and the file path.
        wizard.putProperty("selectedSchema", cookie);
        wizard.putProperty("isForNewEntity", true);
        wizard.putProperty("structureFile", file.getAbsolutePath());
        iterator.resetIndex();
        // Stored under a test-only key, so the static helpers can reach the iterator from the
        // wizard alone.
        wizard.putProperty("test.iterator", iterator);
        onEdt(wizard::getMessage); // as the dialog does when shown: the wizard reads its first panel
        return wizard;
    }

    private static QuickImportWizardIterator iterator(Wizard wizard) {
        return (QuickImportWizardIterator) wizard.getProperty("test.iterator");
    }

    /** Clicks Next once the step allows it, and waits for the next step. */
    private static void next(Wizard wizard) throws Exception {
        // The step before Next; the loop ends as soon as current returns a different step.
        Object from = onEdt(iterator(wizard)::current);
        // Next is clicked again every 50 ms, up to 200 times (about 10 s), because a click can be
        // refused until the step turns valid.
        for (int i = 0; i < 200 && onEdt(iterator(wizard)::current) == from; i++) {
            onEdt(() -> { wizard.doNextClick(); return null; });
            Thread.sleep(50);
        }
        // Fails with the wizard's error message if the step never changed.
        assertNotSame(from, onEdt(iterator(wizard)::current),
                () -> "stuck: " + wizard.getProperty(WizardDescriptor.PROP_ERROR_MESSAGE));
    }

    /** Goes on to the import step, waits for the import and clicks Finish; gives the imported entity. */
    private static DFEntity finish(Wizard wizard) throws Exception {
        // Steps one Next at a time; next does the waiting for each step.
        while (!(iterator(wizard).current() instanceof QuickImportWizardPanel3)) {
            next(wizard);
        }
        // Finish is clicked only after the import step reports itself valid.
        awaitValid(wizard);
        onEdt(() -> { wizard.doFinishClick(); return null; });
        onEdt(() -> null); // the views open on the event thread
        // OK_OPTION shows that the finish was accepted.
        assertEquals(WizardDescriptor.OK_OPTION, wizard.getValue());
        return (DFEntity) wizard.getProperty("entity");
    }

    private static void awaitValid(Wizard wizard) throws Exception {
        // Stops after 200 checks, about 10 s, without failing; the caller's later checks fail
        // instead if the step is still invalid.
        for (int i = 0; i < 200 && !onEdt(iterator(wizard).current()::isValid); i++) {
            Thread.sleep(50);
        }
    }

    // ---- what the test looks at

    private File write(String name, String text) throws Exception {
        // Overwrites any file of the same name in the temp directory.
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static List<SchemaProviderCookie> schemaCookies() {
        List<SchemaProviderCookie> cookies = new ArrayList<>();
        // One cookie for each node of each open project's logical view, in project order and then
        // node order.
        for (Project project : OpenProjects.getDefault().getOpenProjects()) {
            for (Node node : project.getLookup().lookup(LogicalViewProvider.class).createLogicalView()
                    .getChildren().getNodes()) {
                cookies.add(node.getCookie(SchemaProviderCookie.class));
            }
        }
        return cookies;
    }

    /** The rows of the entity as its opened "Grid view for <name>" shows them. */
    private static TableModel gridOf(DFEntity entity) {
        // Looks for the data tree rooted at the entity that has a view named "Grid view for
        // <name>", for example "Grid view for compounds".
        DFSchema schema = entity.getSchema();
        for (DFDataTree dataTree : schema.getDataTrees().getItems()) {
            DFView view = (DFView) dataTree.getViews().findItemByName("Grid view for " + entity.getName());
            if (view != null && dataTree.getRootVertex().getEntity() == entity) {
                // Only an opened view counts; when the registry gives null, the assertion fails
                // here.
                AbstractViewTopComponent tc = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
                assertNotNull(tc, "grid view not opened");
                // The view's first widget is taken as the table whose model holds the rows.
                return ((AbstractTableWidget) tc.getWidgets().iterator().next()).getTable().getModel();
            }
        }
        // fail returns T, so it can stand as the return value.
        return fail("no grid view for " + entity.getName());
    }

    private static Object value(TableModel grid, int row, String column) {
        // Columns are found by header name; the first match wins.
        for (int c = 0; c < grid.getColumnCount(); c++) {
            if (column.equals(grid.getColumnName(c))) {
                return grid.getValueAt(row, c);
            }
        }
        return fail("no column " + column);
    }

    private static <T> T findComponent(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            // Depth-first: a match inside a container is returned before that container's later
            // siblings are searched.
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? findComponent((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JComboBox<?> comboShowing(Container parent, Object item) {
        for (Component c : parent.getComponents()) {
            // The selected item is compared by identity, so only a combo showing that exact object
            // matches.
            JComboBox<?> found = c instanceof JComboBox<?> b && b.getSelectedItem() == item ? b
                    : c instanceof Container k ? comboShowing(k, item) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> names(List<DFField> fields) {
        return fields.stream().map(DFField::getName).toList();
    }

    /** The field type's kind, e.g. "Float" for ...#IJC_Default_Implementation_v1_DBFloatField. */
    private static List<String> kinds(List<DFField> fields) {
        // For example, QuickImportFixture.TEXT, which ends in
        // "#IJC_Default_Implementation_v1_DBTextImpl", becomes "Text"; a type that does not match
        // the pattern is left whole.
        return fields.stream().map(f -> f.getType().replaceAll(".*#IJC_Default_Implementation_v1_DB(\\w+?)(Impl|Field)$", "$1")).toList();
    }

    @SuppressWarnings("unchecked")
    static <T> T onEdt(Callable<T> c) throws Exception {
        // The arrays let the lambda hand back its result and its failure; invokeAndWait blocks
        // until the lambda has run.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // Must not be called on the event thread itself, where invokeAndWait throws.
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            // Any exception from the call, checked or unchecked, is rethrown unchanged on the
            // calling thread.
            throw failure[0];
        }
        return (T) result[0];
    }
}
