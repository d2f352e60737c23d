/* Stand-in for the chemistry toolkit's property helper. */
package chemaxon.marvin.io;

import chemaxon.struc.MProp;
import chemaxon.struc.MPropertyContainer;

public final class MPropHandler {

    private MPropHandler() {
    }

    /** The property's value as text, null when there is no such property. */
    public static String convertToString(MPropertyContainer container, String key) throws MolExportException {
        MProp p = container.get(key);
        return p == null ? null : p.convertToString(null);
    }
}
