/* Stand-in for the host application's lockable: hands out a DFLock or throws AlreadyLockedException. */
package com.im.commons.progress;

public interface DFLockable {

    DFLock obtainLock(String description) throws AlreadyLockedException;

    boolean isLocked();

    boolean isLockedForever();
}
