/* Stand-in for the host application's customizer: a bean editor whose changes are applied on request. */
package com.im.commons.ui.beans;

public interface DFCustomizer {

    void applyChanges();
}
