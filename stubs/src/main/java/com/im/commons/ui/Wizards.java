/* Stand-in for the host application's wizard utilities: reading the wizard's properties. */
package com.im.commons.ui;

import org.openide.WizardDescriptor;

public final class Wizards {

    private Wizards() {
    }

    public static Object getWDProperty(WizardDescriptor wd, String name) {
        return getWDProperty(wd, name, null);
    }

    /** The property's value, or {@code defaultValue} when it is not set. */
    public static Object getWDProperty(WizardDescriptor wd, String name, Object defaultValue) {
        Object value = wd.getProperty(name);
        return value != null ? value : defaultValue;
    }
}
