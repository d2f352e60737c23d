/* Stand-in for the host application's read-only environment: the feedback that work reports to. */
package com.im.commons.progress;

public interface DFEnvironmentRO {

    /** Reports go nowhere. */
    DFEnvironmentRO DEV_NULL = new EnvUtils.PlainEnvironment(new DFFeedback());

    DFFeedback getFeedback();

    /** The same feedback, for work done under the given lock. */
    default DFEnvironmentRW createRW(DFLock lock) {
        return EnvUtils.createRWFromRO(this, lock);
    }
}
