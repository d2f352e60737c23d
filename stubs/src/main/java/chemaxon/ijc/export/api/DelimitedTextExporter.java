/* Stand-in for the host application's export engine: writes CSV and tab separated text. */
package chemaxon.ijc.export.api;

import com.chemaxon.ijc.export.api.config.DelineatedTextConfig;
import com.im.df.api.ddl.DFField;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

final class DelimitedTextExporter extends FileExporter {

    @Override
    public boolean supports(PlainExportDataSource dataSource) {
        return true;
    }

    @Override
    void write(ExportData data, OutputStream out, ExportRunner runner) throws Exception {
        DelineatedTextConfig config = (DelineatedTextConfig) data.config;
        Charset charset = config.getCharset() != null ? config.getCharset() : Charset.defaultCharset();
        String format = config.getStructureFormat() != null ? config.getStructureFormat() : "smiles";
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset));
        if (config.isIncludeFieldNamesAsHeader()) {
            List<String> titles = new ArrayList<>();
            for (DFField field : data.fields) {
                titles.add(data.title(field));
            }
            writeLine(writer, titles, config.getSeparator());
        }
        data.forEachRecord(runner, record -> {
            List<String> values = new ArrayList<>();
            for (DFField field : data.fields) {
                values.add(data.joined(record, field, format, "\n"));
            }
            writeLine(writer, values, config.getSeparator());
        });
        writer.flush();
    }

    private static void writeLine(Writer writer, List<String> values, char separator) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(separator);
            }
            writer.write(quote(values.get(i), separator));
        }
        writer.write(System.lineSeparator());
    }

    /** Quotes a value holding the separator, a quote or a line break; quotes inside are doubled. */
    private static String quote(String value, char separator) {
        if (value.indexOf(separator) < 0 && value.indexOf('"') < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
