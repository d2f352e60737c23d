/* Stand-in for the chemistry toolkit's structure table types: names by type number. */
package chemaxon.jchem.db;

public final class TableTypeConstants {

    /** 0 molecules, 1 reactions, 2 any structures, 3 Markush libraries, 4 query structures. */
    public static final String[] TABLE_TYPE_NAMES = {
        "Molecules", "Reactions", "Any structures", "Markush libraries", "Query structures"
    };

    private TableTypeConstants() {
    }
}
