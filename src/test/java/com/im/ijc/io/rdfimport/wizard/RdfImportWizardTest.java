/*
 * Drives the RDF/SDF import wizard from end to end against a fresh local schema. Each test first
 * runs it in template mode, which writes a properties file next to the data file and reports
 * tables and relationships as messages, then runs it in import mode, which reads that template.
 * startWizard handles step 1, where it clicks the radio buttons and picks the file through a
 * replaced chooser, and opens step 2, whose runner does the work in the background. runWizard then
 * waits for that runner and finishes and closes the wizard. Results are checked through the
 * recorded messages, the template lines, the row counts, the error file and a walk over the data
 * tree's rows.
 */
package com.im.ijc.io.rdfimport.wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.WizardDescriptor;

/** RDF/SDF import with templates, driven through the wizard as RdfImportAction opens it. */
class RdfImportWizardTest {

    /**
     * A two-atom molfile with one bond. Tests replace its counts text "  2  1  0" with " xx  1  0"
     * to make a record that cannot be read.
     */
    static final String MOL = "mol\n  test\n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "M  END\n";
    static final String RDF_HEADER = "$RDFILE 1\n$DATM    2024-01-01 12:00\n";

    /**
     * A reaction entry: two reactants (one with a structure), a variation holding one product, and a yield:
     * the root's data last, a table with no data of its own.
     */
    static String reaction(int n, String yield, String reactantMol) {
        // The "  1  1" counts give one reactant and one product molfile. Reactant 1's data holds a
        // structure through $MFMT, so passing a broken molfile as reactantMol breaks only that
        // entry. The number n sets the $RIREG and makes the names distinct, for example "ethanol
        // 2".
        return "$RFMT $RIREG " + n + "\n$RXN\n\n  test\n\n  1  1\n$MOL\n" + MOL + "$MOL\n" + MOL
                + "$DTYPE RXN:RCT(1):NAME\n$DATUM ethanol " + n + "\n"
                + "$DTYPE RXN:RCT(1):MOL\n$DATUM $MFMT\n" + reactantMol
                + "$DTYPE RXN:RCT(2):NAME\n$DATUM acid " + n + "\n"
                + "$DTYPE RXN:VARIATION(1):PRO(1):NAME\n$DATUM ester " + n + "\n"
                + "$DTYPE RXN:YIELD\n$DATUM " + yield + "\n";
    }

    static String compound(String name, String mw) {
        // One SD record: the molfile, the NAME and MW data items, and the $$$$ terminator.
        return MOL + "> <NAME>\n" + name + "\n\n> <MW>\n" + mw + "\n\n$$$$\n";
    }

    @TempDir
    File dir;

    /**
     * The schema is shared by every wizard run within one test, so the import sees the entities
     * its earlier runs created.
     */
    final DFSchema schema = DFSchemas.createLocalSchema("Local");
    /**
     * Messages are added by the runner's feedback while the test thread reads the list.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        return f;
    }

    /** The wizard as the action opens it on the schema, run to the end: finish once it is enabled, then close. */
    void runWizard(File file, boolean createTemplate, boolean deleteData) throws Exception {
        RdfimportWizardIterator iterator = new RdfimportWizardIterator();
        Wizard wizard = startWizard(iterator, file, createTemplate, deleteData);
        // After startWizard the iterator has moved on, so its current panel is step 2.
        WizardDescriptor.Panel<WizardDescriptor> step2 = iterator.current();
        waitFor(step2::isValid);
        // Template mode and import mode keep their runners under different wizard properties.
        String runner = createTemplate ? RdfimportWizardIterator.PROP_TEMPLATE_BUILDER_RUNNER : RdfimportWizardIterator.PROP_TEMPLATE_IMPORTER;
        RdfimportWizardIterator.AbstractRunner r = (RdfimportWizardIterator.AbstractRunner) wizard.getProperty(runner);
        // The runner must be finished before step 2 stores its settings and the wizard is
        // instantiated.
        waitFor(r::isFinished);
        step2.storeSettings(wizard);
        iterator.instantiate();
        iterator.uninitialize(wizard);
    }

