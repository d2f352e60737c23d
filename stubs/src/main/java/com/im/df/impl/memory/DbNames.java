/* Part of the in-memory stand-in for the host application's data layer: database names made from item names. */
package com.im.df.impl.memory;

import com.chemaxon.dif.db.util.DBNameUtils;

import java.util.Locale;
import java.util.function.Predicate;

final class DbNames {

    private DbNames() {
    }

    /** An unused database identifier made from {@code name}, e.g. "Mol weight" gives MOL_WEIGHT. */
    static String free(String name, Predicate<String> used) {
        String base = name.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9_]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty() || !Character.isLetter(base.charAt(0)) || DBNameUtils.isSQLReservedWord(base)) {
            base = "X_" + base;
        }
        base = cut(base, DBNameUtils.MAX_DB_IDENTIFIER_LENGTH);
        String candidate = base;
        for (int i = 2; used.test(candidate); i++) {
            String suffix = "_" + i;
            candidate = cut(base, DBNameUtils.MAX_DB_IDENTIFIER_LENGTH - suffix.length()) + suffix;
        }
        return candidate;
    }

    /** Why the identifier is not a valid database name, or {@code null}. */
    static String check(String identifier) {
        if (identifier == null || !identifier.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return "Not a valid database name: " + identifier;
        }
        if (DBNameUtils.isSQLReservedWord(identifier)) {
            return "Reserved word as database name: " + identifier;
        }
        return null;
    }

    private static String cut(String s, int length) {
        return s.length() <= length ? s : s.substring(0, length);
    }
}
