// Stand-in for the Hub client library's settings DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.settings.BackupSettings;
import jetbrains.jetpass.api.settings.LicenseSettings;
import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.Settings;

public interface SettingsDAO extends DAO<Settings> {
    PublicSettings getPublicSettings();

    BackupSettings getBackupSettings();

    LicenseSettings getLicenseSettings();
}
