/*
 * Offers a parser for document and text files that pulls chemical structures out of them with
 * MolImporter, one molecule per record. Each record puts the structure, exported as MOL text,
 * under "Structure" and adds every molecule property under its own key. While tokens are being
 * built, each molecule is checked against the licensed JChem table types so that a preferred table
 * type can be chosen at the end. reset installs that table type entry, so it must run before
 * parseRow whenever tokens are built.
 */
package com.im.ijc.io.formats;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.im.df.util.JChemTableUtils;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.FileParser;
import com.im.ijc.io.api.FileParserFileFilter;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.openide.util.NbBundle;

public final class PdfFileParser implements FileParser {

    private static final String[] EXTENSIONS = {
        "pdf", "doc", "docx", "ppt", "pptx", "odf", "txt", "html", "xml", "htm"
    };

    @Override
    public Collection<FileParserFileFilter> getFileFilters() {

        StringBuilder extensionsList = new StringBuilder();
        for (String supportedExtension : EXTENSIONS) {
            extensionsList.append(extensionsList.length() == 0 ? " (*." : ", *.");
            extensionsList.append(supportedExtension);
        }
        extensionsList.append(")");

        return Collections.singletonList(new FileParserFileFilter(
                NbBundle.getMessage(PdfFileParser.class, "DESCR_PDF_Files") + extensionsList,
                EXTENSIONS));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<? extends Parser> getParsersFor(File file) {

        int idx = file.getName().lastIndexOf('.');
        if (idx != -1) {
            String extension = file.getName().substring(idx + 1).toLowerCase(Locale.ENGLISH);
            // check if this extension is among those supported by this fileParser
            for (String supportedExtension : EXTENSIONS) {
                if (extension.equalsIgnoreCase(supportedExtension)) {
                    // A new parser is built for each matching file; its importer is opened lazily.
                    return Collections.singletonList(new PdfParser(file));
                }
            }
        }
        return Collections.EMPTY_LIST;
    }

    private static final class PdfParser extends AbstractParser<String, NullParserOptions> {

        private MolImporter importer = null;

        private PdfParser(File file) {
            super(file, NbBundle.getMessage(PdfFileParser.class, "NAME_structurePDF"),
                    NbBundle.getMessage(PdfFileParser.class, "DESCR_structurePDF"), new NullParserOptions());
        }

        @Override
        public void reset() throws IOException {
            // Closes and drops the importer, so the next parseRow reads the file again from its
            // start.
            if (importer != null) {
                importer.close();
                importer = null;
            }
            isComplete = false;
            totalRecordsRead = 0;
            tokens.clear();
            // Replaces the token data with a fresh TableTypeData that starts from the licensed
            // table types, so counts from an earlier pass are discarded.
            Map<String, Object> tokenMap = new HashMap<>();
            // find the valid table types
            tokenMap.put("jchemTableTypes",
                    new TableTypeData(JChemTableUtils.getLicensedTableTypesAsList()));
            tokens.put(STRUCTURE_FIELD_NAME, tokenMap);
        }

        @Override
        public void close() throws IOException {
            reset();
        }

        @Override
        public boolean parseRow(Map<String, Object> map) throws IOException, ParseException {
            if (importer == null) {
                // Created on the first read, after any reset, using the option string shown.
                importer = new MolImporter(file, "d2s:+metadata");
            }
            Molecule molecule = importer.read();

            if (molecule != null) {
                totalRecordsRead++;
                // calculate table type data
                if (isBuildTokens()) {
                    Map<String, Object> tokenMap = tokens.get(STRUCTURE_FIELD_NAME);
                    TableTypeData tableTypeData = (TableTypeData) tokenMap.get("jchemTableTypes");
                    tableTypeData.checkMolecule(molecule);
                }
                // The map holds the structure as MOL text, not as a Molecule object.
                String moleculeAsString = MolExporter.exportToFormat(molecule, "mol");
                map.put(STRUCTURE_FIELD_NAME, moleculeAsString);

                // A property whose key equals "Structure" would overwrite the exported structure
                // in the map.
                for (int i = 0; i < molecule.getPropertyCount(); i++) {
                    String propName = molecule.getPropertyKey(i);
                    Object propValue = molecule.getPropertyObject(propName);
                    map.put(propName, propValue);
                }
            }

            // A null from read means the input is exhausted: the parser is marked complete and the
            // call returns false with the map untouched.
            isComplete = molecule == null;
            return molecule != null;
        }

        @Override
        public long tell() throws IOException {
            // Progress is the number of molecules read, and 0 before the importer exists.
            return importer != null ? totalRecordsRead : 0;
        }

        @Override
        public long getFileSize() {
            // An estimated record count stands in for the byte size; it is 0 until the first
            // parseRow creates the importer.
            return importer != null ? importer.estimateNumRecords() : 0;
        }

        @Override
        public String getCurrentRecord() {
            return null;
        }

        @Override
        public int getCurrentRecordPosition() {
            // No record position is tracked, so this is always -1.
            return -1;
        }

        @Override
        public void writeRecordAsError(ErrorWriter errorWriter, String record, int position) throws IOException {
            errorWriter.write(record, true);
            errorWriter.write(NbBundle.getMessage(PdfFileParser.class, "TXT_corruptedRecord", position), true);
        }

        @Override
        public String getStructureFieldName() {
            return STRUCTURE_FIELD_NAME;
        }
    }
}
