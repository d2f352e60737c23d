/*
 * Offers a file parser for spreadsheet files ending in xls or xlsx, and a row-by-row parser that
 * turns each spreadsheet row into a map from column name to cell value. The parser opens the
 * workbook lazily on the first parseRow call. It reads the sheet named in the options, or else the
 * first unprotected sheet, and also opens a second stream for a ChemAxon workbook reader that is
 * used only to pull structures out of cells whose formula mentions "jchem". The first non-blank
 * row either supplies the column names or is read as data under generated names. reset closes both
 * handles and clears all position state, so parsing starts again at row zero.
 */
package com.im.ijc.io.formats;

import chemaxon.formats.documents.jchemexcel.IMoleculeMap;
import chemaxon.formats.documents.jchemexcel.IWorkbookReader;
import chemaxon.formats.documents.jchemexcel.WorkbookHandlerFactory;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.ui.Dialogs;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.FileParser;
import com.im.ijc.io.api.FileParserFileFilter;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.openide.util.NbBundle;

public final class ExcelFileParser implements FileParser {

    private static final Logger LOGGER = Logger.getLogger(ExcelFileParser.class.getName());
    /**
     * Shared by the file filter text and by extension matching in getParsersFor, so adding an
     * entry here enables both.
     */
    private static final String[] EXTENSIONS = {"xls", "xlsx"};

    @Override
    public Collection<FileParserFileFilter> getFileFilters() {

        StringBuilder extensionsList = new StringBuilder();
        for (String supportedExtension : EXTENSIONS) {
            extensionsList.append(extensionsList.length() == 0 ? " (*." : ", *.");
            extensionsList.append(supportedExtension);
        }
        extensionsList.append(")");

        return Collections.singletonList(new FileParserFileFilter(
                NbBundle.getMessage(ExcelFileParser.class, "DESCR_Excel_Files") + extensionsList,
                EXTENSIONS));
    }

    @Override
    public Collection<? extends Parser> getParsersFor(File file) {

        // lastIndexOf takes only the final suffix, so "data.backup.XLSX" yields "xlsx". A name
        // with no dot, or one ending in a dot, matches nothing and gets the empty list.
        int idx = file.getName().lastIndexOf('.');
        if (idx != -1) {
            String extension = file.getName().substring(idx + 1).toLowerCase(Locale.ENGLISH);
            // check if this extension is among those supported by this fileParser
            for (String supportedExtension : EXTENSIONS) {
                if (extension.equalsIgnoreCase(supportedExtension)) {
                    // Each call builds a new parser with fresh default options and no open
                    // workbook.
                    ExcelParser parser = new ExcelParser(file);
                    return Collections.singletonList(parser);
                }
            }
        }

        return Collections.EMPTY_LIST;
    }

    private static final class ExcelParser extends AbstractParser<Row, ExcelParserOptions> {

        /**
         * Static, so one formatter is shared by every ExcelParser instance; it is created on the
         * first header read.
         */
        private static DataFormatter headerFormatter = null;
        private Sheet sheet;
        /**
         * The last row index plus one, so blank rows in between are counted. It is the end bound
         * for parseRow and also the value reported as the file size.
         */
        private int physicalNumberOfRows = 0;
        private Workbook workbook;
        private Row currentRow;
        private IWorkbookReader iwr;
        /**
         * Separate stream that feeds the workbook reader; it stays open until reset closes it.
         */
        private FileInputStream iwrFis;
        /**
         * Zero-based index of the next row to read; it advances past blank rows and the header row
         * too.
         */
        private int currentRowIndex = 0;
        private String[] columnNames;
        /**
         * Cell count taken from the first non-blank row; every later row is read for exactly this
         * many columns.
         */
        private int rowLength;
        private boolean isFirstLine = true;
        /**
         * Remembers the missing sheet name already warned about. reset does not clear it, so
         * reopening with the same wrong name does not show the dialog again.
         */
        private String lastDataSheetName;

        private ExcelParser(File file) {
            super(file, NbBundle.getMessage(ExcelFileParser.class, "NAME_structureExcel"), NbBundle.getMessage(ExcelFileParser.class, "DESCR_structureExcel"), new ExcelParserOptions());
        }

