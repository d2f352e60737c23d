package com.im.ijc.io.export;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;
import chemaxon.ijc.export.api.PlainExportDataSource;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.FileExtension;
import com.im.commons.Pair;
import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;

/**
 * One run of the export wizard on the given nodes, joined as {@link ExportToFileAction} joins it;
 * the user's steps are its methods. Tests cannot show dialogs, so the panels are driven directly.
 */
public final class ExportWizardRun {

    public final ExportModel model;
    private final ExportToFileWizardIterator iterator = new ExportToFileWizardIterator();
    private final Wizard wizard = new Wizard(iterator);
    private final ExportToFileWizardPanel1 panel1 = (ExportToFileWizardPanel1) iterator.current();

    public ExportWizardRun(Node... nodes) {
        ExportToFileAction action = SystemAction.get(ExportToFileAction.class);
        assertTrue(action.enable(nodes), "export action enabled");
        // what the action's doPerformAction does before it shows the wizard
        PlainExportDataSource dataSource = ExportActionUtils.getDataSource(nodes);
        Pair<Set<IJCWidget>, Set<DFField>> widgetsAndFields = ExportActionUtils.getAllWidgetsAndDefaultFields(nodes);
        model = new ExportModel(dataSource);
        model.setTableFormat(new ExportTableFormatImpl(widgetsAndFields.first));
        model.setDefaultFields(widgetsAndFields.second);
        wizard.putProperty(ExportToFileWizardIterator.PROP_EXPORT_MODEL, model);
        wizard.putProperty(ExportToFileWizardIterator.PROP_ACTION, action);
    }

    /** The filters step 1's file chooser offers. */
    List<String> chooserFilters() throws ReflectiveOperationException {
        var getFileChooser = ExportToFileWizardPanel1.class.getDeclaredMethod("getFileChooser");
        getFileChooser.setAccessible(true);
        panel1.readSettings(wizard);
        List<String> result = new ArrayList<>();
        for (FileFilter filter : ((JFileChooser) getFileChooser.invoke(panel1)).getChoosableFileFilters()) {
            result.add(filter.getDescription());
        }
        return result;
    }

    /**
     * Step 1: the file and format picked in the file chooser (which leaves them in the panel's
     * last choice, as for a second export of the same data), then Next.
     */
    public void chooseFile(File file, FileExtension format) throws Exception {
        ExportConfig config = null;
        for (ExportConfig[] configs : model.getFileExporters().values()) {
            for (ExportConfig c : configs) {
                if (c.getExtension() == format) {
                    config = c;
                }
            }
        }
        setLastChoice("lastSelectedFile", file);
        setLastChoice("lastSelectedExportConfig", config);
        setLastChoice("lastDataTreeId", model.getDataTreeId());
        setLastChoice("lastEntityId", model.getEntityId());
        panel1.readSettings(wizard);
        next();
    }

    private static void setLastChoice(String name, Object value) throws ReflectiveOperationException {
        Field field = ExportToFileWizardPanel1.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Next on the current step. */
    public void next() throws Exception {
        ((ExportToFileWizardPanelAdapter) iterator.current()).validate();
        iterator.current().storeSettings(wizard);
        iterator.nextPanel();
    }

    /** Step 2: the format's settings editor. */
    public Component settings() {
        iterator.current().readSettings(wizard);
        return all(iterator.current().getComponent(), Component.class).stream()
                .filter(c -> c instanceof ExportConfigEditor).findFirst().orElseThrow();
    }

    /** Step 3: runs the export and waits until it has finished; then the wizard closes. */
    public void export() throws Exception {
        next();
        iterator.current().readSettings(wizard);
        long deadline = System.currentTimeMillis() + 60_000;
        while (model.isExportRunning()) {
            if (System.currentTimeMillis() > deadline) {
                fail("export still running");
            }
            Thread.sleep(20);
        }
        iterator.uninitialize(wizard);
    }

    /** The control of an editor that the label starting with the text is for. */
    public static Component control(Component editor, String label) {
        for (JLabel l : all(editor, JLabel.class)) {
            if (l.getText() != null && l.getText().startsWith(label)) {
                return l.getLabelFor();
            }
        }
        throw new AssertionError("no label " + label);
    }

    /** Ticks the fields of the names in the editor's field selector, and only those. */
    public static void chooseFields(Component editor, String... names) {
        JTable table = all(all(editor, FieldSelectorPanel.class).get(0), JTable.class).get(0);
        for (int row = 0; row < table.getRowCount(); row++) {
            String label = (String) table.getValueAt(row, 1);
            table.setValueAt(Arrays.asList(names).contains(label.substring(label.lastIndexOf('.') + 1)), row, 0);
        }
    }

    /** The components of the type in the tree below the root, depth first. */
    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                result.addAll(all(child, type));
            }
        }
        return result;
    }
}
