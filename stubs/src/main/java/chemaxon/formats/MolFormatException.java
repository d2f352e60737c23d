/* Stand-in for the chemistry toolkit's import failure: the text is not a structure in the format. */
package chemaxon.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