    /**
     * Step 1 chooses the mode, the data option and the file (through the file chooser); step 2 starts the
     * template builder or the import, its messages recorded.
     */
    Wizard startWizard(RdfimportWizardIterator iterator, File file, boolean createTemplate, boolean deleteData) throws Exception {
        Wizard wizard = new Wizard(iterator);
        wizard.putProperty("schema", schema);
        WizardDescriptor.ValidatingPanel<WizardDescriptor> step1 = (WizardDescriptor.ValidatingPanel<WizardDescriptor>) iterator.current();
        RdfimportVisualPanel1 panel = (RdfimportVisualPanel1) step1.getComponent();
        step1.readSettings(wizard);
        click(panel, createTemplate ? "Create a template" : "Import the file");
        click(panel, deleteData ? "Delete existing data" : "Keep existing data");
        // No file has been chosen yet, so step 1 must not be valid.
        assertFalse(step1.isValid());
        choose(panel, file);
        // On failure the assertion message shows the wizard's error text.
        assertTrue(step1.isValid(), String.valueOf(wizard.getProperty(WizardDescriptor.PROP_ERROR_MESSAGE)));
        step1.validate();
        step1.storeSettings(wizard);
        iterator.nextPanel();
        WizardDescriptor.Panel<WizardDescriptor> step2 = iterator.current();
        RdfimportVisualPanel2 progress = (RdfimportVisualPanel2) step2.getComponent();
        // The listener is added before step 2 reads its settings, which starts the runner, so the
        // earliest messages are recorded too.
        progress.getEnv().getFeedback().addPropertyChangeListener(e -> {
            if ("outputMessage".equals(e.getPropertyName())) {
                Object[] m = (Object[]) e.getNewValue();
                // The new value is an array of level and text, recorded as, for example, "INFO:
                // Import finished.".
                messages.add(m[0] + ": " + m[1]);
            }
        });
        step2.readSettings(wizard);
        return wizard;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails once 30 seconds have passed.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Chooses the file as the user does: the "..." button opens the chooser, which answers with the file. */
    static void choose(RdfimportVisualPanel1 panel, File file) throws Exception {
        // The panel's private chooser is replaced by reflection, so no dialog is shown and the
        // given file is approved at once.
        Field f = RdfimportVisualPanel1.class.getDeclaredField("fileChooser");
        f.setAccessible(true);
        f.set(panel, new JFileChooser() {
            @Override
            public int showOpenDialog(Component parent) {
                setSelectedFile(file);
                return APPROVE_OPTION;
            }
        });
        click(panel, "...");
    }

    static void click(Container c, String text) {
        for (Component child : c.getComponents()) {
            // Only the container's direct children are searched, and the first button whose text
            // starts with the given text is clicked.
            if (child instanceof AbstractButton b && b.getText().startsWith(text)) {
                b.doClick();
                return;
            }
        }
        fail("no button " + text);
    }

    List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    DFEntity entity(String name) {
        DFEntity e = (DFEntity) schema.getEntities().findItemByName(name);
        assertNotNull(e, name);
        return e;
    }

    static Object value(Map<String, Object> row, DFEntity entity, String field) {
        // Row maps are keyed by field id, so the field name is first resolved on the entity.
        return row.get(((DFField) entity.getFields().findItemByName(field)).getId());
    }

    int rowCount(String entity) {
        return schema.getDataProvider().getEntityDataProvider(entity(entity)).getRowCount(DFEnvironmentRO.DEV_NULL);
    }

    String errorFileText() throws Exception {
        // Exactly one file with "_errors" in its name is expected in the temporary directory.
        File[] errors = dir.listFiles((d, n) -> n.contains("_errors"));
        assertEquals(1, errors.length);
        return Files.readString(errors[0].toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void templateFromRdfListsTablesAndWritesProperties() throws Exception {
        File rdf = write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL) + reaction(2, "92.5", MOL));

        runWizard(rdf, true, true);

        String summary = String.join("\n", messages);
        // Tables are listed in this order with their fields. VARIATION shows no fields because it
        // only groups products.
        assertTrue(summary.contains("Table RXN (structure table)\n    YIELD [FLOAT]\nTable RCT (structure table)\n    NAME [TEXT]\n"
                + "Table VARIATION (standard table)\nTable PRO (standard table)\n    NAME [TEXT]\n"), summary);
        assertTrue(summary.contains("Relationship: RCT -> RXN\nRelationship: VARIATION -> RXN\nRelationship: PRO -> VARIATION\n"), summary);
        List<String> template = lines(new File(dir, "reactions.properties"));
        assertTrue(template.containsAll(List.of(
                "alias#JCHEM=IJC_Default_Implementation_v1_DBEntityJChemBase",
                "alias#FLOAT=IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField",
                "file#type=RDF",
                "entity#RXN#name=REACTIONS_RXN", "entity#RXN#table=REACTIONS_RXN", "entity#RXN#type=JCHEM",
                "entity#VARIATION#name=REACTIONS_VARIATION", "entity#PRO#type=STANDARD",
                "field#RXN#YIELD#type=FLOAT", "field#RXN#YIELD#definition=oracle#BINARY_DOUBLE",
                "field#RCT#NAME#column=NAME", "field#RCT#NAME#definition=derby#VARCHAR(100)",
                "field#RCT#NAME#definition=oracle#VARCHAR2(100)", "field#RCT#NAME#definition=mysql#VARCHAR(100)",
                "relationship#RCT#RXN#name=FK_REACTIONS_RCT_RXN", "relationship#RCT#RXN#type=MANY_TO_ONE",
                "relationship#PRO#VARIATION#field1=CREATE", "relationship#PRO#VARIATION#field2=PK",
                "dataTree#RXN#name=REACTIONS_RXN", "dataTree#RXN#edge=RCT#RXN", "dataTree#RXN#edge=VARIATION#RXN",
                "dataTree#RXN#edge=PRO#VARIATION")), template.toString());
        // The root table's lines come before its children's.
        assertTrue(template.indexOf("entity#RXN#name=REACTIONS_RXN") < template.indexOf("entity#RCT#name=REACTIONS_RCT"));
        // Template mode only writes the file and creates no entities in the schema.
        assertTrue(schema.getEntities().getItems().isEmpty(), "a template is only written");
    }

    @Test
    void importWithTemplateLinksChildRowsAndDeletesOldData() throws Exception {
        File rdf = write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL) + reaction(2, "92.5", MOL));
        // The template run must come first, because the import reads the properties file it wrote
        // beside the data file.
        runWizard(rdf, true, true);

