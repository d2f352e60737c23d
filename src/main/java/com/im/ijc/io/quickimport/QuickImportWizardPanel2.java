/*
 * Wraps the second visual panel, whose error message alone decides validity. isValid shows that
 * message through the descriptor, and validate refuses to proceed while a message is present. When
 * no message is present, validate commits the panel's changes.
 */
package com.im.ijc.io.quickimport;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.NbBundle;

final class QuickImportWizardPanel2 extends QuickImportWizardAdapter {

    private QuickImportVisualPanel2 component;
    private WizardDescriptor wd;

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new QuickImportVisualPanel2();
            component.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Changes to the selected field or the error message both change validity, so
                    // either one triggers a change event.
                    if ("selectedField".equals(evt.getPropertyName())
                            || "errorMessage".equals(evt.getPropertyName())) {
                        QuickImportWizardPanel2.this.fireChangeEvent();
                    }
                }
            });
        }

        return component;
    }

    @Override
    public boolean isValid() {
        String msg = component.getErrorMessage();
        // A null message clears the wizard's error line; this needs readSettings to have stored
        // the descriptor first.
        wd.putProperty("WizardPanel_errorMessage", msg);
        return msg == null;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        wd = settings;
        component.setWizardDescriptor(wd);
    }

    @Override
    public void validate() throws WizardValidationException {
        // Checked again at validation time, and the panel's changes are committed only when no
        // error remains.
        String msg = component.getErrorMessage();
        if (msg != null) {
            String err = NbBundle.getMessage(QuickImportWizardPanel2.class,
                "ERR_QuickImportVisualPanel2.InvalidSettings", msg);
            throw new WizardValidationException(null, err, err);
        }
        component.commitChanges();
    }
}
