/*
 * Tests the export-to-file wizard end to end on a small data tree, from the action's enabled state
 * through CSV, Excel, SD and one-structure-per-line files to a table widget's titles and number
 * formats. Each test builds an ExportFixture, starts an ExportWizardRun from a node, and picks a
 * file and format. It then sets controls of the settings editor, found by their labels, runs the
 * export and reads the written file back, using POI for workbooks. Settings chosen in one export
 * are saved under the project's .export folder and restored by the next run on the same data tree.
 * The static answer of RecordingDialogDisplayer is shared by all tests.
 */
package com.im.ijc.io.export;

import static com.im.ijc.io.export.ExportWizardRun.chooseFields;
import static com.im.ijc.io.export.ExportWizardRun.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.export.api.config.ExcelStructureFormat;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.FileExtension;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.io.RecordingDialogDisplayer;
import com.im.ijc.widgets.table.WBTableColumn;
import com.im.ijc.widgets.table.WBTableWidget;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openide.NotifyDescriptor;
import org.openide.WizardValidationException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

class ExportToFileWizardTest {

    /**
     * Each row is structure, name and weight. The exported columns run ID, Structure, Name,
     * Weight, so in a sheet cell 1 is the structure, cell 2 the name and cell 3 the weight, and
     * row 0 is the header.
     */
    static final Object[][] ROWS = {{"CCO", "ethanol", 46.07}, {"C1CCCCC1", "cyclohexane", 84.16}};

    /**
     * The answer is static and one test sets it to NO and then YES, so it is put back to OK after
     * every test to keep later dialogs from being refused.
     */
    @AfterEach
    void answerYes() {
        RecordingDialogDisplayer.answer = NotifyDescriptor.OK_OPTION;
    }

    @Test
    void actionIsDisabledForADataTreeWithoutRows() throws Exception {
        ExportFixture empty = new ExportFixture();
        // A fixture made with no rows gives a data tree the action must not offer to export.
        assertFalse(SystemAction.get(ExportToFileAction.class).enable(new Node[]{empty.dataTreeNode()}));
    }

    /** The CSV holds the chosen settings; the next export starts from them. */
    @Test
    void csvHoldsTheChosenSettingsAndTheNextExportRestoresThem() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        File csv = new File(fx.projectDir, "compounds.csv");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        List<String> formats = new ArrayList<>();
        // Collects the description of every exporter config in the model's map order, so the
        // assertion below checks that the chooser offers the same filters in the same order.
        for (ExportConfig[] configs : run.model.getFileExporters().values()) {
            for (ExportConfig config : configs) {
                formats.add(config.getDescription());
            }
        }
        assertEquals(formats, run.chooserFilters());
        run.chooseFile(csv, FileExtension.CSV);
        Component editor = run.settings();
        ((JTextField) control(editor, "Structure format")).setText("smiles");
        // Only Structure and Name are ticked, so ID and Weight are left out and the header reads
        // "Structure,Name".
        chooseFields(editor, "Structure", "Name");
        ((JComboBox<?>) control(editor, "Character set")).setSelectedItem(StandardCharsets.UTF_16);
        run.export();
        List<String> expected = List.of("Structure,Name", "CCO,ethanol", "C1CCCCC1,cyclohexane");
        // Read as UTF-16, the charset picked in the editor; any other charset would not give these
        // lines back.
        assertEquals(expected, Files.readAllLines(csv.toPath(), StandardCharsets.UTF_16));
        // The export saves its settings as an XML file named after the data tree's id.
        assertTrue(new File(fx.projectDir, ".export/" + fx.dataTree.getId() + ".xml").isFile());

