/*
 * Stand-in for the host application's wizard: a NetBeans WizardDescriptor over the module's iterator, shown
 * modally by the DialogDisplayer. After it closes getValue() is FINISH_OPTION, CANCEL_OPTION or CLOSED_OPTION.
 */
package com.im.commons.ui.wizard;

import java.awt.Dialog;
import java.text.MessageFormat;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;

public class Wizard extends WizardDescriptor {

    private Dialog dialog;

    public Wizard(WizardIterator iterator) {
        super(iterator);
        putProperty(PROP_AUTO_WIZARD_STYLE, Boolean.TRUE);
        putProperty(PROP_CONTENT_DISPLAYED, Boolean.TRUE);
        putProperty(PROP_CONTENT_NUMBERED, Boolean.TRUE);
        setTitleFormat(new MessageFormat("{0}")); // each step headed by its name alone
    }

    public Dialog createDialog(String title) {
        setTitle(title);
        dialog = DialogDisplayer.getDefault().createDialog(this);
        return dialog;
    }

    /** Shows the dialog made by {@link #createDialog} and returns when it is closed. */
    public void showDialog() {
        dialog.setVisible(true);
    }

    public void showDialog(String title) {
        createDialog(title).setVisible(true);
        dialog.dispose();
    }
}
