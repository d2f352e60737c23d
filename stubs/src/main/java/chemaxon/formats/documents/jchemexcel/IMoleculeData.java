/* Stand-in for the chemistry toolkit's Excel structure data: the structure held in a cell. */
package chemaxon.formats.documents.jchemexcel;

import chemaxon.struc.Molecule;

public interface IMoleculeData {

    Molecule getMolecule();
}
