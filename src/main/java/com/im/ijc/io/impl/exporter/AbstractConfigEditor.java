/*
 * Shared base for exporter option panels that reads and writes the field selection held in an
 * ExportModel. Subclasses implement updateEditor to push a config into their own controls, and
 * call getPreselectedFields to decide which fields start out ticked. That method keeps one-shot
 * state, so the first call falls back through several default sources and later calls only reflect
 * the config. setFields writes a chosen field list back as exported fields, conditional-formatting
 * fields and titles, then stores both the config and the table format on the model.
 */
package com.im.ijc.io.impl.exporter;

import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.io.export.ExportTableFormatImpl;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.swing.JPanel;

abstract class AbstractConfigEditor extends JPanel {
  /**
   * getStructureTypes returns this same array instance rather than a copy.
   */
  private final static String[] STRUCTURE_TYPES = new String[]{"IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl"};
  final ExportModel exportModel;
  
  /**
   * Starts true and is cleared by the first getPreselectedFields call, so only that first call
   * uses the default-field fallback chain.
   */
  private boolean isNew = true;
  
  AbstractConfigEditor(ExportModel exportModel) {
    this.exportModel = exportModel;
  }
  
  abstract void updateEditor(ExportConfig newConfig);
  
  
  /**
   * On the first call the sources are tried in turn (model defaults, then config fields, then the
   * data source's exported fields), stopping at the first that is non-empty; on later calls only
   * config fields are used. The linked set keeps first-seen order and drops duplicates, and the
   * result is empty if every source is empty.
   */
  Collection<? extends DFField> getPreselectedFields() {
    Set<DFField> result = Sets.newLinkedHashSet();
    if (isNew) {
      isNew = false;
      result.addAll(exportModel.getDefaultFields());
      if (result.isEmpty()) {
        result.addAll(exportModel.getExportConfigFields());
      }
      if (result.isEmpty()) {
        result.addAll(exportModel.getDataSource().getExportedFields());
      }
    } else {
      result.addAll(exportModel.getExportConfigFields());
    }
    return result;
  }

  /**
   * True when the data source's entity may not export structures; subclasses pass this to the
   * field selector so structure fields are ignored.
   */
  boolean filterStructures() {
    return !AccessControls.canExportStructures(exportModel.getDataSource().getEntity());
  }
  
  /**
   * The config's exported fields are cleared first, so the given list fully replaces them, in list
   * order.
   */
  void setFields(List<? extends DFField> fields) {
    ExportConfig config = exportModel.getExportConfig();
    config.clearExportedFields();

    ExportTableFormat tableFormat = exportModel.getTableFormat();
    
    // Collects titles already stored in the config, so they can be merged into a new table format
    // below.
    ConcurrentMap<String, ExportTableFormat.HeaderFormatInfo> headerFormats = Maps.newConcurrentMap();
    for (DFField field : fields) {
      String fieldId = field.getId();
      FieldReference fieldRef = new FieldReference(field.getEntity().getId(), fieldId);
      config.addExportedField(fieldRef);
      
      Optional<String> cfFieldId = tableFormat.getConditionalFormattingFieldId(fieldId);
      if (cfFieldId.isPresent()) {      
        // export field's loading conditional formatting as well  
        config.addConditionalFormattingField(cfFieldId.get());
      }
      
      ExportTableFormat.HeaderFormatInfo headerFormatInfo = tableFormat.getHeaderFormatInfo(fieldId);
      // Example: with header info present and a config not loaded by the user, the table-format
      // text becomes the title; with a user-loaded config, or with no header info, any title
      // already in the config is kept and recorded.
      if ((headerFormatInfo != null) && (!exportModel.isConfigLoadedByUser())) {
        // There is a title to be used, so update config). 
        // Overwrite already existing title for loaded config, because exporter should use last set titles.
        config.setTitleForField(fieldId, headerFormatInfo.getText());                
      } else {
        String title = config.getTitleForField(fieldId);
        if (title != null) {
          // keep if there were some already set
          ExportTableFormat.HeaderFormatInfo hfi = new ExportTableFormatImpl.HeaderFormatInfoImpl(title);
          // If the same field id appears twice, the first recorded title wins.
          headerFormats.putIfAbsent(fieldId, hfi); 
        }
      }
    }
    
    exportModel.setExportConfig(config);
    
    if (!headerFormats.isEmpty()) {
      // copy rest of the formatting from possible already existing
      tableFormat = new ExportTableFormatImpl(tableFormat, headerFormats);
    }
    // always set tableFormat, as there might be conditional formatting
    exportModel.setTableFormat(tableFormat);
  }

  /**
   * Accepts every edge, so the whole data tree is offered for selection.
   */
  static Predicate<DFDataTree.Edge> getEdgeFilter() {
    return Predicates.alwaysTrue();
  }

  static String[] getStructureTypes() {
    return STRUCTURE_TYPES;
  }
}
