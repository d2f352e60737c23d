/* Stand-in for the host application's sort directive: only the empty one (rows in id order) is used. */
package com.im.df.api.support;

public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective();

    private SortDirective() {
    }
}
