/* Stand-in for the chemistry toolkit's format utility: recognises a structure file's format from
   its beginning and opens a record reader over it. */
package chemaxon.formats;

import chemaxon.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MFileFormatUtil {

    private static final Pattern ENCODING = Pattern.compile("enc\\(([^)]+)\\)");
    private static final Pattern COUNTS_V2000 = Pattern.compile("^[ \\d]{2}\\d[ \\d]{2}\\d.*");
    private static final Pattern SD_DATA = Pattern.compile("(?m)^>.*<.*>");
    private static final int PEEK = 1 << 16;

    private MFileFormatUtil() {
    }

    /**
     * A reader over the structure file in {@code is}: a MolInputStream's format is used as given,
     * otherwise the format is recognised. {@code options} may name the encoding as "enc(NAME)".
     */
    public static MRecordReader createRecordReader(InputStream is, String options) throws IOException {
        MolInputStream mis;
        if (is instanceof MolInputStream) {
            mis = (MolInputStream) is;
        } else {
            Matcher m = ENCODING.matcher(options == null ? "" : options);
            mis = m.find() ? new MolInputStream(is, null, m.group(1)) : new MolInputStream(is, null);
        }
        String format = mis.format;
        if (format == null || format.isEmpty()) {
            format = guessFormat(mis.peek(PEEK));
        }
        if (format == null) {
            throw new MolFormatException("Unrecognized structure format");
        }
        return new RecordReader(mis, format);
    }

    /** The format of a structure text from its beginning, null if not recognised. */
    static String guessFormat(String text) {
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("<")) {
            return trimmed.contains("<cml") || trimmed.contains("<MDocument") ? "mrv" : null;
        }
        if (trimmed.startsWith("{") || trimmed.startsWith("[{")) {
            return "cxon";
        }
        if (trimmed.startsWith("$RDFILE")) {
            return "rdf";
        }
        if (trimmed.startsWith("$RXN")) {
            return "rxn";
        }
        if (trimmed.startsWith("InChI=")) {
            return "inchi";
        }
        String[] lines = text.split("\r?\n", 12);
        if (lines.length >= 4) {
            String counts = lines[3];
            if (counts.contains("V3000") || counts.contains("V2000") || COUNTS_V2000.matcher(counts).matches()) {
                if (text.contains("\n$$$$") || SD_DATA.matcher(text).find()) {
                    return "sdf";
                }
                return counts.contains("V3000") ? "mol:V3" : "mol";
            }
        }
        return guessSmiles(lines);
    }

    /** "smiles" when the first line is a SMILES, "cxsmiles" when lines carry text after the SMILES. */
    private static String guessSmiles(String[] lines) {
        boolean first = true;
        boolean extended = false;
        for (int i = 0; i < lines.length && i < 10; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (first) {
                try {
                    MolImporter.readSmiles(line.split("\\s+", 2)[0]);
                } catch (MolFormatException e) {
                    return null;
                }
                first = false;
            }
            extended |= line.split("\\s+", 2).length > 1;
        }
        return first ? null : extended ? "cxsmiles" : "smiles";
    }
}
