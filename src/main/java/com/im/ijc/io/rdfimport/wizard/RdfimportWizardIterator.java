/*
 * Runs a two-step wizard that either builds an import template by parsing a data file, or imports
 * a data file into a schema using an existing template. The iterator and both panels share state
 * only through WizardDescriptor properties keyed by the PROP_ constants. Panel 1's validate stores
 * a runner for the chosen mode, panel 2's readSettings starts it on a RequestProcessor thread, and
 * Finish is enabled when the runner's Status reaches 2 or 3. instantiate then writes the built
 * template to disk in CREATE_TEMPLATE mode; in import mode it returns an empty set because the
 * import has already run. uninitialize cancels an import runner whose status is not 2.
 */
package com.im.ijc.io.rdfimport.wizard;

import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.wizard.WizardIterator;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.RowSetData;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRO;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.rdfimport.DBItemsTemplate;
import com.im.ijc.io.rdfimport.RdfEntryBuilder;
import com.im.ijc.io.rdfimport.RdfImporter;
import com.im.ijc.io.rdfimport.TemplateBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.springframework.dao.DataIntegrityViolationException;

public final class RdfimportWizardIterator extends WizardIterator {

	private static final Logger LOG = Logger.getLogger(RdfimportWizardIterator.class.getName());

	/**
	 * Held under PROP_MODE, which is set by the first panel's storeSettings. instantiate and both
	 * panels branch on this value.
	 */
	public static enum WIZARD_MODE {
		CREATE_TEMPLATE, IMPORT_USING_TEMPLATE
	}

	/**
	 * Property keys under which the panels and this iterator exchange values through the
	 * WizardDescriptor; readers cast each value to the type its writer stored.
	 */
	public static final String PROP_MODE = "mode";

	public static final String PROP_RDF_FILE = "rdfFile";

	public static final String PROP_SCHEMA = "schema";

	public static final String PROP_TEMPLATE_FILE = "templateFile";

	public static final String PROP_TEMPLATE_BUILDER_RUNNER = "templateBuidlerRunner";

	public static final String PROP_TEMPLATE_IMPORTER = "templateImporter";

	public static final String PROP_FILE_TYPE = "fileType";

	public static final String PROP_CODE = "code";

	public static final String PROP_DELETE_DATA = "truncateExistingData";

	/**
	 * Assigned by initialize. instantiate depends on it, so it must not be called before
	 * initialize.
	 */
	WizardDescriptor wizardDescriptor;

	public RdfimportWizardIterator() {
		super(new WizardPanel[] {
			new RdfimportWizardPanel1(),
			new RdfimportWizardPanel2()
		});
	}

	public void initialize(final WizardDescriptor wizardDescriptor) {
		this.wizardDescriptor = wizardDescriptor;
	}

	/**
	 * A mode outside the two constants throws. A null mode fails inside the switch with a
	 * NullPointerException before any case is reached.
	 */
	public Set instantiate() throws IOException {
		final WIZARD_MODE mode = (WIZARD_MODE) wizardDescriptor.getProperty(PROP_MODE);
		switch (mode) {
			case CREATE_TEMPLATE:
				return createTemplate();
			case IMPORT_USING_TEMPLATE:
				return Collections.emptySet();
			default:
				throw new IllegalStateException("Unsupported mode: " + mode);
		}
	}

