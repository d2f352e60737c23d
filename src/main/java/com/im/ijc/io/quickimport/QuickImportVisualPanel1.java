/*
 * Drives a quick-import wizard page: the user picks a file, the panel finds parsers that accept
 * it, samples records on a background thread and lists the fields found with the data types each
 * could hold, next to the target schema and the table to create or fill. State is split between
 * fields here and properties of the WizardDescriptor, which is shared with whatever else holds it.
 * Control runs from file choice to parser choice to a worker-thread parse, whose results return to
 * the Swing thread through invokeLater. Each change fires PROP_VALID, and isDataValid decides
 * whether the page may proceed.
 */
package com.im.ijc.io.quickimport;

import chemaxon.jchem.db.TableTypeConstants;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.chemaxon.dif.db.api.field.FieldAcceptors;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDBEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewJChemBaseEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.DFNewTypeEditorPanel;
import com.im.ijc.io.api.FileParserFactory;
import com.im.ijc.io.api.FileParserHelper;
import com.im.ijc.io.api.Parser;
import com.im.ijc.io.api.ParserOptions;
import com.im.ijc.io.formats.AbstractParser;
import com.im.ijc.io.formats.ParseException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.WizardDescriptor;
import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;

/**
 * The class has two modes. In create mode the wizard has no "entity" property, and a new entity
 * type is chosen and edited here. In existing mode the entity is fixed and the type combo shows
 * only that entity. Record parsing runs only inside Runnables posted to RequestProcessor, so it
 * stays off the event thread, and display updates are handed back with SwingUtilities.invokeLater.
 */
public final class QuickImportVisualPanel1 extends JPanel {

    private final static Logger LOGGER = Logger.getLogger(QuickImportVisualPanel1.class.getName());
    /**
     * Fired whenever something that affects validity changes. The old and new values depend on the
     * call site (paths, parsers, new types, or null pairs), so listeners should treat the event as
     * a signal to re-check. Null/null pairs still fire, because PropertyChangeSupport suppresses
     * an event only when both values are non-null and equal.
     */
    public static final String PROP_VALID = "QuickImportVisualPanel1Valid"; //NOI18N
    /**
     * Set by setWizardDescriptor. Several methods dereference it without a check
     * (specifyImportedFile, specifyParser, the parse starters), so it must be set before a schema
     * or file is specified.
     */
    private WizardDescriptor wizardDescriptor;

    private String errorMessage;
    /**
     * Path last given to specifyImportedFile, used to skip reading the same file twice;
     * specifySchema clears it to force a re-read.
     */
    private String currentFileName;
    /**
     * Entity new type most recently applied. specifyEntityNewType compares it by identity, so
     * selecting the same object again does not redo the option fixes or fire an event.
     */
    private DFNewType<DFEntity> currentNewType;
    /**
     * Parser in use. It is closed before it is replaced and compared by identity, so repeated
     * combo events for the same parser are ignored.
     */
    private Parser currentParserFormat;
    /**
     * One tester per field name found in the file, kept in first-seen order by the LinkedHashMap.
     * The background parse writes it and the Swing thread reads it, hence the synchronized
     * wrapper; any iteration must hold the map's lock, as the synchronized blocks below do. Its
     * size before and after a batch shows whether new fields appeared, and while it is empty
     * isDataValid fails.
     */
    private final Map<String, DataAcceptorTester> dataAcceptorTesters
            = Collections.synchronizedMap(new LinkedHashMap<String, DataAcceptorTester>());
    /**
     * True from the start of a background parse until parsingFinished runs on the Swing thread.
     * While it is set, isDataValid shows the parsing message and fails.
     */
    private boolean parsingData = false;
    /**
     * Copied from the "isForNewEntity" wizard property; it chooses the page title and whether the
     * new-type edit button is shown.
     */
    private boolean isForNew;

    /**
     * Set once the user picks an entity type directly in the combo. After that, programmatic
     * changes such as a schema reset or the no-structure fallback leave the choice alone.
     * chooseFile clears it for each new file.
     */
    private boolean entityNewTypeIsSticky = false;
    /**
     * Raised in try/finally around code that changes the type combo itself. The combo's action
     * handler can then tell those changes from user picks and does not make them sticky.
     */
    private boolean entityNewTypeChangeIsIndirect = false;

    /**
     * The normal action of the read-more button. Each parse run swaps in a temporary Cancel
     * action, and parsingFinished puts this one back.
     */
    private final Action readMoreAction = new ReadMoreAction();

    /**
     * Creates new form QuickImportVisualPanel1
     */
    public QuickImportVisualPanel1() {
        initComponents();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setWizardDescriptor(WizardDescriptor wizardDescriptor) {
        this.wizardDescriptor = wizardDescriptor;
        // The property must be present, because the cast result is unboxed to a boolean and a
        // missing value would throw a NullPointerException.
        isForNew = (Boolean) wizardDescriptor.getProperty("isForNewEntity");
        // The edit button for new-type options is hidden altogether when importing into an
        // existing entity.
        editEntityNewTypeButton.setVisible(isForNew);
    }

    public SchemaProviderCookie getSchemaCookie() {
        SchemaProviderCookie cookie = null;
        if (wizardDescriptor != null) {
            // Null until a schema is selected or before a descriptor is set; specifySchema
            // compares the cookie by identity with the new one.
            cookie = (SchemaProviderCookie) wizardDescriptor.getProperty("selectedSchema");
        }
        return cookie;
    }

    private String getSelectedFile() {
        String filePath = null;
        if (wizardDescriptor != null) {
            filePath = (String) wizardDescriptor.getProperty("structureFile");
        }
        return filePath;
    }

    /**
     * When this property holds an entity, the import targets that existing entity; when it is
     * absent, isCreateMode reports create mode.
     */
    private DFEntity getEntity() {
        DFEntity entity = null;
        if (wizardDescriptor != null) {
            entity = (DFEntity) wizardDescriptor.getProperty("entity");
        }
        return entity;
    }

    private DFNewType<DFEntity> getEntityNewType() {
        DFNewType<DFEntity> nt = null;
        if (wizardDescriptor != null) {
            // Unchecked cast. Within this class, only specifyEntityNewType writes the
            // "entityNewType" property.
            nt = (DFNewType<DFEntity>) wizardDescriptor.getProperty("entityNewType");
        }
        return nt;
    }

    Map<String, DataAcceptorTester> getDataAcceptorTesters() {
        // Returns the live synchronized map, not a copy, so callers that iterate it should lock on
        // it as this class does.
        return dataAcceptorTesters;
    }

    private boolean isCreateMode() {
        // Create mode decides between new-type handling and the fixed display of an existing
        // entity throughout the class.
        return getEntity() == null;
    }

    private void specifySchema(final SchemaProviderCookie cookie) {
        // Applies a schema choice. In create mode it refills the type combo from the schema's new
        // types when the schema cookie changed or no type is held yet, then applies a type. In
        // existing mode it shows the entity. It then refreshes the schema label and, if a file is
        // already chosen, closes the parser and reads the file again.
        SchemaProviderCookie oldCookie = getSchemaCookie();
        // the new schema may change the entity new type--if so we need to update the display.
        if (isCreateMode()) {
            // checkNotNull throws a NullPointerException with this message when no cookie is given
            // in create mode.
            Preconditions.checkNotNull(cookie, "Null cookie unexpected");
            try {
                // Marks the following type changes as indirect, so they do not become sticky and a
                // sticky user choice survives them; the finally lowers the flag even if the schema
                // lookup throws.
                this.entityNewTypeChangeIsIndirect = true;
                DFNewType<DFEntity> jchemNewType = getEntityNewType();
                // If the new schema changes relative to before, or there is no
                // allocated entity new type then we want to kick in whatever
                // the schema provides.
                if (oldCookie != cookie || jchemNewType == null) {
                    DFSchema schema = cookie.getSchemaProvider(true).getState().getSchema();
                    // A missing schema is an error here, whereas getSchema simply returns null.
                    if (schema == null) {
                        throw new IllegalStateException("Schema is not initialized.");
                    }
                    List<DFNewType<DFEntity>> allNewTypes = schema.getEntities().getNewTypes();
                    List<DFNewType<DFEntity>> etyNewTypes = DIFUtilities.findAllAppropriateNewTypes(allNewTypes, false, new Class[]{DBEntityCapability.class}, new Class[]{SqlEntityCapability.class});
                    // The filtered list becomes the combo's contents;
                    // specifyAvailableEntityNewTypes leaves the old model alone if the list is
                    // empty.
                    specifyAvailableEntityNewTypes(etyNewTypes);
                    // now pick the default
                    jchemNewType = etyNewTypes.get(0);
                }
                // Runs even when the type is unchanged, so a held type is shown again; if the user
                // has made a sticky choice, this call returns at once because the indirect flag is
                // up.
                specifyEntityNewType(jchemNewType);
            } finally {
                this.entityNewTypeChangeIsIndirect = false;
            }
        } else {
            fixDisplayForExistingEntity();
        }
        // Besides the label, this enables the file chooser button only when a schema can be
        // resolved.
        setTargetSchemaDisplay();
        String path = getSelectedFile();
        if (path != null) {
            // reset the parser for the new schema
            if (currentParserFormat != null) {
                // A failure to close is only logged, and the parser is dropped regardless.
                // Clearing currentParserFormat also matters: otherwise specifyParser would treat a
                // reselected parser as unchanged and skip parsing.
                try {
                    currentParserFormat.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.INFO, "Closing parser failed", ex);
                }
                currentParserFormat = null;
                currentFileName = null; // so that the file is read again
            }
            specifyImportedFile(path);
        }
    }

