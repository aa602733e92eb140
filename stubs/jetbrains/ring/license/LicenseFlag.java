// Stand-in for the host's licence flags: the constants the module names.
package jetbrains.ring.license;

public enum LicenseFlag {
    BAN_GUEST_FORBIDDEN
}
