/* Stand-in for the chemistry toolkit's record reader: reads a structure file record by record. */
package chemaxon.marvin.io;

import chemaxon.formats.MolInputStream;

import java.io.IOException;

public interface MRecordReader {

    /** The next record, null at the end. A broken record is consumed before MRecordParseException. */
    MRecord nextRecord() throws IOException, MRecordParseException;

    /** Skips the record that has just failed, or else the next record. */
    void skipRecord() throws IOException, MRecordParseException;

    /** Text before the records (the RDF file header, the MRV document start), "" if none. */
    String getHeaderAsString();

    /** Text closing the records (the MRV document end), "" if none. */
    String getFooterAsString();

    /** Lines read so far. */
    int getLineCount();

    /** Bytes read so far. */
    long getFilePointer();

    /** The format read: sdf, rdf, mol, mol:V3, mrv, smiles, cxsmiles or inchi. */
    String getRecognizedFormat();

    MolInputStream getMolInputStream();

    void close() throws IOException;
}