    private void specifyImportedFile(String path) {
        // Objects.equal treats two nulls as equal and compares other paths with equals.
        if (Objects.equal(this.currentFileName, path)) {
            // important check to stop setting file (fixDisplayForNewEntity() followed by specifyImportedFile() and the like)
            return;
        }
        // The path is stored for the rest of the wizard before parsing starts, so getSelectedFile
        // sees it during the option fixes below.
        wizardDescriptor.putProperty("structureFile", path);
        structureFileTF.setText(path);
        structureFileTF.setEnabled(true);
        String old = this.currentFileName;
        this.currentFileName = path;
        // An IOException in the lookup gives an empty array, which takes the not-parsable branch
        // like a file that no parser accepts.
        Parser[] formats = findValidParseFormats(path);
        if (formats != null && formats.length > 0) {
            parserComboBox.setModel(new DefaultComboBoxModel<>(formats));
            // JComboBox fires its action listeners from setSelectedItem even when the item is
            // already selected, as it is right after setModel. parserComboBoxActionPerformed
            // therefore calls specifyParser, which starts the background parse.
            parserComboBox.setSelectedItem(formats[0]);
            parserComboBox.setEnabled(true);
            entityTypeCombo.setEnabled(true);
        } else {
            // The combo then holds a single message string instead of parsers; validateParser
            // treats a non-Parser first item as an unsupported format.
            parserComboBox.setModel(new DefaultComboBoxModel<>(
                    new String[]{NbBundle.getMessage(QuickImportVisualPanel1.class,
                                "LBL_fileCannotBeParsed")}));
            parserComboBox.setEnabled(false);
            entityTypeCombo.setEnabled(false);
            editParserOptionsButton.setEnabled(false);
        }
        // fix display whether it has parsed or not.
        if (isCreateMode()) {
            // update the entity new type with "fixNewTypesOptions" in all circumstances
            DFNewType<DFEntity> nt = getEntityNewType();
            if (nt != null) {
                fixNewTypesOptions(nt, path);
                fixDisplayForNewEntity(nt);
            }
        } else {
            fixDisplayForExistingEntity();
        }
        // Fired with the old and new path, so no event goes out if the path is the same; the early
        // return above already covers that case.
        firePropertyChange(PROP_VALID, old, path);
    }

    private Parser[] findValidParseFormats(String path) {
        List<? extends Parser> parsers;
        try {
            // Asks the default FileParserFactory which parsers accept this file, in the order the
            // factory returns; the first becomes the default selection.
            parsers = FileParserFactory.getDefault().findParsersFor(new File(path));
        } catch (IOException ioe) {
            LOGGER.log(Level.INFO, "Finding parser failed", ioe);
            return new Parser[0];
        }
        return parsers.toArray(new Parser[parsers.size()]);
    }

    private void specifyParser(Parser parser) {
        // Identity check, so repeated combo events carrying the current parser do nothing.
        if (parser == currentParserFormat) {
            return;
        }
        final Parser old = currentParserFormat;
        // The options button is enabled only for parsers that expose options, since
        // showParserOptions has nothing to edit otherwise.
        ParserOptions options = parser.getOptions();
        if (options == null) {
            editParserOptionsButton.setEnabled(false);
        } else {
            editParserOptionsButton.setEnabled(true);
        }
        if (old != null) {
            // The previous parser is closed before the new one is used; a failure is logged and
            // switching goes on.
            try {
                old.close();
            } catch (IOException ex) {
                LOGGER.log(Level.INFO, "Closing parser failed", ex);
            }
        }
        currentParserFormat = parser;
        // Starts a fresh sample in the background and returns at once. The "parser" property and
        // the PROP_VALID event follow while that parse is still running.
        resetParser(parser);
        wizardDescriptor.putProperty("parser", parser);
        firePropertyChange(PROP_VALID, old, parser);
    }

