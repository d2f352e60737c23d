/* Stand-in for the chemistry toolkit's Markush test: a structure with R-group atoms or position
   variation (multicenter) bonds is a Markush structure. */
package chemaxon.enumeration.supergraph;

import chemaxon.struc.Molecule;

import java.util.List;
import java.util.regex.Pattern;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;

public final class Supergraph {

    private static final Pattern RGROUP = Pattern.compile("R\\d*|R#");

    private Supergraph() {
    }

    /**
     * Only R-group labels and multicenter Sgroups count here; ChemAxon's other Markush features,
     * such as link nodes or atom lists, are not looked for.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        for (IAtomContainer ac : mol.getFragments()) {
            for (IAtom a : ac.atoms()) {
                if (a instanceof IPseudoAtom && ((IPseudoAtom) a).getLabel() != null
                        && RGROUP.matcher(((IPseudoAtom) a).getLabel()).matches()) {
                    return true;
                }
            }
            List<Sgroup> sgroups = ac.getProperty(CDKConstants.CTAB_SGROUPS);
            if (sgroups != null) {
                for (Sgroup sg : sgroups) {
                    if (sg.getType() == SgroupType.ExtMulticenter) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