        runWizard(rdf, false, true);

        assertTrue(messages.contains("INFO: Import finished."), messages.toString());
        assertEquals(2, rowCount("REACTIONS_RXN"));
        // Two reactions with two reactants each give four RCT rows.
        assertEquals(4, rowCount("REACTIONS_RCT"));
        assertEquals(2, rowCount("REACTIONS_VARIATION"));
        assertEquals(2, rowCount("REACTIONS_PRO"));
        DFDataTree dt = (DFDataTree) schema.getDataTrees().findItemByName("REACTIONS_RXN");
        DFResultSet rs = schema.getDataProvider().getDefaultResultSet(dt, true, DFEnvironmentRO.DEV_NULL);
        List<String> tree = rows(rs, dt.getRootVertex(), rs.getRootVertexState().getIds());
        assertEquals(List.of(
                "85.0 (structure) [ethanol 1 (structure), acid 1] [[ester 1]]",
                "92.5 (structure) [ethanol 2 (structure), acid 2] [[ester 2]]"), tree);

        // again, deleting the old data: the open result set shows the new rows, not twice as many
        List<? extends Comparable<?>> oldIds = rs.getRootVertexState().getIds();
        // A third run with the delete option must replace the data rather than add to it.
        runWizard(rdf, false, true);

        assertEquals(2, rowCount("REACTIONS_RXN"));
        assertEquals(4, rowCount("REACTIONS_RCT"));
        assertEquals(2, rowCount("REACTIONS_PRO"));
        // The result set refreshes on its own, so the test waits until its root ids change.
        waitFor(() -> !rs.getRootVertexState().getIds().equals(oldIds));
        assertEquals(tree, rows(rs, dt.getRootVertex(), rs.getRootVertexState().getIds()));
        // Importing again must not create further relationships or data trees.
        assertEquals(3, schema.getRelationships().getItems().size());
        assertEquals(1, schema.getDataTrees().getItems().size());
    }

    @Test
    void tableWithoutRepeatsIsLinkedThroughTheRelationshipOfItsParent() throws Exception {
        // The text lacks its last character and newline so that each reaction can append its own
        // number, giving "water1" and "water2".
        String solvent = "$DTYPE RXN:SOLVENT:NAME\n$DATUM water";
        File rdf = write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL).replace("$DTYPE RXN:YIELD", solvent + "1\n$DTYPE RXN:YIELD")
                + reaction(2, "92.5", MOL).replace("$DTYPE RXN:YIELD", solvent + "2\n$DTYPE RXN:YIELD"));
        runWizard(rdf, true, true);
        // the reaction refers to its solvent: the relationship is held by the parent table
        File template = new File(dir, "reactions.properties");
        // The template is edited so that RXN holds the relationship to SOLVENT, and its data-tree
        // edge is reversed to match.
        Files.writeString(template.toPath(), Files.readString(template.toPath()).replace("relationship#SOLVENT#RXN#", "relationship#RXN#SOLVENT#")
                .replace("edge=SOLVENT#RXN", "edge=RXN#SOLVENT"));

        runWizard(rdf, false, true);

        assertTrue(messages.contains("INFO: Import finished."), messages.toString());
        // No error file means every entry was linked through the reversed relationship.
        assertEquals(0, dir.listFiles((d, n) -> n.contains("_errors")).length);
        DFDataTree dt = (DFDataTree) schema.getDataTrees().findItemByName("REACTIONS_RXN");
        DFResultSet rs = schema.getDataProvider().getDefaultResultSet(dt, true, DFEnvironmentRO.DEV_NULL);
        assertEquals(List.of(
                "85.0 (structure) [ethanol 1 (structure), acid 1] [[ester 1]] [water1]",
                "92.5 (structure) [ethanol 2 (structure), acid 2] [[ester 2]] [water2]"), rows(rs, dt.getRootVertex(), rs.getRootVertexState().getIds()));
    }

    /** Each row of the vertex with its yield, name and structure, then its rows reached through each edge. */
    List<String> rows(DFResultSet rs, DFDataTree.Vertex vertex, List<? extends Comparable<?>> ids) {
        // Builds one string per row: the YIELD, NAME and structure present on the entity, then the
        // child rows of each edge as a nested list. For example, a VARIATION row has no fields of
        // its own, so it prints only "[ester 1]", and its parent wraps that in a second pair of
        // brackets as "[[ester 1]]".
        DFEntity e = vertex.getEntity();
        DFResultSet.VertexState state = rs.getVertexState(vertex);
        List<String> result = new ArrayList<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : state.getData(ids, DFEnvironmentRO.DEV_NULL).entrySet()) {
            StringBuilder sb = new StringBuilder();
            for (String field : List.of("YIELD", "NAME", "Structure")) {
                // Fields the entity lacks are skipped instead of looked up.
                Object v = e.getFields().findItemByName(field) == null ? null : value(row.getValue(), e, field);
                if (v != null) {
                    // Only the presence of a structure is printed, not its value.
                    sb.append(field.equals("Structure") ? "(structure)" : v).append(' ');
                }
            }
            for (DFDataTree.Edge edge : vertex.getEdges()) {
                // The child ids come from the state for this row and edge, and the recursion
                // prints the whole subtree.
                sb.append(rows(rs, edge.getDestination(), state.getChildIds(row.getKey(), edge))).append(' ');
            }
            // Trimming removes the space left after the last part.
            result.add(sb.toString().trim());
        }
        return result;
    }

    @Test
    void badTemplateLineIsSkippedAndBrokenEntryGoesToErrorFile() throws Exception {
        File rdf = write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL) + reaction(3, "70", MOL));
        runWizard(rdf, true, true);
        File template = new File(dir, "reactions.properties");
        // An unknown field property is appended to the template written by the previous run.
        Files.writeString(template.toPath(), "field#RXN#YIELD#colour=red\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        String broken = MOL.replace("  2  1  0", " xx  1  0");
        // The data file is rewritten after the template run, with reaction 2 broken, while the
        // template still comes from reactions 1 and 3.
        write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL) + reaction(2, "90", broken) + reaction(3, "70", MOL));
        // Messages from the template run are cleared so that only the import's messages are
        // checked.
        messages.clear();

        runWizard(rdf, false, true);

        assertTrue(messages.contains("WARNING: Skipping line (unknown field property colour): field#RXN#YIELD#colour=red"), messages.toString());
        assertTrue(messages.contains("INFO: Template read with 1 warnings."), messages.toString());
        // Only reactions 1 and 3 are imported, each with two reactants and one product.
        assertEquals(2, rowCount("REACTIONS_RXN"));
        assertEquals(4, rowCount("REACTIONS_RCT"));
        assertEquals(2, rowCount("REACTIONS_PRO"));
        String errors = errorFileText();
        // The error file repeats the RDF header and then holds only the broken entry 2.
        assertTrue(errors.startsWith(RDF_HEADER + "$RFMT $RIREG 2\n"), errors);
        assertFalse(errors.contains("$RIREG 1") || errors.contains("$RIREG 3"), errors);
    }

    @Test
    void unreadableDataFileFailsTheImport() throws Exception {
        File rdf = write("reactions.rdf", RDF_HEADER + reaction(1, "85", MOL));
        runWizard(rdf, true, true);
        // The data file is replaced after the template was built, so the import cannot parse it.
        write("reactions.rdf", "This is no structure file.\n");
        messages.clear();

        runWizard(rdf, false, true);

        assertTrue(messages.contains("ERROR: Cannot import the data."), messages.toString());
        assertFalse(messages.contains("INFO: Import finished."), messages.toString());
    }

    @Test
    void closingTheWizardCancelsTheImport() throws Exception {
        StringBuilder text = new StringBuilder(RDF_HEADER);
        // Three hundred entries keep the import running long enough for it to be closed midway.
        for (int i = 1; i <= 300; i++) {
            text.append(reaction(i, "85", MOL));
        }
        File rdf = write("reactions.rdf", text.toString());
        runWizard(rdf, true, true);
        RdfimportWizardIterator iterator = new RdfimportWizardIterator();
        Wizard wizard = startWizard(iterator, rdf, false, true);
        // The import must be under way, with at least one row stored, before the wizard is closed.
        waitFor(() -> messages.stream().anyMatch(m -> m.startsWith("INFO: Importing data")) && rowCount("REACTIONS_RXN") > 0);

        // Closing the wizard while the runner works is what cancels the import.
        iterator.uninitialize(wizard);

        RdfimportWizardIterator.RdfImportRunner runner = (RdfimportWizardIterator.RdfImportRunner) wizard.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_IMPORTER);
        waitFor(runner::isFinished);
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("INFO: Import cancelled after")), messages.toString());
        // The cancelled import stores fewer than all 300 reactions.
        assertTrue(rowCount("REACTIONS_RXN") < 300);
    }

    @Test
    void sdFileGetsTemplateAndImportsAroundBrokenRecord() throws Exception {
        // The broken record carries the NAME "broken", so the test can find it in the error file.
        String broken = MOL.replace("  2  1  0", " xx  1  0") + "> <NAME>\nbroken\n\n$$$$\n";
        File sdf = write("compounds.sdf", compound("ethanol", "46.07") + broken + compound("methanol", "32"));

        runWizard(sdf, true, true);

        String summary = String.join("\n", messages);
        assertTrue(summary.contains("Table COMPOUNDS (structure table)\n    NAME [TEXT]\n    MW [FLOAT]\n"), summary);
        List<String> template = lines(new File(dir, "compounds.properties"));
        assertTrue(template.containsAll(List.of("file#type=SDF", "entity#COMPOUNDS#name=COMPOUNDS_COMPOUNDS",
                "entity#COMPOUNDS#type=JCHEM", "field#COMPOUNDS#MW#type=FLOAT", "field#COMPOUNDS#NAME#definition=derby#VARCHAR(100)",
                "dataTree#COMPOUNDS#name=COMPOUNDS_COMPOUNDS")), template.toString());
        // A plain SD file gives one table and so no relationships.
        assertFalse(template.stream().anyMatch(l -> l.startsWith("relationship#")), template.toString());

        // The keep option is used, since no data exists yet for this table.
        runWizard(sdf, false, false);

        // The two readable records are imported, and the broken one goes only to the error file.
        assertEquals(2, rowCount("COMPOUNDS_COMPOUNDS"));
        String errors = errorFileText();
        assertTrue(errors.contains(" xx  1  0") && errors.contains("broken"), errors);
        assertFalse(errors.contains("ethanol") || errors.contains("methanol"), errors);
    }
}
