/*
 * Tests the text, SMILES, RDF and Excel file parsers that FileParserFactory finds for a file,
 * together with their options. Each test writes a file into a temporary folder and takes the first
 * parser found for it. It reads every row into fresh maps through readAll and checks the values by
 * field name. Option changes take effect after reset() and a second read of the same file. Two
 * tests call parser helpers directly: table-type detection from the structures read, and SD
 * 3D-to-2D conversion.
 */
package com.im.ijc.io.formats;

import static org.junit.jupiter.api.Assertions.*;

import chemaxon.formats.MolImporter;

import com.im.ijc.io.api.FileParserFactory;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text, structure and Excel file parsers, found as the import wizard finds them: through the default Lookup. */
class FileParsersTest {

    /**
     * A V2000 molfile with one carbon atom and no bonds; every coordinate is zero, so the
     * structure is flat.
     */
    static final String METHANE = "methane\n  test\n\n"
            + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n";
    /**
     * Two carbons joined by one bond; the second atom's z of 0.9 makes the structure
     * three-dimensional.
     */
    static final String ETHANE_3D = "ethane\n  test\n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8000    0.7000    0.9000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "M  END\n";

    /**
     * JUnit makes a new empty folder for each test.
     */
    @TempDir
    File dir;

    static Parser parserFor(File file) throws IOException {
        List<? extends Parser> parsers = FileParserFactory.getDefault().findParsersFor(file);
        assertFalse(parsers.isEmpty(), "no parser for " + file);
        // The first parser found is used, the one the import takes when several match.
        Parser parser = parsers.get(0);
        // Reset before any read; the tests also call reset after changing options so that the next
        // read starts over with them.
        parser.reset();
        return parser;
    }

    /** Reads every row as the import does. */
    static List<Map<String, Object>> readAll(Parser parser) throws IOException, ParseException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A new map per call keeps one row's values from leaking into the next; the loop ends when
        // parseRow returns false.
        for (Map<String, Object> row = new HashMap<>(); parser.parseRow(row); row = new HashMap<>()) {
            // Calls that fill nothing add no row, so the row counts asserted by the tests are
            // counts of data rows.
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    File write(String name, String content) throws IOException {
        File f = new File(dir, name);
        // Written as UTF-8 so the parsers read the text as given.
        Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
        return f;
    }

    @Test
    void csvTrimAndQuoteOptionsHonoured() throws Exception {
        // The first data row has a quoted name and a weight padded with spaces, so the trim and
        // quote options both show.
        File csv = write("data.csv", "name,mw,smiles\n\"aspirin\", 180.16 ,CC(=O)Oc1ccccc1C(=O)O\nbenzene,78.11,c1ccccc1\n");
        Parser parser = parserFor(csv);
        TextParserOptions options = (TextParserOptions) parser.getOptions();

        List<Map<String, Object>> rows = readAll(parser);
        assertEquals(2, rows.size());
        assertEquals("aspirin", rows.get(0).get("name"));
        // With default options the weight comes back as the trimmed text "180.16", not as a
        // number.
        assertEquals("180.16", rows.get(0).get("mw"));
        assertEquals("c1ccccc1", rows.get(1).get("smiles"));

        options.setTrimWhitespace(false);
        options.setStripQuotes(false);
        // With both options off and the parser reset, quotes and spaces are no longer removed, as
        // the next two assertions expect.
        parser.reset();
        rows = readAll(parser);
        assertEquals("\" 180.16 \"", rows.get(0).get("mw"));
        assertEquals("\"aspirin\"", rows.get(0).get("name"));
    }

    @Test
    void smilesTrailingTextIsKeptOrTrimmedByOption() throws Exception {
        File smi = write("mols.smi", "CCO ethanol |note|\nc1ccccc1 benzene\n");
        Parser parser = parserFor(smi);
        SmilesParserOptions options = (SmilesParserOptions) parser.getOptions();
        // By default everything after the SMILES on the line stays in the structure value.
        assertEquals("CCO ethanol |note|", structures(parser).get(0));

        // TRIM_SMILES cuts each line at the end of the SMILES, dropping the name and the |note|.
        options.setTrimTrailingText(SmilesParserOptions.TrimType.TRIM_SMILES);
        parser.reset();
        assertEquals(Arrays.asList("CCO", "c1ccccc1"), structures(parser));

        // The "|r|" block is a CXSMILES extension between the SMILES and the name; TRIM_CXSMILES
        // keeps that block and drops the name after it.
        File cx = write("mols.cxsmiles", "C[C@H](O)N |r| ethanol\n");
        Parser cxParser = parserFor(cx);
        ((SmilesParserOptions) cxParser.getOptions()).setTrimTrailingText(SmilesParserOptions.TrimType.TRIM_CXSMILES);
        assertEquals("C[C@H](O)N |r|", structures(cxParser).get(0));
    }

    private static List<String> structures(Parser parser) throws IOException, ParseException {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> row : readAll(parser)) {
            // Trimmed so that line-ending whitespace does not affect the comparison.
            list.add(((String) row.get("Structure")).trim());
        }
        return list;
    }

