/*
 * Streams records from an SDF or RDF file with a Marvin record reader and turns each into calls to
 * abstract methods that a subclass uses to build tables, rows, relationships and molecules.
 * process reads one record at a time, picks a root table name, calls entryStarted, walks the
 * record's properties through handleProperty, reports the record's own structure through molecule,
 * and ends with entryFinished, passing the record's raw text. A record that throws is logged and
 * reported, its raw text goes to the error writer, and reading continues with the next record.
 * Progress is the share of the file read so far, and finish runs in a finally block after the
 * stream is closed.
 */
package com.im.ijc.io.rdfimport;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.marvin.io.MRecord;
import chemaxon.marvin.io.MRecordReader;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.MProp;
import chemaxon.struc.MPropertyContainer;
import chemaxon.struc.prop.MHashProp;
import chemaxon.struc.prop.MListProp;
import chemaxon.struc.prop.MMoleculeProp;
import chemaxon.struc.prop.MMoleculeStringProp;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.ijc.io.api.ErrorWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;

public abstract class RdfProcessor {

    private static final Logger LOG = Logger.getLogger(RdfProcessor.class.getName());

    /**
     * Matches a line beginning with $DTYPE followed by a NAME:NAME pair and captures the part
     * before the colon; for example "$DTYPE MOL:NAME" yields MOL.
     */
    private static Pattern rootElementPattern = Pattern.compile("\\$DTYPE\\s+(\\w+):\\w+");

    protected String fileType;

    protected DFEnvironmentRO env;

    private File rdf;

    protected ErrorWriter errorWriter;

    private float lastProgressFloat = 0.0f;
    private long lastProgressTime = 0l;

    protected int recordNumber = 0;

    /**
     * @param fileType SDF or RDF (case insensitive)
     */
    public RdfProcessor(File rdf, String fileType, ErrorWriter errWriter, DFEnvironmentRO env) {
        this.rdf = rdf;
        this.fileType = fileType;
        this.errorWriter = errWriter;
        this.env = env;
    }

    protected abstract void addItemToRow(String path, String parentTable, String key, Object value);

    protected abstract void rowStarted(String path, String key);

    protected abstract void rowFinished(String path, String key);

    protected abstract void newTable(String path, String parentTable, String key);

    protected abstract void entryStarted(String rootName);

    protected abstract void entryFinished(String orig) throws Exception;

    protected abstract void molecule(String path, String parentTable, String mol);

    protected abstract void handleRelationship(String path, String table, String parentTable, String type);

    protected abstract void finish();

    /**
     * The fraction from 0 to 1 is scaled to 0–1000 for the feedback. Unless alwaysFire is set, a
     * report is sent only when the fraction changed by at least 0.01 or a second has passed since
     * the last one: after a report at 0.495, a call at 0.5 within that second is dropped, while
     * 0.51 is sent as 510.
     */
    protected void progress(float progress, int count, boolean alwaysFire) {
        if (env != null) {
            long now = System.currentTimeMillis();
            if (alwaysFire
                    || (((progress - lastProgressFloat) >= 0.01f) || ((now - lastProgressTime) >= 1000))) {
                env.getFeedback().progress((int) (progress * 1000));
                String msg = NbBundle.getMessage(RdfProcessor.class, "MSG_ProcessedXEntries", count);
                env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                lastProgressFloat = progress;
                lastProgressTime = now;
            }
        }
    }

    /**
     * Only RDF files are hierarchized; any other file type is treated as flat SDF.
     */
    private boolean needToHierarchize() {
        return "RDF".equalsIgnoreCase(fileType);
    }

    protected boolean isCancelled() {
        return false;
    }

    /**
     * Called when the import is cancelled.
     */
    protected void cancelling(int entriesProcessed) {
    }

