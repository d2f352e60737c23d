/* Stand-in for the chemistry toolkit's cleaner: 2D coordinates from CDK's structure diagram generator. */
package chemaxon.calculations.clean;

import chemaxon.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public final class Cleaner {

    private Cleaner() {
    }

    /**
     * Lays the molecule (or each part of the reaction) out in {@code dim} dimensions; only 2 is
     * available. The old coordinates, 3D ones included, are replaced. {@code options} are not used.
     */
    public static void clean(Molecule mol, int dim, String options) {
        if (dim != 2) {
            throw new IllegalArgumentException("Only 2D cleaning is available, not " + dim + "D");
        }
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            if (mol.isReaction()) {
                sdg.generateCoordinates(mol.getReaction());
            } else {
                sdg.generateCoordinates(mol.getAtomContainer());
            }
        } catch (CDKException e) {
            throw new IllegalStateException("2D cleaning failed: " + e.getMessage(), e);
        }
        for (IAtomContainer ac : mol.getFragments()) {
            for (IAtom a : ac.atoms()) {
                a.setPoint3d(null);
            }
        }
    }
}
