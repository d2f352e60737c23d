/* Stand-in for the chemistry toolkit's licence manager: no licence is ever granted. */
package chemaxon.license;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return false;
    }
}
