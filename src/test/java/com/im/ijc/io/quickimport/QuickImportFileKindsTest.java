/*
 * Imports three kinds of file into the fixture's existing entity through the quick-import wizard:
 * an SD file with a corrupt record, a two-sheet workbook and a one-page PDF. Each test writes its
 * file into the temp directory, opens the wizard on it, checks the column-to-field mapping after
 * Next, finishes and reads the stored rows back. The SD and workbook tests change parser options
 * between opening and Next. The workbook test drives the options dialog through
 * RecordingDialogDisplayer's static hook, which noUser resets after each test.
 */
package com.im.ijc.io.quickimport;

import static com.im.ijc.io.quickimport.QuickImportFixture.write;
import static org.junit.jupiter.api.Assertions.*;

import chemaxon.formats.MolImporter;

import com.im.ijc.io.RecordingDialogDisplayer;
import com.im.ijc.io.api.Parser;
import com.im.ijc.io.formats.ExcelParserOptions;
import com.im.ijc.io.formats.SDFParserOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;

/** An SD file, a workbook and a document each imported into the existing entity. */
class QuickImportFileKindsTest {

    /**
     * A molfile block with no data items and no "$$$$" terminator, so each test appends its own
     * data items and record end.
     */
    static final String METHANE = "methane\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    @TempDir
    File dir;

    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh in-memory schema.
     */
    private final QuickImportFixture f = new QuickImportFixture();

    @AfterEach
    void noUser() {
        // The hook is static and runs for every dialog shown, so it is reset to do nothing;
        // otherwise a later test's dialogs would run the sheet choice again.
        RecordingDialogDisplayer.whileShown = d -> { };
    }

    @Test
    void sdFileRecordsWithTheirDataAndTheBrokenRecordToTheErrorFile() throws Exception {
        File sdf = write(dir, "mols.sdf", METHANE + "> <Name>\nmethane\n\n> <Weight>\n16.04\n\n$$$$\n"
                + "broken\n  test\n\nthis is not a counts line\nM  END\n$$$$\n"
                + METHANE + "> <Name>\nmethyl\n\n> <Source>\nlab\n\n$$$$\n");
        f.open(sdf);
        ((SDFParserOptions) ((Parser) f.wizard.getProperty(Constants.PROP_PARSER)).getOptions()).setChiralFlag(true);
        f.next();
        // The data item names of all records become columns; Source has no field in the entity, so
        // it is marked to be created.
        assertEquals(List.of("Structure>Structure", "Name>Name", "Weight>Weight", "Source>CREATE_NEW_FIELD"), f.mapping());
        String progress = f.finish();

        List<Map<String, Object>> rows = f.rows();
        assertEquals(List.of("methane", "methyl"), rows.stream().map(r -> r.get("Name")).toList());
        assertEquals(16.04, rows.get(0).get("Weight"));
        assertEquals("lab", rows.get(1).get("Source"));
        // Line index 3 of the stored molfile is its counts line; compared with METHANE's counts
        // line, its fifth value is 1 instead of 0, so the flag reached the stored structure.
        assertEquals("  1  0  0  0  1  0  0  0  0  0999 V2000", rows.get(1).get("Structure").toString().split("\n")[3], "chiral");
        assertTrue(progress.contains("Row 2 was not imported"), progress);
        // The error file is named after the input with "._errors.sdf" added.
        assertTrue(Files.readString(new File(dir, "mols.sdf._errors.sdf").toPath()).contains("Corrupted record at line 14"));
    }

    @Test
    void workbookSheetChosenByNameGivesTextNumbersAndSmiles() throws Exception {
        File xlsx = new File(dir, "book.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            // The notes sheet is created first, so a reader that takes the first sheet sees only
            // its Remarks column.
            XSSFSheet notes = wb.createSheet("notes");
            notes.createRow(0).createCell(0).setCellValue("Remarks");
            notes.createRow(1).createCell(0).setCellValue("see the data sheet");
            XSSFSheet data = wb.createSheet("data");
            Object[][] cells = {{"Name", "Weight", "SMILES"}, {"ethanol", 46.07, "CCO"}, {"benzene", 78.11, "c1ccccc1"}};
            for (int r = 0; r < cells.length; r++) {
                XSSFRow row = data.createRow(r);
                for (int c = 0; c < 3; c++) {
                    if (cells[r][c] instanceof Double d) {
                        row.createCell(c).setCellValue(d);
                    } else {
                        row.createCell(c).setCellValue((String) cells[r][c]);
                    }
                }
            }
            wb.write(out);
        }
        QuickImportWizardPanel1 step1 = f.open(xlsx);
        // Right after opening, only the first sheet's column is offered.
        assertEquals(Set.of("Remarks"), ((QuickImportVisualPanel1) step1.getComponent()).getDataAcceptorTesters().keySet());
        ExcelParserOptions options = (ExcelParserOptions) ((Parser) f.wizard.getProperty(Constants.PROP_PARSER)).getOptions();
        // Each pass sets the sheet name while the options dialog is shown, as a choice made there
        // would, then waits for the file to be read again; "missing" names no sheet.
        for (String sheet : List.of("missing", "data")) { // chosen in the options dialog
            RecordingDialogDisplayer.whileShown = d -> {
                if (d instanceof DialogDescriptor) {
                    options.setDataSheetName(sheet);
                }
            };
            f.click("Edit the file reading options");
            f.awaitValid();
        }
        // Exactly one such warning: the second pass names an existing sheet and adds none.
        assertEquals(1, RecordingDialogDisplayer.SHOWN.stream().filter(d -> d.getMessageType() == NotifyDescriptor.WARNING_MESSAGE
                && d.getMessage().equals("Sheet missing was not found, the first unlocked sheet is read instead.")).count());
        f.next();
        assertEquals(List.of("Name>Name", "Weight>Weight", "SMILES>Structure"), f.mapping());
        f.finish();

        // Keys print sorted because rows() builds each row as a TreeMap; IDs 1 and 2 follow row
        // order.
        assertEquals("[{ID=1, Name=ethanol, Structure=CCO, Weight=46.07}, {ID=2, Name=benzene, Structure=c1ccccc1, Weight=78.11}]",
                f.rows().toString());
    }

    @Test
    void documentGivesARowForEachStructureNamedInItsText() throws Exception {
        File pdf = new File(dir, "paper.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // The text starts 50 points from the left edge and 700 points up from the page's
                // bottom.
                text.newLineAtOffset(50, 700);
                text.showText("We dissolved ethanol in benzene.");
                text.endText();
            }
            doc.save(pdf);
        }
        f.open(pdf);
        f.next();
        f.finish();

        // Each structure found in the text becomes a row with its name, plus the new Document and
        // Page columns.
        assertEquals(List.of("Structure>Structure", "Name>Name", "Document>CREATE_NEW_FIELD", "Page>CREATE_NEW_FIELD"), f.mapping());
        List<Map<String, Object>> rows = f.rows();
        assertEquals(List.of("ethanol", "benzene"), rows.stream().map(r -> r.get("Name")).toList());
        assertEquals("paper.pdf", rows.get(1).get("Document"));
        // The second row's stored structure parses back to a molecule of six atoms.
        assertEquals(6, MolImporter.importMol(rows.get(1).get("Structure").toString()).getAtomContainer().getAtomCount());
    }
}
