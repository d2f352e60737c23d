/*
 * Writes import error output to an error file created beside the data file, or to an IDE output
 * tab if that file cannot be opened. Nothing is created until the first write; getErrorWriter then
 * picks the file name once through getErrorFile and getNextErrorFile and opens it. The file name
 * is the data file name plus a suffix whose extension depends on the data format. After the first
 * failure to use the file, every later write goes to the output tab's error stream, and hadErrors
 * stays false.
 */
package com.im.ijc.io.api;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;

/**
 * Provides a convenient abstraction for writing out error messages during IO operations.  Error messages are logged to
 * formatted error files in the output folder.  If the error file cannot be created for some reason, the error messages
 * are written to the IDE's output window.
 */
public class ErrorWriter {
    private static final Logger LOG = Logger.getLogger(ErrorWriter.class.getName());
    /**
     * Number of numbered name variants tried (0 to 999) when the plain error file name is already
     * taken.
     */
    private final static int MAX_ERROR_FILES = 1000;
    /**
     * Lowercase data file extensions whose errors are written as an sdf file; any other extension
     * gets a log file.
     */
    private final static Set<String> SDF_ERR_FORMATS = new HashSet<String>();
    private final File dataFile;
    private final String suffix;
    /**
     * Null until an error file name is chosen; reset to null if opening it fails, so hadErrors and
     * getErrorStreamDescription then report no file.
     */
    private File errorsFile;
    private BufferedWriter writer;
    /**
     * Once set, write sends all output here and no longer tries the file.
     */
    private BufferedWriter errorIOwriter;

    static {
        SDF_ERR_FORMATS.add("mol");
        SDF_ERR_FORMATS.add("mrv");
        SDF_ERR_FORMATS.add("smi");
        SDF_ERR_FORMATS.add("smiles");
        SDF_ERR_FORMATS.add("cxsmiles");
        SDF_ERR_FORMATS.add("inchi");
        SDF_ERR_FORMATS.add("sdf");
        SDF_ERR_FORMATS.add("rdf");
    }

    public ErrorWriter(File dataFile, String suffix) {
        this.dataFile = dataFile;
        // Example: data file "a.smi" with suffix "errors" gives suffix "errors.sdf", so the error
        // file is "a.smi.errors.sdf"; "a.csv" gives "errors.log". A name without an extension
        // gives "" and so falls to log.
        this.suffix = suffix + "." + getErrorFileExtension(FilenameUtils.getExtension(dataFile.getName()));
    }

    /**
     * Flushes and closes the file writer, then closes the output tab writer if one was opened.
     */
    public void close() throws IOException {
        if (writer != null) {
            writer.flush();
            writer.close();
        }

        if (errorIOwriter != null) errorIOwriter.close();
    }

    public void write(final String data, final boolean addNewLineChar) throws IOException {
        try {
            BufferedWriter w = errorIOwriter != null ? errorIOwriter : getErrorWriter();
            appendToWriter(w, data, addNewLineChar);
        }
        catch (IOException ioe) {
            LOG.log(Level.INFO, ioe.getMessage(), ioe);

            if (errorIOwriter == null) {
                final InputOutput errorIO = IOProvider.getDefault().getIO(dataFile.getName() + suffix, addNewLineChar);
                errorIO.select();
                errorIOwriter = new BufferedWriter(errorIO.getErr());
            }

            appendToWriter(errorIOwriter, data, addNewLineChar);
        }
    }

    public boolean hadErrors() {
        return errorsFile != null;
    }

    public String getErrorStreamDescription() {
        if (errorsFile == null) {
            return null;
        }
        return errorsFile.getPath();
    }

    /**
     * Flushing after each entry keeps the output complete even if close is never called.
     */
    private void appendToWriter(BufferedWriter w, String data, boolean addNewLineChar) throws IOException {
        w.append(data);

        if (addNewLineChar) w.newLine();

        w.flush();
    }

    /**
     * Opens the file writer only once. Clearing errorsFile on failure lets write fall back to the
     * output tab and keeps hadErrors false.
     */
    private BufferedWriter getErrorWriter() throws IOException {
        if (writer == null) {
            try {
                writer = new BufferedWriter(new FileWriter(getErrorFile()));
            } catch (IOException e) {
                errorsFile = null;
                throw e;
            }
        }
        return writer;
    }

    /**
     * Caches the chosen file. It throws when the data file has no existing parent folder or when
     * all 1001 candidate names exist.
     */
    File getErrorFile() throws IOException {
        if (errorsFile == null) {
            final String nameExt = dataFile.getName();
            final File parent = dataFile.getParentFile();
            if (parent != null && parent.exists()) {
                errorsFile = getNextErrorFile(parent, nameExt);
            }
        }
        if (errorsFile == null) {
            throw new IOException("Error file was not created.");
        }
        return errorsFile;
    }

    /**
     * Tries "name.suffix", then "name.0.suffix" to "name.999.suffix", and returns the first name
     * not on disk, or null.
     */
    private File getNextErrorFile(final File parent, final String name) {
        final File file = new File(parent, name + "." + suffix);
        if (!file.exists()) {
            return file;
        }
        for (int i = 0; i < MAX_ERROR_FILES; i++) {
            final File f = new File(parent, name + "." + i + "." + suffix);
            if (!f.exists()) {
                return f;
            }
        }
        return null;
    }

    private static String getErrorFileExtension(final String dataFileExtension) {
        // The match ignores case, so "SDF" and "Mol" also map to sdf.
        if (dataFileExtension != null && SDF_ERR_FORMATS.contains(dataFileExtension.toLowerCase())) {
            return "sdf";
        } else {
            return "log";
        }
    }
}
