/*
 * Holds a status code in a volatile field so that other threads read its latest value, and calls
 * the change listeners synchronously on whichever thread sets it.
 */
package com.im.ijc.io.rdfimport.wizard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * State of a template builder or import runner: 1 running, 2 finished, 3 failed, 4 cancelled.
 * Listeners are told of every change.
 */
public class Status {

    private final EventListenerList listeners = new EventListenerList();
    /**
     * Stays 0, none of the listed codes, until setStatus is first called.
     */
    private volatile int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Stored before the listeners run, so getStatus inside a listener already returns the new
        // value; listeners are called even when the value is unchanged.
        this.status = status;
        final ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }

    public void cancel() {
        // Only records code 4 and notifies the listeners; it interrupts nothing by itself.
        setStatus(4);
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }
}
