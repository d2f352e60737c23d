/*
 * Swing panel that edits a structure file export configuration: the format the structures are
 * written in and the fields to write, which the structure file holds as data items of each
 * structure. The constructor builds the widgets, wires the save/load panel and fills the controls
 * from the model's current config; configure writes them back into that MarvinConfig.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.MarvinConfig;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.ijc.core.api.ui.FieldSelectorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.util.NbBundle;

public final class MarvinExporterConfigEditor extends AbstractConfigEditor implements ExportConfigEditor {

    /** Formats offered in the combo; any other format with its options can be typed. */
    private static final String[] FORMATS = {"sdf", "sdf:V3", "smiles", "cxsmiles", "mrv"};

    private JComboBox<String> formatCB;
    private FieldSelectorPanel fieldSelectorPanel;
    private SaveLoadConfigPanel saveLoadConfigPanel;

    public MarvinExporterConfigEditor(ExportModel exportModel) {
        super(exportModel);
        initComponents();
        initLoadSavePanel();
        updateEditor(exportModel.getExportConfig());
    }

    private void initLoadSavePanel() {
        saveLoadConfigPanel.setExportModel(exportModel);
        saveLoadConfigPanel.setEditor(this);
    }

    @Override
    void updateEditor(ExportConfig newConfig) {
        MarvinConfig config = (MarvinConfig) newConfig;

        String structureFormat = config.getStructureFormat();
        if (StructureExportFormat.isExportMolOnly() && !structureFormat.startsWith("sdf")
                && !structureFormat.startsWith("mol")) {
            structureFormat = "sdf";
        }
        formatCB.setSelectedItem(structureFormat);

        fieldSelectorPanel.setIgnoreStructure(filterStructures());
        Collection<? extends DFField> selectedFields = getPreselectedFields();
        DFField[] selectedFieldsArr = selectedFields.toArray(new DFField[selectedFields.size()]);

        DFDataTree dataTree = exportModel.getDataSource().getDataTree();
        if (dataTree == null) {
            Collection<? extends DFField> allFields = exportModel.getDataSource().getExportedFields();
            DFField[] allFieldsArr = allFields.toArray(new DFField[allFields.size()]);
            fieldSelectorPanel.setData(allFieldsArr, selectedFieldsArr);
        } else {
            fieldSelectorPanel.setData(dataTree.getRootVertex(), selectedFieldsArr, getEdgeFilter());
        }
    }

    public void configure() {
        MarvinConfig config = (MarvinConfig) exportModel.getExportConfig();

        // a typed format is in the editor until the combo takes it over
        Object format = formatCB.isEditable() ? formatCB.getEditor().getItem() : formatCB.getSelectedItem();
        String text = format == null ? "" : format.toString().trim();
        if (text.length() > 0) {
            config.setStructureFormat(text);
        }
        setFields(fieldSelectorPanel.getChosenFields());
    }

    private void initComponents() {
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel formatL = new JLabel();
        formatCB = new JComboBox<>(FORMATS);
        fieldSelectorPanel = new FieldSelectorPanel();
        saveLoadConfigPanel = new SaveLoadConfigPanel();

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout());

        formatL.setLabelFor(formatCB);
        formatL.setText(NbBundle.getMessage(MarvinExporterConfigEditor.class, "LBL_formatString")); // NOI18N
        formatL.setToolTipText(NbBundle.getMessage(MarvinExporterConfigEditor.class, "DESC_formatString")); // NOI18N
        // mol-only exports keep to SD files
        formatCB.setEditable(!StructureExportFormat.isExportMolOnly());
        formatCB.setPrototypeDisplayValue("cxsmiles:options");
        optionsPanel.add(formatL);
        optionsPanel.add(formatCB);

        fieldSelectorPanel.setPreferredSize(new java.awt.Dimension(440, 200));

        add(optionsPanel, BorderLayout.NORTH);
        add(fieldSelectorPanel, BorderLayout.CENTER);
        add(saveLoadConfigPanel, BorderLayout.PAGE_END);
    }
}
