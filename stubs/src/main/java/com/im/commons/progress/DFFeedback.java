/*
 * Stand-in for the host application's progress feedback: messages by type, progress, determinate and
 * indeterminate switches, cancel and finish. Everything reported is fired as a property change
 * ("outputMessage" with {type, message, exception}, "progressMessage", "progress",
 * "switchToDeterminate", "switchToIndeterminate", "finish") for whoever shows it.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DFFeedback {

    public enum Type {
        INFO, WARNING, ERROR, PROGRESS_MESSAGE
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private volatile boolean cancelled;
    private volatile boolean finished;

    public void addMessage(Type type, String message, Throwable exception) {
        if (type == Type.PROGRESS_MESSAGE) {
            fire("progressMessage", message);
        } else {
            fire("outputMessage", new Object[]{type, message, exception});
        }
    }

    public void progress(int workunit) {
        fire("progress", workunit);
    }

    public void switchToDeterminate(int workunits) {
        fire("switchToDeterminate", workunits);
    }

    public void switchToIndeterminate() {
        fire("switchToIndeterminate", null);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void finish() {
        if (!finished) {
            finished = true;
            fire("finish", Boolean.TRUE);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    private void fire(String name, Object value) {
        // no old value, so that every report is delivered, also a repeated one
        pcs.firePropertyChange(new PropertyChangeEvent(this, name, null, value));
    }
}
