/* Stand-in for the host application's read-write progress panel environment: the panel, for work done under a lock. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;

public class ProgressPanelEnvironmentRW extends ProgressPanelEnvironmentRO implements DFEnvironmentRW {

    private volatile DFLock lock;

    public ProgressPanelEnvironmentRW(DFLock lock, String name, boolean cancellable) {
        super(name, cancellable);
        this.lock = lock;
    }

    /** The lock the current work holds; the stand-in's in-memory data checks no lock. */
    public void setLock(DFLock lock) {
        this.lock = lock;
    }

    public boolean isCancelled() {
        return getFeedback().isCancelled();
    }

    public void finish() {
        getFeedback().finish();
    }
}
