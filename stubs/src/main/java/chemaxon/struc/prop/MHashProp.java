/* Stand-in for the chemistry toolkit's hash property: named child properties in order of insertion. */
package chemaxon.struc.prop;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.MProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MHashProp extends MProp {

    private final List<String> keys = new ArrayList<>();
    private final Map<String, MProp> values = new LinkedHashMap<>();

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return keys.get(i);
    }

    public MProp get(int i) {
        return values.get(keys.get(i));
    }

    public MProp get(String key) {
        return values.get(key);
    }

    public void put(String key, MProp prop) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        values.put(key, prop);
    }

    @Override
    public Object getPropValue() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String convertToString(String fmt) throws MolExportException {
        StringBuilder sb = new StringBuilder("{");
        for (String key : keys) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            MProp p = values.get(key);
            sb.append(key).append('=').append(p == null ? null : p.convertToString(fmt));
        }
        return sb.append('}').toString();
    }
}
