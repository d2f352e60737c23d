/*
 * Stand-in for the host application's wizard panel: a NetBeans validating wizard panel with change support;
 * storing settings and validating do nothing unless a panel overrides them.
 */
package com.im.commons.ui.wizard;

import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.ChangeSupport;
import org.openide.util.Mutex;

public abstract class WizardPanel implements WizardDescriptor.ValidatingPanel<WizardDescriptor> {

    private final ChangeSupport changeSupport = new ChangeSupport(this);

    @Override
    public void storeSettings(WizardDescriptor settings) {
    }

    @Override
    public void validate() throws WizardValidationException {
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }

    /** Tells the wizard to check the panel again; delivered on the event thread. */
    protected void fireChangeEvent() {
        Mutex.EVENT.readAccess(new Runnable() {
            @Override
            public void run() {
                changeSupport.fireChange();
            }
        });
    }

    /** Called when the wizard closes. */
    protected void uninitialize() {
    }
}
