/*
 * Detects which chemical structure format a file holds and offers parsers that read it one record
 * at a time. getParsersFor inspects the file contents and findSupportedParsers maps the detected
 * format string to one or two StructureParser instances, each with its own options object. A
 * StructureParser opens an MRecordReader lazily on its first parseRow and rebuilds each record as
 * header plus molecule plus footer. That text passes through the options' processMolecule before
 * it goes into the row map with the record's non-empty properties. reset closes the reader so the
 * next parseRow reopens the file from the start.
 */
package com.im.ijc.io.formats;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.formats.MolInputStream;
import chemaxon.jchem.file.FileInfo;
import chemaxon.jchem.file.ImportFileHandler;
import chemaxon.jchem.file.ProgressWriter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.io.MRecord;
import chemaxon.marvin.io.MRecordParseException;
import chemaxon.marvin.io.MRecordReader;
import chemaxon.struc.MPropertyContainer;
import chemaxon.struc.Molecule;

import com.im.df.util.JChemTableUtils;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.FileParser;
import com.im.ijc.io.api.FileParserFileFilter;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class StructureFileParser implements FileParser {

    private static final Logger LOG = Logger.getLogger(StructureFileParser.class.getName());

    /**
     * When a charset is given it is passed both to the stream and to the reader options; UTF-8,
     * for example, gives "enc(UTF-8)". On success the returned reader owns the stream.
     */
    private MRecordReader createRecordReader(File file, Charset charset, String format) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            String options;
            MolInputStream mis;
            if (charset == null) {
                options = "";
                mis = new MolInputStream(fis, format);
            } else {
                options = "enc(" + charset.name() + ")";
                mis = new MolInputStream(fis, format, charset.name());
            }
            return MFileFormatUtil.createRecordReader(mis, options);
        } catch (IOException | RuntimeException e) {
            // The stream is closed only on failure, because on success the reader still reads from
            // it.
            fis.close();
            throw e;
        }
    }

    @Override
    public Collection<FileParserFileFilter> getFileFilters() {
        Collection<FileParserFileFilter> filters = new ArrayList<>();
        // Each filter pairs a localized description with the extensions it accepts, and the list
        // keeps this order.
        filters.add(new FileParserFileFilter(getMsg("DESCR_MOL_Files"), new String[]{"MOL"}));
        filters.add(new FileParserFileFilter(getMsg("DESCR_CXN_MRV_Files"), new String[]{"MRV"}));
        filters.add(new FileParserFileFilter(getMsg("DESCR_CXON_Files"), new String[]{"CXON"}));
        filters.add(new FileParserFileFilter(getMsg("DESCR_smiles"), new String[]{"SMI", "SMILES", "CXSMILES"}));
        filters.add(new FileParserFileFilter(getMsg("DESCR_inchi"), new String[]{"INCHI"}));
        filters.add(new FileParserFileFilter(getMsg("DESCR_MDL_CT_Files"), new String[]{"SDF", "RDF"}));
        return filters;
    }

    @Override
    public Collection<? extends Parser> getParsersFor(File file) {
        String format = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            ProgressWriter pw = new ProgressWriter(getMsg("TXT_test_parsing"), 0, 10);
            // Any I/O or record parse failure is logged at INFO and leaves format null. An
            // unreadable file then yields an empty list instead of an exception.
            FileInfo fInfo = ImportFileHandler.collectFileInfo(fis, pw, 10, file.getName());
            format = fInfo.getFormatString();
        } catch (IOException|MRecordParseException e) {
            LOG.log(Level.INFO, "Failed to parse " + file.getAbsolutePath(), e);
        }
        return format == null 
                ? Collections.emptyList() 
                : findSupportedParsers(format, file);
    }

    private List<Parser> findSupportedParsers(String format, File file) {
        List<Parser> list = new ArrayList<>();
        // Only the SDF branch tests a prefix, so any format string that begins with "sdf" in any
        // case matches. Every other branch needs the whole string to match without regard to case.
        // All MOL, RDF, MRV and CXON variants share SDFParserOptions.
        if (format.toLowerCase().startsWith("sdf")) {
            list.add(new StructureParser(getMsg("NAME_structureSDF"), getMsg("DESCR_structureSDF"),
                    file, new SDFParserOptions(), "sdf"));
        } else if ("rdf".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureRDF"), getMsg("DESCR_structureRDF"),
                    file, new SDFParserOptions(), "rdf"));
        } else if ("csrdf".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureRDF"), getMsg("DESCR_structureRDF"),
                    file, new SDFParserOptions(), "csrdf"));
        } else if ("mol".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureMOL"), getMsg("DESCR_structureMOL"),
                    file, new SDFParserOptions(), "mol"));
        } else if ("mol:V3".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureMOLV3"), getMsg("DESCR_structureMOLV3"),
                    file, new SDFParserOptions(), "mol:V3"));
        } else if ("csmol".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureMOL"), getMsg("DESCR_structureMOL"),
                    file, new SDFParserOptions(), "csmol"));
        } else if ("mrv".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureMRV"), getMsg("DESCR_structureMRV"),
                    file, new SDFParserOptions(), "mrv"));
        } else if ("cxon".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureCXON"), getMsg("DESCR_structureCXON"),
                    file, new SDFParserOptions(), "cxon"));
        } else if ("inchi".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureInchi"), getMsg("DESCR_structureInchi"),
                    file, new InchiParserOptions(), "inchi"));
        } else if ("smiles".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureSmiles"), getMsg("DESCR_structureSmiles"),
                    file, new SmilesParserOptions(), "smiles"));
        } else if ("cxsmiles".equalsIgnoreCase(format)) {
            // Each of cxsmiles and cxsmarts yields two parsers with the same format string but
            // different names, so the caller gets two choices. Each parser has its own options
            // instance.
            list.add(new StructureParser(getMsg("NAME_structureSmilesDaylight"), getMsg("DESCR_structureSmilesDaylight"),
                    file, new SmilesParserOptions(), "cxsmiles"));
            list.add(new StructureParser(getMsg("NAME_structureCXSmiles"), getMsg("DESCR_structureCXSmiles"),
                    file, new SmilesParserOptions(), "cxsmiles"));
        } else if ("cxsmarts".equalsIgnoreCase(format)) {
            list.add(new StructureParser(getMsg("NAME_structureSmartsDaylight"), getMsg("DESCR_structureSmartsDaylight"),
                    file, new SmilesParserOptions(), "cxsmarts"));
            list.add(new StructureParser(getMsg("NAME_structureCXSmarts"), getMsg("DESCR_structureCXSmarts"),
                    file, new SmilesParserOptions(), "cxsmarts"));
        } else {
            // An unknown format gives an empty list after the warning.
            LOG.log(Level.WARNING, "Unrecognised structure format: {0}", format);
        }
        return list;
    }

    /**
     * Looks up localized text in this class's resource bundle, filling placeholders from params.
     */
    private static String getMsg(String key, Object... params) {
        return NbBundle.getMessage(StructureFileParser.class, key, params);
    }

    /**
     * Reads one record per parseRow call. recordReader stays null until the first call, and closed
     * marks a reader that must be reopened before reading again.
     */
    final class StructureParser extends AbstractParser<MRecord, MolImporterOptions> {

        private final String format;
        private MRecordReader recordReader;
        private MRecord currentRecord = null;
        private boolean closed = false;
        /**
         * Holds the 1-based line number at which the current record begins.
         */
        private int currentRecordLine;

        StructureParser(String name, String desc, File file, MolImporterOptions options, String format) {
            super(file, name, desc, options);
            this.format = format;
            // Tokens are built in the constructor so the "Structure" entry exists before any row
            // is parsed.
            initTokens();
        }

        private void initRecordReader() throws IOException {
            recordReader = StructureFileParser.this.createRecordReader(
                    file, options.getCharacterset(), format);
            // Clearing closed keeps the next parseRow from opening the file a second time.
            closed = false;
        }

        @Override
        public void reset() throws IOException {
            // Counters are zeroed and any open reader is closed, so the next parseRow reopens the
            // file from its first record. Tokens are rebuilt, which drops table type data gathered
            // on earlier passes.
            currentRecordLine = 0;
            totalRecordsRead = 0;
            isComplete = false;
            if (recordReader != null) {
                close();
            }
            initTokens();
        }

        private void initTokens() {
            tokens.clear();
            Map<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("jchemTableTypes",
                    new TableTypeData(JChemTableUtils.getLicensedTableTypesAsList()));
            tokens.put("Structure", tokenMap);
        }

        @Override
        public void close() throws IOException {
            // The reader reference is kept after closing, and the closed flag alone tells parseRow
            // to open a new one.
            if (recordReader != null) {
                recordReader.close();
                closed = true;
            }
        }

        @Override
        public synchronized boolean parseRow(Map<String, Object> map) throws IOException, ParseException {
            if (recordReader == null || closed) {
                initRecordReader();
            }
            try {
                currentRecordLine = recordReader.getLineCount() + 1;
                currentRecord = recordReader.nextRecord();
            } catch (MRecordParseException mrpe) {
                // A failed record still counts as read and leaves no current record. For SDF
                // input, two specific reader messages trigger skipRecord so the next call starts
                // at the following record. A failure inside skipRecord is dropped because a
                // ParseException is thrown either way.
                currentRecord = null;
                totalRecordsRead++;
                String msg = mrpe.getMessage();
                if ("sdf".equals(format)) {
                    if ("Molfile contains bonds but no atoms".equals(msg)
                            || "Invalid counts line".equals(msg)) {
                        try {
                            recordReader.skipRecord();
                        } catch (MRecordParseException e) {
                            // ignore
                        }
                    }
                } 
                throw new ParseException(
                        NbBundle.getMessage(ParseException.class, "EXC_parseError", msg), mrpe);
            }
            if (currentRecord != null) {

                String headerPlusMolPlusFooter = null;
                // When the record has no string, Structure is stored as null and no header or
                // footer is added.
                String molStr = currentRecord.getString();
                if (molStr != null) {
                    String header = recordReader.getHeaderAsString();
                    String footer = recordReader.getFooterAsString();
                    headerPlusMolPlusFooter = header + molStr + footer;
                }

                // When tokens are being built, each record is imported as a Molecule. The shared
                // TableTypeData then checks it, gathering table type information across all rows
                // read.
                if (isBuildTokens()) {
                    // Add a list of the jchem table types required
                    Map<String, Object> tokenMap = tokens.get("Structure");
                    TableTypeData tableTypeData = (TableTypeData) tokenMap.get("jchemTableTypes");
                    Molecule mol = MolImporter.importMol(headerPlusMolPlusFooter);
                    tableTypeData.checkMolecule(mol);
                }
                if (headerPlusMolPlusFooter != null) {
                    // Processing runs after the token check, so trimming does not change what was
                    // checked. It receives the format the reader recognized, not the format string
                    // this parser was created with.
                    headerPlusMolPlusFooter = options
                            .processMolecule(headerPlusMolPlusFooter, recordReader.getRecognizedFormat());
                }
                map.put("Structure", headerPlusMolPlusFooter);
                MPropertyContainer propC = currentRecord.getPropertyContainer();
                for (String key : propC.getKeys()) {
                    String value = MPropHandler.convertToString(propC, key);
                    // Properties whose value converts to null or an empty string get no entry in
                    // the map.
                    if (value != null && !value.isEmpty()) {
                        map.put(key, value);
                    }
                }
                // This counter is also raised on parse failures, so it counts attempted records.
                totalRecordsRead++;
                return true;
            } else {
                // A null record means the input is exhausted, so the parser marks itself complete
                // and returns false.
                isComplete = true;
                return false;
            }
        }

        @Override
        public long tell() throws IOException {
            if (recordReader == null) {
                // Before the first read no reader exists, so the position is 0.
                return 0;
            }
            return recordReader.getFilePointer();
        }

        @Override
        public String getStructureFieldName() {
            return "Structure";
        }

        @Override
        public MRecord getCurrentRecord() {
            return currentRecord;
        }

        @Override
        public int getCurrentRecordPosition() {
            return currentRecordLine;
        }

        @Override
        public void writeRecordAsError(ErrorWriter errorWriter, MRecord record, int position) throws IOException {
            // Writes the record as an SD file entry: the molecule, then each property as a ">
            // <key>" line followed by its value, then an "errors" property giving the position,
            // then the "$$$$" terminator. A null record is written as a localized placeholder line
            // in place of the molecule and its properties.
            String newLine = System.getProperty("line.separator");
            if (record != null) {
                errorWriter.write(getMolStructure(record.getString()), false);
                MPropertyContainer propC = record.getPropertyContainer();
                for (int p = 0; p < propC.getKeys().length; p++) {
                    String key = propC.getKey(p);
                    String value = MPropHandler.convertToString(propC, key);
                    errorWriter.write(MessageFormat.format(">  <{0}> " + newLine + " {1}" + newLine, key, value), true);
                }

            } else {
                errorWriter.write(NbBundle.getMessage(StructureFileParser.class, "TXT_nullRecord"), true);
            }
            errorWriter.write(MessageFormat.format(">  <{0}> " + newLine + " {1}" + newLine,
                    "errors", 
                    NbBundle.getMessage(StructureFileParser.class, "TXT_corruptedLine", position)), true);
            errorWriter.write("$$$$", true);
        }

        private String getMolStructure(String orig) throws IOException {
            // Null stays null. Otherwise the text is imported and exported again as MOL, and any
            // failure during that returns the original text unchanged.
            if (orig == null) {
                return null;
            }
            try {
                return MolExporter.exportToFormat(MolImporter.importMol(orig), "mol");
            } catch (Exception e) {
                return orig;
            }
        }

    }
}
