/* Stand-in for the host application's structure table utilities: the licence allows no table type. */
package com.im.df.util;

import java.util.ArrayList;
import java.util.List;

public final class JChemTableUtils {

    private JChemTableUtils() {
    }

    /** The structure table types the licence allows (none without a licence), as a new modifiable list. */
    public static List<Integer> getLicensedTableTypesAsList() {
        return new ArrayList<>();
    }
}
