package com.im.ijc.io.api;

import com.im.ijc.io.formats.ParseException;

import java.io.IOException;
import java.util.Map;

/**
 * An interface for all the importers availabe in the system.
 * @param <T> specifies the type of the internally maintained object.
 * @param <O> The Options that may be set to configure the parsing.
 */
public interface Parser<T, O extends ParserOptions> {
    String TOKEN_JCHEM_TABLE_TYPES = "jchemTableTypes";
    
    /**
     * Returns the name of the parser.
     * @return the name of the parser.
     */
    String getName();

    /**
     * Returns the description of the parser.
     * @return the description of the parser.
     */
    String getDescription();

    /**
     * Returns the file size in bytes. This method is used by the progress bar.
     * @return the file size. If it is unknown it returns -1.
     */
    long getFileSize();

    /**
     * Resets/opens the internal state of the parser. This method must be called before the first parse operation.
     * @throws java.io.IOException if any i/o error occurs during initialization.     
     */
    void reset() throws IOException;

    /**
     * Releases all resource (except for the error writer streams) associated with this parser.
     * @throws java.io.IOException if any i/o error occurs while closing.
     */
    void close() throws IOException;

    /**
     * Parse the next row and place the current content appropriately into the structure object or the token map.
     * @param fieldValues a place holder object for the preparsed fields. It can be null. If it is not null it is
     * reinitialized at the beginning of the parse and it can be used by the caller to read information collected during
     * the parse.
     * @return true if new row was successfully parsed; false otherwise. Successful parses may still result in null
     * records.
     * @throws java.io.IOException if any i/o error or unrecoverable format error occurs during the parse. A
     * recoverable error may be handled by {@link #writeRecordAsError(ErrorWriter, Object, int)}.
     * @throws ParseException if any format related error occurs during the parse. A recoverable error may be handled
     * by {@link #writeRecordAsError(ErrorWriter, Object, int)}.
     */
    boolean parseRow(final Map<String, Object> fieldValues) throws IOException, ParseException;

    /**
     * Returns the number of records parsed. Implementations might stop early and not read a file to the end. This
     * function tells you the number of records parsed is independent from the number of records rejected or the number
     * of objects placed into the return set.
     * <p>
     * This method is used by the progress bar.
     * @return The number of records processed.
     */
    int getTotalRecordsRead();

    /**
     * Return <i>true</i> is the parser has processed the entire input file. This method is used by the progress bar.
     * @return <i>true</i> if the end of the input file was encountered by the parser.
     */
    boolean isComplete();

    /**
     * Tells the current position of the read pointer in the input stream.
     * @return the position of the read head.
     * @throws java.io.IOException if any i/o error occurs while polling the stream.     
     */
    long tell() throws IOException;

    /**
     * Returns the name of the structure field if the parser produces DFEntity compatible output. For all other cases it
     * should return <code>null</code>.
     * @return the name of the structure field.
     */
    String getStructureFieldName();

    /**
     * Returns the set of parser specific configration.
     * @return the options of the parser.
     */
    O getOptions();

    /**
     * Returns the token map associated with the current record.
     * @param entityName the name of the field for which the tokens should be returned
     * @return the map containing the tokens for each field. Null is returned if there were no tokens generated for the
     * current record.
     */
    Map<String, Object> getFieldTokens(String entityName);

    /**
     * Switches the token generation on or off. This method should be always called before the first parseRow() call.
     * @param buildTokens in case of <code>true</code> tokens will be generated, otherwise they won't. By default token
     * generation is off.
     */
    void setBuildTokens(boolean buildTokens);

    /**
     * Returns the current token generation state.
     * @return the current token generation state.
     */
    boolean isBuildTokens();

    /**
     * Returns the object which was last parsed after each <code>parseRow</code> call.
     * 
     * @return Null or the internally maintained object.
     */
    T getCurrentRecord();

    /** 
     * Returns the current record position, which is used if the current record is printed as a partial record.
     * @return the current record position, for example the file position.
     */
    int getCurrentRecordPosition();
    
    /**
     * Writes a faulty input row to the error stream(s).
     * @param errWriter The writer to use to write out information to an error file or io.
     * @param entry entry to be logged.
     * @param lineNumber the line number of the entry, needed for the error log.
     * @throws java.io.IOException if an error occurred writing the error stream.
     */
    void writeRecordAsError(ErrorWriter errWriter, T entry, int lineNumber) throws IOException;

    /**
     * Signals that processing of the input file is finished.
     *
     * @param errorWriter the writer passed to the last call of {@link #writeRecordAsError(ErrorWriter, Object, int)}
     * @throws IOException if any i/o error occurs while finalizing the output
     */
    void closeErrorWriter(ErrorWriter errorWriter) throws IOException;

    /**
     * Creates the error writer which will be used to report records that couldn't be accepted.
     *
     * @param suffix an optional suffix which should be used in the error file name
     * @return the writer instance which should be passed to the {@link #writeRecordAsError(ErrorWriter, Object, int)}
     * method.
     */
    ErrorWriter createErrorWriter(String suffix);
}
