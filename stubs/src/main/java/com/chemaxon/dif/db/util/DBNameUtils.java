/* Stand-in for the host application's database name utilities: only what the module calls. */
package com.chemaxon.dif.db.util;

import java.util.Locale;
import java.util.Set;

public final class DBNameUtils {

    /** The longest identifier every supported database accepts. */
    public static final int MAX_DB_IDENTIFIER_LENGTH = 30;

    private static final Set<String> RESERVED = Set.of(
            "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CHAR", "CHECK", "COLUMN",
            "CONSTRAINT", "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT",
            "DROP", "ELSE", "EXISTS", "FLOAT", "FOR", "FOREIGN", "FROM", "GRANT", "GROUP", "HAVING", "IN",
            "INDEX", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEVEL", "LIKE", "NOT",
            "NULL", "NUMBER", "OF", "ON", "OR", "ORDER", "PRIMARY", "REFERENCES", "ROW", "ROWS", "SELECT",
            "SET", "SIZE", "SMALLINT", "TABLE", "THEN", "TO", "UNION", "UNIQUE", "UPDATE", "USER", "VALUES",
            "VARCHAR", "VARCHAR2", "VIEW", "WHEN", "WHERE", "WITH");

    private DBNameUtils() {
    }

    public static boolean isSQLReservedWord(String word) {
        return word != null && RESERVED.contains(word.toUpperCase(Locale.ENGLISH));
    }
}
