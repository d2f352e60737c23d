/* Stand-in for the chemistry toolkit's export failure: a structure cannot be written in a format. */
package chemaxon.marvin.io;

import java.io.IOException;

public class MolExportException extends IOException {

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
