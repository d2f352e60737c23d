/*
 * Parser settings that add their entries to a shared import options map and notify property change
 * listeners.
 */
package com.im.ijc.io.api;

import java.beans.PropertyChangeListener;
import java.util.Map;

public interface ParserOptions {
    
    void addToImportOptions(Map<String, Object> importOptions);
    
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

}
