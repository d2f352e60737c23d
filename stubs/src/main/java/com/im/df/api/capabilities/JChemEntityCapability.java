/* Stand-in for the host application's structure table settings: the standardizer configuration. */
package com.im.df.api.capabilities;

public interface JChemEntityCapability {

    /** {@code null} when structures are stored as given. */
    String getStandardizerConfig();
}
