/* Stand-in for the chemistry toolkit's file information: the recognised structure format. */
package chemaxon.jchem.file;

public class FileInfo {

    private final String formatString;

    FileInfo(String formatString) {
        this.formatString = formatString;
    }

    /** The format (sdf, rdf, mol, mol:V3, mrv, smiles, cxsmiles, inchi, cxon, rxn), null if not recognised. */
    public String getFormatString() {
        return formatString;
    }
}