        // the file exists now: overwriting it must be confirmed
        ExportWizardRun next = new ExportWizardRun(fx.dataTreeNode());
        // chooseFile ends in next(), whose validation asks to confirm the overwrite; a NO answer
        // makes the validation throw, and the last dialog shown must be that confirmation.
        RecordingDialogDisplayer.answer = NotifyDescriptor.NO_OPTION;
        assertThrows(WizardValidationException.class, () -> next.chooseFile(csv, FileExtension.CSV));
        assertInstanceOf(NotifyDescriptor.Confirmation.class,
                RecordingDialogDisplayer.SHOWN.get(RecordingDialogDisplayer.SHOWN.size() - 1));
        RecordingDialogDisplayer.answer = NotifyDescriptor.YES_OPTION;
        // Panel 1 still holds the file set before the failed Next, so with YES the same validation
        // now passes and the wizard moves on.
        next.next();
        next.settings();
        // No control is touched on this run, so the same three UTF-16 lines prove that fields,
        // charset and structure format were restored from the first export.
        next.export();
        assertEquals(expected, Files.readAllLines(csv.toPath(), StandardCharsets.UTF_16));
    }

    /** Structures as text in the chosen format, or as pictures of the chosen size. */
    @Test
    void excelHoldsStructuresAsTextOrAsPictures() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        File text = new File(fx.projectDir, "text.xlsx");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(text, FileExtension.XLSX);
        Component editor = run.settings();
        ((JComboBox<?>) control(editor, "Structure format")).setSelectedItem(ExcelStructureFormat.TEXT);
        ((JTextField) control(editor, "Text format")).setText("smiles");
        // TEXT with the "smiles" text format writes each structure as a string cell.
        run.export();
        try (XSSFWorkbook workbook = new XSSFWorkbook(text)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals("Structure", sheet.getRow(0).getCell(1).getStringCellValue());
            // Row 2 is the second data row, so cell 1 holds cyclohexane's structure.
            assertEquals("C1CCCCC1", sheet.getRow(2).getCell(1).getStringCellValue());
            // The weight stays a numeric cell, not text.
            assertEquals(84.16, sheet.getRow(2).getCell(3).getNumericCellValue());
            // Text structures embed no pictures in the workbook.
            assertTrue(workbook.getAllPictures().isEmpty());
        }

        File images = new File(fx.projectDir, "images.xlsx");
        // A fresh run restores the previous settings, so the structure format is switched to PNG
        // explicitly.
        run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(images, FileExtension.XLSX);
        editor = run.settings();
        ((JComboBox<?>) control(editor, "Structure format")).setSelectedItem(ExcelStructureFormat.PNG);
        ((JTextField) control(editor, "Width")).setText("120");
        ((JTextField) control(editor, "Height")).setText("90");
        run.export();
        try (XSSFWorkbook workbook = new XSSFWorkbook(images)) {
            // One picture per row, so two for the two rows.
            assertEquals(ROWS.length, workbook.getAllPictures().size());
            XSSFPictureData picture = workbook.getAllPictures().get(0);
            // The picture is decoded to check that its width is the 120 typed in Width; the height
            // is not checked.
            assertEquals(120, ImageIO.read(new java.io.ByteArrayInputStream(picture.getData())).getWidth());
            // With pictures in the structure column, the name is still a string in cell 2 of the
            // first data row.
            assertEquals("ethanol", workbook.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
    }

    /** Repeat rows is offered for a to-many data tree, and fills the rows of the related values. */
    @Test
    void excelRepeatsRowValuesBesideToManyValuesWhenAsked() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        // The first values 1, 1 and 2 match the rows' IDs, so ethanol gets samples A and B and
        // cyclohexane gets C, as the expected rows below show.
        fx.addSamples(new Object[]{1, "A"}, new Object[]{1, "B"}, new Object[]{2, "C"});
        File xlsx = new File(fx.projectDir, "samples.xlsx");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(xlsx, FileExtension.XLSX);
        Component editor = run.settings();
        ((JComboBox<?>) control(editor, "Structure format")).setSelectedItem(ExcelStructureFormat.TEXT);
        // Only Name and Batch are ticked, so they become cells 0 and 1.
        chooseFields(editor, "Name", "Batch");
        // The checkbox is labelled with the entity's name and is visible only because this data
        // tree has to-many samples.
        JCheckBox repeatRows = (JCheckBox) control(editor, "Repeat values of " + fx.entity.getName());
        assertTrue(repeatRows.isVisible());
        repeatRows.setSelected(true);
        run.export();
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            List<String> rows = new ArrayList<>();
            // Starts at 1 to skip the header and runs up to and including the last row number.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                rows.add(sheet.getRow(i).getCell(0).getStringCellValue() + " " + sheet.getRow(i).getCell(1).getStringCellValue());
            }
            // "ethanol B" needs the name repeated on the second sample's row, which the ticked
            // option asks for.
            assertEquals(List.of("ethanol A", "ethanol B", "cyclohexane C"), rows);
        }
    }

    /** The SD file holds the structures in the chosen format with the chosen fields as data. */
    @Test
    void sdFileHoldsTheChosenFormatAndFields() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        File sdf = new File(fx.projectDir, "compounds.sdf");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(sdf, FileExtension.SDF);
        Component editor = run.settings();
        ((JComboBox<?>) control(editor, "Structure format")).setSelectedItem("sdf:V3");
        chooseFields(editor, "Structure", "Name");
        run.export();
        // String.split drops the empty piece after the final separator, so two records give
        // exactly two pieces.
        String[] records = Files.readString(sdf.toPath()).split("\\$\\$\\$\\$\n");
        assertEquals(ROWS.length, records.length);
        assertTrue(records[1].contains("V3000"), records[1]);
        // Name is written as an SD data field; Weight was not ticked, so it has no field.
        assertTrue(records[1].contains("> <Name>\ncyclohexane\n"), records[1]);
        assertFalse(records[1].contains("<Weight>"), records[1]);
    }

    /** One structure of the chosen field per line. */
    @Test
    void singleFieldFileHoldsOneStructurePerLine() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        File smiles = new File(fx.projectDir, "compounds.smiles");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(smiles, FileExtension.SMILES);
        Component editor = run.settings();
        // The structure field is preselected from the fixture without any user choice.
        assertEquals(fx.structure, ((JComboBox<?>) control(editor, "Structure field")).getSelectedItem());
        run.export();
        // One line per row with no header line.
        assertEquals(List.of("CCO", "C1CCCCC1"), Files.readAllLines(smiles.toPath()));
    }

    /** The table widget's column titles and number formats are the file's. */
    @Test
    void tableWidgetTitlesAndNumberFormatsAreExported() throws Exception {
        ExportFixture fx = new ExportFixture(ROWS);
        // The default result set of the data tree, fetched with a progress environment that
        // discards reports.
        DFResultSet resultSet = fx.entity.getSchema().getDataProvider()
                .getDefaultResultSet(fx.dataTree, true, DFEnvironmentRO.DEV_NULL);
        // The widget shows every field of the root vertex, in the same column order as the exports
        // above.
        WBTableWidget widget = new WBTableWidget(resultSet.getRootVertexState(),
                DFFields.forVertex(fx.dataTree.getRootVertex()));
        // Column 3 is Weight.
        WBTableColumn weight = (WBTableColumn) widget.getTable().getColumnModel().getColumn(3);
        weight.setHeaderValue("Mol. weight");
        // The "0" pattern rounds the weights, 46.07 to 46 and 84.16 to 84, as the expected lines
        // show.
        weight.setCellRenderer(new IJCWidgetTextRenderer("0"));
        // The node's lookup carries the widget and the schema, from which the action takes its
        // data source and table format.
        Node widgetNode = new AbstractNode(Children.LEAF, Lookups.fixed(new IJCWidgetCookie(widget), fx.schemaCookie));
        File csv = new File(fx.projectDir, "grid.csv");
        ExportWizardRun run = new ExportWizardRun(widgetNode);
        run.chooseFile(csv, FileExtension.CSV);
        run.settings();
        run.export();
        assertEquals(List.of("ID,Structure,Name,Mol. weight", "1,CCO,ethanol,46", "2,C1CCCCC1,cyclohexane,84"),
                Files.readAllLines(csv.toPath()));

        // the titles are kept in the data tree's settings for its next export
        run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(new File(fx.projectDir, "tree.csv"), FileExtension.CSV);
        run.settings();
        run.export();
        // Only the header is checked here, not whether the rounding carried over.
        assertEquals("ID,Structure,Name,Mol. weight", Files.readAllLines(new File(fx.projectDir, "tree.csv").toPath()).get(0));
    }
}
