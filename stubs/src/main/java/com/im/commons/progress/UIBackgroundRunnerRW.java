/* Stand-in for the host application's read-write background runner: phase 1 runs under a lock of the lockable. */
package com.im.commons.progress;

public abstract class UIBackgroundRunnerRW extends UIBackgroundRunnerRO {

    private final DFLockable lockable;

    public UIBackgroundRunnerRW(DFLockable lockable, String name, boolean showProgress) {
        super(name, showProgress);
        this.lockable = lockable;
    }

    @Override
    public DFEnvironmentRW getEnvironment() {
        return (DFEnvironmentRW) super.getEnvironment();
    }

    @Override
    DFLock obtainLock(String description) {
        return lockable.obtainLock(description);
    }
}
