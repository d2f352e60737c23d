/* Part of the chemistry toolkit stand-in: the record reader behind MFileFormatUtil.createRecordReader
   for SDF/MOL/RXN, RDF, MRV and line formats (SMILES, CXSMILES, InChI). */
package chemaxon.formats;

import chemaxon.marvin.io.MRecord;
import chemaxon.marvin.io.MRecordParseException;
import chemaxon.marvin.io.MRecordReader;
import chemaxon.struc.MProp;
import chemaxon.struc.MPropertyContainer;
import chemaxon.struc.Molecule;
import chemaxon.struc.prop.MMoleculeStringProp;
import chemaxon.struc.prop.MStringProp;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RecordReader implements MRecordReader, Closeable {

    private enum Kind { SD, RDF, MRV, LINES }

    private static final Pattern SD_DATA_HEADER = Pattern.compile("^>.*<([^>]*)>.*");
    private static final Pattern XML_TAG = Pattern.compile("<(/?)([A-Za-z_][\\w:.-]*)[^>]*?(/?)>");

    private final MolInputStream in;
    private final String format;
    private final Kind kind;
    private String header = "";
    private String footer = "";
    private boolean failedRecordConsumed;
    private StringBuilder pending;
    private String recordTag;

    RecordReader(MolInputStream in, String format) throws IOException {
        this.in = in;
        this.format = format;
        switch (base(format)) {
            case "sdf":
            case "sd":
            case "mol":
            case "csmol":
            case "rxn":
                kind = Kind.SD;
                break;
            case "rdf":
            case "csrdf":
                kind = Kind.RDF;
                readRdfHeader();
                break;
            case "mrv":
                kind = Kind.MRV;
                readMrvHeader();
                break;
            case "smiles":
            case "smi":
            case "cxsmiles":
            case "inchi":
                kind = Kind.LINES;
                break;
            case "cxon":
                throw new MolFormatException("CXON cannot be read: no CXON reader is available");
            default:
                // Any format not listed above throws in this stub, although the real toolkit also
                // imports other formats, such as PDB and XYZ.
                throw new MolFormatException("Unsupported structure format: " + format);
        }
    }

    /** The format name without its options, in lower case: "mol:V3" gives "mol". */
    static String base(String format) {
        int i = format.indexOf(':');
        return (i < 0 ? format : format.substring(0, i)).trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public MRecord nextRecord() throws IOException, MRecordParseException {
        failedRecordConsumed = false;
        MRecord record = readRaw();
        if (record != null) {
            try {
                check(record);
            } catch (MolFormatException e) {
                failedRecordConsumed = true;
                throw new MRecordParseException(e.getMessage(), e);
            }
        }
        return record;
    }

    @Override
    public void skipRecord() throws IOException {
        if (failedRecordConsumed) {
            failedRecordConsumed = false;
        } else {
            readRaw();
        }
    }

    @Override
    public String getHeaderAsString() {
        return header;
    }

    @Override
    public String getFooterAsString() {
        return footer;
    }

    @Override
    public int getLineCount() {
        return in.getLineCount();
    }

    @Override
    public long getFilePointer() {
        return in.getFilePointer();
    }

    @Override
    public String getRecognizedFormat() {
        return format;
    }

    @Override
    public MolInputStream getMolInputStream() {
        return in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Checks a record as it is read: the counts line of an SDF or RDF record's molfile (the structure
     * itself is read later, by whoever imports it), the whole structure of MRV and line records.
     */
    private void check(MRecord record) throws MolFormatException {
        if (kind == Kind.SD) {
            checkCountsLine(record.getString());
        } else if (kind == Kind.RDF) {
            String s = record.getString();
            while (s.startsWith("$MFMT") || s.startsWith("$RFMT")) {
                s = s.substring(s.indexOf('\n') + 1);
            }
            if (!s.isBlank()) {
                checkCountsLine(s);
            }
        } else {
            parse(record);
        }
    }

    /** The structure of a record read by this reader, with the record's data items as properties. */
    Molecule parse(MRecord record) throws MolFormatException {
        String s = record.getString();
        Molecule mol;
        switch (kind) {
            case SD:
                checkCountsLine(s);
                mol = MolImporter.readCtab(s);
                break;
            case RDF:
                mol = MolImporter.readCtab(s);
                break;
            case MRV:
                mol = Mrv.read(s);
                break;
            default:
                mol = "inchi".equals(base(format)) ? MolImporter.readInchi(s) : MolImporter.readSmiles(s);
        }
        MPropertyContainer props = record.getPropertyContainer();
        for (String key : props.getKeys()) {
            try {
                mol.setPropertyObject(key, props.get(key).convertToString(null));
            } catch (IOException e) {
                throw new MolFormatException(e.getMessage(), e);
            }
        }
        return mol;
    }

    private static void checkCountsLine(String ctab) throws MolFormatException {
        if (ctab.startsWith("$RXN")) {
            return;
        }
        String[] lines = ctab.split("\n", 5);
        if (lines.length < 4) {
            throw new MolFormatException("Invalid counts line");
        }
        String counts = lines[3];
        if (counts.contains("V3000")) {
            return;
        }
        int atoms;
        int bonds;
        try {
            atoms = Integer.parseInt(counts.substring(0, 3).trim());
            bonds = Integer.parseInt(counts.substring(3, 6).trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid counts line");
        }
        if (atoms == 0 && bonds > 0) {
            throw new MolFormatException("Molfile contains bonds but no atoms");
        }
    }

    /** The next record's text and data items, without checking the structure; null at the end. */
    MRecord readRaw() throws IOException {
        switch (kind) {
            case SD:
                return readSd();
            case RDF:
                return readRdf();
            case MRV:
                return readMrv();
            default:
                return readLineRecord();
        }
    }

    private MRecord readSd() throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("$$$$")) {
            lines.add(line);
        }
        if (line == null && lines.stream().allMatch(String::isBlank)) {
            return null;
        }
        int data = 0;
        while (data < lines.size() && !SD_DATA_HEADER.matcher(lines.get(data)).matches()) {
            data++;
        }
        MPropertyContainer props = new MPropertyContainer();
        int i = data;
        while (i < lines.size()) {
            Matcher m = SD_DATA_HEADER.matcher(lines.get(i++));
            if (!m.matches()) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            while (i < lines.size() && !lines.get(i).isEmpty() && !SD_DATA_HEADER.matcher(lines.get(i)).matches()) {
                value.append(value.length() > 0 ? "\n" : "").append(lines.get(i++));
            }
            props.set(m.group(1), new MStringProp(value.toString()));
        }
        return new MRecord(join(lines.subList(0, data)), props);
    }

    private void readRdfHeader() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && (line.startsWith("$RDFILE") || line.startsWith("$DATM"))) {
            sb.append(line).append('\n');
        }
        if (line != null) {
            in.pushBack();
        }
        header = sb.toString();
    }

    private static boolean isRdfRecordStart(String line) {
        return line.startsWith("$RFMT") || line.startsWith("$MFMT");
    }

    private MRecord readRdf() throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (line != null && line.isBlank());
        if (line == null) {
            return null;
        }
        List<String> struct = new ArrayList<>();
        struct.add(line);
        while ((line = in.readLine()) != null && !line.startsWith("$DTYPE")) {
            if (isRdfRecordStart(line)) {
                in.pushBack();
                line = null;
                break;
            }
            struct.add(line);
        }
        MPropertyContainer props = new MPropertyContainer();
        while (line != null) {
            // line is a $DTYPE
            String name = line.substring("$DTYPE".length()).trim();
            line = in.readLine();
            if (line == null || !line.startsWith("$DATUM")) {
                props.set(name, new MStringProp(""));
            } else {
                String first = line.substring("$DATUM".length()).trim();
                List<String> value = new ArrayList<>();
                boolean molecule = isRdfRecordStart(first);
                if (!molecule) {
                    value.add(first);
                }
                while ((line = in.readLine()) != null && !line.startsWith("$DTYPE") && !isRdfRecordStart(line)) {
                    value.add(line);
                }
                if (molecule) {
                    props.set(name, new MMoleculeStringProp(join(value)));
                } else {
                    props.set(name, new MStringProp(String.join("\n", value).stripTrailing()));
                }
            }
            if (line != null && !line.startsWith("$DTYPE")) {
                in.pushBack();
                line = null;
            }
        }
        return new MRecord(join(struct), props);
    }

    private void readMrvHeader() throws IOException {
        pending = new StringBuilder();
        int start;
        while ((start = firstRecordStart()) < 0) {
            String line = in.readLine();
            if (line == null) {
                break;
            }
            pending.append(line).append('\n');
        }
        if (start < 0) {
            start = pending.length();
        }
        header = pending.substring(0, start);
        pending.delete(0, start);
        Deque<String> open = new ArrayDeque<>();
        Matcher m = XML_TAG.matcher(header);
        while (m.find()) {
            if (!m.group(3).isEmpty()) {
                continue;
            }
            if (m.group(1).isEmpty()) {
                open.push(m.group(2));
            } else if (!open.isEmpty()) {
                open.pop();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String tag : open) {
            sb.append("</").append(tag).append(">\n");
        }
        footer = sb.toString();
    }

    private int firstRecordStart() {
        for (String tag : new String[]{"MDocument", "molecule", "reaction"}) {
            int i = findOpen(pending, tag, 0);
            if (i >= 0) {
                recordTag = tag;
                return i;
            }
        }
        return -1;
    }

    private MRecord readMrv() throws IOException {
        if (recordTag == null) {
            return null;
        }
        int start;
        while ((start = findOpen(pending, recordTag, 0)) < 0) {
            if (!readMore()) {
                return null;
            }
        }
        int end;
        while ((end = findClose(pending, recordTag, start)) < 0) {
            if (!readMore()) {
                end = pending.length();
                break;
            }
        }
        String text = pending.substring(start, end);
        pending.delete(0, end);
        MPropertyContainer props = new MPropertyContainer();
        for (var e : Mrv.properties(text).entrySet()) {
            props.set(e.getKey(), new MStringProp(e.getValue()));
        }
        return new MRecord(text, props);
    }

    private boolean readMore() throws IOException {
        String line = in.readLine();
        if (line == null) {
            return false;
        }
        pending.append(line).append('\n');
        return true;
    }

    private static int findOpen(CharSequence s, String tag, int from) {
        String str = s.toString();
        int i = from;
        while ((i = str.indexOf("<" + tag, i)) >= 0) {
            int after = i + tag.length() + 1;
            if (after < str.length() && (Character.isWhitespace(str.charAt(after)) || str.charAt(after) == '>'
                    || str.charAt(after) == '/')) {
                return i;
            }
            i = after;
        }
        return -1;
    }

    /** The index just after the element opened at {@code start} is closed, -1 if not yet. */
    private static int findClose(CharSequence s, String tag, int start) {
        String str = s.toString();
        int gt = str.indexOf('>', start);
        if (gt < 0) {
            return -1;
        }
        if (str.charAt(gt - 1) == '/') {
            return gt + 1;
        }
        int depth = 1;
        int i = gt + 1;
        String close = "</" + tag + ">";
        while (depth > 0) {
            int c = str.indexOf(close, i);
            if (c < 0) {
                return -1;
            }
            int o = findOpen(str, tag, i);
            if (o >= 0 && o < c) {
                int ogt = str.indexOf('>', o);
                if (ogt < 0) {
                    return -1;
                }
                if (str.charAt(ogt - 1) != '/') {
                    depth++;
                }
                i = ogt + 1;
            } else {
                depth--;
                i = c + close.length();
            }
        }
        return i;
    }

    private MRecord readLineRecord() throws IOException {
        boolean inchi = "inchi".equals(base(format));
        String line;
        do {
            line = in.readLine();
        } while (line != null && (line.isBlank()
                || inchi && (line.startsWith("AuxInfo=") || line.startsWith("InChIKey="))));
        return line == null ? null : new MRecord(line.stripTrailing(), new MPropertyContainer());
    }

    /** The lines, blank lines at the end left out, each ended by a new line. */
    private static String join(List<String> lines) {
        int n = lines.size();
        while (n > 0 && lines.get(n - 1).isBlank()) {
            n--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(lines.get(i)).append('\n');
        }
        return sb.toString();
    }
}
