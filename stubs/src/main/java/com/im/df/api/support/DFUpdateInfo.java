/* Stand-in for the host application's insert result: the new row's id, or the exception that refused the row. */
package com.im.df.api.support;

public final class DFUpdateInfo {

    private final Comparable<?> id;
    private final boolean duplicate;
    private final Throwable exception;

    public DFUpdateInfo(Comparable<?> id, boolean duplicate, Throwable exception) {
        this.id = id;
        this.duplicate = duplicate;
        this.exception = exception;
    }

    public Comparable<?> getId() {
        return id;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public Throwable getException() {
        return exception;
    }
}
