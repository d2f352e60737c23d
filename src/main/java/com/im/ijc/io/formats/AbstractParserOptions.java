/*
 * Supplies the ParserOptions listener methods through one PropertyChangeSupport whose event source
 * is the options object itself; subclasses announce their changes through firePropertyChange.
 */
package com.im.ijc.io.formats;

import com.im.ijc.io.api.ParserOptions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

/**
 * Base of the parsers' options: bean property change support; adds nothing to the import options
 * unless overridden.
 */
public abstract class AbstractParserOptions implements ParserOptions {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @Override
    public void addToImportOptions(Map<String, Object> importOptions) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }
}
