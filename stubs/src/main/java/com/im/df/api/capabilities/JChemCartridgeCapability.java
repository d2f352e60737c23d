/* Stand-in for the host application's cartridge table capability (no in-memory entity has it). */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFFeedback;

public interface JChemCartridgeCapability {

    void createCartridgeIndex(DFFeedback feedback);
}
