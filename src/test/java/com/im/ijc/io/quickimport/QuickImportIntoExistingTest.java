/*
 * Imports CSV files through the wizard opened for an existing entity. The tests check the action's
 * enablement and name, column typing and mapping, the default value for missing data, the error
 * log and the merge modes. Each test works on a fresh in-memory entity from QuickImportFixture.
 * Merge tests build their own fixture through mergeOnName, which stores two rows and maps the Name
 * column for merge before the test picks a mode. All steps go through the fixture's clicks, list
 * selections and waits, in the order a user would make them.
 */
package com.im.ijc.io.quickimport;

import static com.im.ijc.io.quickimport.QuickImportFixture.write;
import static org.junit.jupiter.api.Assertions.*;

import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.io.api.Parser;
import com.im.ijc.io.formats.TextParserOptions;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

/** A file imported into an existing entity through the wizard the action opens. */
class QuickImportIntoExistingTest {

    @TempDir
    File dir;

    private final QuickImportFixture f = new QuickImportFixture();

    @Test
    void actionIsOfferedOnEntityFieldAndDataTreeNodesAndNamesTheEntity() {
        QuickImportIntoExistingWizardAction action = SystemAction.get(QuickImportIntoExistingWizardAction.class);
        // One node for each kind of cookie: the entity, its field at index 2, and its data tree.
        for (Object cookie : new Object[]{new EntityCookie(f.entity), new FieldCookie(f.entity.getFields().getItems().get(2)),
                new DataTreeCookie(f.dataTree)}) {
            assertTrue(action.enable(new Node[]{new AbstractNode(Children.LEAF, Lookups.singleton(cookie))}), cookie.toString());
            // Checked after each enable call, because the name follows the nodes passed to the
            // last enable.
            assertEquals("Import File into " + f.entity.getName() + "...", action.getName());
        }
        // A node with no cookie disables the action, and the name falls back to the plain text.
        assertFalse(action.enable(new Node[]{new AbstractNode(Children.LEAF)}));
        assertEquals("Import File...", action.getName());
    }

    @Test
    void csvRowsGoIntoTheEntityAndTheFailedRowToTheErrorFile() throws Exception {
        StringBuilder csv = new StringBuilder("Name,Weight,Structure,Origin\n");
        // Rows c1 to c99 with weights 1.5 to 99.5; with the header, the file has 100 lines before
        // the two appended below.
        for (int i = 1; i < 100; i++) {
            csv.append("c").append(i).append(',').append(i).append(".5,CCO,lab\n");
        }
        // the first 100 rows show the types; the 101st holds a weight that is no number
        csv.append("light,,C,sea\nbad,heavy,CCO,lab\n");
        File file = write(dir, "data.csv", csv.toString());

        QuickImportWizardPanel1 step1 = f.open(file);
        TextParserOptions options = (TextParserOptions) ((Parser) f.wizard.getProperty(Constants.PROP_PARSER)).getOptions();
        // The separator and the header line were detected from the file; the test did not set
        // them.
        assertEquals(TextParserOptions.SEPARATOR_COMMA, options.getSeparator());
        assertTrue(options.isFirstLineAsFieldNames());
        Map<String, DataAcceptorTester> columns = ((QuickImportVisualPanel1) step1.getComponent()).getDataAcceptorTesters();
        assertEquals(List.of("Name", "Weight", "Structure", "Origin"), List.copyOf(columns.keySet()));
        // The new field types offered for the Weight column, in the order shown.
        assertEquals(List.of("Decimal number", "Text", "Text array"),
                columns.get("Weight").getExistingEntityNewFieldNewTypes().stream().map(nt -> nt.getName()).toList());

        f.next();
        // Name, Weight and Structure match existing fields by name; Origin matches none.
        assertEquals(List.of("Name>Name", "Weight>Weight", "Structure>Structure", "Origin>CREATE_NEW_FIELD"), f.mapping());
        f.dbField("Weight").setDefaultValue("0.25"); // the value for missing data typed in the step
        String progress = f.finish();

        // The new Origin field was created with the fixture's text field type.
        assertEquals(QuickImportFixture.TEXT, f.entity.getFields().findItemByName("Origin").getType());
        List<Map<String, Object>> rows = f.rows();
        // 101 data rows minus the one that failed.
        assertEquals(100, rows.size());
        assertEquals("{ID=1, Name=c1, Origin=lab, Structure=CCO, Weight=1.5}", rows.get(0).toString());
        // Row 100 is "light", whose empty weight took the 0.25 default.
        assertEquals("{ID=100, Name=light, Origin=sea, Structure=C, Weight=0.25}", rows.get(99).toString());
        assertTrue(progress.contains("Row 101 was not imported: Not a number: heavy"), progress);
        File errors = new File(dir, "data.csv._errors.log");
        assertTrue(progress.contains("Failed rows were written to " + errors.getPath()), progress);
        // The log holds the failed row as it was read, followed by a comma and whatever is
        // appended after it.
        assertTrue(Files.readString(errors.toPath()).startsWith("bad,heavy,CCO,lab,"));
    }

