/* Stand-in for the host application's export engine: one family of export formats. */
package chemaxon.ijc.export.api;

import java.io.OutputStream;

public abstract class FileExporter {

    FileExporter() {
    }

    public abstract boolean supports(PlainExportDataSource dataSource);

    abstract void write(ExportData data, OutputStream out, ExportRunner runner) throws Exception;
}
