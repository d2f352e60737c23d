/* Stand-in for the chemistry toolkit's property holding a molecule as text (e.g. an RDF $DATUM $MFMT). */
package chemaxon.struc.prop;

import chemaxon.struc.MProp;

public class MMoleculeStringProp extends MProp {

    private final String molecule;

    public MMoleculeStringProp(String molecule) {
        this.molecule = molecule;
    }

    @Override
    public Object getPropValue() {
        return molecule;
    }

    @Override
    public String convertToString(String fmt) {
        return molecule;
    }
}
