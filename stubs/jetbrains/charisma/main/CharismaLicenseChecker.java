// Stand-in for the host's licence checker: it always refuses.
package jetbrains.charisma.main;

import jetbrains.ring.license.LicenseFlag;

public final class CharismaLicenseChecker {
    private CharismaLicenseChecker() {
    }

    public static boolean checkFlag(LicenseFlag flag) {
        return false;
    }
}
