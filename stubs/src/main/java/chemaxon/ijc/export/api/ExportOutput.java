/* Stand-in for the host application's export engine: where an export writes its bytes. */
package chemaxon.ijc.export.api;

import java.io.IOException;
import java.io.OutputStream;

public interface ExportOutput {

    OutputStream createOutputStream() throws IOException;
}
