/*
 * Swing form that edits a single-field export configuration. It lists the data source's
 * structure-type fields in a combo box, shows the configuration's parameter string as the caption
 * of the format text field, and embeds a panel for saving and loading configurations. The
 * constructor builds the widgets, wires up the save/load panel and then fills the widgets from the
 * model's current configuration, in that order. When configure is called, it writes the selected
 * field and the typed format text back into the model's SingleFieldConfig, replacing any fields
 * that were exported before.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.SingleFieldConfig;
import com.im.df.api.ddl.DFField;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

public final class SingleFieldExporterConfigEditor extends AbstractConfigEditor implements ExportConfigEditor {

  /**
   * Holds DFField items; configure casts the selected item back to DFField.
   */
  private JComboBox fieldCombo;
  private JLabel fieldL;
  private JLabel formatInstructions;
  private JLabel formatL;
  private JTextField formatTF;
  private JTextPane jTextPane1;
  private SaveLoadConfigPanel saveLoadConfigPanel;

  /**
   * Creates new from ExportModel
   */
  public SingleFieldExporterConfigEditor(ExportModel exportModel) {
    super(exportModel);
    // The widgets must exist before the next two calls, which dereference saveLoadConfigPanel,
    // fieldCombo and formatL.
    initComponents();
    initLoadSavePanel();
    updateEditor(exportModel.getExportConfig());
  }

  /**
   * Gives the save/load panel the export model and this editor so that both act on the same
   * configuration.
   */
  private void initLoadSavePanel() {
    saveLoadConfigPanel.setExportModel(exportModel);
    saveLoadConfigPanel.setEditor(this);
  }

  @Override
  void updateEditor(ExportConfig newConfig) {
    // The cast requires that the model carries a SingleFieldConfig; any other config type fails
    // here with ClassCastException.
    final SingleFieldConfig config = (SingleFieldConfig) newConfig;
    // The combo model is rebuilt on every call. A new DefaultComboBoxModel selects the first
    // field, or nothing when no field exists, so any earlier selection is lost.
    setFields(exportModel.getDataSource().findFieldsOfType(AbstractConfigEditor.getStructureTypes()));
    setFormatString(config.getParamString());
  }

  public void configure() {
    // The model's config is cast the same way as in updateEditor, so it must be a
    // SingleFieldConfig.
    final SingleFieldConfig config = (SingleFieldConfig) exportModel.getExportConfig();
    String text = formatTF.getText();
    String options = null;
    // An empty text field is passed on as null options rather than an empty string; any non-empty
    // text is passed unchanged.
    if (text.length() > 0) {
      options = text;
    }
    // Clearing first makes the named field the only exported one.
    config.clearExportedFields();
    // A field must be selected here. It is turned into a reference by its entity id and its own
    // id.
    final DFField field = (DFField) fieldCombo.getSelectedItem();
    config.setNamedField(new FieldReference(field.getEntity().getId(), field.getId()), options);
  }

  private void setFields(DFField[] fields) {
    final DefaultComboBoxModel model = new DefaultComboBoxModel(fields);
    fieldCombo.setModel(model);
  }

  private void setFormatString(final String formatString) {
    // The parameter string becomes the caption of the format text field, followed by a colon.
    formatL.setText(formatString + ":");
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    fieldL = new JLabel();
    fieldCombo = new JComboBox();
    formatInstructions = new JLabel();
    formatL = new JLabel();
    formatTF = new JTextField();
    jTextPane1 = new JTextPane();
    saveLoadConfigPanel = new SaveLoadConfigPanel();

    // Leaves a 10-pixel empty margin on every side.
    setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

    fieldL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    fieldL.setLabelFor(fieldCombo);
    fieldL.setText(org.openide.util.NbBundle.getMessage(SingleFieldExporterConfigEditor.class, "LBL_selectField")); // NOI18N

    fieldCombo.setRenderer(new DFObjectListCellRenderer());

    formatInstructions.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    formatInstructions.setLabelFor(formatTF);
    formatInstructions.setText(org.openide.util.NbBundle.getMessage(SingleFieldExporterConfigEditor.class, "LBL_formatString")); // NOI18N
   // The tooltip text is read straight from the package resource bundle rather than through
   // NbBundle.
   ResourceBundle bundle = ResourceBundle.getBundle(
      "com/im/ijc/io/impl/exporter/Bundle"); // NOI18N
    formatInstructions.setToolTipText(bundle.getString("DESC_formatString")); // NOI18N

    formatL.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    formatL.setText(org.openide.util.NbBundle.getMessage(SingleFieldExporterConfigEditor.class, "LBL_SingleFieldExportConfig_formatL")); // NOI18N

    formatTF.setColumns(12);

    jTextPane1.setEditable(false);
    // The note is one point smaller than the default font, read-only and non-opaque, so it shows
    // as a note over the panel's background.
    jTextPane1.setFont(jTextPane1.getFont().deriveFont(jTextPane1.getFont().getSize() - 1f));
    jTextPane1.setText(org.openide.util.NbBundle.getMessage(SingleFieldExporterConfigEditor.class, "MSG_optionsUrl")); // NOI18N
    jTextPane1.setOpaque(false);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // Horizontally, the two labels share a right-aligned column beside a column holding the combo
    // and the text field. The instructions label spans above them with a fixed 258-pixel trailing
    // gap, the text pane spans the full width, and the save/load panel keeps its preferred width.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
          .addComponent(formatInstructions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addGap(258, 258, 258))
        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
            .addComponent(formatL, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(fieldL, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
            .addComponent(formatTF)
            .addComponent(fieldCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
      .addGroup(layout.createSequentialGroup()
        .addComponent(saveLoadConfigPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, Short.MAX_VALUE))
      .addComponent(jTextPane1)
    );
    // Vertically, the field row and the format row are each baseline-aligned. The gap of at least
    // 18 pixels before the save/load panel absorbs any extra height, which keeps that panel at the
    // bottom.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(fieldL)
          .addComponent(fieldCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(formatInstructions)
        .addGap(7, 7, 7)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(formatL)
          .addComponent(formatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jTextPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, Short.MAX_VALUE)
        .addComponent(saveLoadConfigPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addGap(0, 0, 0))
    );
  }
}