	/**
	 * Requires the runner's parse() to have been called, otherwise buildTemplate has no builder. A
	 * missing file is created first, then FileWriter truncates and overwrites any existing
	 * content. The result is a one-element set holding the template file.
	 */
	private Set createTemplate() throws IOException {
		final TemplateBuilderRunner runner = (TemplateBuilderRunner) wizardDescriptor.getProperty(PROP_TEMPLATE_BUILDER_RUNNER);
		final File templ = (File) wizardDescriptor.getProperty(PROP_TEMPLATE_FILE);
		final String template = runner.buildTemplate();
		if (!templ.exists()) {
			// createNewFile returns false if the file already exists by now, for example if it was
			// created after the exists() check; that case is reported as an IOException.
			final boolean success = templ.createNewFile();
			if (!success) {
				throw new IOException("Failed to create template file.");
			}
		}
		// try-with-resources closes the writer even if write throws. FileWriter here uses the
		// platform default charset.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(templ))) {
			writer.write(template);
		}
		final Set files = new HashSet();
		files.add(templ);
		return files;
	}

	@Override
	public void uninitialize(final WizardDescriptor wizardDescriptor) {
		// Only the import runner is looked at here; a TemplateBuilderRunner is left running. The
		// importer is null when the import mode was never validated.
		final RdfImportRunner importer = (RdfImportRunner) wizardDescriptor.getProperty(PROP_TEMPLATE_IMPORTER);
		if (importer != null) {
			final Status status = importer.getStatus();
			// cancel an import that has not finished successfully
			if (status.getStatus() != 2) {
				status.cancel();
			}
		}
	}

	/**
	 * task stays null until a subclass posts its work, so isStarted becomes true as soon as the
	 * job is queued. isFinished stays false until that posted task completes.
	 */
	public static class AbstractRunner {

		protected Task task;

		public boolean isStarted() {
			return task != null;
		}

		public boolean isFinished() {
			if (task == null) {
				return false;
			}
			return task.isFinished();
		}
	}

	/**
	 * Parses the data file into a TemplateBuilder in the background, then produces the template
	 * text on request. The panels observe progress through its Status.
	 */
	public static class TemplateBuilderRunner extends AbstractRunner {

		private final File rdf;

		private final File templ;

		private final String fileType;

		private final String code;

		private TemplateBuilder tb;

		private final Status status;

		public TemplateBuilderRunner(final File rdf, final File templ, final String fileType, final String code) {
			this.rdf = rdf;
			this.templ = templ;
			this.fileType = fileType;
			status = new Status();
			this.code = code;
		}

		public Status getStatus() {
			return status;
		}

		/**
		 * Status 1 is set and the builder is created on the calling thread before posting. That
		 * way listeners see the running state at once, and buildTemplate finds tb even while
		 * processing is still under way. The background job sets 2 after the summary messages, or
		 * 3 on any IOException or RuntimeException. A RuntimeException is rethrown after reporting
		 * so the task itself fails too. The assert only guards against a second call when
		 * assertions are enabled.
		 */
		public void parse(final DFEnvironmentRO env, final String successMsg) {
			assert task == null : "Already started";
			status.setStatus(1);
			tb = new TemplateBuilder(rdf, fileType, code, env);
			final DFFeedback feedback = env.getFeedback();
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_ReadingRdfFile", rdf.getName()), null);
						tb.process();
						feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_ReadingRdfFile_Finished"), null);
						feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_FieldSummary"), null);
						feedback.addMessage(DFFeedback.Type.INFO, tb.summarize(), null);
						feedback.addMessage(DFFeedback.Type.INFO, successMsg, null);
						status.setStatus(2);
					} catch (final IOException ex) {
						LOG.log(Level.INFO, null, ex);
						feedback.addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportError", ex.getMessage()), ex);
						status.setStatus(3);
					} catch (final RuntimeException re) {
						LOG.log(Level.INFO, null, re);
						status.setStatus(3);
						feedback.addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportError", re.getMessage()), re);
						throw re;
					}
				}
			};
			task = RequestProcessor.getDefault().post(r);
		}

		/**
		 * The assert checks only that parse() created the builder, not that processing has
		 * finished; callers wait for status 2 first.
		 */
		public String buildTemplate() throws IOException {
			assert tb != null : "No template builder present. Have you called parse()";
			return tb.createTemplate();
		}
	}

	/**
	 * Runs a template-driven import on a background thread and records the outcome in its Status.
	 * The outcome is 2 on success and 3 after any step fails or throws.
	 */
	static class RdfImportRunner extends AbstractRunner {

		private final File rdf;

		private final File template;

		private final DFSchema schema;

		private DBItemsTemplate itemsTemplate;

		private final Status status;

		private final boolean truncateExistingData;

		RdfImportRunner(final File rdf, final File template, final DFSchema schema, final boolean truncateExistingData) {
			this.rdf = rdf;
			this.template = template;
			this.schema = schema;
			this.truncateExistingData = truncateExistingData;
			this.status = new Status();
		}

		public Status getStatus() {
			return status;
		}

		/**
		 * Steps run in a fixed order: parse the template, optionally truncate, create the schema
		 * items, then import rows. Each failed step adds an error message, sets status 3 and
		 * returns early.
		 */
		public synchronized void start(final ProgressPanelEnvironmentRO env) {
			assert task == null : "Already started";

			final Runnable r = new Runnable() {
				@Override
				public void run() {
					status.setStatus(1);
					final ErrorWriter errorWriter = new ErrorWriter(rdf, "_errors");
					// Declared outside the try so the finally block can reload views. It stays
					// null unless createDFItems succeeded, so nothing is reloaded when failure
					// comes earlier.
					Map<String, DBItemsTemplate.EntityDef> entitiesMap = null;
					try {
						itemsTemplate = new DBItemsTemplate(template);
						boolean success = itemsTemplate.parseDefinition(env);
						if (!success) {
							env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfCannotParseTemplate", template.getAbsolutePath()), null);
							status.setStatus(3);
							return;
						}
						if (truncateExistingData) {
							// Truncation comes before item creation and import, so the imported
							// rows replace existing data instead of adding to it.
							itemsTemplate.truncateEntities(schema, env);
						}
						success = itemsTemplate.createDFItems(schema, env);
						if (!success) {
							env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfCannotCreateItems"), null);
							status.setStatus(3);
							return;
						}
						entitiesMap = itemsTemplate.getCreatedEntities();
						final Map<String, String> mappings = itemsTemplate.getMappings();
						final Set<String> ignores = itemsTemplate.getIgnores();
						String fileType = itemsTemplate.getFileType();
						// The template may omit a file type; "RDF" is then passed to the entry
						// builder.
						if (fileType == null) {
							fileType = "RDF";
						}
						success = importData(entitiesMap, mappings, ignores, fileType, errorWriter, env);
						if (!success) {
							env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfCannotImportData"), null);
							status.setStatus(3);
							return;
						}
						env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportSucceeded"), null);
						status.setStatus(2);
					} catch (final Throwable t) {
						status.setStatus(3);
						env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportFailed2", t.getMessage()), t);
						LOG.log(Level.INFO, "Import failed", t);
					} finally {
						if (entitiesMap != null) {
							reloadResultSetsFor(entitiesMap.values());
						}
						if (errorWriter.hadErrors()) {
							final String desc = errorWriter.getErrorStreamDescription();
							env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportFailed3", desc), null);
						}
						env.getFeedback().finish();
					}
				}
			};
			task = RequestProcessor.getDefault().post(r);
		}

		/**
		 * Result sets are collected into a hash set first, so a result set used by several
		 * imported entities is reloaded only once. Each one then gets its own
		 * UIBackgroundRunnerRW, which holds that result set's lock.
		 */
		private static void reloadResultSetsFor(final Iterable<DBItemsTemplate.EntityDef> entitiesDefs) {

			final Collection<DFResultSet> resultSets = Sets.newHashSet();
			for (final DBItemsTemplate.EntityDef ed : entitiesDefs) {
				resultSets.addAll(findResultSetsFor(ed.entity));
			}

			for (final DFResultSet rs : resultSets) {

				final String progressName = NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_ReloadingData", rs.getDataTree().getName());
				final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), progressName, true) {

					public void phase1InRequestProcessor() {
						// Re-running the last executed query makes the reloaded view pick up the
						// rows just imported while keeping its current filter.
						final DFTermExpression term = rs.getLastExecutedQuery();
						rs.setWorkingQuery(term, getEnvironment());
						rs.applyWorkingQuery(getEnvironment());
					}
				};
				runner.start();

			}
		}

		/**
		 * Walks every data tree vertex that uses the entity and collects the distinct trees. It
		 * returns only result sets that already exist as defaults for those trees, so a tree
		 * without one is skipped rather than given a new one.
		 */
		public static Collection<DFResultSet> findResultSetsFor(final DFEntity entity) {
			final List<DFDataTree.Vertex> vertexes = DIFUtilities.findUsagesInDataTrees(entity);
			final Collection<DFDataTree> dataTrees = Sets.newHashSet();
			for (final DFDataTree.Vertex v : vertexes) {
				dataTrees.add(v.getDataTree());
			}

			final Collection<DFResultSet> resultSets = Sets.newHashSet();
			final DFSchemaDataProvider sdp = DFSchemas.find(entity).getDataProvider();
			for (final DFDataTree dt : dataTrees) {
				if (sdp.hasDefaultResultSet(dt)) {
					final DFResultSet rs = sdp.getDefaultResultSet(dt, false, DFEnvironmentRO.DEV_NULL);
					resultSets.add(rs);
				}
			}

			return resultSets;
		}

		/**
		 * Wires a single ImportHandler into an RdfEntryBuilder, which calls it for each parsed
		 * entry. Only an IOException is turned into a false result; other exceptions reach the
		 * Throwable handler in start.
		 */
		public boolean importData(final Map<String, DBItemsTemplate.EntityDef> entitiesMap, final Map<String, String> mappings, final Set<String> ignores, final String fileType, final ErrorWriter errorWriter,
		        final DFEnvironmentRO env) {
			env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_DataImportStarted"), null);
			try {
				final List<RdfEntryBuilder.Handler> handlers = new ArrayList();
				handlers.add(new ImportHandler(schema, env));
				final RdfEntryBuilder builder = new RdfEntryBuilder(rdf, template, fileType, entitiesMap, mappings, ignores, handlers, errorWriter, env);
				// Cancellation is only possible through a progress-panel environment: status 4 is
				// forwarded to env.cancel(). Any other environment gets a warning and cannot be
				// cancelled.
				if (env instanceof ProgressPanelEnvironmentRO) {
					getStatus().addChangeListener(new ChangeListener() {
						@Override
						public void stateChanged(final ChangeEvent evt) {
							// status 4 means the import was cancelled
							if (getStatus().getStatus() == 4) {
								((ProgressPanelEnvironmentRO) env).cancel();
							}
						}
					});
				} else {
					env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_CancelNotSupported"), null);
				}
				// Progress is switched to determinate with a total of 1000 before processing
				// starts.
				env.getFeedback().switchToDeterminate(1000);
				builder.process();
			} catch (final IOException ex) {
				LOG.log(Level.INFO, null, ex);
				env.getFeedback().addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(RdfimportWizardIterator.class, "MSG_RdfImportFailed4"), ex);
				return false;
			}
			return true;
		}

	}

	/**
	 * Writes each row set produced by the entry builder into the schema, using a new RdfImporter
	 * per entry. count only feeds the FINER log line.
	 */
	static class ImportHandler implements RdfEntryBuilder.Handler {

		private final DFSchema schema;

		private final DFEnvironmentRO env;

		private int count = 0;

		ImportHandler(final DFSchema schema, final DFEnvironmentRO env) {
			this.schema = schema;
			this.env = env;
		}

		@Override
		public void handleEntry(final RowSetData rowSet, final String origEntry) throws Exception {
			try {
				final RdfImporter importer = new RdfImporter(schema, rowSet, env);
				importer.execute();
			} catch (final DataIntegrityViolationException ex) {
				final RdfImporter importer = new RdfImporter(schema, rowSet, env);
				importer.printRowSet();
				importer.execute();
			}
			count++;
			LOG.log(Level.FINER, "Imported entry {0}", count);
		}

		@Override
		public void finish() {
			// do nothing
		}

	}

}
