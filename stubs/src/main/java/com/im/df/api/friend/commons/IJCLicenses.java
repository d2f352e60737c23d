/* Stand-in for the host application's licence check: the stand-in host holds no licence, so it refuses. */
package com.im.df.api.friend.commons;

public final class IJCLicenses {

    private IJCLicenses() {
    }

    public static boolean hasIJCLicense() {
        return false;
    }
}
