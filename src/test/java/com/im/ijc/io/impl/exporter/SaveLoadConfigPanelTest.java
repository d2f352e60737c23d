/*
 * Saves an export's settings editor to a file, then loads that file into a second CSV export and
 * into an XLSX export. It checks the editor controls, the export model and the written CSV. Both
 * CSV runs share one fixture, so the file saved by the first run is the one read by the second.
 */
package com.im.ijc.io.impl.exporter;

import static com.im.ijc.io.export.ExportWizardRun.all;
import static com.im.ijc.io.export.ExportWizardRun.chooseFields;
import static com.im.ijc.io.export.ExportWizardRun.control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.FileExtension;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.io.RecordingDialogDisplayer;
import com.im.ijc.io.export.ExportFixture;
import com.im.ijc.io.export.ExportWizardRun;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.openide.NotifyDescriptor;

class SaveLoadConfigPanelTest {

    /** Settings saved from one export's editor load into the next one's editor and model. */
    @Test
    void savedSettingsLoadIntoAFreshEditorAndItsModel() throws Exception {
        ExportFixture fx = new ExportFixture(new Object[]{"CCO", "ethanol", 46.07});
        // The name is given without an extension; the save adds ".xml", as the check on the saved
        // file below shows.
        File settings = new File(fx.projectDir, "my settings");
        ExportWizardRun run = new ExportWizardRun(fx.dataTreeNode());
        run.chooseFile(new File(fx.projectDir, "first.csv"), FileExtension.CSV);
        Component editor = run.settings();
        ((JTextField) control(editor, "Structure format")).setText("cxsmiles");
        ((JCheckBox) control(editor, "Write field names")).setSelected(false);
        // Two of the fixture's three columns are chosen, so Weight is left out of the export.
        chooseFields(editor, "Name", "Structure");
        panel(editor).save(settings);
        File saved = new File(fx.projectDir, "my settings.xml");
        assertTrue(saved.isFile());

        File csv = new File(fx.projectDir, "second.csv");
        ExportWizardRun next = new ExportWizardRun(fx.dataTreeNode());
        next.chooseFile(csv, FileExtension.CSV);
        Component fresh = next.settings();
        // Checked before loading, so the assertFalse after the load shows the loaded value and not
        // a default.
        assertTrue(((JCheckBox) control(fresh, "Write field names")).isSelected());
        panel(fresh).load(saved);
        assertEquals("cxsmiles", ((JTextField) control(fresh, "Structure format")).getText());
        assertFalse(((JCheckBox) control(fresh, "Write field names")).isSelected());
        // The expected order is structure then name, though the fields were chosen as Name then
        // Structure.
        assertEquals(List.of(fx.structure, fx.name), all(fresh, FieldSelectorPanel.class).get(0).getChosenFields());
        assertTrue(next.model.isConfigLoadedByUser());
        next.export();
        // Exactly one line: there is no header because field names are off, and only the two
        // chosen columns appear, so the fixture row gives "CCO,ethanol".
        assertEquals(List.of("CCO,ethanol"), Files.readAllLines(csv.toPath()));

        // settings of another file type are refused and leave the model's as they are
        ExportWizardRun excel = new ExportWizardRun(fx.dataTreeNode());
        excel.chooseFile(new File(fx.projectDir, "third.xlsx"), FileExtension.XLSX);
        Component excelEditor = excel.settings();
        ExportConfig before = excel.model.getExportConfig();
        // Count of dialogs recorded so far; used as an index, it picks the first dialog shown by
        // this load and skips any earlier ones.
        int shown = RecordingDialogDisplayer.SHOWN.size();
        panel(excelEditor).load(saved);
        // The same instance proves that the refused load did not replace the model's config.
        assertSame(before, excel.model.getExportConfig());
        EventQueue.invokeAndWait(() -> { }); // the message is shown on the event thread
        assertEquals(NotifyDescriptor.ERROR_MESSAGE,
                RecordingDialogDisplayer.SHOWN.get(shown).getMessageType());
    }

    /**
     * Takes the first save/load panel inside the editor; get(0) throws if the editor holds none.
     */
    private static SaveLoadConfigPanel panel(Component editor) {
        return all(editor, SaveLoadConfigPanel.class).get(0);
    }
}