        /**
         * Returns the cached sheet once it is set; otherwise it opens the workbook and the reader
         * stream, which is what makes reset followed by parseRow reopen the file.
         */
        private Sheet getSheet() throws IOException {
            if (sheet == null) {
                try {
                    // Opened read-only with no password.
                    workbook = WorkbookFactory.create(file, null, true);
                    Sheet s;
                    if (!Strings.isNullOrEmpty(options.getDataSheetName())) {
                        sheet = workbook.getSheet(options.getDataSheetName());
                        // Warns only when the requested name differs from the last one warned
                        // about; then it falls through to the unprotected-sheet search below.
                        if (sheet == null && !options.getDataSheetName().equals(lastDataSheetName)) {
                            lastDataSheetName = options.getDataSheetName();
                            LOGGER.log(Level.WARNING, "Sheet {0} not found!", options.getDataSheetName());
                            Dialogs.showWarning(NbBundle.getMessage(ExcelFileParser.class, "MSG_sheetNotFound", options.getDataSheetName()));
                        }
                    }
                    // Falls back to the first sheet whose protection flag is off, in workbook
                    // order.
                    if (sheet == null) {
                        Iterator<Sheet> sitr = workbook.sheetIterator();
                        while (sitr.hasNext()) {
                            s = sitr.next();
                            if (!s.getProtect()) {
                                sheet = s;
                                break;
                            }
                        }
                    }
                    // If every sheet is protected this throws IllegalStateException, which the
                    // generic catch below wraps in an IOException after reset.
                    Preconditions.checkState(sheet != null, "No unlocked sheet found");
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Importing data from sheet {0}", sheet.getSheetName());
                    }
                    // Example: a sheet whose last row has index 9 gives 10 rows to walk, whether
                    // or not rows 0 to 9 all exist.
                    physicalNumberOfRows = sheet.getLastRowNum() + 1;
                    iwrFis = new FileInputStream(file);
                    iwr = WorkbookHandlerFactory.createWorkbookReader(iwrFis);
                } catch (IOException e) {
                    // Closes whatever was opened before the failure and clears state, so the next
                    // call tries again from scratch.
                    reset();
                    throw e;
                } catch (Exception e) {
                    reset();
                    throw new IOException(e);
                }
            }
            return sheet;
        }

        @Override
        public boolean parseRow(Map<String, Object> map) throws IOException, ParseException {
            Sheet s = getSheet();
            // Once all rows are walked, the parser marks itself complete and reports no more
            // input.
            if (currentRowIndex >= physicalNumberOfRows) {
                isComplete = true;
                return false;
            }
            // POI returns null for a row that does not physically exist in the sheet.
            currentRow = s.getRow(currentRowIndex);
            // The index advances before the null check, so a blank row is consumed and is not read
            // again.
            currentRowIndex++;
            // A blank row returns true with the map untouched and totalRecordsRead unchanged;
            // callers get an empty record for it.
            if (currentRow == null) {
                // blank row - skip it
                return true;
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Parsing row {0}", currentRow);
            }

            if (isFirstLine) {
                isFirstLine = false;
                // getLastCellNum is one past the last cell index, or -1 for a row with no cells,
                // so the max keeps the array size at zero or more.
                rowLength = Math.max(currentRow.getLastCellNum(), 0);
                // create column names
                columnNames = new String[rowLength];
                boolean isFirstLineAsFieldNames = options.isFirstLineAsFieldNames();

                if (isFirstLineAsFieldNames) {
                    // The header row fills columnNames only; the call still returns true with an
                    // empty map and no record counted.
                    readHeader();
                } else {
                    createDefaultColumnNames();
                    // Without a header, the first row is also the first data record.
                    readDataRow(map);
                }

            } else {
                readDataRow(map);
            }

            return true;
        }

        private void readHeader() {
            // we do not read field content if this is the first row
            if (headerFormatter == null) {
                headerFormatter = new DataFormatter();
            }
            for (int c = 0; c < rowLength; c++) {

                Cell cell = currentRow.getCell(c);

                // A missing or blank cell formats as an empty string, so that column gets a
                // generated name such as "Field 3" for index 2.
                String value = headerFormatter.formatCellValue(cell);
                if (Strings.isNullOrEmpty(value)) {
                    value = getDefaultColumnName(c);
                }
                // Two header cells with the same text give the same key, so in readDataRow the
                // later column overwrites the earlier one in the map.
                columnNames[c] = value;
            }
        }

        private void createDefaultColumnNames() {
            for (int c = 0; c < rowLength; c++) {
                columnNames[c] = getDefaultColumnName(c);
            }
        }

        private static String getDefaultColumnName(int colIndex) {
            // Column names are one-based: index 0 becomes "Field 1".
            return "Field " + (colIndex + 1);
        }

