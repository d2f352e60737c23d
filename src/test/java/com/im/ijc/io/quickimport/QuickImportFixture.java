package com.im.ijc.io.quickimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.io.api.ExistingFieldModel;
import com.im.ijc.io.api.FieldImportModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

import org.openide.WizardDescriptor;

/**
 * An in-memory local schema with a structure entity (id, structure, a text and a number field) and
 * its data tree; the wizard opened on the entity as the action opens it, and clicked through by its
 * own descriptor as the user clicks.
 */
final class QuickImportFixture {

    static final String TEXT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";
    static final String FLOAT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField";

    final DFEntity entity;
    final DFDataTree dataTree;
    private final DFResultSet resultSet;
    QuickImportWizardIterator iterator;
    Wizard wizard;

    QuickImportFixture() {
        DFEnvironmentRW env = DFEnvironmentRO.DEV_NULL.createRW(null);
        entity = DFSchemas.createLocalSchema("Local").getEntities().getNewTypes().get(0).create(env).get(0);
        for (String[] field : new String[][]{{TEXT, "Name"}, {FLOAT, "Weight"}}) {
            DFNewType<DFField> nt = DIFUtilities.findAppropriateNewType(entity.getFields().getNewTypes(), false, field[0]);
            ((DFNewTypeWellKnownOptions.FieldOptions) nt.getOptions()).setNewDFItemName(field[1]);
            nt.create(env);
        }
        dataTree = DFDataTrees.createDataTree(entity, entity.getName(), env);
        DFViewsUtils.createViewForDataTree(dataTree, null, env);
        resultSet = entity.getSchema().getDataProvider().getDefaultResultSet(dataTree, true, DFEnvironmentRO.DEV_NULL);
    }

    /** Opens the wizard as the action does and chooses the file in its first step; waits until it is read. */
    QuickImportWizardPanel1 open(File file) throws Exception {
        iterator = new QuickImportWizardIterator();
        wizard = new Wizard(iterator);
        wizard.putProperty(Constants.PROP_ENTITY, entity);
        wizard.putProperty(Constants.PROP_IS_FOR_NEW_ENTITY, false);
        iterator.resetIndex();
        wizard.putProperty(Constants.PROP_STRUCTURE_FILE, file.getPath());
        onEdt(wizard::getMessage); // as the dialog does when shown: the wizard reads its first panel
        awaitValid();
        return (QuickImportWizardPanel1) iterator.current();
    }

    /** Clicks Next and waits for the next step. */
    void next() throws Exception {
        Object from = iterator.current();
        for (int i = 0; i < 200 && onEdt(iterator::current) == from; i++) {
            onEdt(() -> { wizard.doNextClick(); return null; });
            Thread.sleep(50);
        }
        assertNotSame(from, iterator.current(), () -> "stuck: " + wizard.getProperty(WizardDescriptor.PROP_ERROR_MESSAGE));
    }

    /** Goes on to the import, waits for it and clicks Finish; gives what the progress panel shows. */
    String finish() throws Exception {
        while (!(iterator.current() instanceof QuickImportWizardPanel3)) {
            next();
        }
        awaitValid();
        Container progress = (Container) wizard.getProperty(Constants.PROP_ENVIRONMENT_PROGRESS);
        onEdt(() -> { wizard.doFinishClick(); return null; });
        assertEquals(WizardDescriptor.FINISH_OPTION, wizard.getValue());
        return onEdt(() -> textOf(progress));
    }

    void awaitValid() throws Exception {
        for (int i = 0; !onEdt(() -> iterator.current().isValid()); i++) {
            assertTrue(i < 400, () -> "not valid: " + wizard.getProperty(WizardDescriptor.PROP_ERROR_MESSAGE));
            Thread.sleep(50);
        }
    }

    /** Each file column as "column>field" when mapped to a field, else "column>ACTION". */
    @SuppressWarnings("unchecked")
    List<String> mapping() {
        List<String> mapped = new ArrayList<>();
        for (FieldImportModel m : (Collection<FieldImportModel>) wizard.getProperty(Constants.PROP_FILE_FIELDS)) {
            mapped.add(m.getSourceName() + ">" + (m.getMappedField() == null ? m.getAction() : m.getMappedField().getField().getName()));
        }
        return mapped;
    }

    @SuppressWarnings("unchecked")
    FieldImportModel fileField(String name) {
        for (FieldImportModel m : (Collection<FieldImportModel>) wizard.getProperty(Constants.PROP_FILE_FIELDS)) {
            if (m.getSourceName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no column " + name);
    }

    @SuppressWarnings("unchecked")
    ExistingFieldModel dbField(String name) {
        for (ExistingFieldModel m : (Collection<ExistingFieldModel>) wizard.getProperty(Constants.PROP_DB_FIELDS)) {
            if (m.getField().getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Stores a row as the host does. */
    void insert(String name, double weight, String smiles) {
        Map<String, Object> row = new java.util.HashMap<>();
        row.put(field("Name").getId(), name);
        row.put(field("Weight").getId(), weight);
        row.put(field("Structure").getId(), smiles);
        DFEntityDataProviders.find(entity).insert(row, Map.of(), DFEnvironmentRO.DEV_NULL.createRW(null));
    }

    private DFField field(String name) {
        return (DFField) entity.getFields().findItemByName(name);
    }

    /** The rows the data tree's result set (a host's open view) holds, each as field name to value. */
    List<Map<String, Object>> rows() {
        DFResultSet.VertexState root = resultSet.getRootVertexState();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : root.getData(root.getIds(), DFEnvironmentRO.DEV_NULL).values()) {
            Map<String, Object> named = new TreeMap<>();
            for (DFField field : entity.getFields().getItems()) {
                named.put(field.getName(), row.get(field.getId()));
            }
            rows.add(named);
        }
        return rows;
    }

    /** Clicks the button or radio button of the current step that shows {@code text} (or has it as tool tip). */
    void click(String text) throws Exception {
        AbstractButton button = find((Container) iterator.current().getComponent(), AbstractButton.class, text);
        onEdt(() -> { button.doClick(); return null; });
    }

    /** Selects the values in the mapping step's list of the entity's fields or of the file's columns. */
    void select(boolean entityList, Object... values) throws Exception {
        Class<?> model = entityList ? QuickImportVisualPanel2.DBViewModel.class : QuickImportVisualPanel2.FileViewModel.class;
        JList<?> list = find((Container) iterator.current().getComponent(), JList.class, model);
        int[] indices = java.util.Arrays.stream(values).mapToInt(((DefaultListModel<?>) list.getModel())::indexOf).toArray();
        onEdt(() -> { list.setSelectedIndices(indices); return null; });
    }

    /** The component of the type that shows the text or has a model of the class. */
    private static <T extends Component> T find(Container parent, Class<T> type, Object key) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (c instanceof AbstractButton b ? b.getText().equals(key) || key.equals(b.getToolTipText())
                    : ((Class<?>) key).isInstance(((JList<?>) c).getModel()))) {
                return type.cast(c);
            }
            T found = c instanceof Container k ? find(k, type, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String textOf(Container parent) {
        StringBuilder text = new StringBuilder();
        for (Component c : parent.getComponents()) {
            text.append(c instanceof JTextComponent t ? t.getText() : c instanceof Container k ? textOf(k) : "");
        }
        return text.toString();
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return result.get(0);
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        java.nio.file.Files.writeString(file.toPath(), text);
        return file;
    }
}
