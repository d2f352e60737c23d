/*
 * Stand-in for the host application's wizard iterator: steps through a fixed array of panels. The panels'
 * components are made up front (panels read their settings into them) and carry the wizard's step list;
 * when the wizard closes every panel is uninitialized.
 */
package com.im.commons.ui.wizard;

import java.awt.Component;
import java.io.IOException;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;

public abstract class WizardIterator implements WizardDescriptor.InstantiatingIterator<WizardDescriptor> {

    private final WizardPanel[] panels;
    private int index;

    protected WizardIterator(WizardPanel[] panels) {
        this.panels = panels;
        String[] steps = new String[panels.length];
        for (int i = 0; i < panels.length; i++) {
            steps[i] = panels[i].getComponent().getName();
        }
        for (int i = 0; i < panels.length; i++) {
            Component c = panels[i].getComponent();
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                jc.putClientProperty(WizardDescriptor.PROP_CONTENT_SELECTED_INDEX, i);
                jc.putClientProperty(WizardDescriptor.PROP_CONTENT_DATA, steps);
            }
        }
    }

    /** Makes panel {@code index} the current one; used before the wizard is shown. */
    protected void setIndex(int index) {
        this.index = index;
    }

    @Override
    public WizardDescriptor.Panel<WizardDescriptor> current() {
        return panels[index];
    }

    @Override
    public String name() {
        String name = current().getComponent().getName();
        return name != null ? name : "";
    }

    @Override
    public boolean hasNext() {
        return index < panels.length - 1;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public void nextPanel() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
    }

    @Override
    public void previousPanel() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        index--;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        // the panels never change
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
    }

    @Override
    public void initialize(WizardDescriptor wizard) {
    }

    @Override
    public void uninitialize(WizardDescriptor wizard) {
        for (WizardPanel panel : panels) {
            panel.uninitialize();
        }
    }

    @Override
    public Set instantiate() throws IOException {
        return Collections.emptySet();
    }
}
