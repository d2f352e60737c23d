/*
 * Gives every quick import wizard panel the same "importing_data" help context.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.ui.wizard.WizardPanel;

import org.openide.util.HelpCtx;

/** Base class for the quick import wizard panels.
 *
 */
abstract class QuickImportWizardAdapter extends WizardPanel {
    @Override
    public HelpCtx getHelp() {
        return new HelpCtx("importing_data"); //NOI18N
    }
}
