/* Stand-in for the host application's export engine: what to export, in which format, to which file. */
package chemaxon.ijc.export.api;

import com.chemaxon.ijc.export.api.config.DelineatedTextConfig;
import com.chemaxon.ijc.export.api.config.ExcelConfig;
import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.ExportTableFormat;
import com.chemaxon.ijc.export.api.config.FileExtension;
import com.chemaxon.ijc.export.api.config.MarvinConfig;
import com.chemaxon.ijc.export.api.config.SingleFieldConfig;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExportModel {

    private final PlainExportDataSource dataSource;
    private final Map<FileExporter, ExportConfig[]> fileExporters = new LinkedHashMap<>();
    private final List<DFField> defaultFields = new ArrayList<>();
    private ExportTableFormat tableFormat;
    private ExportConfig exportConfig;
    private ExportConfigEditor exportConfigEditor;
    private File exportFile;
    private ExportOutput exportOutput;
    private ExportRunner exportRunner;
    private boolean configLoadedByUser;

    public ExportModel(PlainExportDataSource dataSource) {
        this.dataSource = dataSource;
        fileExporters.put(new DelimitedTextExporter(), new ExportConfig[]{
            new DelineatedTextConfig(FileExtension.CSV), new DelineatedTextConfig(FileExtension.TXT)});
        fileExporters.put(new ExcelExporter(), new ExportConfig[]{new ExcelConfig()});
        fileExporters.put(new StructureFileExporter(), new ExportConfig[]{
            new MarvinConfig(FileExtension.SDF), new MarvinConfig(FileExtension.SMI)});
        fileExporters.put(new SingleFieldExporter(), new ExportConfig[]{
            new SingleFieldConfig(FileExtension.SMILES), new SingleFieldConfig(FileExtension.ZIP)});
        exportConfig = fileExporters.values().iterator().next()[0];
    }

    public PlainExportDataSource getDataSource() {
        return dataSource;
    }

    public String getDataTreeId() {
        DFDataTree dataTree = dataSource.getDataTree();
        return dataTree == null ? null : dataTree.getId();
    }

    public String getEntityId() {
        return dataSource.getEntity().getId();
    }

    public ExportTableFormat getTableFormat() {
        return tableFormat;
    }

    public void setTableFormat(ExportTableFormat tableFormat) {
        this.tableFormat = tableFormat;
    }

    public Collection<? extends DFField> getDefaultFields() {
        return defaultFields;
    }

    public void setDefaultFields(Collection<? extends DFField> fields) {
        defaultFields.clear();
        defaultFields.addAll(fields);
    }

    public Map<FileExporter, ExportConfig[]> getFileExporters() {
        return fileExporters;
    }

    /** The exporter whose family the config belongs to. */
    public FileExporter getFileExporter(ExportConfig config) {
        for (Map.Entry<FileExporter, ExportConfig[]> entry : fileExporters.entrySet()) {
            if (entry.getValue()[0].getClass() == config.getClass()) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("No exporter for " + config.getDescription());
    }

    public ExportConfig getExportConfig() {
        return exportConfig;
    }

    public void setExportConfig(ExportConfig exportConfig) {
        this.exportConfig = exportConfig;
    }

    /** The data source's fields that the config exports, in the config's order. */
    public Collection<? extends DFField> getExportConfigFields() {
        List<DFField> result = new ArrayList<>();
        for (String id : exportConfig.getExportedFieldIds()) {
            for (DFField field : dataSource.getExportedFields()) {
                if (field.getId().equals(id)) {
                    result.add(field);
                    break;
                }
            }
        }
        return result;
    }

    public void setExportConfigEditor(ExportConfigEditor exportConfigEditor) {
        this.exportConfigEditor = exportConfigEditor;
    }

    public void configureConfig() {
        if (exportConfigEditor != null) {
            exportConfigEditor.configure();
        }
    }

    public boolean isConfigLoadedByUser() {
        return configLoadedByUser;
    }

    public void setConfigLoadedByUser(boolean configLoadedByUser) {
        this.configLoadedByUser = configLoadedByUser;
    }

    public File getExportFile() {
        return exportFile;
    }

    public void setExportFile(File exportFile) {
        this.exportFile = exportFile;
    }

    public void setExportOutput(ExportOutput exportOutput) {
        this.exportOutput = exportOutput;
    }

    public void serializeConfig(File file) throws JAXBException {
        Marshaller marshaller = createContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(exportConfig, file);
    }

    /**
     * Replaces the config by the one stored in the file. A missing file, or settings of another
     * file type (the export file's type is already chosen), leave the config as it is.
     */
    public void deserializeConfig(File file) throws JAXBException {
        if (!file.isFile()) {
            return;
        }
        Object loaded = createContext().createUnmarshaller().unmarshal(file);
        if (loaded instanceof ExportConfig
                && ((ExportConfig) loaded).getExtension() == exportConfig.getExtension()) {
            exportConfig = (ExportConfig) loaded;
        }
    }

    private static JAXBContext createContext() throws JAXBException {
        return JAXBContext.newInstance(DelineatedTextConfig.class, ExcelConfig.class,
                MarvinConfig.class, SingleFieldConfig.class);
    }

    public ExportRunner createExportRunner(DFEnvironmentRO env) {
        exportRunner = new ExportRunner(new ExportData(dataSource, exportConfig, tableFormat, env),
                getFileExporter(exportConfig), exportOutput, env);
        return exportRunner;
    }

    public boolean isExportRunning() {
        return exportRunner != null && exportRunner.isRunning();
    }

    public void cancelExportRunner() {
        if (isExportRunning()) {
            exportRunner.cancel();
        }
    }
}