    public void process() throws IOException {

        float fileSize = rdf.length();

        FileInputStream is = new FileInputStream(rdf);

        boolean hierarchize = needToHierarchize();

        recordNumber = 1;

        try {

            MRecordReader reader = MFileFormatUtil.createRecordReader(is, null);

            while (true) {

                String orig = null;
                try {
                    if (isCancelled()) {
                        cancelling(recordNumber - 1);
                        return;
                    }
                    // Grabbing lines around nextRecord captures the record's raw text, which
                    // entryFinished receives and the error path writes out.
                    reader.getMolInputStream().startGrabLines();
                    MRecord record = reader.nextRecord();
                    reader.getMolInputStream().endGrabLines();
                    if (record == null) {
                        // no more records
                        break;
                    }

                    orig = reader.getMolInputStream().getGrabbedLines();

                    String mol = record.getString();
                    String header = reader.getHeaderAsString();
                    String footer = reader.getFooterAsString();
                    String entry = null;
                    // Only structure text ending in a molfile terminator is rebuilt with the
                    // reader's header and footer and reported through molecule; otherwise no
                    // molecule call is made for the record itself.
                    if (mol.trim().endsWith("M  END")) {
                        entry = header + mol + footer;
                    }

                    MPropertyContainer p = record.getPropertyContainer();

                    String root = null;

                    String parentTable = null;

                    // For RDF the root is the first hierarchized key in upper case; if there is
                    // none, or it is $REGNO, the raw record is scanned for a $DTYPE line instead.
                    if (hierarchize) {
                        LOG.fine("Hieracharizing RDF file");
                        p.hierarchize();
                        String key = p.getKey(0);
                        if (key != null) {
                            root = key.toUpperCase();
                        }
                        if (root == null || "$REGNO".equals(root)) {
                            root = findRootElementNameHack(orig);
                            LOG.log(Level.FINEST, "Using root : {0}", root);
                        }
                    } else {
                        // For SDF the root is the upper-case file name without a .SDF ending, so
                        // data.sdf gives DATA, and it also becomes the parent table, making plain
                        // properties fields of that one table.
                        LOG.fine("Treating as SDF");
                        String fileName = rdf.getName().toUpperCase();
                        if (fileName.toUpperCase().endsWith(".SDF")) {
                            root = fileName.substring(0, fileName.length() - 4);
                        } else {
                            root = fileName;
                        }
                        parentTable = root;
                    }
                    entryStarted(root);
                    for (int i = 0; i < p.size(); i++) {
                        String key = p.getKey(i);
                        handleProperty(root, parentTable, key, p.get(key));
                    }
                    if (entry != null) {
                        molecule(root, root, entry);
                    }
                    entryFinished(orig);
                } catch (Throwable t) {
                    if (orig == null) {
                        // the record failed as it was read: its lines are the ones grabbed so far
                        reader.getMolInputStream().endGrabLines();
                        orig = reader.getMolInputStream().getGrabbedLines();
                    }
                    String msg = "Failed to import entry " + recordNumber + "\n";
                    LOG.log(Level.INFO, msg, t);
                    if (env != null) {
                        env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, t);
                    }
                    if (errorWriter != null) {
                        try {
                            if (!errorWriter.hadErrors()) {
                                // Write the header before the first failed entry
                                String header = reader.getHeaderAsString();
                                LOG.log(Level.INFO, "Header:\n{0}", header);
                                if (header.length() > 0) {
                                    errorWriter.write(header, false);
                                }
                            }
                            errorWriter.write(orig, false);

                        } catch (Throwable th) {
                            LOG.log(Level.INFO, null, th);
                        }
                    }
                }
                // recordNumber is incremented for failed records too, so the progress count
                // includes them.
                long pos = is.getChannel().position();
                progress(pos / fileSize, recordNumber, false);
                recordNumber++;
            }

        } finally {
            // The final report is forced and counts recordNumber - 1, because recordNumber is only
            // incremented after a record is handled; this also runs on cancel and when reading
            // stops with an exception.
            long pos = is.getChannel().position();
            progress(pos / fileSize, recordNumber - 1, true);
            is.close();
            finish();
        }
    }

    /**
     * Returns the captured name from the first line that begins with the $DTYPE pattern, or ROOT
     * when no line matches.
     */
    private String findRootElementNameHack(String entry) {
        String[] lines = entry.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = rootElementPattern.matcher(lines[i]);
            if (m.lookingAt()) {
                return m.group(1);
            }
        }
        return "ROOT";
    }

    /**
     * Recursively maps one property to callbacks: a null property is logged and skipped, each list
     * element becomes its own row between rowStarted and rowFinished, a hash opens a nested table,
     * molecule properties go to molecule, and any other type becomes a string field of the current
     * row.
     */
    protected void handleProperty(String path, String parentTable, String key0, MProp p) throws MolExportException {
        if (p == null) {
            LOG.log(Level.FINE, "  handling: {0} {1} {2}[NULL]", new Object[]{path, parentTable, key0});
            return;
        } else {
            LOG.log(Level.FINE, "  handling: {0} {1} {2}[{3}]", new Object[]{path, parentTable, key0, p
                        .getClass().getName()});
        }
        if (p instanceof MListProp) {
            LOG.log(Level.FINER, "    MListProp {0}", key0);

            MListProp list = (MListProp) p;
            for (int i = 0; i < list.size(); i++) {
                rowStarted(path, key0);
                handleProperty(path, parentTable, key0, list.get(i));
                rowFinished(path, key0);
            }
        } else if (p instanceof MHashProp) {
            LOG.log(Level.FINER, "    MHashProp {0}", key0);

            // A hash whose key differs from its parent table becomes a new child table tied to
            // that parent by a MANY_TO_ONE relationship; when parentTable is null, as at the top
            // of an RDF record, or equals the key, no table is created.
            if (parentTable != null && !parentTable.equals(key0)) {
                newTable(path, parentTable, key0);
                handleRelationship(path, key0, parentTable, "MANY_TO_ONE");
            }

            MHashProp hashp = (MHashProp) p;
            for (int i = 0; i < hashp.size(); i++) {
                String key = hashp.getKey(i);
                MProp prop = hashp.get(i);
                String newPath = null;
                // Children take key0 as their table; below a parent table the path grows by "#"
                // plus key0, so path RXN with key0 VARIATION gives RXN#VARIATION, while at the top
                // level the path is unchanged.
                if (parentTable == null) {
                    newPath = path;
                } else {
                    newPath = path + "#" + key0;
                }
                handleProperty(newPath, key0, key, prop);
            }
        } else if (p instanceof MMoleculeStringProp) {
            LOG.log(Level.FINER, "    MMoleculeStringProp {0}", key0);
            String s = p.getPropValue().toString();
            // A molecule string that sits directly in the top table, where path equals
            // parentTable, is stored as a field value; deeper ones are passed on as molecules of
            // their table.
            if (path.equals(parentTable)) {
                addItemToRow(path, parentTable, key0, s);
            } else {
                molecule(path, parentTable, s);
            }
        } else if (p instanceof MMoleculeProp) {
            LOG.info("MMoleculeProp should no longer be used? Please check.");
            LOG.log(Level.FINER, "    MMoleculeProp {0}", key0);
            String s = p.convertToString(null);
            molecule(path, parentTable, s);
        } else {
            LOG.log(Level.FINER, "    NormalProp {0}", key0);
            addItemToRow(path, parentTable, key0, p.convertToString(null));
        }
    }
}
