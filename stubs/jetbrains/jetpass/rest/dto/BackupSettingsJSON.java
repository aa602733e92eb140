// Stand-in for the Hub client library's backup settings DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.settings.BackupSettings;

public class BackupSettingsJSON extends SettingJSON implements BackupSettings {
    private Boolean databaseReadonly;

    public boolean isDatabaseReadonly() { return Boolean.TRUE.equals(databaseReadonly); }
    public void setDatabaseReadonly(boolean databaseReadonly) { this.databaseReadonly = databaseReadonly; }

    public boolean getDatabaseReadonly() { return isDatabaseReadonly(); }
}
