/*
 * Implements the first wizard step. It forwards the visual panel's file and mode changes as change
 * events so validity is rechecked. On validate it copies the panel input into the descriptor and
 * creates the runner for the chosen mode. That runner is stored in the descriptor only when none
 * exists yet, so revisiting the step keeps the first runner.
 */
package com.im.ijc.io.rdfimport.wizard;

import com.im.commons.ui.wizard.WizardPanel;
import com.im.df.api.ddl.DFSchema;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;

final class RdfimportWizardPanel1 extends WizardPanel {

	/**
	 * Stays null until readSettings or storeSettings runs, which makes isValid return false before
	 * then.
	 */
	private WizardDescriptor wiz;

	private RdfimportVisualPanel1 component;

	public Component getComponent() {
		if (component == null) {
			component = new RdfimportVisualPanel1();
			component.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if (RdfimportWizardIterator.PROP_RDF_FILE.equals(evt.getPropertyName()) || RdfimportWizardIterator.PROP_MODE.equals(evt.getPropertyName())) {
						fireChangeEvent();
					}
				}
			});
		}
		return component;
	}

	public HelpCtx getHelp() {
		return new HelpCtx("rdf_import"); // NOI18N
	}

	/**
	 * The component's error message is pushed to the wizard so it is shown, and the step is valid
	 * only when that message is null. getComponent must have run first, because component is
	 * dereferenced here.
	 */
	public boolean isValid() {
		if (wiz == null) {
			return false;
		}
		final String errMsg = component.getErrorMessage();
		wiz.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, errMsg);

		return errMsg == null;
	}

	@Override
	public void readSettings(final WizardDescriptor settings) {
		wiz = settings;
	}

	@Override
	public void storeSettings(final WizardDescriptor settings) {
		wiz = settings;
	}

	public void validate() throws WizardValidationException {
		// Settings are stored before any property is read, so the mode, files and flags below
		// reflect what the user entered.
		component.storeSettings(wiz);

		final RdfimportWizardIterator.WIZARD_MODE mode = (RdfimportWizardIterator.WIZARD_MODE) wiz.getProperty(RdfimportWizardIterator.PROP_MODE);
		switch (mode) {
			case CREATE_TEMPLATE:
				buildTemplate();
				break;
			case IMPORT_USING_TEMPLATE:
				useTemplate();
				break;
		}

	}

	/**
	 * An existing runner is reused as is, so the file and type values stored on a later pass are
	 * not applied to it.
	 */
	private void buildTemplate() {
		RdfimportWizardIterator.TemplateBuilderRunner runner = (RdfimportWizardIterator.TemplateBuilderRunner) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_BUILDER_RUNNER);
		if (runner == null) {
			final File rdf = (File) wiz.getProperty(RdfimportWizardIterator.PROP_RDF_FILE);
			final File templ = (File) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_FILE);
			final String fileType = (String) wiz.getProperty(RdfimportWizardIterator.PROP_FILE_TYPE);
			final String code = (String) wiz.getProperty(RdfimportWizardIterator.PROP_CODE);
			runner = new RdfimportWizardIterator.TemplateBuilderRunner(rdf, templ, fileType, code);
			wiz.putProperty(RdfimportWizardIterator.PROP_TEMPLATE_BUILDER_RUNNER, runner);
		}
	}

	private void useTemplate() {
		RdfimportWizardIterator.RdfImportRunner importer = (RdfimportWizardIterator.RdfImportRunner) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_IMPORTER);
		final File rdf = (File) wiz.getProperty(RdfimportWizardIterator.PROP_RDF_FILE);
		final File templ = (File) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_FILE);
		final DFSchema schema = (DFSchema) wiz.getProperty(RdfimportWizardIterator.PROP_SCHEMA);
		// The value is unboxed before the null check on the importer, so the property must hold a
		// Boolean on every pass.
		final boolean truncateExistingData = (Boolean) wiz.getProperty(RdfimportWizardIterator.PROP_DELETE_DATA);
		if (importer == null) {
			importer = new RdfimportWizardIterator.RdfImportRunner(rdf, templ, schema, truncateExistingData);
			wiz.putProperty(RdfimportWizardIterator.PROP_TEMPLATE_IMPORTER, importer);
		}
	}

}
