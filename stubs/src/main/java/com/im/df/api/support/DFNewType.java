/* Stand-in for the host application's new type: a kind of item that can be created, with its options. */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.List;
import java.util.Set;

public interface DFNewType<T> {

    /** The type string of the items it creates. */
    String getType();

    /** The name shown to the user. */
    String getName();

    DFNewTypeOptions getOptions();

    /** The capability interfaces the created items offer. */
    Set<Class<?>> getCapabilityTypes();

    /** Creates the item described by the options, adds it to its container and returns it. */
    List<T> create(DFEnvironmentRW env);
}
