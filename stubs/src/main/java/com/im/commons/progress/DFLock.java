/* Stand-in for the host application's lock: handed out by a lockable, released when the work is done. */
package com.im.commons.progress;

public interface DFLock {

    void release();
}
