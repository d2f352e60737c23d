/* Stand-in for the chemistry toolkit's property container: ordered named properties of a record,
   with hierarchize() turning RDF keys such as RXN:RCT(1):NAME into nested hash and list properties. */
package chemaxon.struc;

import chemaxon.struc.prop.MHashProp;
import chemaxon.struc.prop.MListProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPropertyContainer {

    private static final Pattern INDEXED = Pattern.compile("(.*)\\((\\d+)\\)");

    private final Map<String, MProp> props = new LinkedHashMap<>();

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    public String getKey(int i) {
        List<String> keys = new ArrayList<>(props.keySet());
        return i < keys.size() ? keys.get(i) : null;
    }

    public MProp get(String key) {
        return props.get(key);
    }

    public void set(String key, MProp prop) {
        props.put(key, prop);
    }

    public int size() {
        return props.size();
    }

    /**
     * Splits every key at ':' and nests the values: a plain part becomes an MHashProp of named
     * children, a part with an index such as RCT(2) becomes an MListProp whose repeats are MHashProps
     * (or the values themselves for the last part). Keys keep their order of first appearance.
     */
    public void hierarchize() {
        MHashProp root = new MHashProp();
        for (Map.Entry<String, MProp> e : props.entrySet()) {
            insert(root, e.getKey().split(":"), 0, e.getValue());
        }
        props.clear();
        for (int i = 0; i < root.size(); i++) {
            props.put(root.getKey(i), root.get(i));
        }
    }

    private static void insert(MHashProp node, String[] parts, int idx, MProp value) {
        boolean last = idx == parts.length - 1;
        Matcher m = INDEXED.matcher(parts[idx]);
        if (!m.matches()) {
            String name = parts[idx];
            if (last) {
                node.put(name, value);
            } else {
                MProp child = node.get(name);
                if (!(child instanceof MHashProp)) {
                    child = new MHashProp();
                    node.put(name, child);
                }
                insert((MHashProp) child, parts, idx + 1, value);
            }
            return;
        }
        String name = m.group(1);
        int index = Integer.parseInt(m.group(2));
        MProp list = node.get(name);
        if (!(list instanceof MListProp)) {
            list = new MListProp();
            node.put(name, list);
        }
        MListProp l = (MListProp) list;
        if (last) {
            l.set(index, value);
        } else {
            MProp elem = l.getRepeat(index);
            if (!(elem instanceof MHashProp)) {
                elem = new MHashProp();
                l.set(index, elem);
            }
            insert((MHashProp) elem, parts, idx + 1, value);
        }
    }
}
