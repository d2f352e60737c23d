/* Part of the chemistry toolkit stand-in: "d2s", the structures named in a document's text. The text
   comes from PDFBox (pdf, page by page), POI's extractors (doc, docx, ppt, pptx, xls, xlsx), the
   content.xml of OpenDocument files, or the file itself (txt; html, htm and xml with tags removed).
   Words that are InChIs or SMILES are read with CDK; runs of up to four words (not across words such
   as "and", "with", "was") that OPSIN reads as a chemical name become structures, the longest run
   winning. Each occurrence gives one molecule. */
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

final class DocumentToStructure {

    static final String PROP_NAME = "Name";
    static final String PROP_DOCUMENT = "Document";
    static final String PROP_PAGE = "Page";

    private static final int MAX_WORDS = 4;
    private static final Pattern SMILES_CHARS = Pattern.compile("[A-Za-z0-9@+\\-\\[\\]()=#$/\\\\%.:*]+");
    private static final Pattern SMILES_HINT = Pattern.compile(".*[=#()\\[\\]@/\\\\0-9].*");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);");
    /** Words that join or separate names: a run of words never goes across them. */
    private static final Set<String> SEPARATORS = Set.of("and", "or", "with", "in", "on", "at", "to", "by", "for",
            "from", "as", "was", "were", "is", "are", "be", "the", "then", "than", "a", "an", "no", "not");
    private static final String EDGE_PUNCT = ".,;:!?\"'\u201c\u201d\u2018\u2019";

    private DocumentToStructure() {
    }

    static List<Molecule> find(File file, boolean metadata) throws IOException {
        List<String> pages = pages(file);
        boolean paged = extension(file).equals("pdf");
        List<Molecule> found = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            String text = pages.get(p).trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            int i = 0;
            while (i < words.length) {
                Hit hit = structureAt(words, i);
                if (hit == null) {
                    i++;
                    continue;
                }
                if (metadata) {
                    hit.mol.setPropertyObject(PROP_NAME, hit.text);
                    hit.mol.setPropertyObject(PROP_DOCUMENT, file.getName());
                    if (paged) {
                        hit.mol.setPropertyObject(PROP_PAGE, p + 1);
                    }
                }
                found.add(hit.mol);
                i += hit.words;
            }
        }
        return found;
    }

    private static final class Hit {
        final Molecule mol;
        final String text;
        final int words;

        Hit(Molecule mol, String text, int words) {
            this.mol = mol;
            this.text = text;
            this.words = words;
        }
    }

    private static Hit structureAt(String[] words, int i) {
        String word = clean(words[i]);
        try {
            if (word.startsWith("InChI=")) {
                return new Hit(MolImporter.readInchi(word), word, 1);
            }
            if (word.length() >= 3 && SMILES_CHARS.matcher(word).matches() && SMILES_HINT.matcher(word).matches()
                    && word.chars().anyMatch(Character::isLetter)) {
                return new Hit(MolImporter.readSmiles(word), word, 1);
            }
        } catch (MolFormatException e) {
            // not a structure: try it as a name
        }
        if (word.length() < 3 || word.chars().noneMatch(Character::isLetter)) {
            return null;
        }
        // Names are read with OPSIN here rather than with ChemAxon's own name-to-structure engine,
        // so the set of names recognised can differ from ChemAxon's d2s.
        NameToStructure nts = NameToStructure.getInstance();
        String smiles = null;
        String name = null;
        int used = 0;
        for (int n = 1; n <= MAX_WORDS && i + n <= words.length
                && !SEPARATORS.contains(words[i + n - 1].toLowerCase(Locale.ROOT)); n++) {
            String candidate = clean(String.join(" ", Arrays.copyOfRange(words, i, i + n)));
            OpsinResult r = nts.parseChemicalName(candidate);
            if (r.getSmiles() != null) {
                smiles = r.getSmiles();
                name = candidate;
                used = n;
            } else if (n == 1 && r.getMessage() != null && r.getMessage().endsWith("not parseable: " + candidate)) {
                break;
            }
            String last = words[i + n - 1];
            if (!last.isEmpty() && ".,;:!?".indexOf(last.charAt(last.length() - 1)) >= 0) {
                break;
            }
        }
        if (smiles == null) {
            return null;
        }
        try {
            return new Hit(MolImporter.readSmiles(smiles), name, used);
        } catch (MolFormatException e) {
            return null;
        }
    }

    /** The word without punctuation around it and without unbalanced outer brackets. */
    private static String clean(String word) {
        String w = word;
        String old;
        do {
            old = w;
            while (!w.isEmpty() && EDGE_PUNCT.indexOf(w.charAt(0)) >= 0) {
                w = w.substring(1);
            }
            while (!w.isEmpty() && EDGE_PUNCT.indexOf(w.charAt(w.length() - 1)) >= 0) {
                w = w.substring(0, w.length() - 1);
            }
            for (String pair : new String[]{"()", "[]", "{}"}) {
                long open = w.chars().filter(c -> c == pair.charAt(0)).count();
                long close = w.chars().filter(c -> c == pair.charAt(1)).count();
                if (open > close && w.startsWith(pair.substring(0, 1))) {
                    w = w.substring(1);
                } else if (close > open && w.endsWith(pair.substring(1))) {
                    w = w.substring(0, w.length() - 1);
                }
            }
        } while (!w.equals(old));
        return w;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The document's text, one string per page for PDF, one string for the other kinds. */
    private static List<String> pages(File file) throws IOException {
        List<String> pages = new ArrayList<>();
        switch (extension(file)) {
            case "pdf":
                try (PDDocument doc = Loader.loadPDF(file)) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                        stripper.setStartPage(p);
                        stripper.setEndPage(p);
                        pages.add(stripper.getText(doc));
                    }
                }
                break;
            case "doc":
            case "docx":
            case "ppt":
            case "pptx":
            case "xls":
            case "xlsx":
                try (POITextExtractor extractor = ExtractorFactory.createExtractor(file)) {
                    pages.add(extractor.getText());
                }
                break;
            case "odf":
            case "odt":
            case "odp":
            case "ods":
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry content = zip.getEntry("content.xml");
                    if (content == null) {
                        throw new IOException("No content.xml in " + file.getName());
                    }
                    try (InputStream in = zip.getInputStream(content)) {
                        pages.add(stripTags(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
                break;
            case "html":
            case "htm":
            case "xml":
                pages.add(stripTags(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
                break;
            default:
                pages.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return pages;
    }

    private static String stripTags(String markup) {
        String s = markup.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("(?s)<[^>]*>", " ");
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "nbsp": r = " "; break;
                default:
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