    private void resetParser(Parser parser) {
        // Clearing first makes every field in the next batch count as new, so the fields list is
        // rebuilt and the type fallback is re-evaluated.
        dataAcceptorTesters.clear();
        try {
            // Only reset can throw IOException here. The error is reported through ErrorManager
            // and also shown as the page error message.
            parser.reset();
            parseUntilNoNewFields(parser);
        } catch (IOException exc) {
            ErrorManager.getDefault().notify(ErrorManager.ERROR, exc);
            updateValid(NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_Err_Reading_File"));
        }
    }

    private void showWaitCursor(boolean wait) {
        // Before the panel is in a window there is no root pane and nothing happens; passing null
        // later restores the inherited cursor.
        final Component root = getRootPane();
        if (root == null) {
            return;
        }
        if (wait) {
            root.setCursor(Utilities.createProgressCursor(root));
        } else {
            root.setCursor(null);
        }
    }

    private void disableUI() {
        // Disables the five controls enableUI handles; the read-more button and spinner are
        // handled separately by the parse code.
        enableUI(false, false, false, false, false);
    }

    /**
     * Each flag sets one control: file chooser button, parser options button, new-type edit
     * button, parser combo and type combo, in that order.
     */
    private void enableUI(boolean fileButton, boolean parserButton, boolean newTypeButton,
            boolean parserCombo, boolean entityCombo) {
        openStructureFileChooserButton.setEnabled(fileButton);
        editParserOptionsButton.setEnabled(parserButton);
        editEntityNewTypeButton.setEnabled(newTypeButton);
        parserComboBox.setEnabled(parserCombo);
        entityTypeCombo.setEnabled(entityCombo);
    }

    private void parseUntilNoNewFields(final Parser parser) {
        // Marks the parse as running and fires PROP_VALID, so the wizard re-checks and isDataValid
        // fails with the parsing message until parsingFinished.
        parsingData = true;
        // Set for the duration of the parse and cleared again in parsingFinished.
        wizardDescriptor.putProperty("noGoingBack", Boolean.TRUE);
        firePropertyChange(PROP_VALID, null, null);
        disableUI();
        // A one-element array lets the Cancel action, running on the Swing thread, signal the
        // worker; parseDataNonAWT checks it before each record and each field.
        final boolean[] cancelled = new boolean[]{false};
        showWaitCursor(true);
        // give them a cancel button
        readMoreButton.setAction(new AbstractAction(NbBundle.getMessage(QuickImportVisualPanel1.class,
                                "QuickImportVisualPanel1.lbl.Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled[0] = true;
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: if the first record brings in fields, 99 more are read for 100
                    // records in all. If the first parseRow adds no field, 100 more are read, 101
                    // attempts in all. An empty first batch still lets the second one run unless
                    // the parser reports completion.
                    boolean newFields = parseDataNonAWT(parser, 1, false, cancelled);
                    // Above returns true if the first record (or the first
                    // line of a CSV/Delim file) has set new fields.
                    int batchSize;
                    if (newFields) {
                        LOGGER.fine("Parsed 1st record");
                        // we've got at least one record, so read the rest of the first hundred
                        batchSize = 99;
                    } else {
                        LOGGER.fine("Parsed header line");
                        // no new fields yet -- read a full batch
                        batchSize = 100;
                    }
                    // A parser that is already complete after the first record skips the second
                    // batch.
                    if (!parser.isComplete()) {
                        parseDataNonAWT(parser, batchSize, false, cancelled);
                        LOGGER.log(Level.FINE, "Parsed {0} records", batchSize);
                    }
                    // Runs on the worker thread after both batches and may change table-type
                    // options on the held new type.
                    updateTokenData(parser);
                } finally {
                    // Because this is in the finally, the controls are re-enabled and the Cancel
                    // action removed even when parsing throws an unchecked exception.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            parsingFinished(parser);
                        }
                    });
                }
            }
        };
        // Posting returns at once; the rest of this run happens on a RequestProcessor thread.
        RequestProcessor.getDefault().post(r);
    }

    private void parsingFinished(Parser parser) {
        // Runs on the Swing thread after every parse run, whether from a reset or from read-more.
        wizardDescriptor.putProperty("noGoingBack", Boolean.FALSE);
        readMoreButton.setAction(readMoreAction);
        // The type combo is re-enabled only in create mode, since an existing entity's combo stays
        // locked.
        enableUI(true, true, true, true, isCreateMode());
        // Read-more controls come back only while the parser has unread data, so a fully read file
        // cannot be read further.
        readMoreButton.setEnabled(!parser.isComplete());
        readMoreSpinner.setEnabled(!parser.isComplete());
        showWaitCursor(false);
        parsingData = false;
        // parsingData is cleared before this event, so the validity check it triggers sees the
        // final tester map.
        firePropertyChange(PROP_VALID, null, null);
    }

    private void specifyAvailableEntityNewTypes(List<DFNewType<DFEntity>> allNewTypes) {
        // A null or empty list leaves the previous combo model in place.
        if (allNewTypes == null || allNewTypes.isEmpty()) {
            return;
        }
        entityTypeCombo.setModel(new DefaultComboBoxModel<Object>(allNewTypes.toArray(new DFNewType[allNewTypes.size()])));
    }

    private void specifyEntityNewType(DFNewType<DFEntity> selectedNewType) {
        // Programmatic changes give way to a user's sticky choice; a direct user pick never has
        // the indirect flag set, so it always passes.
        if (entityNewTypeChangeIsIndirect && entityNewTypeIsSticky) {
            return;
        }
        // Selecting fires the combo's action listener, and Swing suppresses re-entrant firing.
        // When called from outside the listener, the nested specifyEntityNewType may perform the
        // update first, and the identity check below then skips a second round.
        entityTypeCombo.setSelectedItem(selectedNewType);
        DFNewType<DFEntity> old = currentNewType;
        if (old != selectedNewType) {
            currentNewType = selectedNewType;
            // The wizard property is what getEntityNewType, validation, parsing and token updates
            // read, so it must change together with the field.
            wizardDescriptor.putProperty("entityNewType", selectedNewType);
            // update the entity new type with "fixNewTypesOptions" in all circumstances
            fixNewTypesOptions(selectedNewType, getSelectedFile());
            fixDisplayForNewEntity(selectedNewType);
            firePropertyChange(PROP_VALID, old, selectedNewType);
        }
    }

    private void showParserOptions() {
        Object item = parserComboBox.getSelectedItem();
        // The combo may hold a placeholder or not-parsable string instead of a Parser, and then
        // there is nothing to edit.
        if (!(item instanceof Parser)) {
            return;
        }
        Parser parser = (Parser) item;
        ParserOptions options = parser.getOptions();
        if (options == null) {
            return;
        }
        // A one-element array so the anonymous listener can record that any option property
        // changed while the dialog was open.
        final boolean[] changed = new boolean[]{false};
        PropertyChangeListener l = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                LOGGER.log(Level.FINE, "Prop {0} changed", evt.getPropertyName());
                changed[0] = true;
            }
        };
        // The listener is removed in the finally, including when building the BeanNode throws
        // IntrospectionException.
        options.addPropertyChangeListener(l);
        try {
            // BeanNode introspects the options bean to expose its properties in the sheet; this is
            // where IntrospectionException can arise.
            BeanNode node = new BeanNode(options);
            PropertySheet ps = new PropertySheet();
            ps.setPreferredSize(new Dimension(250, 200));
            ps.setNodes(new Node[]{node});
            JScrollPane jsp = new JScrollPane(ps);
            jsp.setPreferredSize(new Dimension(300, 220));
            // A modal dialog with only a Closed button. notify blocks until it is closed, so
            // changed[0] has its final value when it is checked.
            DialogDescriptor dd = new DialogDescriptor(jsp,
                    NbBundle.getMessage(QuickImportVisualPanel1.class, "TITLE_parsesOptions"),
                    true, new Object[]{DialogDescriptor.CLOSED_OPTION}, null,
                    DialogDescriptor.DEFAULT_ALIGN, null, null);
            DialogDisplayer.getDefault().notify(dd);
            // The existing testers reflect the old settings, so any change clears them and
            // re-parses from the start through resetParser.
            if (changed[0]) {
                LOGGER.fine("Options changed, need to reparse.");
                resetParser(parser);
            }
        } catch (IntrospectionException ex) {
            ErrorManager.getDefault().notify(ErrorManager.ERROR, ex);
        } finally {
            options.removePropertyChangeListener(l);
        }
    }

    private void showEntityNewTypesOptionsCustomizer() {
        Object item = entityTypeCombo.getSelectedItem();
        // Placeholders and an existing entity are not DFNewType items, and for them the dialog is
        // not opened.
        if (!(item instanceof DFNewType)) {
            return;
        }
        DFNewType<DFEntity> nt = (DFNewType<DFEntity>) item;
        // The editor works on the new type object held in the combo, which is the same object
        // stored under "entityNewType" once selected.
        DFNewTypeEditorPanel editor = new DFNewTypeEditorPanel(nt);
        DialogDescriptor dd = new DialogDescriptor(editor,
                NbBundle.getMessage(QuickImportVisualPanel1.class, "TITLE_tableCreatOptions"),
                true, new Object[]{DialogDescriptor.CLOSED_OPTION}, null,
                DialogDescriptor.DEFAULT_ALIGN, null, null);
        DialogDisplayer.getDefault().notify(dd);
        // Rebuilds the summary from the options after the dialog closes, so name or table-type
        // edits show at once.
        fixDisplayForNewEntity(nt);
        // this doesn't cause call to fixNewTypesOptions()
        firePropertyChange(PROP_VALID, null, nt.getOptions()); // simulate change
    }

    /**
     * Prepare the panel to use in the context of a schema.
     */
    public void initData(SchemaProviderCookie schemaCookie) {
        // Note on Entity:
        // if No entity -- then enable as options for new schemas.
        // if entity, then disable and set the default to that of the entity.
        specifySchema(schemaCookie);
        // In existing mode specifySchema already rebuilt this display; in create mode there is no
        // entity and the call returns at once.
        fixDisplayForExistingEntity();
    }

    private void setTargetSchemaDisplay() {
        Icon icon = null;
        // getSchema prefers the existing entity's schema over the selected cookie.
        final DFSchema schema = getSchema();
        String schemaName;
        if (schema != null) {
            icon = DFObjectListCellRenderer.resolveIcon(schema);
            schemaName = schema.getName();
        } else {
            schemaName = NbBundle.getMessage(QuickImportVisualPanel1.class, "NAME_schemaNameUnspecified");
        }
        targetSchemaLBL2.setIcon(icon);
        targetSchemaLBL2.setText(schemaName);
        // The file chooser button is enabled only once a schema resolves.
        openStructureFileChooserButton.setEnabled(schema != null);
    }

    private void fixDisplayForExistingEntity() {
        // Builds the existing-mode summary from the entity name, its table name and a table-kind
        // text, then locks the type combo to show only the entity.
        DFEntity entity = getEntity();
        if (entity == null) {
            return;
        }
        // 1. find out the entity name.
        final String eName = entity.getName();
        // 2. find out the DB table name of the entity
        DBEntityCapability dbCap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        final String tName = dbCap.getTableName();

        final String eNameMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_entityNameTableName", eName, tName);

        // 3. Now get the details from the capabilities.

        final String tTypeMsg;
        StructureEntityCapability structCap = DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        // A StructureEntityCapability marks a JChem table, labelled by the name that
        // TABLE_TYPE_NAMES holds at its table-type index; the type index must lie within that
        // array.
        if (structCap != null) {
            // a JChem table
            int tableType = structCap.getJchemTableType();
            tTypeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                    "MSG_typeJChemTbl", TableTypeConstants.TABLE_TYPE_NAMES[tableType]);
        } else if ("IJC_Default_Implementation_v1_DBEntityStandard".equals(entity.getType())) {
            // a standard Table
            tTypeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_typeStdTbl");
        } else {
            // Don't know what it is, but it might be a JChem table of some type outside ijc.
            tTypeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_typeUnknown");
        }
        // 4. Fix the combo box
        entityTypeCombo.setModel(new DefaultComboBoxModel<Object>(
                new Object[]{entity}));
        // The combo now holds the entity itself, and entityTypeComboActionPerformed ignores it
        // because it is not a DFNewType.
        entityTypeCombo.setEnabled(false);
        // 5. Fix other UI
        fixEntityDisplayDetails(eNameMsg, tTypeMsg, false);
    }

    private void fixDisplayForNewEntity(DFNewType<DFEntity> selectedNewType) {
        // Starts as one space, so with no type the summary is the undefined-name message followed
        // by two spaces.
        String typeMsg = " ";
        String nameMsg;
        boolean activate = false;

        if (selectedNewType == null) {
            nameMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "NAME_schemaNameUndefined");
        } else {
            // Every new type that reaches here is expected to carry NewDBEntity options; another
            // options class would fail this cast.
            NewDBEntity options = (NewDBEntity) selectedNewType.getOptions();
            nameMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                    "MSG_entityNameTableName", options.getNewDFItemName(), options.getTableName());
            String type = selectedNewType.getType();
            // We can sub-differentiate the types in a limited way.
            if ("IJC_Default_Implementation_v1_DBEntityJChemBase".equals(type)
                    || "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase".equals(type)
                    || "IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(type)) {
                int tableType = ((NewJChemBaseEntity) options).getJchemTableType();
                typeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                        "MSG_typeJChemTbl", TableTypeConstants.TABLE_TYPE_NAMES[tableType]);
            } else if ("IJC_Default_Implementation_v1_DBEntityStandard".equals(type)) {
                // a standard Table
                typeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_typeStdTbl");
            } else {
                // An unrecognised type that still declares StructureEntityCapability is labelled
                // as JChem with the name at index 0, since its options class is not known here.
                if (selectedNewType.getCapabilityTypes().contains(StructureEntityCapability.class)) {
                    // Don't know the options class, but it might be a JChem table of some 3rd party variety
                    typeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                            "MSG_typeJChemTbl", TableTypeConstants.TABLE_TYPE_NAMES[0]);
                } else {
                    typeMsg = NbBundle.getMessage(QuickImportVisualPanel1.class, "MSG_typeUnknown");
                }
            }
            // The edit button is enabled only with a type and a chosen file, because the options
            // are renamed after the file before editing makes sense.
            activate = getSelectedFile() != null;
        }
        fixEntityDisplayDetails(nameMsg, typeMsg, activate);
    }

    private void fixEntityDisplayDetails(String nameMsg, String tTypeMsg, boolean activate) {
        // really the only thing to fix here is whether the edit button is enabled.
        editEntityNewTypeButton.setEnabled(activate);
        summaryTF.setText(nameMsg + " " + tTypeMsg);
    }

    private void fixNewTypesOptions(DFNewType<DFEntity> nt, String filePath) {
        // Without a file the options keep whatever name they already have.
        if (filePath == null) {
            // nothing to do yet.
            return;
        }
        File f = new File(filePath);
        String fileName = f.getName();
        String name;
        // Only the part after the last dot is dropped. Example: "compounds.sdf" gives "compounds",
        // "batch.v2.csv" gives "batch.v2", and "README" has no dot and stays whole.
        int pos = fileName.lastIndexOf('.');
        if (pos < 0) {
            name = fileName;
        } else {
            name = fileName.substring(0, pos);
        }
        // Same NewDBEntity cast as in fixDisplayForNewEntity; the name goes through
        // setNewDFItemNameSafe rather than a plain setter.
        NewDBEntity options = (NewDBEntity) nt.getOptions();
        options.setNewDFItemNameSafe(name);
        // Only options of this concrete class are flagged as created by import; other NewDBEntity
        // options just get the name.
        if (options instanceof DBNewEntityAbstractNTO) {
            ((DBNewEntityAbstractNTO) options).setCreatedByImport(true);
        }
    }

    @Override
    public String getName() {
        // The page title depends on isForNew, so setWizardDescriptor must run before the wizard
        // asks for the name.
        if (isForNew) {
            return NbBundle.getMessage(QuickImportVisualPanel1.class, "TITLE_panel1_new");
        } else {
            return NbBundle.getMessage(QuickImportVisualPanel1.class, "TITLE_panel1_existing");
        }
    }

    boolean isDataValid() {
        // The checks run in order, and the first failure wins and leaves its own message. Only a
        // full pass clears the message.
        if (parsingData) { // as soon as parsing starts return false
            updateValid(NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.msg.parsingFile"));
            return false;
        }
        // Fails without a message. This covers both a parse that has not started yet and one that
        // found no field at all.
        if (dataAcceptorTesters.isEmpty()) {
            return false;
        }
        if (!validateSchemaSpecified()) {
            return false;
        }
        // Validates the text field rather than the "structureFile" property; the two are set
        // together in specifyImportedFile.
        if (!validateFileName(structureFileTF.getText().trim())) {
            return false;
        }
        if (!validateParser()) {
            return false;
        }
        // Existing mode skips the new-type check because the target entity is fixed.
        if (isCreateMode()) {
            if (!validateEntityNewType()) {
                return false;
            }
        }
        // everything checks out, so reset the message
        updateValid(null);
        return true;
    }

    protected DFSchema getSchema() {
        // An existing entity's schema wins; otherwise the selected cookie's provider is asked. The
        // result is null when neither is available.
        DFSchema schema = null;
        DFEntity ety = getEntity();
        if (ety != null) {
            schema = ety.getSchema();
        } else {
            SchemaProviderCookie cookie = getSchemaCookie();
            if (cookie != null) {
                schema = cookie.getSchemaProvider(false).getState().getSchema();
            }
        }
        return schema;
    }

    protected boolean validateSchemaSpecified() {
        // A null schema sets the no-schema message, which isDataValid checks before file and
        // parser.
        if (getSchema() == null) {
            updateValid(NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_noSchemaSelected"));
            return false;
        }
        return true;
    }

    protected boolean validateFileName(String text) {
        String msg = null;
        // The placeholder shown before any choice counts as no file. Existence is checked on disk
        // at each validation, so a file deleted after parsing fails here.
        if (text.length() == 0
                || text.equals(NbBundle.getMessage(QuickImportVisualPanel1.class, "LBL_selectFile"))) {
            msg = NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_noStrucutureFile");
        } else if (!fileExists(text)) {
            msg = NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_structureFileNotExists");
        }
        if (msg != null) {
            updateValid(msg);
            return false;
        }
        return true;
    }

    protected boolean validateParser() {
        String msg = null;
        // The first item is a Parser only after specifyImportedFile found at least one; the
        // initial placeholder and the not-parsable message both fail as unsupported.
        Object firstItem = parserComboBox.getItemAt(0);
        if (!(firstItem instanceof Parser)) {
            // unrecognised
            msg = NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_unsupportedFileFormat");
        } else if (parserComboBox.getSelectedIndex() < 0) {
            msg = NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_parserNotSpecified");
        }
        if (msg != null) {
            updateValid(msg);
            return false;
        }
        return true;
    }

    private boolean validateEntityNewType() {
        String msg = null;
        // The options object decides validity and supplies its own error text, which becomes the
        // page message.
        DFNewType<?> nt = getEntityNewType();
        if (nt == null) {
            msg = NbBundle.getMessage(QuickImportWizardPanel1.class, "ERR_entityNewTypeNotDefined");
        } else if (!nt.getOptions().isValid()) {
            msg = nt.getOptions().getErrorMessage();
        }
        if (msg != null) {
            updateValid(msg);
            return false;
        }
        return true;
    }

    private boolean fileExists(String path) {
        File sf = new File(path);
        return sf.exists();
    }

    private void updateValid(String errMsg) {
        // Writes the standard NetBeans wizard error-message property, where null clears the
        // message; before setWizardDescriptor the call has no effect.
        if (wizardDescriptor != null) {
            wizardDescriptor.putProperty("WizardPanel_errorMessage", errMsg); // NOI18N
        }
    }

    private Parser getParser() {
        // The parser stored by specifyParser; readMore reads it from here rather than from
        // currentParserFormat.
        return (Parser) wizardDescriptor.getProperty("parser");
    }

    /**
     * Creates the tester for the named field, for an existing entity or a new
     * one.
     */
    private DataAcceptorTester createDataAcceptanceTester(String name) {
        // Called from parseDataNonAWT on the worker thread when a field name first appears. For an
        // existing entity the tester gets the field new types FileParserHelper offers for it; for
        // a new entity, every acceptor FieldAcceptors lists. With neither, the exception leaves
        // parseDataNonAWT, and the worker's finally still runs parsingFinished.
        DFEntity ety = getEntity();
        if (ety != null) {
            List<DFField> flds = ety.getFields().getItems();
            Iterator<DFField> fieldIt = flds.iterator();
            Map<String, DFDataConvertor> convertors = new HashMap<String, DFDataConvertor>();
            while (fieldIt.hasNext()) {
                DFField fld = fieldIt.next();
                convertors.put(fld.getId(), fld.getConvertor());
            }
            List<DFNewType<DFField>> nts = FileParserHelper.createPossibleFieldNewTypes(ety);
            FileParserHelper.createPossibleFieldNewTypes(ety);
            return DataAcceptorTester.forExistingEntity(nts, name);
        } else {
            DFNewType<DFEntity> nt = getEntityNewType();
            if (nt != null) {
                List<DFDataAcceptor> acceptors = FieldAcceptors.getInstance().getAllAcceptors();
                return DataAcceptorTester.forNewEntity(acceptors, name);
            } else {
                throw new IllegalStateException("Entity or EntityNewType not defined");
            }
        }
    }

    /**
     * @return true if new field names were encountered in this batch.
     */
    private boolean parseDataNonAWT(Parser parser,
            int recordsToRead,
            final boolean enableActionsOnCompletion,
            boolean[] cancelled) {
        // This map provides a working version which is cleared out at
        // the end of each record.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        // Reads up to recordsToRead rows on the worker thread, where 0 means until the parser runs
        // dry. Each new field name gets a tester, and each non-null value is fed to its tester.
        // The result is measured against the tester count at entry and handed to the Swing thread.
        // An IOException is logged, shown as the page error, and reported as no new fields.
        try {
            int recordsTried = 0;
            // Example: after resetParser the count is 0, so any field makes newFields true. With 5
            // testers before a read-more batch whose rows add a sixth column, the check is 6 > 5.
            int size = dataAcceptorTesters.size();
            while(!cancelled[0]) {
                // With recordsToRead at 0 this never stops the loop. Otherwise the loop ends once
                // the attempts reach it, e.g. after 100 attempts for a block of 100.
                if (!(recordsToRead == 0 || recordsTried < recordsToRead)) {
                    break;
                }
                try {
                    boolean hasData = parser.parseRow(values);
                    // False means end of data; the loop leaves without counting a record.
                    if (!hasData) {
                        break;
                    }
                    Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
                    // Cancellation is also checked per field, so a cancelled wide row may leave
                    // later fields untested; the row is still cleared and counted.
                    while (!cancelled[0] && it.hasNext()) {
                        Map.Entry<String, Object> e = it.next();
                        String name = e.getKey();
                        Object value = e.getValue();
                        DataAcceptorTester tester = dataAcceptorTesters.get(name);
                        // A name seen for the first time gets its tester before its value is
                        // tested, and a null value still registers the field while feeding nothing
                        // to it.
                        if (tester == null) {
                            // when we add a new tester we need to add the new field
                            tester = createDataAcceptanceTester(name);
                            dataAcceptorTesters.put(name, tester);
                        }
                        if (value != null) {
                           tester.setUpForValue(value);
                        }
                    }
                    // The map is reused for the next row; a key missing from a later row simply is
                    // not tested for that row.
                    values.clear();
                    recordsTried++;
                } catch (ParseException ex) {
                    // on failure, we don't care -- non-broken entries will get through
                    // and the parser may already have tried to guess.
                    LOGGER.log(Level.INFO, "Failed to read record", ex);
                    // and go round
                    recordsTried++; // but count the record
                    // A failed record counts toward the quota but skips the records-read update
                    // below.
                    continue;
                }
                // Updated from the worker thread after each good row with the parser's running
                // total.
                recordsReadTF.setText("" + parser.getTotalRecordsRead());
            }
            // put all this stuff on the event thread
            final int fieldCount = dataAcceptorTesters.size();
            // Compares tester counts, not names, so the value is true exactly when this batch
            // added at least one field.
            final boolean newFields = fieldCount > size;
            // Display updates and the type fallback run later on the Swing thread; newFields is
            // returned at once without waiting for them.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateParseData(fieldCount, newFields, parser.isComplete(),
                            parser.getTotalRecordsRead(), enableActionsOnCompletion);
                    if (!newFields) {
                        return;
                    }
                    // The automatic type choice applies only when the batch added fields, a new
                    // type is held, and the user has not picked one.
                    if (getEntityNewType() != null) {
                        if (entityNewTypeIsSticky) {
                            return;
                        }
                        // The flag keeps the resulting combo event from being taken as a user
                        // pick, so the fallback does not become sticky.
                        entityNewTypeChangeIsIndirect = true;
                        try {
                            boolean containsStructures = false;
                            // Iterating a synchronized map requires holding its lock, because a
                            // following batch of the same run may still be adding testers.
                            synchronized (dataAcceptorTesters) {
                                for (DataAcceptorTester acceptor : dataAcceptorTesters.values()) {
                                    // A field counts as a structure field when its tester accepts
                                    // the JChem structure field type string, the same key used in
                                    // FIELD_NAMES.
                                    if (acceptor.isCompatibleWithFieldType("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl")) {
                                        containsStructures = true;
                                        break;
                                    }
                                }
                            }
                            // If no tester accepts structures, the last combo entry is selected.
                            // The selection fires the combo's action listener and through it
                            // specifyEntityNewType; otherwise the current type stays.
                            if (!containsStructures) {
                                // then go with the last
                                entityTypeCombo.setSelectedIndex(entityTypeCombo.getItemCount() - 1);
                            }
                        } finally {
                            entityNewTypeChangeIsIndirect = false;
                        }
                    }
                }
            });
            return newFields;
        } catch (IOException ioe) {
            String msg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                    "MSG_Err_Reading_File");
            LOGGER.log(Level.INFO, msg, ioe);
            updateValid(msg);
        }
        // Reached only after an IOException, which the caller treats like a batch without new
        // fields.
        return false;
    }

    private void updateParseData(int fieldCount,
            boolean newFieldNames,
            boolean parsingComplete,
            int recordsRead,
            boolean enableActionsOnCompletion) {
        // Only the closing batch of a run passes true; intermediate blocks of readMore pass false,
        // and parsingFinished sets the spinner again afterwards in any case.
        if (enableActionsOnCompletion) {
            readMoreSpinner.setEnabled(!parsingComplete);
        }
        // update read message
        String fieldsMsg;
        // Picks the label text by count: 0, exactly 1, or more, where the count is passed as the
        // message argument.
        switch (fieldCount) {
            case 0:
                fieldsMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                        "QuickImportVisualPanel1.msg.noFields");
                break;
            case 1:
                fieldsMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                        "QuickImportVisualPanel1.msg.1Field");
                break;
            default:
                fieldsMsg = NbBundle.getMessage(QuickImportVisualPanel1.class,
                        "QuickImportVisualPanel1.msg.multipleFields", fieldCount);
                break;
        }
        fieldsL.setText(fieldsMsg);
        // Overwrites the per-row text written by the worker with the parser's total at the end of
        // the batch.
        recordsReadTF.setText("" + recordsRead);
        // update the fields list
        if (newFieldNames) {
            // A fresh model replaces the old one rather than appending, so after a batch with new
            // names the list shows the whole map in first-seen order.
            DefaultListModel<DataAcceptorTester> model = new DefaultListModel<DataAcceptorTester>();
            synchronized (dataAcceptorTesters) {
                for (Iterator<DataAcceptorTester> it = dataAcceptorTesters.values().iterator(); it.hasNext();) {
                    DataAcceptorTester testr = it.next();
                    model.addElement(testr);
                }
            }
            fieldsList.setModel(model);
        }
        // Once the parser is complete the page shows the whole-file-read notice; otherwise the
        // message is cleared.
        updateValid(parsingComplete ? NbBundle.getMessage(QuickImportVisualPanel1.class,
                        "MSG_Err_Entire_File_Read") : null);
    }

    /**
     * Updates the entity new type options from the tokens the parser found in
     * the structure field.
     */
    private void updateTokenData(Parser parser) {
        // Runs on the worker thread after a parse run. Only NewJChemBaseEntity options and a
        // parser that names a structure field qualify. The "jchemTableTypes" token, when present,
        // limits the allowed table types and sets the preferred one as default, and a positive
        // empty-molecule count allows empty structures. Each change ends in a summary refresh.
        String structFldname = parser.getStructureFieldName();
        DFNewType<DFEntity> etyNT = getEntityNewType();
        boolean needsUpdate = false;
        if (etyNT != null) {
            DFNewTypeOptions opts = etyNT.getOptions();
            if (opts instanceof DFNewTypeWellKnownOptions.NewJChemBaseEntity && structFldname != null) {
                DFNewTypeWellKnownOptions.NewJChemBaseEntity jOpts = (NewJChemBaseEntity) opts;
                Map<String, Object> tokens = parser.getFieldTokens(structFldname);
                // The token value is cast to AbstractParser.TableTypeData, so any other value type
                // stored under this key would fail here.
                AbstractParser.TableTypeData tableTypeData
                        = (AbstractParser.TableTypeData) tokens.get("jchemTableTypes");
                if (tableTypeData != null) {
                    List<Integer> tableTypes = tableTypeData.getValidTableTypes();
                    // Example: valid types [2, 5] with preferred 5 set the allowed list to {2, 5}
                    // and the table type to 5, and log the names at those indices. An empty list
                    // leaves the table-type options untouched.
                    if (tableTypes.size() > 0) {
                        int[] typesArr = new int[tableTypes.size()];
                        StringBuilder buf = new StringBuilder("Restricting table types to");
                        for (int i = 0; i < typesArr.length; i++) {
                            int type = tableTypes.get(i);
                            typesArr[i] = type;
                            buf.append(" ").append(TableTypeConstants.TABLE_TYPE_NAMES[type]);
                        }
                        jOpts.setValidJchemTableTypes(typesArr);
                        LOGGER.fine(buf.toString());
                        // set the default table type to the preferred in the list
                        Integer type = tableTypeData.getPreferredTableType();
                        jOpts.setJchemTableType(type);
                        fixDisplayForNewEntity(etyNT);
                        LOGGER.log(Level.FINE, "Default table type set to {0}",
                                TableTypeConstants.TABLE_TYPE_NAMES[type]);
                    }
                    // Independent of the type list: any empty molecule seen in the structure field
                    // makes the table accept empty structures.
                    if (tableTypeData.getEmptyMoleculeCount() > 0) {
                        jOpts.setEmptyStructuresAllowed(true);
                        LOGGER.fine("Table set to allow empty structures");
                        needsUpdate = true;
                    }
                }
            }
        }
        // needsUpdate tracks only the empty-structure change, because the table-type branch
        // refreshes the summary itself.
        if (needsUpdate) {
            fixDisplayForNewEntity(etyNT);
        }

    }

    protected void readMore() {
        // Reads more records with the parser stored in the wizard, using the spinner's count. 0
        // reads to the end in blocks of 100, 1 to 100 reads one batch, and more than 100 reads
        // blocks of 100 plus a remainder. Setup matches parseUntilNoNewFields, and the worker ends
        // in parsingFinished.
        final Parser parser = getParser();
        // Nothing to do until specifyParser has stored a parser.
        if (parser == null) {
            return;
        }
        parsingData = true;
        wizardDescriptor.putProperty("noGoingBack", Boolean.TRUE);
        firePropertyChange(PROP_VALID, null, null);
        disableUI();
        final boolean[] cancelled = new boolean[]{false};
        showWaitCursor(true);
        // The spinner model holds integers starting at 100 with minimum 0, so the cast and the
        // 0-means-all case both hold.
        int toRead = (Integer) readMoreSpinner.getValue();
        // give them a cancel button
        readMoreButton.setAction(new AbstractAction(NbBundle.getMessage(QuickImportVisualPanel1.class,
                                "QuickImportVisualPanel1.lbl.Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled[0] = true;
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops when the parser is complete or Cancel is pressed; a cancelled block
                    // returns early from parseDataNonAWT.
                    if (toRead == 0) {
                        // i.e. all
                        while (!parser.isComplete() && !cancelled[0]) {
                            parseDataNonAWT(parser, 100, false, cancelled); // go in blocks of 100
                        }
                    } else if (toRead > 100) {
                        // Example: 250 reads 100, then 100 (countdown 150, then 50), then a
                        // closing 50 that enables the spinner. 200 reads 100 and then a closing
                        // 100.
                        int countdown = toRead;
                        while (true) {
                            if (parser.isComplete() || countdown <= 0) { // just to be sure
                                break;
                            }
                            if (countdown <= 100) {
                                parseDataNonAWT(parser, countdown, true, cancelled);
                                break; // we're done counting down
                            }
                            parseDataNonAWT(parser, 100, false, cancelled);
                            countdown -= 100;
                        }
                    } else {
                        // One batch of 1 to 100 records that also re-enables the spinner if data
                        // remains.
                        parseDataNonAWT(parser, toRead, true, cancelled);
                    }
                    // The table-type tokens are re-read after the extra records, so options
                    // reflect everything parsed so far.
                    updateTokenData(parser);
                } finally {
                    LOGGER.fine("Parsing complete");
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            parsingFinished(parser);
                        }
                    });
                }
            }
        };
        // Disabled on the Swing thread before the worker starts; updateParseData or
        // parsingFinished enable it again.
        readMoreSpinner.setEnabled(false);
        RequestProcessor.getDefault().post(r);
    }

    /**
     * Builds and lays out the components. User entry points wired here: the file button and a
     * double click on the path field choose a file, the parser combo switches parsers, the type
     * combo picks a new type, the two edit buttons open option dialogs, and the read-more button
     * runs readMore or Cancel.
     */
    private void initComponents
                () {

            mainPanel = new javax.swing.JPanel();
            selectorPanel = new javax.swing.JPanel();
            targetSchemaLBL1 = new javax.swing.JLabel();
            targetSchemaLBL2 = new javax.swing.JLabel();
            structureFileLbl = new javax.swing.JLabel();
            structureFileTF = new javax.swing.JTextField();
            openStructureFileChooserButton = new javax.swing.JButton();
            parserTypeLBL = new javax.swing.JLabel();
            parserComboBox = new javax.swing.JComboBox<>();
            editParserOptionsButton = new javax.swing.JButton();
            entityDetailsLBL = new javax.swing.JLabel();
            entityTypeCombo = new javax.swing.JComboBox<Object>();
            editEntityNewTypeButton = new javax.swing.JButton();
            summaryLBL = new javax.swing.JLabel();
            summaryTF = new javax.swing.JTextField();
            fieldsL = new javax.swing.JLabel();
            fieldsP = new javax.swing.JPanel();
            fieldsSP = new javax.swing.JScrollPane();
            fieldsList = new javax.swing.JList<DataAcceptorTester>();
            jPanel1 = new javax.swing.JPanel();
            readMoreButton = new javax.swing.JButton();
            recordsReadTF = new javax.swing.JTextField();
            // Starts at 100 with minimum 0, no maximum and a step of 100; 0 is read as "read all"
            // by readMore.
            readMoreSpinner = new javax.swing.JSpinner(
                        new javax.swing.SpinnerNumberModel( 100, 0, null, 100));
            recordsReadLbl = new javax.swing.JLabel();

            setPreferredSize(new java.awt.Dimension(460, 450));
            setLayout(new java.awt.BorderLayout());

            mainPanel.setLayout(new java.awt.BorderLayout());

            selectorPanel.setMinimumSize(new java.awt.Dimension(0, 0));
            selectorPanel.setPreferredSize(new java.awt.Dimension(460, 320));

            targetSchemaLBL1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(targetSchemaLBL1,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_database")); // NOI18N

            org.openide.awt.Mnemonics.setLocalizedText(targetSchemaLBL2,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_QuickImport_SchemaName")); // NOI18N

            structureFileLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(structureFileLbl,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_structureFile")); // NOI18N
            structureFileLbl.setHorizontalTextPosition(
                        javax.swing.SwingConstants.RIGHT);

            // Read-only. It starts with the select-file placeholder, which validateFileName treats
            // as no file, and stays disabled until specifyImportedFile.
            structureFileTF.setEditable(false);
            structureFileTF.setText(org.openide.util.NbBundle.getMessage(
                        QuickImportVisualPanel1.class,
                        "LBL_selectFile")); // NOI18N
            structureFileTF.setEnabled(false);
            // Only a double click opens the chooser; single clicks are ignored in
            // structureFileTFClicked.
            structureFileTF
                        .addMouseListener(new java.awt.event.MouseAdapter()
                        {
                            @Override
                            public void mouseClicked(
                                        java.awt.event.MouseEvent evt)
                            {
                                structureFileTFClicked(evt);
                            }
                        });

            openStructureFileChooserButton.setIcon(
                        new javax.swing.ImageIcon(
                                    getClass().getResource(
                                                "/com/im/df/resources/icons/openFile.png"))); // NOI18N
            openStructureFileChooserButton.setToolTipText(
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "TOOLTIP_specifyFile")); // NOI18N
            // Enabled by setTargetSchemaDisplay once a schema resolves.
            openStructureFileChooserButton.setEnabled(false);
            openStructureFileChooserButton.setIconTextGap(0);
            openStructureFileChooserButton.setMaximumSize(
                        new java.awt.Dimension(20, 20));
            openStructureFileChooserButton.setMinimumSize(
                        new java.awt.Dimension(20, 20));
            openStructureFileChooserButton.setPreferredSize(
                        new java.awt.Dimension(20, 20));
            openStructureFileChooserButton
                        .addActionListener(new java.awt.event.ActionListener()
                        {
                            @Override
                            public void actionPerformed(
                                        java.awt.event.ActionEvent evt)
                            {
                                openStructureFileChooserButtonActionPerformed(
                                            evt);
                            }
                        });

            parserTypeLBL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(parserTypeLBL,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_fileType")); // NOI18N

            // A placeholder string until specifyImportedFile installs parsers; validateParser
            // rejects any non-Parser first item.
            parserComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(
                        new String[]
                        {
                            org.openide.util.NbBundle.getMessage(
                                        QuickImportVisualPanel1.class,
                                        "TXT_QuickImport_ParserDefinition")
                        }));
            parserComboBox.setEnabled(false);
            // The renderer shows parsers by name and other items by their text.
            parserComboBox.setRenderer(new SupportedFormatRenderer());
            parserComboBox.addActionListener(new java.awt.event.ActionListener()
            {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    parserComboBoxActionPerformed(evt);
                }
            });

            editParserOptionsButton.setIcon(
                        new javax.swing.ImageIcon(
                                    getClass().getResource(
                                                "/com/im/df/resources/icons/edit.png"))); // NOI18N
            editParserOptionsButton.setToolTipText(
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "TOOLTIP_editParser")); // NOI18N
            editParserOptionsButton.setEnabled(false);
            editParserOptionsButton.setIconTextGap(0);
            editParserOptionsButton.setMaximumSize(
                        new java.awt.Dimension(20, 20));
            editParserOptionsButton.setMinimumSize(
                        new java.awt.Dimension(20, 20));
            editParserOptionsButton.setPreferredSize(
                        new java.awt.Dimension(20, 20));
            editParserOptionsButton
                        .addActionListener(new java.awt.event.ActionListener()
                        {
                            @Override
                            public void actionPerformed(
                                        java.awt.event.ActionEvent evt)
                            {
                                editParserOptionsButtonActionPerformed(evt);
                            }
                        });

            entityDetailsLBL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(entityDetailsLBL,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_tableDetails")); // NOI18N

            // Starts with a placeholder; it later holds new types in create mode or the single
            // existing entity.
            entityTypeCombo.setModel(
                        new javax.swing.DefaultComboBoxModel<Object>(
                                    new String[]
                                    {
                                        org.openide.util.NbBundle.getMessage(
                                                    QuickImportVisualPanel1.class,
                                                    "TXT_QuickImport_EntityChooser")
                                    }));
            entityTypeCombo.setEnabled(false);
            // Same renderer class whose resolveIcon is used for the schema label.
            entityTypeCombo.setRenderer(
                        new com.chemaxon.df.ui.util.DFObjectListCellRenderer());
            entityTypeCombo
                        .addActionListener(new java.awt.event.ActionListener()
                        {
                            @Override
                            public void actionPerformed(
                                        java.awt.event.ActionEvent evt)
                            {
                                entityTypeComboActionPerformed(evt);
                            }
                        });

            editEntityNewTypeButton.setIcon(
                        new javax.swing.ImageIcon(
                                    getClass().getResource(
                                                "/com/im/df/resources/icons/edit.png"))); // NOI18N
            editEntityNewTypeButton.setToolTipText(
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "TOOLTIP_editEntitySettings")); // NOI18N
            editEntityNewTypeButton.setEnabled(false);
            editEntityNewTypeButton.setIconTextGap(0);
            editEntityNewTypeButton.setMaximumSize(
                        new java.awt.Dimension(20, 20));
            editEntityNewTypeButton.setMinimumSize(
                        new java.awt.Dimension(20, 20));
            editEntityNewTypeButton.setPreferredSize(
                        new java.awt.Dimension(20, 20));
            editEntityNewTypeButton
                        .addActionListener(new java.awt.event.ActionListener()
                        {
                            @Override
                            public void actionPerformed(
                                        java.awt.event.ActionEvent evt)
                            {
                                editEntityNewTypeButtonActionPerformed(evt);
                            }
                        });

            summaryLBL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(summaryLBL,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class, "LBL_summary")); // NOI18N

            // Read-only and disabled; fixEntityDisplayDetails writes the name and table-kind text.
            summaryTF.setEditable(false);
            summaryTF.setEnabled(false);

            fieldsL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            // This label reads its text straight from the package Bundle through ResourceBundle
            // rather than through NbBundle.
            ResourceBundle bundle = ResourceBundle.getBundle(
                        "com/im/ijc/io/quickimport/Bundle");
            org.openide.awt.Mnemonics.setLocalizedText(fieldsL,
                        bundle.getString("LBB_fieldsFound")); // NOI18N

            // Renders each tester as its field name with the type labels it may take.
            fieldsList.setCellRenderer(
                        new DataAcceptorTesterListCellRenderer());
            // Disabled, so the list only shows the fields found.
            fieldsList.setEnabled(false);
            fieldsSP.setViewportView(fieldsList);

            // setAction takes the action's name; the following setLocalizedText then sets the
            // displayed text and mnemonic from the same bundle key.
            readMoreButton.setAction(readMoreAction);
            org.openide.awt.Mnemonics.setLocalizedText(readMoreButton,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_readMoreRecords")); // NOI18N
            // Stays disabled until a parse finishes with data left unread.
            readMoreButton.setEnabled(false);
            readMoreButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
            readMoreButton.setMinimumSize(new java.awt.Dimension(36, 25));
            readMoreButton.setPreferredSize(new java.awt.Dimension(36, 25));

            recordsReadTF.setEditable(false);
            recordsReadTF.setColumns(4);
            recordsReadTF.setText("0");

            readMoreSpinner.setEnabled(false);

            recordsReadLbl.setHorizontalAlignment(
                        javax.swing.SwingConstants.LEFT);
            org.openide.awt.Mnemonics.setLocalizedText(recordsReadLbl,
                        org.openide.util.NbBundle.getMessage(
                                    QuickImportVisualPanel1.class,
                                    "LBL_recordsRead")); // NOI18N

            // Read-more panel: the button and records label in one column, the spinner and count
            // field in the other.
            javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
                        jPanel1);
            jPanel1.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                        jPanel1Layout
                                    .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                    jPanel1Layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(
                                                            jPanel1Layout
                                                                        .createParallelGroup(
                                                                                    javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(readMoreButton,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                    99,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(recordsReadLbl,
                                                                                    javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                    99,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(
                                                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(
                                                            jPanel1Layout
                                                                        .createParallelGroup(
                                                                                    javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(readMoreSpinner,
                                                                                    javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                    70,
                                                                                    Short.MAX_VALUE)
                                                                        .addComponent(recordsReadTF,
                                                                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                    70,
                                                                                    Short.MAX_VALUE))));
            // The count row sits above the spinner and button row, with spare height at the
            // bottom.
            jPanel1Layout.setVerticalGroup(
                        jPanel1Layout
                                    .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                    jPanel1Layout.createSequentialGroup()
                                                .addGroup(
                                                            jPanel1Layout
                                                                        .createParallelGroup(
                                                                                    javax.swing.GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(recordsReadTF,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(recordsReadLbl))
                                                .addPreferredGap(
                                                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(
                                                            jPanel1Layout
                                                                        .createParallelGroup(
                                                                                    javax.swing.GroupLayout.Alignment.BASELINE)
                                                                        .addComponent(readMoreSpinner,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(readMoreButton,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                    javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addContainerGap(
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            Short.MAX_VALUE)));

            // The scroll pane of fields takes the spare width, and the read-more panel sits at its
            // right.
            javax.swing.GroupLayout fieldsPLayout = new javax.swing.GroupLayout(
                        fieldsP);
            fieldsP.setLayout(fieldsPLayout);
            fieldsPLayout.setHorizontalGroup(
                        fieldsPLayout
                                    .createParallelGroup(
                                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                    javax.swing.GroupLayout.Alignment.TRAILING,
                                    fieldsPLayout.createSequentialGroup()
                                                .addComponent(fieldsSP,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            326,
                                                            Short.MAX_VALUE)
                                                .addPreferredGap(
                                                            javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jPanel1,
                                                            javax.swing.GroupLayout.PREFERRED_SIZE,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            javax.swing.GroupLayout.PREFERRED_SIZE)));
            fieldsPLayout.setVerticalGroup(
                        fieldsPLayout.createParallelGroup(
                                    javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(fieldsSP,
                                    javax.swing.GroupLayout.Alignment.TRAILING,
                                    javax.swing.GroupLayout.DEFAULT_SIZE, 242,
                                    Short.MAX_VALUE)
                        .addComponent(jPanel1,
                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                    javax.swing.GroupLayout.DEFAULT_SIZE,
                                    Short.MAX_VALUE));

            // Three columns of labels, value controls and edit buttons, with the fields label and
            // fields panel spanning the full width.
            javax.swing.GroupLayout selectorPanelLayout = new javax.swing.GroupLayout(
                        selectorPanel);
            selectorPanel.setLayout(selectorPanelLayout);
            selectorPanelLayout
                        .setHorizontalGroup(selectorPanelLayout.createParallelGroup(
                                    javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(fieldsP,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                    .addGroup(
                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                selectorPanelLayout.createSequentialGroup()
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.LEADING,
                                                                                                false)
                                                                                    .addComponent(
                                                                                                summaryLBL,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                targetSchemaLBL1,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                entityDetailsLBL,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                structureFileLbl,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                parserTypeLBL,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE))
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                    .addComponent(
                                                                                                summaryTF,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                352,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                entityTypeCombo,
                                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                                0,
                                                                                                352,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                targetSchemaLBL2,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                352,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                parserComboBox,
                                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                                0,
                                                                                                352,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                structureFileTF,
                                                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                352,
                                                                                                Short.MAX_VALUE))
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.LEADING,
                                                                                                false)
                                                                                    .addComponent(
                                                                                                editParserOptionsButton,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                69,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                openStructureFileChooserButton,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)
                                                                                    .addComponent(
                                                                                                editEntityNewTypeButton,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE)))
                                    .addComponent(fieldsL,
                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                521, Short.MAX_VALUE));
            // Rows from top: schema, file, parser, entity type, summary, then the fields label and
            // the fields panel.
            selectorPanelLayout
                        .setVerticalGroup(selectorPanelLayout.createParallelGroup(
                                    javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(
                                                selectorPanelLayout.createSequentialGroup()
                                                            .addContainerGap()
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                                                    .addComponent(
                                                                                                targetSchemaLBL1,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                15,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                    .addComponent(
                                                                                                targetSchemaLBL2,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                18,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                                            .addGap(9, 9, 9)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                                                    .addComponent(
                                                                                                structureFileLbl)
                                                                                    .addComponent(
                                                                                                openStructureFileChooserButton,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                22,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                    .addComponent(
                                                                                                structureFileTF,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                    .addComponent(
                                                                                                editParserOptionsButton,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                22,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                    .addGroup(
                                                                                                selectorPanelLayout
                                                                                                            .createParallelGroup(
                                                                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                                                            .addComponent(
                                                                                                                        parserComboBox,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                            .addComponent(
                                                                                                                        parserTypeLBL)))
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.LEADING)
                                                                                    .addComponent(
                                                                                                editEntityNewTypeButton,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                22,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                    .addGroup(
                                                                                                selectorPanelLayout
                                                                                                            .createParallelGroup(
                                                                                                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                                                                                            .addComponent(
                                                                                                                        entityDetailsLBL)
                                                                                                            .addComponent(
                                                                                                                        entityTypeCombo,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                            .addGroup(
                                                                        selectorPanelLayout
                                                                                    .createParallelGroup(
                                                                                                javax.swing.GroupLayout.Alignment.BASELINE)
                                                                                    .addComponent(
                                                                                                summaryLBL,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                15,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                    .addComponent(
                                                                                                summaryTF,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                                            .addGap(18, 18, 18)
                                                            .addComponent(fieldsL)
                                                            .addPreferredGap(
                                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                            .addComponent(fieldsP,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                            .addContainerGap()));

            mainPanel.add(selectorPanel, java.awt.BorderLayout.CENTER);

            add(mainPanel, java.awt.BorderLayout.CENTER);
        }// </editor-fold>//GEN-END:initComponents

        private void editEntityNewTypeButtonActionPerformed(
                    java.awt.event.ActionEvent evt)//GEN-FIRST:event_editEntityNewTypeButtonActionPerformed
        {//GEN-HEADEREND:event_editEntityNewTypeButtonActionPerformed
            showEntityNewTypesOptionsCustomizer();
        }//GEN-LAST:event_editEntityNewTypeButtonActionPerformed

    private void entityTypeComboActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_entityTypeComboActionPerformed
    {//GEN-HEADEREND:event_entityTypeComboActionPerformed
        // Fires for user picks and for programmatic selection alike. Only DFNewType items are
        // applied, so placeholders and an existing entity pass through untouched.
        Object item = entityTypeCombo.getSelectedItem();
        if (item instanceof DFNewType) {
            specifyEntityNewType((DFNewType<DFEntity>) item);
            // A change made outside an indirect section is a user pick; it is applied first and
            // then marked sticky.
            if (!entityNewTypeChangeIsIndirect) {
                entityNewTypeIsSticky = true;
            }
        }
    }//GEN-LAST:event_entityTypeComboActionPerformed

    private void editParserOptionsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_editParserOptionsButtonActionPerformed
    {//GEN-HEADEREND:event_editParserOptionsButtonActionPerformed
        showParserOptions();
    }//GEN-LAST:event_editParserOptionsButtonActionPerformed

    private void parserComboBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_parserComboBoxActionPerformed
    {//GEN-HEADEREND:event_parserComboBoxActionPerformed
        Object item = parserComboBox.getSelectedItem();
        // The identity check avoids re-parsing when the event carries the parser already in use.
        if (item != currentParserFormat && item instanceof Parser) {
            specifyParser((Parser) item);
        }
    }//GEN-LAST:event_parserComboBoxActionPerformed

    private void openStructureFileChooserButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_openStructureFileChooserButtonActionPerformed
    {//GEN-HEADEREND:event_openStructureFileChooserButtonActionPerformed
        chooseFile();
    }//GEN-LAST:event_openStructureFileChooserButtonActionPerformed

    private void structureFileTFClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_structureFileTFClicked
    {//GEN-HEADEREND:event_structureFileTFClicked
        // Only double clicks open the chooser.
        if (evt.getClickCount() > 1) {
            chooseFile();
        }
    }//GEN-LAST:event_structureFileTFClicked

    private void chooseFile() {
        // An absent Optional means the chooser was cancelled, and nothing changes.
        Optional<File> file = ImportFileChooser.getInstance().chooseFile();
        if (file.isPresent()) {
            // A new file clears stickiness so the type fallback in parseDataNonAWT can act on the
            // new data.
            entityNewTypeIsSticky = false;
            String path = file.get().getPath();
            LOGGER.log(Level.FINE, "Chosen file is {0}", file.get().getPath());
            specifyImportedFile(path);
        }
    }

    /**
     * Shows parsers by getName(); any other value, such as the placeholder strings, and any parser
     * without a name show their toString().
     */
    private static class SupportedFormatRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String name = null;
            if (value instanceof Parser) {
                Parser parser = (Parser) value;
                name = parser.getName();
            }
            if (name == null) {
                // fall back to the plain text so the display stays usable
                name = value.toString();
            }
            return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Localized short labels keyed by field-type string, used by the fields list renderer. The
     * structure key is the same string that parseDataNonAWT tests against.
     */
    private static final Map<String, String> FIELD_NAMES;

    static {
        // Guava's ImmutableMap builder keeps insertion order and rejects duplicate keys when build
        // is called.
        FIELD_NAMES = ImmutableMap.<String, String>builder()
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.boolen"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.date"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.decimal"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.integer"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.structure"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.text"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.listText"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.binary"))
                .put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl",
                        NbBundle.getMessage(QuickImportVisualPanel1.class, "QuickImportVisualPanel1.fieldName.url"))
                .build();
    }

    /**
     * Render the field name with its possible types e.g. fieldName [Integer,Text]
     */
    private class DataAcceptorTesterListCellRenderer extends DefaultListCellRenderer {

        /**
         * An inner class because it calls getEntity(). In create mode it lists each acceptor's
         * field type label, in existing mode each field new type's label, joined by commas without
         * spaces.
         */
        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The cast relies on fieldsList holding only testers, which is what updateParseData
            // puts in its model.
            DataAcceptorTester dat = (DataAcceptorTester) value;
            StringBuilder buf = new StringBuilder();
            buf.append(dat.getFieldName());
            buf.append(" [");
            int i = 0;
            if (getEntity() == null) {
                for (DFDataAcceptor acc : dat.getNewEntityNewFieldAcceptors()) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    buf.append(FIELD_NAMES.get(acc.getFieldType()));
                    i++;
                }
            } else {
                List<DFNewType<DFField>> fnts = dat.getExistingEntityNewFieldNewTypes();
                for (DFNewType<DFField> fnt : fnts) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    buf.append(FIELD_NAMES.get(fnt.getType()));
                    i++;
                }
            }
            buf.append("]");
            return super.getListCellRendererComponent(list, buf.toString(), index, isSelected, cellHasFocus);
        }
    }

    /**
     * The read-more button's normal action; its name comes from the same bundle key as the button
     * text.
     */
    class ReadMoreAction extends AbstractAction {

        ReadMoreAction() {
            super(NbBundle.getMessage(QuickImportVisualPanel1.class, "LBL_readMoreRecords"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            readMore();
        }
    }

    // Variables declaration - do not modify                     
        private javax.swing.JButton editEntityNewTypeButton;
        private javax.swing.JButton editParserOptionsButton;
        private javax.swing.JLabel entityDetailsLBL;
        /**
         * Holds a placeholder string, the schema's DFNewType items in create mode, or the single
         * existing DFEntity.
         */
        private javax.swing.JComboBox<Object> entityTypeCombo;
        private javax.swing.JLabel fieldsL;
        /**
         * Filled only by updateParseData, with one tester per field found.
         */
        private javax.swing.JList<DataAcceptorTester> fieldsList;
        private javax.swing.JPanel fieldsP;
        private javax.swing.JScrollPane fieldsSP;
        private javax.swing.JPanel jPanel1;
        private javax.swing.JPanel mainPanel;
        private javax.swing.JButton openStructureFileChooserButton;
        /**
         * Holds either the Parser objects found for the file or a single message string.
         */
        private javax.swing.JComboBox<Object> parserComboBox;
        private javax.swing.JLabel parserTypeLBL;
        private javax.swing.JButton readMoreButton;
        /**
         * Its value gives the number of records readMore reads, where 0 means all remaining.
         */
        private javax.swing.JSpinner readMoreSpinner;
        private javax.swing.JLabel recordsReadLbl;
        /**
         * Shows the parser's total records read, updated per row by the worker and per batch on
         * the Swing thread.
         */
        private javax.swing.JTextField recordsReadTF;
        private javax.swing.JPanel selectorPanel;
        private javax.swing.JLabel structureFileLbl;
        /**
         * Shows the chosen path; isDataValid validates this text rather than the wizard property.
         */
        private javax.swing.JTextField structureFileTF;
        private javax.swing.JLabel summaryLBL;
        /**
         * Shows the entity name, table name and table kind built by the two fixDisplay methods.
         */
        private javax.swing.JTextField summaryTF;
        private javax.swing.JLabel targetSchemaLBL1;
        /**
         * Shows the target schema's name and icon, or the unspecified text.
         */
        private javax.swing.JLabel targetSchemaLBL2;
        // End of variables declaration                   
    }
