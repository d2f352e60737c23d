/* Stand-in for the chemistry toolkit's molecule importer: reads structures with CDK (molfile, RXN,
   SDF, RDF, MRV, SMILES, CXSMILES, InChI), names with OPSIN, and "d2s" (structures named in a
   document's text) over PDFBox and POI. CXON has no served reader and is refused. */
package chemaxon.formats;

import chemaxon.marvin.io.MRecord;
import chemaxon.struc.Molecule;

import io.github.dan2097.jnainchi.InchiStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

public class MolImporter {

    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final File file;
    private final RecordReader reader;
    private final Iterator<Molecule> found;
    private final int foundCount;
    private int readCount;

    /**
     * Opens a structure file in the format given by {@code options} (null or "": recognised), or, for
     * "d2s[:+metadata]", the structures named in a document's text (pdf, doc, docx, ppt, pptx, odf,
     * txt, html, htm, xml); "+metadata" adds the found text, the document and the page as properties.
     */
    public MolImporter(File file, String options) throws IOException {
        this.file = file;
        String opts = options == null ? "" : options.trim();
        if (RecordReader.base(opts).equals("d2s")) {
            List<Molecule> mols = DocumentToStructure.find(file, opts.contains("+metadata"));
            found = mols.iterator();
            foundCount = mols.size();
            reader = null;
        } else {
            found = null;
            foundCount = 0;
            MolInputStream mis = new MolInputStream(new FileInputStream(file), opts.isEmpty() ? null : opts);
            reader = (RecordReader) MFileFormatUtil.createRecordReader(mis, null);
        }
    }

    /** The next structure, null at the end; a broken record throws and is skipped. */
    public Molecule read() throws IOException {
        if (found != null) {
            if (!found.hasNext()) {
                return null;
            }
            readCount++;
            return found.next();
        }
        MRecord record = reader.readRaw();
        if (record == null) {
            return null;
        }
        readCount++;
        return reader.parse(record);
    }

    /** The number of structures (exact for documents, extrapolated from the bytes read for files). */
    public int estimateNumRecords() {
        if (found != null) {
            return foundCount;
        }
        long pos = reader.getFilePointer();
        if (readCount == 0 || pos == 0) {
            return file.length() > 0 ? 1 : 0;
        }
        return (int) (readCount * file.length() / pos);
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /** The first structure in {@code s}; {@code format} null recognises it, "name" reads a chemical name. */
    public static Molecule importMol(String s, String format) throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("No structure text");
        }
        String fmt = format == null || format.isEmpty() ? MFileFormatUtil.guessFormat(s) : format;
        if (fmt == null) {
            throw new MolFormatException("Unrecognized structure format");
        }
        switch (RecordReader.base(fmt)) {
            case "name":
                return readName(s.trim());
            case "smiles":
            case "smi":
            case "cxsmiles":
                return readSmiles(s.trim());
            case "inchi":
                return readInchi(s.trim());
            default:
                try (RecordReader r = new RecordReader(new MolInputStream(
                        new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), fmt), fmt)) {
                    MRecord record = r.readRaw();
                    if (record == null) {
                        throw new MolFormatException("No structure in the text");
                    }
                    return r.parse(record);
                } catch (MolFormatException e) {
                    throw e;
                } catch (IOException e) {
                    throw new MolFormatException(e.getMessage(), e);
                }
        }
    }

    /** A molfile (V2000 or V3000) or RXN file, optionally after an RDF $MFMT/$RFMT line. */
    static Molecule readCtab(String text) throws MolFormatException {
        String s = text;
        while (s.startsWith("$MFMT") || s.startsWith("$RFMT")) {
            int nl = s.indexOf('\n');
            s = nl < 0 ? "" : s.substring(nl + 1);
        }
        try {
            if (s.isBlank()) {
                return new Molecule(BUILDER.newAtomContainer());
            }
            if (s.startsWith("$RXN")) {
                ISimpleChemObjectReader r = s.startsWith("$RXN V3000")
                        ? new MDLRXNV3000Reader(new StringReader(s)) : new MDLRXNV2000Reader(new StringReader(s));
                try (r) {
                    return new Molecule(r.read(BUILDER.newReaction()));
                }
            }
            String[] lines = s.split("\n", 5);
            ISimpleChemObjectReader r = lines.length > 3 && lines[3].contains("V3000")
                    ? new MDLV3000Reader(new StringReader(s)) : new MDLV2000Reader(new StringReader(s));
            try (r) {
                return new Molecule(r.read(BUILDER.newAtomContainer()));
            }
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /** A SMILES, CXSMILES or reaction SMILES, with any text after it (the title). */
    static Molecule readSmiles(String text) throws MolFormatException {
        try {
            SmilesParser sp = new SmilesParser(BUILDER);
            String smi = text.split("\\s", 2)[0];
            if (smi.contains(">")) {
                return new Molecule(sp.parseReactionSmiles(text));
            }
            return new Molecule(sp.parseSmiles(text));
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /** An InChI string (the first word of the text). */
    static Molecule readInchi(String text) throws MolFormatException {
        String inchi = text.trim().split("\\s+", 2)[0];
        try {
            InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, BUILDER);
            if (its.getStatus() == InchiStatus.ERROR) {
                String why = its.getMessage() == null || its.getMessage().isBlank() ? its.getLog() : its.getMessage();
                why = why == null ? "" : why.strip();
                why = why.substring(why.lastIndexOf('\n') + 1);
                throw new MolFormatException("Invalid InChI " + inchi + (why.isEmpty() ? "" : ": " + why));
            }
            return new Molecule(its.getAtomContainer());
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /** A chemical name through OPSIN. */
    static Molecule readName(String name) throws MolFormatException {
        OpsinResult result = NameToStructure.getInstance().parseChemicalName(name);
        if (result.getSmiles() == null) {
            throw new MolFormatException("Cannot read the name \"" + name + "\": " + result.getMessage());
        }
        return readSmiles(result.getSmiles());
    }
}
