// Stand-in for the Hub client library's public settings.
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.authority.Profile;

public interface PublicSettings extends Settings {
    Profile.Locale getLocale();

    boolean isEmailVerificationRequired();
}
