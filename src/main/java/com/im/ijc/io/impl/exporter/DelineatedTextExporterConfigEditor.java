/*
 * Swing panel for delimited-text export options: structure format string, a field-names-as-header
 * flag, the charset, and the fields to export. The constructor builds the components, hands the
 * save/load panel the model and this editor, then fills the controls from the model's current
 * config through updateEditor. configure does the reverse and writes the controls back into the
 * model's config, delegating the field list to the base class's setFields. Because updateEditor
 * calls getPreselectedFields, the constructor's call gets the default fields and any later call
 * gets the config's fields.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.export.api.config.DelineatedTextConfig;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.StructureExportFormat;

import java.util.Collection;

public final class DelineatedTextExporterConfigEditor extends AbstractConfigEditor implements ExportConfigEditor {

  /**
   * initComponents must run first, because both following calls dereference components it assigns
   * and would otherwise hit null fields.
   */
  public DelineatedTextExporterConfigEditor(ExportModel exportModel) {
    super(exportModel);
    initComponents();
    initLoadSavePanel();
    updateEditor(exportModel.getExportConfig());
  }
  
  private void initLoadSavePanel() {
    this.saveLoadConfigPanel.setExportModel(exportModel);
    this.saveLoadConfigPanel.setEditor(this);
  }

  @Override
  void updateEditor(ExportConfig newConfig) {
    // Assumes the model holds a DelineatedTextConfig; any other config type makes this cast throw
    // ClassCastException.
    DelineatedTextConfig config = (DelineatedTextConfig) newConfig;

    String structureFormat;
    // When only mol export is allowed, a config format starting with "mol" is kept and anything
    // else becomes "mol". For example, "smiles" shows as "mol".
    if (StructureExportFormat.isExportMolOnly()) {
      String defaultStructureFormat = config.getStructureFormat();
      structureFormat = defaultStructureFormat.startsWith("mol") ? defaultStructureFormat : "mol";
    } else {
      structureFormat = config.getStructureFormat();
    }
    formatTF.setText(structureFormat);
    
    fieldSelectorPanel1.setIgnoreStructure(filterStructures());
    // With this panel, the first call (from the constructor) returns default fields and later
    // calls return the config's exported fields.
    Collection<? extends DFField> selectedFields = getPreselectedFields();
    DFField[] selectedFieldsArr = selectedFields.toArray(new DFField[selectedFields.size()]);
    
    DFDataTree dataTree = exportModel.getDataSource().getDataTree();
    // Without a data tree the selector gets a flat array of the data source's exported fields.
    // With one, it gets the tree from the root vertex, and the edge filter lets every edge
    // through.
    if (dataTree == null) {
      Collection<? extends DFField> allFields = exportModel.getDataSource().getExportedFields();
      DFField[] allFieldsArr = allFields.toArray(new DFField[allFields.size()]);
      fieldSelectorPanel1.setData(allFieldsArr, selectedFieldsArr);
    } else {
      fieldSelectorPanel1.setData(dataTree.getRootVertex(), selectedFieldsArr, AbstractConfigEditor.getEdgeFilter());
    }
    
    // A null charset leaves the chooser's current selection unchanged.
    if (config.getCharset() != null) {
      charsetChooser.setSelectedItem(config.getCharset());
    }
    headersCB.setSelected(config.isIncludeFieldNamesAsHeader());
  }

  /**
   * Writes the control values into the config object fetched from the model. Empty format text
   * leaves the stored structure format as it was. The field list goes through setFields, and the
   * charset and header flag are then set on the config fetched here.
   */
  public void configure() {
    DelineatedTextConfig config = (DelineatedTextConfig) exportModel.getExportConfig();
    
    String text = formatTF.getText();
    if (text.length() > 0) {
      config.setStructureFormat(text);
    }
    setFields(fieldSelectorPanel1.getChosenFields());
    config.setCharset(charsetChooser.getSelectedCharacterset());
    config.setIncludeFieldNamesAsHeader(headersCB.isSelected());
  }
  
  /**
   * Returns the raw text field contents, which may be empty and may differ from the format stored
   * in the config until configure runs.
   */
  public String getStructureFormat() {
    return formatTF.getText();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Component instances are created before any property or layout call below refers to them.
    optionsPanel = new javax.swing.JPanel();
    strucutreFormatL = new javax.swing.JLabel();
    formatTF = new javax.swing.JTextField();
    headersL = new javax.swing.JLabel();
    headersCB = new javax.swing.JCheckBox();
    charsetL = new javax.swing.JLabel();
    charsetChooser = new com.im.ijc.io.ui.CharsetChooser();
    fieldSelectorPanel1 = new com.im.ijc.core.api.ui.FieldSelectorPanel();
    saveLoadConfigPanel = new SaveLoadConfigPanel();

    // The panel uses a border layout: options on top, the field selector in the center taking the
    // remaining space, and the save/load panel at the bottom.
    setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setPreferredSize(new java.awt.Dimension(350, 200));
    setLayout(new java.awt.BorderLayout());

    // Only the 90-pixel height matters here, because the border layout stretches a NORTH component
    // to the full width.
    optionsPanel.setPreferredSize(new java.awt.Dimension(0, 90));

    strucutreFormatL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    strucutreFormatL.setLabelFor(formatTF);
    strucutreFormatL.setText(org.openide.util.NbBundle.getMessage(DelineatedTextExporterConfigEditor.class, "LBL_formatString")); // NOI18N
    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/im/ijc/io/impl/exporter/Bundle");
    strucutreFormatL.setToolTipText(bundle.getString("DESC_formatString")); // NOI18N

    formatTF.setColumns(8);

    headersL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    headersL.setLabelFor(headersCB);
    org.openide.awt.Mnemonics.setLocalizedText(headersL, org.openide.util.NbBundle.getMessage(DelineatedTextExporterConfigEditor.class, "LBL_headers")); // NOI18N
    headersL.setToolTipText(bundle.getString("DESC_headers")); // NOI18N

    headersCB.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    headersCB.setMargin(new java.awt.Insets(0, 0, 0, 0));

    charsetL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    charsetL.setLabelFor(charsetChooser);
    charsetL.setText(bundle.getString("LBL_charset")); // NOI18N
    charsetL.setToolTipText(bundle.getString("DESC_charset")); // NOI18N

    charsetChooser.setFont(new java.awt.Font("Dialog", 0, 12));

    // Two columns: labels first, then the matching controls at a fixed preferred width of 131,
    // followed by a 215-pixel trailing gap.
    javax.swing.GroupLayout optionsPanelLayout = new javax.swing.GroupLayout(optionsPanel);
    optionsPanel.setLayout(optionsPanelLayout);
    optionsPanelLayout.setHorizontalGroup(
      optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(optionsPanelLayout.createSequentialGroup()
        .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(strucutreFormatL, javax.swing.GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
          .addComponent(headersL, javax.swing.GroupLayout.PREFERRED_SIZE, 122, Short.MAX_VALUE)
          .addComponent(charsetL)
          )
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(headersCB)
          .addComponent(formatTF, javax.swing.GroupLayout.PREFERRED_SIZE, 131, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(charsetChooser, javax.swing.GroupLayout.PREFERRED_SIZE, 131, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addGap(215, 215, 215))
    );
    // Three baseline-aligned rows (format, headers, charset), with a stretchable gap before the
    // charset row and 25 pixels below it.
    optionsPanelLayout.setVerticalGroup(
      optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, optionsPanelLayout.createSequentialGroup()
        .addGap(7, 7, 7)
        .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(formatTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(strucutreFormatL))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(headersCB)
          .addComponent(headersL))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(charsetL, javax.swing.GroupLayout.PREFERRED_SIZE, 15, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(charsetChooser, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addGap(25, 25, 25))
    );

    add(optionsPanel, java.awt.BorderLayout.NORTH);

    fieldSelectorPanel1.setPreferredSize(new java.awt.Dimension(440, 200));
    add(fieldSelectorPanel1, java.awt.BorderLayout.CENTER);
    add(saveLoadConfigPanel, java.awt.BorderLayout.PAGE_END);
  }// </editor-fold>//GEN-END:initComponents

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private com.im.ijc.io.ui.CharsetChooser charsetChooser;
  private javax.swing.JLabel charsetL;
  /**
   * Holds the field choice. It is filled by updateEditor and read by configure through
   * getChosenFields.
   */
  private com.im.ijc.core.api.ui.FieldSelectorPanel fieldSelectorPanel1;
  private javax.swing.JTextField formatTF;
  private javax.swing.JCheckBox headersCB;
  private javax.swing.JLabel headersL;
  private javax.swing.JPanel optionsPanel;
  /**
   * Bound to the model and to this editor by initLoadSavePanel after construction.
   */
  private SaveLoadConfigPanel saveLoadConfigPanel;
  private javax.swing.JLabel strucutreFormatL;
  // End of variables declaration//GEN-END:variables
}