    @Test
    void rdfFileGivesReactionsWithTheirData() throws Exception {
        // Two reaction records, each with one reactant and one product molfile and a yield data
        // item, 42 and then 17.
        File rdf = write("reactions.rdf", "$RDFILE 1\n$DATM 2026-12-18\n"
                + "$RFMT\n$RXN\n\n  test\n\n  1  1\n$MOL\n" + METHANE + "$MOL\n" + ETHANE_3D
                + "$DTYPE RXN:VARIATION(1):YIELD\n$DATUM 42\n"
                + "$RFMT\n$RXN\n\n  test\n\n  1  1\n$MOL\n" + ETHANE_3D + "$MOL\n" + METHANE
                + "$DTYPE RXN:VARIATION(1):YIELD\n$DATUM 17\n");
        Parser parser = parserFor(rdf);
        List<Map<String, Object>> rows = readAll(parser);
        assertEquals(2, rows.size());
        // The data item is keyed by its full $DTYPE name and its value is read as text.
        assertEquals("17", rows.get(1).get("RXN:VARIATION(1):YIELD"));
        // The Structure value imports as a reaction, not as a plain molecule.
        assertTrue(MolImporter.importMol((String) rows.get(0).get("Structure")).isReaction());
    }

    @Test
    void excelFormulaResultAndHeaderRowOption() throws Exception {
        File xlsx = new File(dir, "book.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet data = wb.createSheet("data");
            XSSFRow header = data.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("mw");
            header.createCell(2).setCellValue("double");
            XSSFRow row = data.createRow(1);
            row.createCell(0).setCellValue("benzene");
            row.createCell(1).setCellValue(78.11);
            // The formula doubles B2, giving 78.11 × 2 = 156.22.
            row.createCell(2).setCellFormula("B2*2");
            // evaluateAll stores each formula's computed result in its cell before the file is
            // written.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            try (FileOutputStream out = new FileOutputStream(xlsx)) {
                wb.write(out);
            }
        }
        Parser parser = parserFor(xlsx);
        List<Map<String, Object>> rows = readAll(parser);
        assertEquals(1, rows.size());
        assertEquals("benzene", rows.get(0).get("name"));
        // Numeric cells come back as Double values.
        assertEquals(78.11, rows.get(0).get("mw"));
        // A tolerance is used because the doubled value is a floating-point product.
        assertEquals(156.22, (Double) rows.get(0).get("double"), 1e-9);

