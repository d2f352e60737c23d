/* Stand-in for the host application's export engine: writes structure files, SD files with data fields. */
package chemaxon.ijc.export.api;

import com.chemaxon.ijc.export.api.config.MarvinConfig;
import com.im.df.api.ddl.DFField;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

final class StructureFileExporter extends FileExporter {

    private static final String EMPTY_MOLFILE = "\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END";

    @Override
    public boolean supports(PlainExportDataSource dataSource) {
        return dataSource.findFieldsOfType(new String[]{ExportData.STRUCTURE_TYPE}).length > 0;
    }

    /**
     * The first chosen structure field gives the structure of each record, the other chosen
     * fields its data: SD data items for sdf and mol formats, tab separated after the structure
     * for line formats such as smiles.
     */
    @Override
    void write(ExportData data, OutputStream out, ExportRunner runner) throws Exception {
        MarvinConfig config = (MarvinConfig) data.config;
        String format = config.getStructureFormat() != null ? config.getStructureFormat() : "sdf";
        String name = format.contains(":") ? format.substring(0, format.indexOf(':')) : format;
        boolean sd = name.equalsIgnoreCase("sdf") || name.equalsIgnoreCase("mol");
        // molfiles are written one by one so that the data items go before each "$$$$"
        String structureFormat = sd ? "mol" + format.substring(name.length()) : format;
        DFField structureField = null;
        for (DFField field : data.fields) {
            if (ExportData.isStructure(field)) {
                structureField = field;
                break;
            }
        }
        if (structureField == null) {
            structureField = data.dataSource.findFieldsOfType(new String[]{ExportData.STRUCTURE_TYPE})[0];
        }
        DFField molField = structureField;
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        data.forEachRecord(runner, record -> {
            ExportData.Cell cell = record.get(molField).isEmpty() ? null : record.get(molField).get(0);
            String structure = data.structure(cell == null ? null : cell.value, structureFormat);
            if (sd) {
                writer.write(structure.isEmpty() ? EMPTY_MOLFILE : structure);
                writer.write("\n");
                for (DFField field : data.fields) {
                    if (field != molField) {
                        // a blank line ends a data item, so none may stand inside the value
                        String value = data.joined(record, field, "smiles", "\n").replaceAll("\n\\s*\n", "\n").strip();
                        writer.write("> <" + data.title(field) + ">\n");
                        writer.write(value.isEmpty() ? "\n" : value + "\n\n");
                    }
                }
                writer.write("$$$$\n");
            } else {
                writer.write(structure);
                for (DFField field : data.fields) {
                    if (field != molField) {
                        writer.write("\t" + data.joined(record, field, "smiles", "; ").replaceAll("[\t\r\n]+", " "));
                    }
                }
                writer.write("\n");
            }
        });
        writer.flush();
    }
}
