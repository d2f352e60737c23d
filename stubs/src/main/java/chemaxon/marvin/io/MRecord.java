/* Stand-in for the chemistry toolkit's file record: the molecule text and the record's data items. */
package chemaxon.marvin.io;

import chemaxon.struc.MPropertyContainer;

public class MRecord {

    private final String string;
    private final MPropertyContainer propertyContainer;

    public MRecord(String string, MPropertyContainer propertyContainer) {
        this.string = string;
        this.propertyContainer = propertyContainer;
    }

    /** The molecule text of the record (for SDF the molfile, for RDF the $RFMT/$MFMT block). */
    public String getString() {
        return string;
    }

    public MPropertyContainer getPropertyContainer() {
        return propertyContainer;
    }
}
