/* Stand-in for the maker's licence check (a licence server): it always refuses. */
package tiny.lib.misc.licensing;

public final class LicenseHelper {
    private LicenseHelper() {
    }

    public static boolean isLicensed() {
        return false;
    }
}
