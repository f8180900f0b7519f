/*
 * Licence modes; MainActivity adds its upgrade button only for STANDARD.
 */
package ralvivex.com.data2;

public enum LicenseType {
    OFFLINE,
    STANDARD
}
