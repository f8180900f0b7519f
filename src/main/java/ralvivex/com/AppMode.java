/*
 * Exposes one fixed license mode value that other code reads statically.
 */
package ralvivex.com;

import ralvivex.com.data2.LicenseType;

public final class AppMode {
    public static final LicenseType mode = LicenseType.OFFLINE;
}
