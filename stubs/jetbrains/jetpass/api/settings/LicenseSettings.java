// Stand-in for the Hub client library's license settings.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.Service;

public interface LicenseSettings extends Settings {
    Service getService();

    String getLicenseName();

    String getLicenseKey();
}
