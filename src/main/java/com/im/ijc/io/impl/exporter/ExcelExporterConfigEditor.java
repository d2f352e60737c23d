/*
 * Swing panel that loads an Excel export configuration into its controls and writes the edited
 * values back into the model's config object. The constructor builds the widgets and decides
 * whether the repeat-rows option is shown. It then wires the save/load panel and fills every
 * control from the model's current config through updateEditor. configure later reads the controls
 * back into that same ExcelConfig. Whichever structure format is selected in the combo decides,
 * via imageFormatCBActionPerformed, which size and text-format fields are visible, and configure
 * still reads the hidden ones.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.export.api.config.ExcelConfig;
import com.chemaxon.ijc.export.api.config.ExcelStructureFormat;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.ijc.core.api.ui.FieldSelectorPanel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ExcelExporterConfigEditor extends AbstractConfigEditor implements ExportConfigEditor {

    /**
     * Used only to log width or height text that cannot be parsed as an int.
     */
    private static final Logger LOG = Logger.getLogger(ExcelExporterConfigEditor.class.getName());
    
    /**
     * All widgets are created in initComponents, so every other method assumes it has already run
     * and these fields are non-null.
     */
    private FieldSelectorPanel fieldSelectorPanel1;
    private JLabel formatLabel;
    private JTextField formatTF;
    private JLabel heightL;
    private JTextField heightTF;
    private JComboBox imageFormatCB;
    private JLabel imageFormatL;
    private JPanel optionsPanel;
    private JCheckBox repeatRowsCB;
    private JLabel repeatRowsLabel;
    private SaveLoadConfigPanel saveLoadConfigPanel;
    private JLabel widthL;
    private JTextField widthTF;

    /**
     * The order matters: the widgets must exist before initRepeatRows and initLoadSavePanel touch
     * them, and updateEditor runs last so the controls start out showing the model's current
     * config.
     */
    public ExcelExporterConfigEditor(ExportModel exportModel) {
        super(exportModel);
        initComponents();
        initRepeatRows();
        initLoadSavePanel();
        updateEditor(exportModel.getExportConfig());
        // Typed characters that are not digits are consumed, so letters, signs and spaces never
        // reach the size fields. Pasted text does not go through keyTyped, so configure still has
        // to guard the parse.
        KeyListener digitListener = new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (!Character.isDigit(e.getKeyChar())) {
                    e.consume();
                }
            }
        };
        // The listener keeps no state, so one instance serves both size fields.
        widthTF.addKeyListener(digitListener);
        heightTF.addKeyListener(digitListener);
    }


    /**
     * Hands the shared export model and this editor to the save/load panel.
     */
    private void initLoadSavePanel() {
        saveLoadConfigPanel.setExportModel(exportModel);
        saveLoadConfigPanel.setEditor(this);
    }

    /**
     * Refills every control from the given config; a config that is not an ExcelConfig fails the
     * cast with ClassCastException.
     */
    @Override
    void updateEditor(ExportConfig newConfig) {
        ExcelConfig config = (ExcelConfig) newConfig;
        Collection<? extends DFField> selectedFields = getPreselectedFields();
        DFField[] selectedFieldsArr = selectedFields.toArray(new DFField[selectedFields.size()]);
        DFDataTree dataTree = exportModel.getDataSource().getDataTree();
        // Without a data tree the selector gets a flat array of the exported fields. With one, it
        // gets the tree from the root vertex, limited by getEdgeFilter, with the same preselected
        // fields in both cases.
        if (dataTree == null) {
            Collection<? extends DFField> allFields = exportModel.getDataSource().getExportedFields();
            DFField[] allFieldsArr = allFields.toArray(new DFField[allFields.size()]);
            fieldSelectorPanel1.setData(allFieldsArr, selectedFieldsArr);
        } else {
            fieldSelectorPanel1.setData(dataTree.getRootVertex(), selectedFieldsArr, getEdgeFilter());
        }
        // When filtering is on, only formats whose isImage is true are offered. A stored format
        // missing from that list cannot be selected, because a non-editable JComboBox ignores
        // items absent from its model, so the first listed format stays selected.
        ExcelStructureFormat[] allFormats = ExcelStructureFormat.values();
        if (filterStructures()) {
            List<ExcelStructureFormat> imageFormats = Lists.newArrayList();
            for (ExcelStructureFormat format : allFormats) {
                if (format.isImage()) {
                    imageFormats.add(format);                    
                }                
            }
            imageFormatCB.setModel(new DefaultComboBoxModel(imageFormats.toArray()));
        }
        else {
            imageFormatCB.setModel(new DefaultComboBoxModel(allFormats));
        }        
        // A null stored format keeps whatever the new combo model selected by default, which is
        // its first item when the list is non-empty.
        if (config.getStructureFormat() != null) {
            imageFormatCB.setSelectedItem(config.getStructureFormat());
        }
        // setModel does not fire an action event, so the handler is called directly to match field
        // visibility to the current selection; the handler never reads its event, so null is fine.
        imageFormatCBActionPerformed(null);
        widthTF.setText(String.valueOf(config.getStructureSizeWidth()));
        heightTF.setText(String.valueOf(config.getStructureSizeHeight()));
        formatTF.setText(config.getStructureTextFormat());
        repeatRowsCB.setSelected(config.isRepeatRows());
    }

    /**
     * Writes the controls into the model's existing ExcelConfig in place and hands the chosen
     * fields to setFields.
     */
    public void configure() {
        ExcelConfig config = (ExcelConfig) exportModel.getExportConfig();
        setFields(fieldSelectorPanel1.getChosenFields());
        // Repeat rows is stored only when the checkbox is visible. A hidden checkbox, which
        // initComponents leaves selected, therefore always stores false.
        config.setRepeatRows(repeatRowsCB.isSelected() && repeatRowsCB.isVisible());
        ExcelStructureFormat format = (ExcelStructureFormat) imageFormatCB.getSelectedItem();
        config.setStructureFormat(format);
        // Empty text, or a digit string beyond the int range such as 99999999999, throws
        // NumberFormatException. The setter is then skipped, the config keeps its previous value
        // and the failure is only logged at INFO.
        try {
            config.setStructureSizeWidth(Integer.parseInt(widthTF.getText()));
        } catch (NumberFormatException e) {
            LOG.log(Level.INFO, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "MSG_CannotParseNumber", widthTF.getText()), e);
        }
        try {
            config.setStructureSizeHeight(Integer.parseInt(heightTF.getText()));
        } catch (NumberFormatException e) {
            LOG.log(Level.INFO, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "MSG_CannotParseNumber", heightTF.getText()), e);
        }
        // Saved even when the text field is hidden for JC4XL.
        config.setStructureTextFormat(formatTF.getText());
    }

    /**
     * Either the superclass rule or the global mol-only flag is enough to restrict the combo to
     * image formats.
     */
    @Override
    boolean filterStructures() {
        return super.filterStructures() || StructureExportFormat.isExportMolOnly();
    }

    /**
     * Repeat rows is hidden when there is no data tree, or when no relationship anywhere under the
     * root is to-many. Otherwise the label is filled in with the root entity's name.
     */
    private void initRepeatRows() {
        DFDataTree dataTree = exportModel.getDataSource().getDataTree();
        boolean hideRepeatRows;
        if (dataTree == null) {
            hideRepeatRows = true;
        } else {
            hideRepeatRows = isHideRepeatRows(dataTree.getRootVertex());
        }
        repeatRowsLabel.setVisible(!hideRepeatRows);
        repeatRowsCB.setVisible(!hideRepeatRows);
        if (!hideRepeatRows) {
            // dataTree is non-null here, because a null tree always sets hideRepeatRows to true.
            String name = dataTree.getRootVertex().getEntity().getName();
            repeatRowsLabel.setText(org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "LBL_repeatRows", name));  //NOI18N
        }
    }

    /**
     * Depth-first walk that returns true only if no edge anywhere below the vertex is one-to-many
     * or many-to-many; a vertex with no edges returns true. For example, with root to A
     * many-to-one and A to B one-to-many, the recursion into A returns false and the root call
     * returns false.
     */
    private static boolean isHideRepeatRows(final DFDataTree.Vertex vertex) {
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFRelationship.Type rType = edge.getRelationshipDir().getType();
            // any to-many relationship in the hierarchy means rows can repeat
            if (rType == DFRelationship.Type.ONE_TO_MANY || rType == DFRelationship.Type.MANY_TO_MANY) {                
                return false;
            }
            // A to-many edge found deeper down ends the walk at once and propagates false up
            // through every level.
            if (!isHideRepeatRows(edge.getDestination())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the widgets and lays them out with GroupLayout: a labels column, then a controls
     * column, with the field selector and save/load panel below.
     */
    private void initComponents() {

        optionsPanel = new javax.swing.JPanel();
        repeatRowsLabel = new javax.swing.JLabel();
        repeatRowsCB = new javax.swing.JCheckBox();
        imageFormatL = new javax.swing.JLabel();
        imageFormatCB = new javax.swing.JComboBox();
        widthL = new javax.swing.JLabel();
        widthTF = new javax.swing.JTextField();
        heightL = new javax.swing.JLabel();
        heightTF = new javax.swing.JTextField();
        formatLabel = new javax.swing.JLabel();
        formatTF = new javax.swing.JTextField();
        fieldSelectorPanel1 = new com.im.ijc.core.api.ui.FieldSelectorPanel();
        saveLoadConfigPanel = new SaveLoadConfigPanel();

        optionsPanel.setPreferredSize(new java.awt.Dimension(0, 90));

        javax.swing.GroupLayout optionsPanelLayout = new javax.swing.GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 606, Short.MAX_VALUE)
        );
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 90, Short.MAX_VALUE)
        );

        setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setPreferredSize(new java.awt.Dimension(533, 399));

        repeatRowsLabel.setLabelFor(repeatRowsCB);

        // This default matters only while the checkbox is hidden, since updateEditor overwrites it
        // from the config.
        repeatRowsCB.setSelected(true);
        repeatRowsCB.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));

        imageFormatL.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        imageFormatL.setLabelFor(imageFormatCB);
        org.openide.awt.Mnemonics.setLocalizedText(imageFormatL, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "TXT_ExcelExporter_Format")); // NOI18N
        imageFormatL.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // Draws the combo one point smaller than its default font.
        imageFormatCB.setFont(imageFormatCB.getFont().deriveFont(imageFormatCB.getFont().getSize()-1f));
        // Every selection change in the combo reruns the visibility and label logic.
        imageFormatCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                imageFormatCBActionPerformed(evt);
            }
        });

        widthL.setLabelFor(widthTF);
        org.openide.awt.Mnemonics.setLocalizedText(widthL, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "TXT_ExcelExporter_Width")); // NOI18N

        heightL.setLabelFor(heightTF);
        org.openide.awt.Mnemonics.setLocalizedText(heightL, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "TXT_ExcelExporter_Height")); // NOI18N

        formatLabel.setLabelFor(formatTF);
        org.openide.awt.Mnemonics.setLocalizedText(formatLabel, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, "ExcelExporterConfigEditor.formatLabel.text")); // NOI18N

        // With zero minimum and preferred sizes, the selector's size comes from the layout
        // entries, such as the 258 preferred height in the vertical group.
        fieldSelectorPanel1.setMinimumSize(new java.awt.Dimension(0, 0));
        fieldSelectorPanel1.setPreferredSize(new java.awt.Dimension(0, 0));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The width and height fields share one row, each stretching from a preferred width of
        // about 170, while the format combo and text field span the whole controls column.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(imageFormatL)
                    .addComponent(formatLabel)
                    .addComponent(widthL))
                .addGap(38, 38, 38)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(imageFormatCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(widthTF, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(heightL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(heightTF, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE))
                    .addComponent(formatTF, javax.swing.GroupLayout.Alignment.TRAILING)))
            .addComponent(fieldSelectorPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(repeatRowsLabel)
                        .addGap(10, 10, 10)
                        .addComponent(repeatRowsCB))
                    .addComponent(saveLoadConfigPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Rows run top to bottom: repeat rows, format, size, text format, then the field selector,
        // which absorbs extra height, and finally the save/load panel with no gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(repeatRowsLabel)
                    .addComponent(repeatRowsCB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(imageFormatCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(imageFormatL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(widthL)
                    .addComponent(widthTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(heightL)
                    .addComponent(heightTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(formatLabel)
                    .addComponent(formatTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fieldSelectorPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(saveLoadConfigPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }                             

    /**
     * Chooses which fields show for the selected format. JC4XL shows width and height and hides
     * the text-format field. An image format shows all three and relabels the text field. Any
     * other format, or a null selection, shows only the text field.
     */
    private void imageFormatCBActionPerformed(java.awt.event.ActionEvent evt) {                                              
        ExcelStructureFormat format = (ExcelStructureFormat) imageFormatCB.getSelectedItem();
        boolean isImage = format == null ? false : format.isImage();
        boolean isJC4XL = format == ExcelStructureFormat.JC4XL;
        // The label key is chosen before the visibility changes, so the text field carries the
        // image wording whenever width and height are also shown for an image format.
        String labelKey = isImage ? "ExcelExporterConfigEditor.formatLabel.textForImageFormats" : "ExcelExporterConfigEditor.formatLabel.text";
        org.openide.awt.Mnemonics.setLocalizedText(formatLabel, org.openide.util.NbBundle.getMessage(ExcelExporterConfigEditor.class, labelKey)); // NOI18N
        formatLabel.setVisible(!isJC4XL);
        formatTF.setVisible(!isJC4XL);
        heightL.setVisible(isImage || isJC4XL);
        heightTF.setVisible(isImage || isJC4XL);
        widthL.setVisible(isImage || isJC4XL);
        widthTF.setVisible(isImage || isJC4XL);
    }                                             

}
