/* Part of the in-memory stand-in for the host application's data layer: a lockable held by one lock at a time. */
package com.im.df.impl.memory;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

final class MemoryLockable implements DFLockable {

    private final String name;
    private String holder;

    MemoryLockable(String name) {
        this.name = name;
    }

    @Override
    public synchronized DFLock obtainLock(String description) throws AlreadyLockedException {
        if (holder != null) {
            throw new AlreadyLockedException(name + " is locked by: " + holder);
        }
        holder = description;
        return new DFLock() {
            private boolean released;

            @Override
            public void release() {
                synchronized (MemoryLockable.this) {
                    if (!released) {
                        released = true;
                        holder = null;
                    }
                }
            }
        };
    }

    @Override
    public synchronized boolean isLocked() {
        return holder != null;
    }

    @Override
    public boolean isLockedForever() {
        return false;
    }
}
