/*
 * Offers delimited-text and chemical-name files for import. getFileFilters advertises the
 * extensions, and getParsersFor reads the first ten lines of a chosen file, builds a TextParser
 * whose separator and header flag are guessed from those lines, and adds a NameToStructureParser
 * when licensed. Both parsers extend AbstractTextParser, which rebuilds the token map on reset.
 * Callers pull records one at a time through parseRow, which fills a map they supply and returns
 * false once the file is exhausted. reset closes the underlying reader, so the next parseRow
 * reopens the file from its start.
 */
package com.im.ijc.io.formats;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseManager;
import chemaxon.marvin.io.PositionedInputStream;
import chemaxon.struc.Molecule;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.im.df.util.JChemTableUtils;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.FileParser;
import com.im.ijc.io.api.FileParserFileFilter;
import com.im.ijc.io.api.Parser;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class TextFileParser implements FileParser {

  private static final Logger LOG = Logger.getLogger(TextFileParser.class.getName());

  @Override
  public Collection<FileParserFileFilter> getFileFilters() {
    List<FileParserFileFilter> list = new ArrayList<FileParserFileFilter>();

    list.add(
      new FileParserFileFilter(
        getMsg("DESCR_delineatedTextFiles"),
        new String[]{"CSV", "TAB", "TXT"}
      )
    );

    // The NAME filter is offered only under this license; CSV, TAB and TXT are always offered.
    if (LicenseManager.isLicensed("Structure to Name")) {
      list.add(
        new FileParserFileFilter(
          getMsg("DESCR_name2structure"), new String[]{"NAME"}
        )
      );
    }
    return list;
  }

  @Override
  public Collection<? extends Parser> getParsersFor(File file) {
    List<String> lines = new ArrayList<String>();

    try {
      // FileReader uses the platform default charset, so the sample may decode differently from a
      // charset chosen later in the options. At most ten lines are kept, and a shorter file simply
      // yields fewer.
      try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
        String line;
        for (int i = 0; i < 10; i++) {

          if ((line = reader.readLine()) == null) {
            break;
          }
          lines.add(line);
        }
      }
    } catch (
      IOException e) {
      // A read failure is logged, not thrown, and detection continues with whatever lines were
      // read. With an empty sample, calculateBestSeparator returns the first key in the map's
      // iteration order and guessFirstLineAsFieldNames returns false.
      LOG.log(Level.INFO, "Failed to parse " + file.getAbsolutePath(), e);
    }

    List<Parser> list = new ArrayList<Parser>();

    // Order matters to callers: for a .NAME file the name parser comes first, otherwise the text
    // parser leads and the name parser is appended last.
    boolean needToAddNameToStruct = false;
    if (LicenseManager.isLicensed("Name to Structure")) {

      if (file.getName().toUpperCase().endsWith(".NAME")) {
        list.add(new NameToStructureParser(file));
      } else {
        needToAddNameToStruct = true;
      }
    }

    TextParser parser = new TextParser(file);
    list.add(parser);
    TextParserOptions opts = parser.getOptions();
    // The separator must be set before guessing the header, because the guess splits lines with
    // that separator's pattern.
    String separator = opts.calculateBestSeparator(lines.toArray(new String[0]));
    opts.setSeparator(separator);
    boolean firstLineAsFieldNames = opts.guessFirstLineAsFieldNames(lines.toArray(new String[0]), separator);
    opts.setFirstLineAsFieldNames(firstLineAsFieldNames);

    if (needToAddNameToStruct) {
      list.add(new NameToStructureParser(file));
    }

    return list;
  }

  private static String getMsg(String key, Object... params) {
    return NbBundle.getMessage(TextFileParser.class, key, params);
  }

  /**
   * Shared base for both parsers; reset brings a parser back to the state of a fresh instance so
   * parsing can restart from the file's first record.
   */
  private abstract static class AbstractTextParser<O extends AbstractParserOptions> extends AbstractParser<String,O> {

    private AbstractTextParser(File file, String name, String desc, O options) {
      super(file, name, desc, options);
      // createDefaultTokens is overridable and runs here, before subclass field initializers.
      // NameToStructureParser's override assigns fields that have no initializers, so adding one
      // (even "= null") would erase what the override stored.
      this.tokens = createDefaultTokens();
    }

    Map<String,Map<String,Object>> createDefaultTokens() {
      return new HashMap<String, Map<String, Object>>();
    }

    @Override
    public void reset() throws IOException {
      // Closing first makes the next read reopen the file from the beginning.
      close();
      totalRecordsRead = 0;
      isComplete = false;
      tokens = createDefaultTokens();
    }

    @Override
    public int getCurrentRecordPosition() {
      // The position is the count of data records read, so header lines and skipped empty records
      // do not advance it.
      return getTotalRecordsRead();
    }
  }

  static final class TextParser extends AbstractTextParser<TextParserOptions> {

    private boolean isFirstLine = true;
    private String[] currentRecord = null;
    /**
     * Running sum of getCurrentRecord() lengths for every non-empty record, header included; tell
     * reports this sum.
     */
    private long readLength = 0;
    private CSVReader csvReader;
    private String[] columnNames;

    TextParser(File file) {
      super(
        file,
        getMsg("NAME_delineatedTextFile"),
        getMsg("DESCR_delineatedTextFile"),
        new TextParserOptions()
      );
    }

    @Override
    public void reset() throws IOException {
      // currentRecord is not cleared, so getCurrentRecord still returns the last record until the
      // next parseRow.
      super.reset();

      isFirstLine =  true;
      columnNames =  null;
      readLength  =  0;
    }

    @Override
    public void close() throws IOException  {
      if (csvReader != null) {
        csvReader.close();
        // Nulling the reader makes getReader build a new one, picking up any changed separator or
        // charset.
        csvReader = null;
      }
    }

    @Override
    public long tell() throws IOException  {
      return readLength;
    }

    @Override
    public String getCurrentRecord() {
      if (currentRecord != null) {
        // The record is rebuilt by joining the cells with the separator's regex text, not with the
        // original characters of the line.
        return Joiner.on(options.findPattern().pattern()).join(currentRecord);
      } else {
        return null;
      }
    }

    /**
     * Converts the regex text back into one character. A one-character pattern such as "," is
     * returned as is; the two-character "\\t" gives a tab, and " +" gives a single space. Any
     * other text, or a null pattern from an unknown separator key, fails.
     */
    private char getSeparatorChar() {
      final String pattern = options.findPattern().pattern();
      Preconditions.checkNotNull(pattern, "Pattern separator is null!");
      Preconditions.checkArgument(pattern.length() > 0 && pattern.length() < 3, "Invalid pattern separator: \"" + pattern + "\"");
      if (pattern.length() == 1) {
        return pattern.charAt(0);
      } else {
        if (pattern.equals("\\t")) {
          return '\t';
        }
        if (pattern.equals(" +")) {
          return ' ';
        }
      }
      throw new IllegalArgumentException("Invalid pattern separator: \"" + pattern + "\"");
    }

    /**
     * Opened lazily on first read; the separator and charset are fixed at that moment. A null
     * charset falls back to FileReader's platform default.
     */
    private CSVReader getReader() throws FileNotFoundException {
      if (csvReader == null) {
        Reader inReader;
        Charset charset = options.getCharacterset();
        if (charset == null) {
          inReader = new FileReader(file);
        } else {
          inReader = new InputStreamReader(new FileInputStream(file), charset);
        }
        char separator = getSeparatorChar();
        CSVParser parser = new CSVParserBuilder()
          .withSeparator(separator)
          .build();

        csvReader = new CSVReaderBuilder(inReader).
          withSkipLines(0).
          withCSVParser(parser).
          build();
      }
      return csvReader;
    }

    @Override
    public synchronized boolean parseRow(Map<String,Object> map) throws IOException, ParseException {
      try {
        currentRecord = getReader().readNext();
      } catch (CsvValidationException ex) {
        throw new ParseException("CSV validation failed", ex);
      }

      if (currentRecord == null) {
        isComplete = true;
        return false;
      } else if (currentRecord.length == 0) {
        // empty line - ignore it
        return true;
      }
      // Counted before the header check, so the header row also adds to readLength.
      readLength += getCurrentRecord().length();

      if (isFirstLine) {
        isFirstLine = false;
        // The first non-empty record becomes the column names when the option is on; it is not
        // counted and nothing is put into the map.
        if (options.isFirstLineAsFieldNames()) {
          // read columnNames
          columnNames = currentRecord;
          return true;
        }
      }

      // Columns beyond the header fall back to the numbered name (1-based). With header "a,b" and
      // row "1,2,3", the keys are a, b and the numbered name for 3. Duplicate header names make
      // later columns overwrite earlier ones in the map.
      for (int i = 0; i < currentRecord.length; i++) {
        String value = currentRecord[i];
        String columnName = null;
        if (columnNames != null && columnNames.length > i) {
          columnName = columnNames[i];
        }
        if (columnName == null) {
          columnName = getMsg("NAME_fieldNumber", i + 1);
        }

        if (options.isTrimWhitespace()) {
          value = value.trim();
        }
        // Trimming runs before quoting, so with both options off-and-on the result is the trimmed
        // value wrapped in double quotes.
        if (!options.isStripQuotes()) {
          value = "\"" + value + "\"";
        }
        map.put(columnName, value);
      }

      totalRecordsRead++;
      return true;
    }

    @Override
    public void writeRecordAsError(ErrorWriter errorWriter, String record, int position) throws IOException  {
      // The error line is the record followed by the separator character and then the
      // corrupted-record message with its position.
      errorWriter.write(record, false);
      errorWriter.write(String.valueOf(this.getSeparatorChar()), false);
      errorWriter.write(getMsg("TXT_corruptedRecord", position), true);
    }
  }

  /**
   * Treats each line of the file as a chemical name, converts it to a structure, and puts both
   * into the map.
   */
  static final class NameToStructureParser extends AbstractTextParser<AbstractParserOptions> {

    private static final String NAME_FIELD_NAME = "Name";
    private Map tokenMap;
    private AbstractParser.TableTypeData tableTypeData;
    private PositionedInputStream inputStream;
    private String currentLine;

    private NameToStructureParser(File file) {
      super(file,
        getMsg("NAME_name2StructureFile"), getMsg("DESCR_name2StructureFile"),
        new AbstractParserOptions() {}
      );
    }

    @Override
    Map<String,Map<String,Object>> createDefaultTokens() {
      // Token settings live under "Structure", the structure field's key, and hold the table type
      // data that parseRow updates with each molecule.
      Map<String,Map<String,Object>> toks = super.createDefaultTokens();
      tokenMap = new HashMap<String, Object>();
      tableTypeData = new AbstractParser.TableTypeData(JChemTableUtils.getLicensedTableTypesAsList());
      tokenMap.put("jchemTableTypes", tableTypeData);
      // Structure field uses "Structure" as field name, not "Name"!
      toks.put("Structure", tokenMap);
      return toks;
    }

    @Override
    public boolean parseRow(Map<String,Object> map) throws IOException, ParseException {

      String line = this.readLine();
      if (line != null) {
        totalRecordsRead++;
        try {
          // A line the name importer cannot read raises MolFormatException, which becomes a
          // ParseException quoting the line.
          Molecule mol = MolImporter.importMol(line, "name");

          // A null molecule leaves the map empty but still counts as a handled row by returning
          // true.
          if (mol != null) {
            map.put("Structure", MolExporter.exportToFormat(mol, "mrv"));
            map.put(NAME_FIELD_NAME, line);
            tableTypeData.checkMolecule(mol);
          }
          return true;
        } catch (MolFormatException molFormatException) {
          throw new ParseException(NbBundle.getMessage(ParseException.class, "EXC_parseErrorData", line), molFormatException);
        }
      } else {
        // End of file: marks the parser complete and reports no further rows.
        isComplete = true;
        return false;
      }
    }

    @Override
    public String getStructureFieldName() {
      return "Structure";
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      // Nulling after super.reset has closed the stream makes the next readLine open the file anew
      // from the start.
      inputStream = null;
    }

    @Override
    public void close() throws IOException {
      if (inputStream != null) {
        inputStream.close();
      }
    }

    @Override
    public long tell() throws IOException {
      // Before the first read no stream exists, so the position is 0.
      if (inputStream == null) {
        return 0;
      }
      return inputStream.getFilePointer();
    }

    @Override
    public String getCurrentRecord() {
      return currentLine;
    }

    private PositionedInputStream getInputStream() throws IOException {
      if (inputStream == null) {
        inputStream = new PositionedInputStream(new FileInputStream(file));
      }
      return inputStream;
    }

    private String readLine() throws IOException {
      currentLine = getInputStream().readLine();
      return currentLine;
    }

    @Override
    public void writeRecordAsError(ErrorWriter errorWriter, String record, int position) throws IOException  {
      errorWriter.write(record, true);
      errorWriter.write(getMsg("TXT_corruptedRecord", position), true);
    }
  }
}
