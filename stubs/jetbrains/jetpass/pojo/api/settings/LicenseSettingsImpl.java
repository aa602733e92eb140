// Stand-in for the Hub client library's plain license settings object (partial update value).
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.rest.dto.LicenseSettingsJSON;

public class LicenseSettingsImpl extends LicenseSettingsJSON {
}
