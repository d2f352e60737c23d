/* Stand-in for the host application's update result: the exception that refused an update, or none. */
package com.im.df.api.support;

public final class DFUpdateResult {

    private final Exception exception;

    public DFUpdateResult(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
