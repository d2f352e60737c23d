/*
 * Stand-in for the host application's new type options: the new item's name and its validation. Every
 * change fires "errorMessage" with the old and the new error message (null when valid).
 */
package com.im.df.api.support;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class DFNewTypeOptions {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String newDFItemName = "";

    public String getNewDFItemName() {
        return newDFItemName;
    }

    public void setNewDFItemName(String name) {
        String oldError = getErrorMessage();
        newDFItemName = name == null ? "" : name;
        nameChanged(newDFItemName);
        pcs.firePropertyChange("errorMessage", oldError, getErrorMessage());
    }

    /** Sets a valid name not used yet: {@code name} itself when free, else {@code name (2)}, {@code name (3)}... */
    public void setNewDFItemNameSafe(String name) {
        String base = name == null || name.trim().isEmpty() ? "Unnamed" : name.trim();
        String candidate = base;
        for (int i = 2; isNameUsed(candidate); i++) {
            candidate = base + " (" + i + ")";
        }
        setNewDFItemName(candidate);
    }

    public boolean isValid() {
        return getErrorMessage() == null;
    }

    /** Why the options cannot create an item, or {@code null}. */
    public String getErrorMessage() {
        if (newDFItemName.trim().isEmpty()) {
            return "The name must not be empty";
        }
        if (isNameUsed(newDFItemName)) {
            return "The name " + newDFItemName + " is already used";
        }
        return validateOptions();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /** Whether another item of the container already has the name (case-insensitive). */
    protected abstract boolean isNameUsed(String name);

    /** Checks the options other than the name. */
    protected String validateOptions() {
        return null;
    }

    /** Lets the options follow the name, e.g. with a database name made from it. */
    protected void nameChanged(String name) {
    }

    /** Runs a change of the options and fires the resulting change of the error message. */
    protected void change(Runnable change) {
        String oldError = getErrorMessage();
        change.run();
        pcs.firePropertyChange("errorMessage", oldError, getErrorMessage());
    }
}
