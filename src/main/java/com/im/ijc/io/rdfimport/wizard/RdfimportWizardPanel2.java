/*
 * Implements the second wizard step. It starts the runner that the first panel stored for the
 * current mode and enables Finish once that runner's Status reaches 2 or 3. Each readSettings call
 * swaps in a new status listener for the previous one. A runner that is already started is not
 * started again.
 */
package com.im.ijc.io.rdfimport.wizard;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRO;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

final class RdfimportWizardPanel2 extends WizardPanel {

	private RdfimportVisualPanel2 component;

	/**
	 * Only ever set to true, so once a run has ended, returning to this step keeps Finish enabled.
	 */
	private boolean finishEnabled = false;

	/**
	 * Kept so the listener from the previous visit can be removed and only one listener per panel
	 * stays registered.
	 */
	private ChangeListener statusListener;

	public Component getComponent() {
		if (component == null) {
			component = new RdfimportVisualPanel2();
		}
		return component;
	}

	public HelpCtx getHelp() {
		return new HelpCtx("rdf_import"); // NOI18N
	}

	public boolean isValid() {
		return isComplete();
	}

	private boolean isComplete() {
		return finishEnabled;
	}

	@Override
	public void readSettings(final WizardDescriptor wiz) {
		final RdfimportWizardIterator.WIZARD_MODE mode = (RdfimportWizardIterator.WIZARD_MODE) wiz.getProperty(RdfimportWizardIterator.PROP_MODE);
		// Relies on getComponent having created the component before readSettings is called.
		final ProgressPanelEnvironmentRO env = component.getEnv();
		switch (mode) {
			case CREATE_TEMPLATE:
				buildTemplate(wiz, env);
				break;
			case IMPORT_USING_TEMPLATE:
				processTemplate(wiz, env);
				break;
		}
	}

	private void buildTemplate(final WizardDescriptor wiz, final DFEnvironmentRO env) {
		final RdfimportWizardIterator.TemplateBuilderRunner runner = (RdfimportWizardIterator.TemplateBuilderRunner) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_BUILDER_RUNNER);
		final Status status = runner.getStatus();
		final ChangeListener previous = statusListener;
		statusListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent evt) {
				// enable finish once the runner has finished or failed
				if ((status.getStatus() == 2) || (status.getStatus() == 3)) {
					finishEnabled = true;
					fireChangeEvent();
				}
			}
		};
		status.addChangeListener(statusListener);
		// The new listener is registered before the old one is removed, so no status change goes
		// unobserved in between.
		status.removeChangeListener(previous);
		if (!runner.isStarted()) {
			env.getFeedback().switchToDeterminate(1_000);
			// The success text is passed in so it is appended after the field summary, once
			// parsing finishes. fireChangeEvent makes the wizard recheck validity right after
			// starting.
			runner.parse(env, "\n\n" + NbBundle.getMessage(RdfimportWizardPanel2.class, "MSG_ParsingComplete") + "\n");
			fireChangeEvent();
		}
	}

	private void processTemplate(final WizardDescriptor wiz, final ProgressPanelEnvironmentRO env) {
		final RdfimportWizardIterator.RdfImportRunner importer = (RdfimportWizardIterator.RdfImportRunner) wiz.getProperty(RdfimportWizardIterator.PROP_TEMPLATE_IMPORTER);
		final Status status = importer.getStatus();
		final ChangeListener previous = statusListener;
		statusListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent evt) {
				// enable finish once the import has finished or failed
				if ((status.getStatus() == 2) || (status.getStatus() == 3)) {
					finishEnabled = true;
					fireChangeEvent();
				}
			}
		};
		status.addChangeListener(statusListener);
		status.removeChangeListener(previous);
		// The importer sets status 1 only inside its background task, so a listener may see the
		// first change after the task has begun.
		if (!importer.isStarted()) {
			importer.start(env);
		}
	}

}
