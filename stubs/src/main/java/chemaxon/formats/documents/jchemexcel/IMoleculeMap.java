/* Stand-in for the chemistry toolkit's Excel structure cell: its structure data. */
package chemaxon.formats.documents.jchemexcel;

public interface IMoleculeMap {

    IMoleculeData getMoleculeData();
}
