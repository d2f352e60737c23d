/* Stand-in for the chemistry toolkit's molecule: a CDK atom container or reaction plus ordered
   properties; only the members the module and the other stand-ins call. */
package chemaxon.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public class Molecule {

    /** Labels of generic query atoms (any atom, hetero atom, halogen, metal, atom list). */
    private static final Set<String> QUERY_LABELS = Set.of("A", "AH", "Q", "QH", "X", "XH", "M", "MH", "L");

    private final IAtomContainer atomContainer;
    private final IReaction reaction;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Molecule(IAtomContainer atomContainer) {
        this.atomContainer = atomContainer;
        this.reaction = null;
    }

    public Molecule(IReaction reaction) {
        this.atomContainer = null;
        this.reaction = reaction;
    }

    /** The CDK structure of a molecule, null for a reaction. */
    public IAtomContainer getAtomContainer() {
        return atomContainer;
    }

    /** The CDK reaction, null for a molecule. */
    public IReaction getReaction() {
        return reaction;
    }

    /** The molecule, or every reactant, agent and product of the reaction. */
    public List<IAtomContainer> getFragments() {
        List<IAtomContainer> list = new ArrayList<>();
        if (reaction != null) {
            list.addAll(ReactionManipulator.getAllAtomContainers(reaction));
        } else {
            list.add(atomContainer);
        }
        return list;
    }

    public boolean isReaction() {
        return reaction != null;
    }

    /** True when an atom or bond is a query feature (generic atom, atom list, query bond). */
    public boolean isQuery() {
        for (IAtomContainer ac : getFragments()) {
            for (IAtom a : ac.atoms()) {
                if (a instanceof IQueryAtom) {
                    return true;
                }
                if (a instanceof IPseudoAtom && QUERY_LABELS.contains(((IPseudoAtom) a).getLabel())) {
                    return true;
                }
            }
            for (IBond b : ac.bonds()) {
                if (b instanceof IQueryBond) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEmpty() {
        for (IAtomContainer ac : getFragments()) {
            if (ac.getAtomCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /** 3 when an atom has a non-zero z coordinate, 2 when x or y coordinates are set, else 0. */
    public int getDim() {
        int dim = 0;
        for (IAtomContainer ac : getFragments()) {
            for (IAtom a : ac.atoms()) {
                if (a.getPoint3d() != null) {
                    if (a.getPoint3d().z != 0) {
                        return 3;
                    }
                    if (a.getPoint3d().x != 0 || a.getPoint3d().y != 0) {
                        dim = 2;
                    }
                }
                if (a.getPoint2d() != null && (a.getPoint2d().x != 0 || a.getPoint2d().y != 0)) {
                    dim = 2;
                }
            }
        }
        return dim;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyKey(int i) {
        return new ArrayList<>(properties.keySet()).get(i);
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        properties.put(key, value);
    }
}
