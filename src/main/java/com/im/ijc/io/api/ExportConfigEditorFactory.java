/*
 * Maps an export model to its config editor by the runtime class of the model's export config. The
 * checks run in a fixed order: delimited text, Excel, Marvin, then single field. The first match
 * wins. A config of any other class, or null, raises IllegalArgumentException.
 */
package com.im.ijc.io.api;

import chemaxon.ijc.export.api.ExportConfigEditor;
import chemaxon.ijc.export.api.ExportModel;

import com.chemaxon.ijc.export.api.config.DelineatedTextConfig;
import com.chemaxon.ijc.export.api.config.ExcelConfig;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.MarvinConfig;
import com.chemaxon.ijc.export.api.config.SingleFieldConfig;
import com.im.ijc.io.impl.exporter.DelineatedTextExporterConfigEditor;
import com.im.ijc.io.impl.exporter.ExcelExporterConfigEditor;
import com.im.ijc.io.impl.exporter.MarvinExporterConfigEditor;
import com.im.ijc.io.impl.exporter.SingleFieldExporterConfigEditor;

import org.openide.util.NbBundle;

public final class ExportConfigEditorFactory {
    /**
     * The class has only static members and is never instantiated.
     */
    private ExportConfigEditorFactory() {}

    public static ExportConfigEditor create(ExportModel model) {
        final ExportConfig config = model.getExportConfig();
        if (config instanceof DelineatedTextConfig) {
            return new DelineatedTextExporterConfigEditor(model);
        }
        if (config instanceof ExcelConfig) {
            return new ExcelExporterConfigEditor(model);
        }
        if (config instanceof MarvinConfig) {
            return new MarvinExporterConfigEditor(model);
        }
        if (config instanceof SingleFieldConfig) {
            return new SingleFieldExporterConfigEditor(model);
        }
        // The message comes from the resource bundle key, with the config passed in as its
        // argument.
        throw new IllegalArgumentException(
                NbBundle.getMessage(ExportConfigEditorFactory.class, "EXC_unsupportedExportConfig", config));
    }
}