    /** The Name column is mapped for merge to the Name field; "a" matches a row, "c" matches none. */
    @Test
    void eachMergeModeUpdatesOrAddsAsItSays() throws Exception {
        // Insertion order is kept, so a failing assertion prints the modes in the order they ran.
        Map<String, String> results = new LinkedHashMap<>();
        for (String mode : List.of("Merge", "Merge and add", "Add")) {
            // A new fixture for each mode, so each run starts from the stored rows a=1.0/C and
            // b=2.0/CC. The file's row a matches stored a, and row c matches nothing.
            QuickImportFixture m = mergeOnName("Name,Weight,Structure\na,10,CO\nc,30,CCC\n");
            // Picks the mode through the button that shows its text.
            m.click(mode);
            String progress = m.finish();
            results.put(mode, m.rows().stream().map(r -> r.get("Name") + "=" + r.get("Weight") + "/" + r.get("Structure")).toList()
                    + (progress.contains("1 rows had no match to merge with.") ? " 1 not merged" : ""));
        }
        // Merge updates a and leaves c out. Merge and add updates a and adds c, and reports no
        // unmatched row. Add leaves a as stored and adds c.
        assertEquals(Map.of(
                "Merge", "[a=10.0/CO, b=2.0/CC] 1 not merged",
                "Merge and add", "[a=10.0/CO, b=2.0/CC, c=30.0/CCC]",
                "Add", "[a=1.0/C, b=2.0/CC, c=30.0/CCC] 1 not merged"), results);
    }

    /** The Name column set for merge again after its merge was removed; the mode shown then is the mode used. */
    @Test
    void theMergeModeShownIsTheModeUsedWhenTheMergeFieldIsSetAgain() throws Exception {
        QuickImportFixture m = mergeOnName("Name,Weight,Structure\na,10,CO\nc,30,CCC\n");
        // A mode other than the one shown by default is picked before the merge mapping is undone
        // and redone.
        m.click("Merge and add");
        m.select(true, m.fileField("Name"));
        m.click("< Remove");
        m.select(false, m.fileField("Name"));
        m.select(true, m.dbField("Name"));
        m.click("Merge >"); // shows "Merge" selected again
        String progress = m.finish();
        // Only a is updated and c is not added, as Merge does and Merge and add would not.
        assertEquals("[a=10.0/CO, b=2.0/CC]", m.rows().stream().map(r -> r.get("Name") + "=" + r.get("Weight") + "/" + r.get("Structure")).toList().toString());
        assertTrue(progress.contains("1 rows had no match to merge with."), progress);
    }

    /** An update that fails (an empty structure) is reported with its own row, and that row goes to the error file. */
    @Test
    void aFailedMergeUpdateIsReportedWithItsOwnRow() throws Exception {
        // Row 2 of the file, "a,10,", matches stored a but has an empty structure.
        QuickImportFixture m = mergeOnName("Name,Weight,Structure\nc,30,CCC\na,10,\n");
        String progress = m.finish();
        assertTrue(progress.contains("Row 2 was not imported: Empty structures are not allowed"), progress);
        // The failed row goes to the log as it was read, with its empty structure cell.
        assertTrue(Files.readString(new File(dir, "merge.csv._errors.log").toPath()).startsWith("a,10,,"));
    }

    /** Add is refused while one of the selected columns is mapped to a field. */
    @Test
    void addIsRefusedWhenASelectedColumnIsMapped() throws Exception {
        f.open(write(dir, "data.csv", "Name,Weight,Structure,Origin\nc1,1.5,CCO,lab\nc2,2.5,CC,sea\n"));
        f.next();
        // Origin is unmapped first, so of the two columns selected next only Name is still mapped.
        f.select(true, f.fileField("Origin"));
        f.click("< Remove");
        f.select(false, f.fileField("Name"), f.fileField("Origin"));
        f.click("Add >");
        // Origin stays not imported: the refused Add changed nothing.
        assertEquals(List.of("Name>Name", "Weight>Weight", "Structure>Structure", "Origin>DO_NOT_IMPORT"), f.mapping());
    }

    /** Rows a and b stored; the file opened and its Name column mapped for merge to the Name field. */
    private QuickImportFixture mergeOnName(String csv) throws Exception {
        QuickImportFixture m = new QuickImportFixture();
        // Rows a and b are stored before the wizard opens, so the merge has rows to match.
        m.insert("a", 1.0, "C");
        m.insert("b", 2.0, "CC");
        m.open(write(dir, "merge.csv", csv));
        m.next();
        // Before the merge change, all three columns map to fields of the same name.
        assertEquals(List.of("Name>Name", "Weight>Weight", "Structure>Structure"), m.mapping());
        FieldImportModel name = m.fileField("Name");
        // The Name mapping is selected and removed; then the column and the Name field are each
        // selected in their own list for Merge.
        m.select(true, name);
        m.click("< Remove");
        m.select(false, name);
        m.select(true, m.dbField("Name"));
        m.click("Merge >");
        // The Merge click set the column's action, which the merge runs depend on.
        assertEquals(FieldImportModel.ImportAction.USE_FOR_MERGE, name.getAction());
        return m;
    }
}
