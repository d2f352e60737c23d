/* Stand-in for the chemistry toolkit's property holding a molecule object. */
package chemaxon.struc.prop;

import chemaxon.formats.MolExporter;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.MProp;
import chemaxon.struc.Molecule;

public class MMoleculeProp extends MProp {

    private final Molecule molecule;

    public MMoleculeProp(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Object getPropValue() {
        return molecule;
    }

    @Override
    public String convertToString(String fmt) throws MolExportException {
        return MolExporter.exportToFormat(molecule, fmt == null ? "mol" : fmt);
    }
}
