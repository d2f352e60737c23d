/* Stand-in for the host application's export engine: writes one structure field, a line or a file per structure. */
package chemaxon.ijc.export.api;

import com.chemaxon.ijc.export.api.config.SingleFieldConfig;
import com.im.df.api.ddl.DFField;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SingleFieldExporter extends FileExporter {

    @Override
    public boolean supports(PlainExportDataSource dataSource) {
        return dataSource.findFieldsOfType(new String[]{ExportData.STRUCTURE_TYPE}).length > 0;
    }

    @Override
    void write(ExportData data, OutputStream out, ExportRunner runner) throws Exception {
        SingleFieldConfig config = (SingleFieldConfig) data.config;
        String format = config.getFormat();
        DFField field = data.fields.get(0);
        if (!ExportData.isStructure(field)) {
            field = data.dataSource.findFieldsOfType(new String[]{ExportData.STRUCTURE_TYPE})[0];
        }
        DFField structureField = field;
        if (config.isOneFilePerStructure()) {
            String suffix = "." + (format.contains(":") ? format.substring(0, format.indexOf(':')) : format);
            ZipOutputStream zip = new ZipOutputStream(out);
            int[] count = {0};
            data.forEachRecord(runner, record -> {
                for (ExportData.Cell cell : record.get(structureField)) {
                    String structure = data.structure(cell.value, format);
                    if (!structure.isEmpty()) {
                        zip.putNextEntry(new ZipEntry(String.format("%06d", ++count[0]) + suffix));
                        zip.write((structure + "\n").getBytes(StandardCharsets.UTF_8));
                        zip.closeEntry();
                    }
                }
            });
            zip.finish();
        } else {
            data.forEachRecord(runner, record -> {
                for (ExportData.Cell cell : record.get(structureField)) {
                    String line = data.structure(cell.value, format) + "\n";
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        out.flush();
    }
}
