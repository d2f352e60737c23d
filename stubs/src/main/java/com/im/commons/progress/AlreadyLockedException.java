/* Stand-in for the host application's lock refusal: thrown by a lockable that is already locked. */
package com.im.commons.progress;

public class AlreadyLockedException extends RuntimeException {

    public AlreadyLockedException(String message) {
        super(message);
    }
}
