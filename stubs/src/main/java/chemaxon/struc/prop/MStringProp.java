/* Stand-in for the chemistry toolkit's text property. */
package chemaxon.struc.prop;

import chemaxon.struc.MProp;

public class MStringProp extends MProp {

    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    @Override
    public Object getPropValue() {
        return value;
    }

    @Override
    public String convertToString(String fmt) {
        return value;
    }
}
