// Stand-in for the Hub client library's backup settings (read-only mode switch).
package jetbrains.jetpass.api.settings;

public interface BackupSettings extends Settings {
    boolean isDatabaseReadonly();
}
