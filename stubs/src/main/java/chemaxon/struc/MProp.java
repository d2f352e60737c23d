/* Stand-in for the chemistry toolkit's property value: one item of a property container. */
package chemaxon.struc;

import chemaxon.marvin.io.MolExportException;

public abstract class MProp {

    /** The value held: a string, a molecule text, a map or a list of properties. */
    public abstract Object getPropValue();

    /** The value as text; {@code fmt} is the molecule format for molecule values (null: the default). */
    public abstract String convertToString(String fmt) throws MolExportException;
}
