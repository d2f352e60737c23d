/* Stand-in for the chemistry toolkit's import file handler: recognises a structure file's format. */
package chemaxon.jchem.file;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolInputStream;
import chemaxon.marvin.io.MRecordParseException;
import chemaxon.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ImportFileHandler {

    private ImportFileHandler() {
    }

    /**
     * Recognises the format from the content (the file name's extension only tells SDF from a
     * single molfile and CXSMILES from SMILES) and reads up to {@code maxRecords} records: when
     * none of them holds a valid structure, the last failure is thrown.
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw, int maxRecords, String fileName)
            throws IOException, MRecordParseException {
        MRecordReader reader;
        try {
            reader = MFileFormatUtil.createRecordReader(new MolInputStream(is, null), null);
        } catch (MolFormatException e) {
            return new FileInfo(null);
        }
        String format = reader.getRecognizedFormat();
        String ext = fileName == null || fileName.lastIndexOf('.') < 0
                ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (format.startsWith("mol") && ext.equals("sdf")) {
            format = "sdf";
        } else if (format.equals("smiles") && ext.equals("cxsmiles")) {
            format = "cxsmiles";
        }
        int good = 0;
        MRecordParseException failure = null;
        for (int i = 0; i < maxRecords; i++) {
            try {
                if (reader.nextRecord() == null) {
                    break;
                }
                good++;
            } catch (MRecordParseException e) {
                failure = e;
            }
            pw.setValue(i + 1);
        }
        if (good == 0 && failure != null) {
            throw failure;
        }
        return new FileInfo(format);
    }
}