        private void readDataRow(Map<String, Object> map) throws IOException {
            for (int c = 0; c < rowLength; c++) {
                Cell cell = currentRow.getCell(c);
                // Missing cells still put a null value, so every column key appears in the map for
                // every data row.
                Object value = cell != null ? getCellValue(cell, cell.getCellType()) : null;
                map.put(columnNames[c], value);
            }
            // Only data rows are counted; the header and blank rows are not.
            totalRecordsRead++;
        }

        private Object getCellValue(Cell cell, CellType cellType) throws IOException {
            Object value;
            switch (cellType) {
                case NUMERIC:
                    // Numeric cells come back as a Double; date-formatted cells land here too and
                    // yield the raw number.
                    value = cell.getNumericCellValue();
                    break;
                case STRING:
                    value = cell.getStringCellValue();
                    break;

                case BOOLEAN:
                    value = cell.getBooleanCellValue();
                    break;

                case ERROR:
                    // The stored error code is turned into its display text, for example
                    // "#DIV/0!".
                    value = FormulaError.forInt(cell.getErrorCellValue()).getString();
                    break;

                case FORMULA:
                    String formula = cell.getCellFormula();
                    // A formula that mentions "jchem" in any case is read as a structure through
                    // the workbook reader. Any other formula recurses on its cached result type,
                    // which is never FORMULA, so the recursion is one level deep.
                    if (formula != null && formula.toLowerCase().contains("jchem")) {
                        value = getStructureValue(cell);
                    } else {
                        value = getCellValue(cell, cell.getCachedFormulaResultType());
                    }
                    break;
                default:
                    // Covers blank cells among others; POI returns an empty string for a blank
                    // cell.
                    value = cell.getStringCellValue();
            }
            return value;
        }

        private Object getStructureValue(Cell cell) throws IOException {
            int rowIndex = cell.getRowIndex();
            int columnIndex = cell.getColumnIndex();
            // set the IWorkbookReader to read the given cell its molecule
            iwr.setStartRowIndex(rowIndex);
            iwr.setEndRowIndex(rowIndex);
            iwr.setStartColumnIndex(columnIndex);
            iwr.setEndColumnIndex(columnIndex);

            try {
                // Reads the same sheet by name; this depends on getSheet having created the
                // reader, which parseRow guarantees.
                Iterator<IMoleculeMap> molIter = iwr.read(sheet.getSheetName()).iterator();
                if (molIter.hasNext()) {
                    // we should have only one molecule
                    IMoleculeMap molMap = molIter.next();
                    // Only the first molecule map is used; when the reader finds none, the method
                    // returns null.
                    return molMap.getMoleculeData().getMolecule();
                }

            } catch (Exception e) {
                // Any reader failure surfaces as an IOException for this row.
                throw new IOException(e);
            }
            return null;
        }

        @Override
        public void reset() throws IOException {
            // The finally block clears all position state even when a close throws.
            // lastDataSheetName and the shared formatter are kept.
            try {
                if (workbook != null) {
                    workbook.close();
                }
                if (iwrFis != null) {
                    iwrFis.close();
                }

            } finally {
                sheet = null;
                physicalNumberOfRows = 0;
                isComplete = false;
                currentRow = null;
                columnNames = null;
                currentRowIndex = 0;
                totalRecordsRead = 0;
                rowLength = 0;
                isFirstLine = true;
                workbook = null;
                iwr = null;
                iwrFis = null;
            }
        }

        @Override
        public void close() throws IOException {
            // close and reset are the same operation, so a closed parser reopens the file on its
            // next parseRow.
            reset();
        }

        @Override
        public long tell() throws IOException {
            // Progress is measured in rows, including blank and header rows, to match the row
            // count returned by getFileSize.
            return currentRowIndex;
        }

        @Override
        public long getFileSize() {
            // Reports rows instead of bytes; it is 0 until the first parseRow opens the sheet.
            return physicalNumberOfRows;
        }

        @Override
        public Row getCurrentRecord() {
            // null after a blank row or after reset.
            return currentRow;
        }

        @Override
        public int getCurrentRecordPosition() {
            // This is the count of data rows read, not the sheet row index.
            return totalRecordsRead;
        }

        @Override
        public void writeRecordAsError(ErrorWriter errorWriter, Row record, int position) throws IOException {
            // the row's toString() is written as the error content
            errorWriter.write(record != null ? record.toString() : null, true);
            // The position passed in is written into the localized corrupted-record message that
            // follows the row text.
            errorWriter.write(NbBundle.getMessage(ExcelFileParser.class, "TXT_corruptedRecord", position), true);
        }
    }

}
