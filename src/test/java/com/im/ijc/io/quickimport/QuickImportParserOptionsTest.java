/*
 * Checks that the options of each file parser appear as bean properties, in the form the options
 * dialog's node shows them, and that editing them there makes the import read the file again. The
 * first test takes the first parser the default factory finds for each of four file kinds. It
 * records each property's display name together with the short choice list of its editor. The
 * second test opens the file step through the fixture and answers the options dialog from a
 * callback. The callback sets values through the node's properties, and the test then checks the
 * columns derived anew. The static dialog hook is reset after each test so that one test's
 * callback never answers a later test's dialog.
 */
package com.im.ijc.io.quickimport;

import static com.im.ijc.io.quickimport.QuickImportFixture.write;
import static org.junit.jupiter.api.Assertions.*;

import com.im.ijc.io.RecordingDialogDisplayer;
import com.im.ijc.io.api.FileParserFactory;
import com.im.ijc.io.api.Parser;

import java.beans.PropertyEditor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.DialogDescriptor;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;

/** The parser options of the file step, edited in the property sheet of the options dialog. */
class QuickImportParserOptionsTest {

    @TempDir
    File dir;

    @AfterEach
    void noUser() {
        // The hook is static and shared by all tests, so it is set back to a callback that does
        // nothing.
        RecordingDialogDisplayer.whileShown = d -> { };
    }

    @Test
    void eachParserShowsItsOptionsWithTheirEditors() throws Exception {
        // The workbook is written with POI because the format is binary. Its one sheet holds a
        // single header cell.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, "a.xlsx"))) {
            wb.createSheet("data").createRow(0).createCell(0).setCellValue("Name");
            wb.write(out);
        }
        Map<String, List<String>> shown = new LinkedHashMap<>();
        for (File file : new File[]{write(dir, "a.csv", "a,b\n"), new File(dir, "a.xlsx"), write(dir, "a.smi", "CCO\n"),
                write(dir, "a.sdf", QuickImportFileKindsTest.METHANE + "$$$$\n")}) {
            List<String> names = new ArrayList<>();
            // Only the first parser found for each file is checked.
            for (Node.Property<?> p : properties(FileParserFactory.getDefault().findParsersFor(file).get(0))) {
                String[] tags = p.getPropertyEditor() == null ? null : p.getPropertyEditor().getTags();
                // A tag list is appended only when the editor offers five choices or fewer. The
                // separator's five constants are shown, while a missing editor, a null tag array
                // or a longer list leaves the bare name.
                names.add(p.getDisplayName() + (tags == null || tags.length > 5 ? "" : List.of(tags)));
            }
            shown.put(file.getName(), names);
        }
        // Map equality ignores the order of the keys, but each list must match the order the
        // node's property sets give.
        assertEquals(Map.of(
                "a.csv", List.of("Character set", "First line holds field names[True, False]",
                        "Separator[COMMA, TAB, SPACE, COLON, SEMICOLON]", "Strip quotes[True, False]", "Trim whitespace[True, False]"),
                "a.xlsx", List.of("Sheet name", "First line holds field names[True, False]"),
                "a.smi", List.of("Character set", "Trim text after SMILES[TRIM_NONE, TRIM_CXSMILES, TRIM_SMILES]"),
                "a.sdf", List.of("Character set", "Chiral flag[True, False]", "Convert 3D to 2D[True, False]")), shown);
    }

    @Test
    void aChangeInTheOptionsDialogReadsTheFileAgainAndABadValueIsRefused() throws Exception {
        QuickImportFixture f = new QuickImportFixture();
        // The separator here is a semicolon, so the first column set has the header names Name and
        // Weight.
        QuickImportWizardPanel1 step1 = f.open(write(dir, "data.txt", "Name;Weight\na;1.5\nb;2.5\nc;3\n"));
        Map<String, DataAcceptorTester> columns = ((QuickImportVisualPanel1) step1.getComponent()).getDataAcceptorTesters();

        // This is the parser instance the wizard holds, so options set through its node reach the
        // import.
        Parser parser = (Parser) f.wizard.getProperty(Constants.PROP_PARSER);
        RecordingDialogDisplayer.whileShown = dialog -> {
            assertEquals("File Reading Options", ((DialogDescriptor) dialog).getTitle());
            try {
                // as the property sheet edits the options: through the node's properties and their editors
                Map<String, Node.Property<?>> byName = new LinkedHashMap<>();
                for (Node.Property<?> p : properties(parser)) {
                    byName.put(p.getName(), p);
                }
                PropertyEditor separator = byName.get("separator").getPropertyEditor();
                // PIPE is not among the separator's tags, so its editor refuses the text.
                assertThrows(IllegalArgumentException.class, () -> separator.setAsText("PIPE"));
                ((Node.Property<Boolean>) byName.get("firstLineAsFieldNames")).setValue(false);
            } catch (Exception e) {
                // Checked exceptions from the property calls are rethrown as an error so that a
                // failure inside the dialog fails the test.
                throw new AssertionError(e);
            }
        };
        f.click("Edit the file reading options");
        // The click shows the dialog and runs the callback, and awaitValid waits for the file to
        // be read again.
        f.awaitValid();

        // With the header option off, the columns get numbered names in place of Name and Weight.
        assertEquals(List.of("Field 1", "Field 2"), List.copyOf(columns.keySet()));
        // the header line is read as values now: "Weight" is no number
        assertEquals(List.of("Text", "Text array"),
                columns.get("Field 2").getExistingEntityNewFieldNewTypes().stream().map(nt -> nt.getName()).toList());
    }

    /** The properties of the options, as the node the options dialog builds shows them. */
    private static List<Node.Property<?>> properties(Parser parser) throws Exception {
        List<Node.Property<?>> list = new ArrayList<>();
        // The options object is wrapped in a BeanNode, as the dialog does, and the properties of
        // all its sets are flattened in order.
        for (Node.PropertySet set : new BeanNode<>(parser.getOptions()).getPropertySets()) {
            list.addAll(List.of(set.getProperties()));
        }
        return list;
    }
}
