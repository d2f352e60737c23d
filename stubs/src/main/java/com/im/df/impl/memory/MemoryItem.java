/* Part of the in-memory stand-in for the host application's data layer: what every in-memory item offers. */
package com.im.df.impl.memory;

import java.util.List;

public interface MemoryItem {

    String getId();

    String getName();

    /** The capability objects found by {@code DIFUtilities.findCapability}. */
    List<Object> getCapabilities();
}
