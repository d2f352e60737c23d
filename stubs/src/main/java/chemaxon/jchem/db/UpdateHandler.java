/* Stand-in for the chemistry toolkit's structure table rules: which structures a table type takes. */
package chemaxon.jchem.db;

import chemaxon.enumeration.supergraph.Supergraph;
import chemaxon.struc.Molecule;

public final class UpdateHandler {

    private UpdateHandler() {
    }

    /**
     * Type 0 (molecules) takes plain molecules, 1 reactions only, 2 any structure, 3 (Markush) and
     * 4 (queries) anything but reactions. An empty structure fits every type when {@code emptyAllowed}.
     */
    public static boolean isInsertable(Molecule mol, int tableType, boolean emptyAllowed) {
        if (mol.isEmpty()) {
            return emptyAllowed;
        }
        switch (tableType) {
            case 0:
                return !mol.isReaction() && !mol.isQuery() && !Supergraph.isMarkushMolecule(mol);
            case 1:
                return mol.isReaction();
            case 2:
                return true;
            case 3:
            case 4:
                return !mol.isReaction();
            default:
                return false;
        }
    }
}
