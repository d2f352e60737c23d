/* Stand-in for the chemistry toolkit's progress writer: logs the progress of a task. */
package chemaxon.jchem.file;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProgressWriter {

    private static final Logger LOG = Logger.getLogger(ProgressWriter.class.getName());

    private final String message;
    private final int min;
    private final int max;

    public ProgressWriter(String message, int min, int max) {
        this.message = message;
        this.min = min;
        this.max = max;
    }

    void setValue(int value) {
        LOG.log(Level.FINE, "{0}: {1} ({2}..{3})", new Object[]{message, value, min, max});
    }
}
