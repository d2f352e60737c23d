/*
 * Imports the rows of a parsed file into an entity, either inserting them or merging them into
 * existing records matched on chosen key fields. A run first creates any requested new fields
 * under a schema lock and maps file columns to fields. It then builds per-field convertor options
 * and default values, reads rows through the parser, converts them into maps keyed by field id and
 * writes them through the entity data provider. Plain import inserts rows in batches; merge import
 * queries for matching ids row by row, batches the updates and may insert unmatched rows,
 * depending on the merge mode. Counters and lazily created error and duplicate writers live in a
 * shared stats object and are reported to the progress environment at the end.
 */
package com.im.ijc.io.quickimport;

import chemaxon.standardizer.Standardizer;
import chemaxon.standardizer.StandardizerAction;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRW;
import com.im.ijc.df.api.friend.extraproperties.FileFormatFieldProperty;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.ExistingFieldModel;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.io.api.Parser;
import com.im.ijc.io.formats.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Holds the import settings and all mutable state of a run; stats are created once in the
 * constructor, so a second call to run would keep adding to the same counters.
 */
final class ImportThread implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ImportThread.class.getName());
    /**
     * Number of parsed rows gathered before one batch insert in plain import mode.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Number of queued merge updates that triggers a batched update; the rest are sent after the
     * loop.
     */
    private static final int MERGE_UPDATES_LIMIT = 50;
    /**
     * Size of the determinate progress scale; the parser position is mapped onto 0..1000.
     */
    private static final int WORKUNITS = 1000;
    /**
     * Standardizer action id that logClean3DWarning looks for.
     */
    private static final String CLEAN_3D = "Clean 3D";
    private final DFEntity entity;
    private final Collection<FieldImportModel> fileFieldsModels;
    private final Collection<FieldImportModel> newFieldsModels;
    private final Collection<ExistingFieldModel> dbFieldsModels;
    private final Parser parser;
    /**
     * Monitor held while each new field is created, so creation does not interleave with other
     * code that synchronizes on the same object.
     */
    private final Object cancelLock;
    private final ProgressPanelEnvironmentRW env;
    /**
     * Feedback channel of env, cached because every message and progress update goes through it.
     */
    private final DFFeedback envFb;
    private final MergeMode mergeMode;
    private final ImportStats stats;
    // Mapping of fieldId to convertor options, this is needed for truncation to DB field length and for
    // correct convertor initialization - importFormat
    private Map<String, Object> convertorOptions;
    /**
     * Data provider lock held by this import, or null; only lockEdp sets it, and the finally
     * blocks of both load methods release it through lockEdp(null, true).
     */
    private DFLock edpLock = null;

    ImportThread(DFEntity entity,
            Collection<FieldImportModel> fileFieldsModels,
            Collection<FieldImportModel> newFieldsModels,
            Collection<ExistingFieldModel> dbFieldsModels,
            Parser parser,
            Object cancelLock,
            ProgressPanelEnvironmentRW env,
            MergeMode mergeMode) {
        this.entity = entity;
        this.fileFieldsModels = fileFieldsModels;
        this.newFieldsModels = newFieldsModels;
        this.dbFieldsModels = dbFieldsModels;
        this.parser = parser;
        this.cancelLock = cancelLock;
        this.env = env;
        this.envFb = env.getFeedback();
        this.mergeMode = mergeMode;
        this.stats = new ImportStats();
    }

    @Override
    public void run() {
        // Create new fields (from unassigned fields)
        Map<String, DFField> fields = createNewFields();

        // Compute all fields user selected existing
        Collection<FieldImportModel> mergeFields = new HashSet<>();
        collectFields(fields, mergeFields);
        // Options are built from the final field set, because convertRowFromParser looks them up
        // by field id.
        createConvertorOptions(fields.values());

        // Provide env basic messages
        prepareEnv();
        logClean3DWarning();

        // Load User data
        if (mergeFields.isEmpty()) {
            insertData(fields);
        } else {
            insertAndMergeData(fields, mergeFields);
        }
    }

    /**
     * If user selected new fields to be inserted into schema. Now is the time.
     *
     * @return mapping from field source name as defined in the file schema/header to {@code DFField} instance
     */
    private Map<String, DFField> createNewFields() {
        Map<String, DFField> result = new HashMap<>();
        if (newFieldsModels.isEmpty()) {
            return result;
        }
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_creatingFields");
        DFLock lock = null;
        try {
            // The schema lock is registered with env while fields are created and is released in
            // the finally block, also on cancel or exception.
            lock = QuickImportWizardIterator.getSchemaLock(entity.getSchema());
            env.setLock(lock);

            for (FieldImportModel fieldModel : newFieldsModels) {
                DFNewType<DFField> nt = fieldModel.getPreferredNewType();
                DFField field;
                synchronized (cancelLock) {
                    // Only the first object produced by the new type is kept as the field for this
                    // file column.
                    field = nt.create(env).iterator().next();
                }
                // Cancel is checked after each creation, so a cancelled run returns the fields
                // created so far; run goes on with them, and the load loops then stop on
                // isCancelled.
                if (env.isCancelled()) {
                    return result;
                }
                feedback(DFFeedback.Type.INFO, "MSG_createdField", field.getName());
                result.put(fieldModel.getSourceName(), field);
            }
        } finally {
            if (lock != null) {
                lock.release();
                env.setLock(null);
            }
        }
        return result;
    }

    /**
     * Adds existing fields chosen in the import dialog to fields, keyed by the file column's
     * source name, and collects the merge-key models into mergeFields; columns with no mapped
     * field, or with an action other than the two handled cases, are skipped.
     */
    private void collectFields(Map<String, DFField> fields, Collection<FieldImportModel> mergeFields) {
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_mappingFields");
        for (FieldImportModel fieldModel : fileFieldsModels) {
            ExistingFieldModel mappedField = fieldModel.getMappedField();
            if (mappedField == null) { // not mapped to an existing field
                continue;
            }
            DFField field = mappedField.getField();
            String fieldSourceName = fieldModel.getSourceName();
            switch (fieldModel.getAction()) {
                case USE_EXISTING_FIELD -> {
                    fields.put(fieldSourceName, field);
                    feedback(DFFeedback.Type.INFO, "MSG_mappedField", fieldSourceName, field.getName());
                }
                case USE_FOR_MERGE -> {
                    fields.put(fieldSourceName, field);
                    mergeFields.add(fieldModel);
                    feedback(DFFeedback.Type.INFO, "MSG_mergeField", fieldSourceName, field.getName());
                }
            }
            // Cancel stops the mapping early and leaves a partial map.
            if (env.isCancelled()) {
                break;
            }
        }
    }

    /**
     * Loop through all fields selected for import and for those requiring it, prepare data convertor options
     *
     * @param fields Fields selected for import.
     */
    private void createConvertorOptions(Collection<DFField> fields) {
        convertorOptions = Maps.newHashMap();
        // Only text and structure fields get options; every other field converts with null
        // options.
        for (DFField fld : fields) {
            if (DFFields.isText(fld)) {

                // Check if field has max length
                DBFieldCapability cap = DIFUtilities.findCapability(fld, DBFieldCapability.class);
                if (cap != null) {
                    // Only the first database column of the field decides the length limit.
                    DBFieldCapability.DBColumn col = cap.getColumns().get(0);
                    if (col != null) {
                        int length = col.getLength();
                        // A length of zero or less means no limit, so no truncation options are
                        // stored.
                        if (length > 0) {
                            DFDataConvertor convertor = fld.getConvertor();
                            Object optionsObj = convertor.createOptions();
                            // If the convertor's options are not string options, the field
                            // converts without truncation.
                            if (optionsObj instanceof DataConvertorOptions.Str options) {
                                options.setTruncateTo(length);
                                options.setMessageToAppend(getMessage("ERR_ImportThread.Truncated"));
                                // Passes 100 to the convertor as the threshold for appending the
                                // truncation message.
                                options.setDoNotAppendIfLessThan(100);
                                convertorOptions.put(fld.getId(), options);
                                LOGGER.log(Level.INFO, "Setting truncation for field {0} to {1}", new Object[]{fld.getName(), length});
                            }
                        }
                    }
                }
            } else if (DFFields.isStructure(fld)) {

                // Structure fields get the "format" option set for the convertor.
                //
                // The format is read from file extra property
                String fileFormat = ExtraDFItemProperties.getExtraProperty(fld, FileFormatFieldProperty.class);
                // Without a recorded file format no options are stored, and the convertor gets
                // null.
                if (!Strings.isNullOrEmpty(fileFormat)) {
                    DFDataConvertor convertor = fld.getConvertor();
                    Object optionsObj = convertor.createOptions();
                    if (optionsObj instanceof DataConvertorOptions.MarvinStructConvertorOptions options) {
                        options.setFormat(fileFormat);

                        // Check if field has max length
                        DBFieldCapability cap = DIFUtilities.findCapability(fld, DBFieldCapability.class);
                        if (cap != null) {
                            // The first column's length is also passed as the maximum molecule
                            // text length.
                            options.setMolTextMaxLenght(cap.getColumns().get(0).getLength());
                        }
                        convertorOptions.put(fld.getId(), options);
                    }
                }
            }
        }
    }

    /**
     * Plain import: reads rows in chunks of CHUNK_SIZE, converts them and inserts each chunk in
     * one call, holding the data provider lock for the whole loop. Rows that fail to parse or
     * convert go to the error writer and do not stop the import; an IOException from the parser
     * ends it with an error message.
     */
    private void insertData(Map<String, DFField> fields) {
        try {
            long start = System.currentTimeMillis();
            int lastPos = 0;
            Map<String, Object> options = Maps.newHashMap();
            setUpParser(options);
            Map<String, Object> defaults = buildDefaults(fields.values());
            DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
            lockEdp(edp, false);

            // Load data - single thread!
            while (!(parser.isComplete() || env.isCancelled())) {
                List<ProcessedData> parsedData = Lists.newArrayList();
                for (int i = 0; i < CHUNK_SIZE; i++) {
                    ProcessedData data = getRowFromParser();
                    // Parse errors are reported at once; rows that parsed to an empty map are
                    // dropped without being counted.
                    if (data.exception != null) {
                        processError(data);
                    } else {
                        if (!data.data.isEmpty()) {
                            parsedData.add(data);
                        }
                    }

                    // Ends the chunk early at end of input, so the last chunk can hold fewer than
                    // 20 rows.
                    if (parser.isComplete()) {
                        break;
                    }
                }
                List<ProcessedData> convertedData = Lists.newArrayList();
                for (ProcessedData data : parsedData) {
                    try {
                        // Conversion runs after the whole chunk is read; each ProcessedData keeps
                        // its own record and position, so an error here still points to the right
                        // input row.
                        convertRowFromParser(data, fields, defaults);
                        // A row becomes empty when none of its columns map to a field and there
                        // are no defaults; such rows are not inserted.
                        if (!data.data.isEmpty()) {
                            convertedData.add(data);
                        }
                    } catch (Throwable ex) {
                        data.exception = ex;
                        processError(data);
                    }
                }
                if (!convertedData.isEmpty()) {
                    processMultipleInsert(edp, convertedData, options);
                }
                // Progress is updated once per chunk from the parser's position.
                lastPos = progress(lastPos);
            }

            reportStatsToEnv(start);
            // Fills the bar to the end whether the loop finished or was cancelled.
            envFb.progress(WORKUNITS);
            edp.reloadData();
        } catch (IOException ioe) {
            reportFailedToParse(ioe);
        } finally {
            // Writers are closed and the lock released even when parsing fails.
            handleFailedToClose();
            lockEdp(null, true);
        }
    }

    /**
     * Merge import handles one row at a time, because each row needs its own query for existing
     * ids. If the key query finds ids, MERGE and MERGE_AND_ADD queue an update of those ids and
     * ADD counts the row as not merged. If nothing matches, MERGE counts the row as not merged,
     * while MERGE_AND_ADD and ADD insert it.
     */
    private void insertAndMergeData(Map<String, DFField> fields, Collection<FieldImportModel> mergeFields) {
        try {
            long start = System.currentTimeMillis();
            int lastPos = 0;
            List<DFUpdateDescription> merges = Lists.newArrayList();
            List<ProcessedData> mergeRows = Lists.newArrayList();
            Map<String, Object> options = Maps.newHashMap();
            setUpParser(options);
            Map<String, Object> defaults = buildDefaults(fields.values());
            DFEntityDataProvider edp = DFEntityDataProviders.find(entity);

            while (!(parser.isComplete() || env.isCancelled())) {
                ProcessedData data = getRowFromParser();

                if (data.exception != null) {
                    processError(data);
                    // Failed and empty rows are skipped, and the progress update at the end of the
                    // loop is skipped for them too.
                    continue;
                }
                if (data.data.isEmpty()) {
                    continue;
                }
                try {
                    convertRowFromParser(data, fields, defaults);
                } catch (Throwable ex) {
                    data.exception = ex;
                    processError(data);
                    continue;
                }
                if (!data.data.isEmpty()) {
                    // A null query means a merge key value was missing; that error has already
                    // been reported.
                    DFTermExpression query = getQueryForMerges(mergeFields, data);
                    if (query == null) {
                        continue;
                    }

                    if (!validateQuery(query, data)) {
                        continue;
                    }

                    // Search index for the query
                    boolean mergeRecordDoesNotExist = false;
                    // Releases the lock and obtains it again before every query.
                    lockEdp(edp, true);
                    // Ids of all records whose key fields equal this row's values; when several
                    // match, all of them get the same values.
                    List<? extends Comparable<?>> idsForMerges = edp.queryForIds(query, SortDirective.EMPTY, env);
                    if (!idsForMerges.isEmpty()) {
                        if (mergeMode != MergeMode.ADD) {
                            // The key fields are removed so the update writes only the other
                            // columns to the matched records.
                            removeMergeFields(data.data, mergeFields);
                            DFUpdateDescription ud = DFUpdateDescription.create(entity, idsForMerges, data.data);
                            merges.add(ud);
                            mergeRows.add(data);
                            // Updates are sent in batches of MERGE_UPDATES_LIMIT, while unmatched
                            // rows are inserted at once, so an insert can reach the provider
                            // before updates queued earlier.
                            if (merges.size() >= MERGE_UPDATES_LIMIT) {
                                processMerge(edp, merges, mergeRows);
                                feedback();
                            }
                        } else {
                            stats.missingMergeRows++;
                        }
                    } else { // Did not merge -> now add if the mode allows adding
                        mergeRecordDoesNotExist = true;
                        if (mergeMode == MergeMode.MERGE) {
                            stats.missingMergeRows++;
                        }
                    }
                    if ((mergeRecordDoesNotExist) && (mergeMode == MergeMode.MERGE_AND_ADD || mergeMode == MergeMode.ADD)) {
                        // With releaseFirst false this reuses the lock obtained before the query,
                        // since edpLock is not null then.
                        lockEdp(edp, false);
                        processOneInsert(edp, data, options);
                    }
                }
                lastPos = progress(lastPos);
            }
            // Sends the updates left over from the last partial batch.
            if (merges != null && merges.size() > 0) {
                lockEdp(edp, true);
                processMerge(edp, merges, mergeRows);
            }
            reportStatsToEnv(start);
            envFb.progress(WORKUNITS);
            edp.reloadData();
        } catch (IOException ioe) {
            reportFailedToParse(ioe);
        } finally {
            handleFailedToClose();
            lockEdp(null, true);
        }
    }

    /**
     * After conversion the row keys are field ids, so the ids of the merge key fields are the ones
     * removed.
     */
    private void removeMergeFields(Map<String, Object> data, Collection<FieldImportModel> mergeFields) {
        for (FieldImportModel model : mergeFields) {
            String fieldId = model.getMappedField().getField().getId();
            data.remove(fieldId);
        }
    }

    /**
     * Reports how many rows were parsed before the I/O failure, then the failure itself.
     */
    private void reportFailedToParse(IOException ioe) {
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_rowsProcessed", stats.parseCount);
        feedback(DFFeedback.Type.ERROR, ioe, "MSG_ioErr");
        LOGGER.log(Level.INFO, "Failed to parse", ioe);
    }

    /**
     * Called from finally blocks; failures to close either writer are only logged.
     */
    private void handleFailedToClose() {
        if (stats.errorWriter != null) {
            try {
                parser.closeErrorWriter(stats.errorWriter);
            } catch (IOException ioe) {
                LOGGER.log(Level.INFO, "Failed to close errors file", ioe);
            }
        }

        if (stats.duplicateWriter != null) {
            try {
                parser.closeErrorWriter(stats.duplicateWriter);
            } catch (IOException ioe) {
                LOGGER.log(Level.INFO, "Failed to close duplicates file", ioe);
            }
        }
    }

    /**
     * The determinate range WORKUNITS matches the scale used by progress().
     */
    private void prepareEnv() {
        feedback(DFFeedback.Type.INFO, "MSG_loadingData");
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_loadingData");
        envFb.switchToDeterminate(WORKUNITS);
    }

    /**
     * Parses the entity's standardizer configuration only to log a warning when it contains a
     * Clean 3D action; nothing in the import changes.
     */
    private void logClean3DWarning() {
        JChemEntityCapability entCap = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        if (entCap != null) {
            String stConfig = entCap.getStandardizerConfig();
            if (stConfig != null && !stConfig.trim().isEmpty()) {
                Standardizer srzr = new Standardizer(stConfig);
                List<StandardizerAction> actions = srzr.getConfiguration().getActions();
                for (StandardizerAction action : actions) {
                    // One match is enough, so the loop stops after a single warning.
                    if (CLEAN_3D.equals(action.getID())) {
                        LOGGER.log(Level.WARNING, "Standardizer configuration for entity {0} contains {1} action. This will slow down import process significantly!!!",
                                new String[]{entity.getName(), CLEAN_3D});
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rewinds the parser to the start and copies its import options into options, which are then
     * passed to every insert call.
     */
    private void setUpParser(Map<String, Object> options) throws IOException {
        parser.reset();
        parser.getOptions().addToImportOptions(options);
        parser.setBuildTokens(false);
    }

    /**
     * Collect default values, first those entered by the user, then defaults of the given fields. This is used to
     * load default if no value is specified in data
     *
     * @param fields fields selected for import
     * @return map of default values for each field
     */
    private Map<String, Object> buildDefaults(Collection<DFField> fields) {
        Map<String, Object> result = Maps.newHashMap();
        // User defaults are taken from every existing field model, including fields not mapped to
        // any column, so those fields still get values in each inserted row.
        for (ExistingFieldModel model : dbFieldsModels) { // first add defaults taken from import dialog
            Object userDefault = model.getDefaultValue();
            DFField field = model.getField();
            if (userDefault != null) {
                result.put(field.getId(), userDefault);
                reportDefaultValueToEnv(field, userDefault);
            }
        }
        for (DFField field : fields) { // add only those that were not specified by user
            String fieldId = field.getId();
            if (result.containsKey(fieldId)) {
                continue;
            }
            DefaultValue defaultValue = field.getDefaultValue();
            // A field's own default is used only when it exists and is not a null default.
            if (defaultValue != null && !defaultValue.isNull()) {
                Object convertedValue = defaultValue.getConvertedValue();
                String strVal = "";
                // A converted default such as 0 is stored and reported as "0"; without a converted
                // value, only the first string value is reported and nothing is stored, so rows
                // get no default for that field.
                if (convertedValue != null) {
                    result.put(field.getId(), convertedValue);
                    strVal = convertedValue.toString();
                } else {
                    String tmp = defaultValue.getStringValues()[0];
                    if (tmp != null) {
                        strVal = tmp;
                    }
                }
                reportDefaultValueToEnv(field, strVal);
            }
        }
        return result;
    }

    /**
     * Reads the next row into a fresh map and, right after it, takes the parser's record, position
     * and total count, so later errors can name this row. A parse failure is kept in the result
     * instead of being thrown. parseCount grows for non-empty rows and for failed parses, not for
     * empty rows.
     */
    private ProcessedData getRowFromParser() {

        Map<String, Object> data = new HashMap<>();
        Throwable exception = null;
        try {
            parser.parseRow(data);
            if (!data.isEmpty()) {
                stats.parseCount++;
            }
        } catch (ParseException | IOException ex) {
            exception = ex;
            stats.parseCount++;
        }
        Object currentRecord = parser.getCurrentRecord();
        int currentRecordPosition = parser.getCurrentRecordPosition();
        int totalRecordsRead = parser.getTotalRecordsRead();

        return new ProcessedData(currentRecord, currentRecordPosition, data, totalRecordsRead, exception);
    }

    /**
     * One input row with the parser state at the moment it was read; exception is set by whichever
     * later step fails for the row.
     */
    private static final class ProcessedData {

        private final Object currentRecord;
        private final int currentRecordPosition;
        /**
         * Not final: it starts keyed by source name and is replaced by a map keyed by field id
         * after conversion.
         */
        private Map<String, Object> data;
        private final int totalRecordsRead;
        private Throwable exception;

        private ProcessedData(Object currentRecord, int currentRecordPosition, Map<String, Object> data, int totalRecordsRead, Throwable exception) {
            this.currentRecord = currentRecord;
            this.currentRecordPosition = currentRecordPosition;
            this.data = data;
            this.totalRecordsRead = totalRecordsRead;
            this.exception = exception;
        }
    }

    /**
     * Builds the row to store. It starts from all defaults, then converts each parsed value whose
     * source name maps to a field, using that field's options; entries with a null value or no
     * field are dropped. Example: defaults {F1=5} and parsed {colA=""} with colA mapped to F1; if
     * the convertor returns null, F1 stays 5, and without a default F1 would be stored as null.
     */
    private void convertRowFromParser(final ProcessedData data, Map<String, DFField> fields, Map<String, Object> defaults) {
        Map<String, Object> result = Maps.newLinkedHashMap();
        // add default values to every row
        result.putAll(defaults);
        for (Map.Entry<String, Object> entry : data.data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            DFField field = fields.get(key);
            if (field != null && value != null) {
                List<String> convertorMessages = Lists.newArrayList();
                // Convertor messages, such as truncation notes, are reported as INFO with the
                // row's total record count and do not fail the row.
                Object convertedValue = field.getConvertor().convert(value, convertorOptions.get(field.getId()), convertorMessages);
                for (String convertorMessage : convertorMessages) {
                    feedback(DFFeedback.Type.INFO, "ERR_ImportThread.ConvertingProblem", data.totalRecordsRead, field.getName(), convertorMessage);
                }
                // an empty value (e.g. an empty cell) is missing data: it keeps the default
                if (convertedValue != null || !result.containsKey(field.getId())) {
                    result.put(field.getId(), convertedValue);
                }
            }
        }
        data.data = result;
    }

    /**
     * Uses the row number, record and position saved when the row was read.
     */
    private void processError(final ProcessedData data) {
        processError(data.exception, data.totalRecordsRead, data.currentRecord, data.currentRecordPosition);
    }

    /**
     * Used when no single row is at hand, as for a failed batch insert; it reports processedCount
     * as the row number and the parser's current record.
     */
    private void processError(Throwable ex) {
        processError(ex, stats.processedCount, parser.getCurrentRecord(), parser.getCurrentRecordPosition());
    }

    /**
     * Counts the error, logs and reports it, and copies the raw record to an "_errors" writer
     * created on first use. A failure to write the record only sets a flag that is reported at the
     * end; the import goes on.
     */
    private void processError(Throwable ex, int rowNumber, Object record, int position) {
        stats.totalErrors++;
        String msg = ex.getMessage();
        if (msg == null) {
            msg = getMessage("MSG_noErrMsg");
        }
        LOGGER.log(Level.INFO, getMessage("MSG_failedToImportRow", rowNumber, msg), ex);
        feedback(DFFeedback.Type.WARNING, "MSG_failedToImportRow", rowNumber, msg);
        if (stats.errorWriter == null) {
            stats.errorWriter = parser.createErrorWriter("_errors");
        }
        try {
            parser.writeRecordAsError(stats.errorWriter, record, position);
        } catch (IOException ioe) {
            stats.errorWritingFailed = true;
        }
    }

    /**
     * Sends all queued updates in one call and matches each result to its row by index, since
     * updates and rows are filled in the same order. Both lists are cleared in finally, also when
     * update throws, so queued rows are never sent twice.
     */
    private void processMerge(DFEntityDataProvider edp, List<DFUpdateDescription> updates, List<ProcessedData> rows) {
        try {
            Map<DFUpdateDescription, DFUpdateResult> results = edp.update(updates, env, false);
            for (int i = 0; i < updates.size(); i++) {
                stats.processedCount++;
                DFUpdateResult result = results.get(updates.get(i));
                Exception ex = result.getException();
                if (ex != null) {
                    ProcessedData data = rows.get(i);
                    data.exception = ex;
                    processError(data);
                }
            }
        } finally {
            updates.clear();
            rows.clear();
        }
    }

    /**
     * With releaseFirst true the current lock is dropped before a new one is taken; with false a
     * held lock is kept. A null edp with releaseFirst only releases, which is how the load methods
     * finish. Every new lock is also set on env.
     */
    private void lockEdp(DFEntityDataProvider edp, boolean releaseFirst) {
        if (releaseFirst && edpLock != null) {
            edpLock.release();
            edpLock = null;
            env.setLock(null);
        }
        if (edpLock == null && edp != null) {
            edpLock = DIFUtilities.getLockable(edp).obtainLock(getMessage("LOCK_loadingData"));
            env.setLock(edpLock);
        }
    }

    /**
     * processedCount grows by the chunk size before the insert, so it counts rows attempted.
     * Results are matched to rows by index, so the provider's list must follow the order of
     * values.
     */
    private void processMultipleInsert(DFEntityDataProvider edp, List<ProcessedData> chunkData, Map<String, Object> options) {
        int size = chunkData.size();
        stats.processedCount += size;
        try {
            List<Map<String, Object>> values = new ArrayList<>();
            for (ProcessedData d : chunkData) {
                values.add(d.data);
            }
            List<DFUpdateInfo> uis = edp.insert(values, options, env);
            for (int i = 0; i < uis.size(); i++) {
                DFUpdateInfo ui = uis.get(i);
                ProcessedData data = chunkData.get(i);
                Throwable ex = ui.getException();
                if (ex != null) {
                    data.exception = ex;
                    processError(data);
                } else {
                    handleDuplicate(ui, data);
                }
            }
        } catch (Throwable ex) {
            // If the whole insert throws, one error is reported for the chunk and none of its rows
            // reach the duplicate check.
            processError(ex);
        } finally {
            // A progress message follows every chunk, also after a failure.
            feedback();
        }
    }

    /**
     * Single-row insert used by merge import; any exception from the insert becomes this row's
     * error instead of ending the loop.
     */
    private void processOneInsert(DFEntityDataProvider edp, ProcessedData data, Map<String, Object> options) {
        try {
            stats.processedCount++;
            DFUpdateInfo ui = edp.insert(data.data, options, env);
            Throwable ex = ui.getException();
            if (ex != null) {
                data.exception = ex;
                processError(data);
            } else {
                handleDuplicate(ui, data);
            }
        } catch (Throwable ex) {
            data.exception = ex;
            processError(data);
        } finally {
            int c = stats.parseCount;
            // Throttles messages: every row below 100 parsed rows, every 10th below 1000, then
            // every 100th; counts 57, 250 and 1500 report, 1510 does not.
            if (c < 100 || (c < 1000 && c % 10 == 0) || c % 100 == 0) { // feedback
                feedback();
            }
        }
    }

    /**
     * Only rows the provider flags as duplicates are counted, warned with the provider's id and
     * copied to a separate "_duplicates" writer created on first use.
     */
    private void handleDuplicate(DFUpdateInfo ui, ProcessedData data) {
        if (!ui.isDuplicate()) {
            return;
        }
        stats.duplicates++;
        feedback(DFFeedback.Type.WARNING, "Msg_duplicate", data.totalRecordsRead, ui.getId());
        if (stats.duplicateWriter == null) {
            stats.duplicateWriter = parser.createErrorWriter("_duplicates");
        }
        try {
            parser.writeRecordAsError(stats.duplicateWriter, data.currentRecord, data.currentRecordPosition);
        } catch (IOException ioe) {
            stats.duplicateWritingFailed = true;
        }
    }

    /**
     * Builds an AND of one EQUALS term per merge key field with the row's converted value; keys F1
     * and F2 with values 7 and "x" give F1 = 7 AND F2 = "x". A null key value marks the row as
     * failed and returns null so the caller skips it.
     */
    private DFTermExpression getQueryForMerges(Collection<FieldImportModel> mergeFields, final ProcessedData data) {
        List<DFTermExpression> terms = Lists.newArrayList();
        for (FieldImportModel m : mergeFields) {
            DFField field = m.getMappedField().getField();
            Object value = data.data.get(field.getId());
            if (value == null) {
                data.exception = new IllegalStateException(getMessage("ERR_noMergeForNullValue"));
                processError(data);
                return null;
            }
            terms.add(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, field, null, new Object[]{value}));
        }
        return DFTermsFactory.createExprAndOr(Operators.AND, terms, null);
    }

    /**
     * Validates the query before it runs; on errors it builds one message with each term error on
     * its own indented line, posts it as a warning and records the row as failed.
     */
    private boolean validateQuery(DFTermExpression query, final ProcessedData data) {
        TermErrors errors = query.validate(null);
        if (errors.hasErrors()) {
            StringBuilder sb = new StringBuilder(getMessage("MSG_QueryError"));
            for (DFTerm term : errors.getWrongTerms()) {
                for (String errorMsg : errors.getErrorsFor(term)) {
                    sb.append("\n  ");
                    sb.append(errorMsg);
                }
            }
            String errMsg = sb.toString();
            envFb.addMessage(DFFeedback.Type.WARNING, errMsg, null);
            data.exception = new IllegalStateException(errMsg);
            processError(data);
            return false;
        }
        return true;
    }

    private void reportDefaultValueToEnv(DFField field, Object defaultValue) {
        feedback(DFFeedback.Type.INFO, "MSG_usingDefForField", field.getName(), defaultValue);
    }

    private void reportStatsToEnv(long start) {
        // Duration is in whole seconds, since the millisecond difference is divided by 1000 in
        // integer arithmetic.
        long duration = (System.currentTimeMillis() - start) / 1000;
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_rowsProcessed", stats.parseCount);
        // Imported rows are parsed rows minus unmerged, duplicate and failed rows; 100 parsed, 5
        // not merged, 3 duplicates and 2 errors give 90.
        int importCount = stats.parseCount - stats.missingMergeRows - stats.duplicates - stats.totalErrors;
        feedback(DFFeedback.Type.INFO, "MSG_importCompleteLong", duration, importCount);
        if (stats.missingMergeRows > 0) {
            feedback(DFFeedback.Type.INFO, "MSG_notMerged", stats.missingMergeRows);
        }
        if (stats.duplicates > 0) {
            feedback(DFFeedback.Type.INFO, "MSG_duplicates", stats.duplicates);
        }
        feedback(DFFeedback.Type.INFO, "MSG_importCompleteErrors", stats.totalErrors);
        // A report location exists only if at least one error or duplicate was written.
        if (stats.errorWriter != null) {
            String errDesc = stats.errorWriter.getErrorStreamDescription();
            if (errDesc == null) {
                feedback(DFFeedback.Type.INFO, "MSG_noErrorReport");
            } else {
                feedback(DFFeedback.Type.INFO, "MSG_errorReport", errDesc);
            }
        }
        if (stats.duplicateWriter != null) {
            String errDesc = stats.duplicateWriter.getErrorStreamDescription();
            if (errDesc == null) {
                feedback(DFFeedback.Type.INFO, "MSG_noDuplicatesReport");
            } else {
                feedback(DFFeedback.Type.INFO, "MSG_duplicatesReport", errDesc);
            }
        }
        if (stats.errorWritingFailed) {
            feedback(DFFeedback.Type.WARNING, "MSG_errorWritingFailed");
        }
        if (stats.duplicateWritingFailed) {
            feedback(DFFeedback.Type.WARNING, "MSG_duplicateWritingFailed");
        }
    }

    /**
     * Maps the parser's read position relative to getFileSize() onto 0..WORKUNITS, caps it and
     * only moves forward: position 2500 of 10000 gives 250, and a later 240 leaves the bar at 250.
     */
    private int progress(int lastPos) throws IOException {
        int pos = (int) (WORKUNITS * (((float) parser.tell()) / parser.getFileSize()));
        if (pos > WORKUNITS) {
            pos = WORKUNITS;
        }
        if (pos > lastPos) {
            envFb.progress(pos);
            return pos;
        }
        return lastPos;
    }

    /**
     * The progress line counts unmerged rows on top of parsed rows.
     */
    private void feedback() {
        feedback(DFFeedback.Type.PROGRESS_MESSAGE, "MSG_rowsProcessed", stats.parseCount + stats.missingMergeRows);
    }

    private void feedback(DFFeedback.Type type, String msgKey, Object... msgArgs) {
        feedback(type, null, msgKey, msgArgs);
    }

    /**
     * Every message is localized from its bundle key before being posted to the environment.
     */
    private void feedback(DFFeedback.Type type, Throwable t, String msgKey, Object... msgArgs) {
        String msg = getMessage(msgKey, msgArgs);
        envFb.addMessage(type, msg, t);
    }

    /**
     * Keys are looked up in the resource bundle of this class's package.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(ImportThread.class, key, params);
    }

    /**
     * Counters and report writers shared by all steps of one run; the writers stay null until the
     * first error or duplicate.
     */
    private static final class ImportStats {

        private int totalErrors = 0;
        private int duplicates = 0;
        private int missingMergeRows = 0;
        private int parseCount = 0;
        /**
         * Rows handed to insert or update; also used as the row number for errors that belong to a
         * whole batch.
         */
        private int processedCount;
        private ErrorWriter errorWriter = null;
        private ErrorWriter duplicateWriter = null;
        private boolean errorWritingFailed = false;
        private boolean duplicateWritingFailed = false;
    }

    /**
     * Chooses how merge import treats rows: MERGE only updates matched records, MERGE_AND_ADD
     * updates matches and inserts the rest, ADD inserts only rows with no match.
     */
    enum MergeMode {
        MERGE,
        MERGE_AND_ADD,
        ADD;
    }
}
