/* Stand-in for the chemistry toolkit's list property: the numbered repeats of an item, in index order. */
package chemaxon.struc.prop;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.MProp;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MListProp extends MProp {

    private final TreeMap<Integer, MProp> repeats = new TreeMap<>();

    public int size() {
        return repeats.size();
    }

    /** The i-th repeat (0-based) in index order. */
    public MProp get(int i) {
        return new ArrayList<>(repeats.values()).get(i);
    }

    /** The repeat numbered {@code index} in the source, e.g. 2 for RCT(2). */
    public MProp getRepeat(int index) {
        return repeats.get(index);
    }

    public void set(int index, MProp prop) {
        repeats.put(index, prop);
    }

    @Override
    public Object getPropValue() {
        return new ArrayList<>(repeats.values());
    }

    @Override
    public String convertToString(String fmt) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, MProp> e : repeats.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getValue() == null ? null : e.getValue().convertToString(fmt));
        }
        return sb.toString();
    }
}