        ((ExcelParserOptions) parser.getOptions()).setFirstLineAsFieldNames(false);
        parser.reset();
        rows = readAll(parser);
        // With the first line no longer read as names, the header becomes a data row, so there are
        // two rows.
        assertEquals(2, rows.size());
        // Generated names are numbered from 1, so the first column is "Field 1".
        assertEquals("name", rows.get(0).get("Field 1"));
    }

    /** Blank rows (at the top and between data rows), a gap in the header row, boolean cells and results; .xls and .xlsx. */
    @Test
    void excelBlankRowsHeaderGapsAndBooleansInBothWorkbookFormats() throws Exception {
        // The same sheet is built in both workbook formats and must read the same.
        for (Workbook wb : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            File file = new File(dir, wb instanceof HSSFWorkbook ? "book.xls" : "book.xlsx");
            // try-with-resources on the existing workbook closes it and the stream after writing.
            try (wb; FileOutputStream out = new FileOutputStream(file)) {
                Sheet data = wb.createSheet("data");
                // The header is put on index 1, leaving a blank first row; column 1 gets no
                // header, leaving a gap.
                Row header = data.createRow(1);
                header.createCell(0).setCellValue("name");
                header.createCell(2).setCellValue("mw");
                header.createCell(3).setCellValue("aromatic");
                header.createCell(4).setCellValue("heavy");
                Object[][] cells = {{"benzene", 78.11, true}, {"ethanol", 46.07, false}};
                for (int r = 0; r < cells.length; r++) {
                    // Data rows go to indexes 2 and 4, so a blank row lies between them.
                    Row row = data.createRow(2 + 2 * r);
                    row.createCell(0).setCellValue((String) cells[r][0]);
                    row.createCell(2).setCellValue((Double) cells[r][1]);
                    row.createCell(3).setCellValue((Boolean) cells[r][2]);
                    // The formula names the weight cell of its own row in one-based form, C3 and
                    // C5, giving true for 78.11 > 50 and false for 46.07.
                    row.createCell(4).setCellFormula("C" + (3 + 2 * r) + ">50");
                }
                wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
                wb.write(out);
            }
            List<Map<String, Object>> rows = readAll(parserFor(file));
            // Neither the blank rows nor the gap column produce rows of their own.
            assertEquals(2, rows.size(), file.getName());
            // Boolean cells and boolean formula results both come back as Boolean values.
            assertEquals(List.of("benzene", 78.11, true, true), Arrays.asList(rows.get(0).get("name"), rows.get(0).get("mw"),
                    rows.get(0).get("aromatic"), rows.get(0).get("heavy")), file.getName());
            assertEquals(List.of("ethanol", 46.07, false, false), Arrays.asList(rows.get(1).get("name"), rows.get(1).get("mw"),
                    rows.get(1).get("aromatic"), rows.get(1).get("heavy")), file.getName());
        }
    }

    @Test
    void preferredTableTypeFollowsTheStructuresRead() throws Exception {
        // Molecules alone give 0, reactions alone give 1, and a mix gives 2, the type that holds
        // both.
        assertEquals(0, preferredType("CCO", "c1ccccc1"));
        assertEquals(1, preferredType("CC>>CO", "C>>O"));
        assertEquals(2, preferredType("CCO", "CC>>CO"), "neither molecule nor reaction table takes both");
    }

    private static int preferredType(String... smiles) throws Exception {
        // Candidate types 0, 1 and 2 are given to start with, and each imported structure is
        // passed to checkMolecule in turn.
        AbstractParser.TableTypeData data = new AbstractParser.TableTypeData(new ArrayList<>(Arrays.asList(0, 1, 2)));
        for (String s : smiles) {
            data.checkMolecule(MolImporter.importMol(s));
        }
        return data.getPreferredTableType();
    }

    @Test
    void threeDimensionalStructuresAreConvertedTo2DOnlyWhenAsked() throws Exception {
        SDFParserOptions options = new SDFParserOptions();
        // With default options the very same string instance comes back, so no conversion took
        // place.
        assertSame(ETHANE_3D, options.processMolecule(ETHANE_3D, "mol"));
        options.setConvertTo2D(true);
        // With conversion on, the ethane result imports with dimension 2.
        assertEquals(2, MolImporter.importMol(options.processMolecule(ETHANE_3D, "mol")).getDim());
        // Methane has all z set to zero, so even with conversion on the same instance is returned.
        assertSame(METHANE, options.processMolecule(METHANE, "mol"), "a 2D structure stays as it is");
    }
}
