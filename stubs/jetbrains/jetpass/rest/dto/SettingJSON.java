// Stand-in for the Hub client library's settings DTO base; the concrete class comes from the item's $type.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.settings.Settings;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "$type")
@JsonSubTypes({@JsonSubTypes.Type(value = LicenseSettingsJSON.class, name = "LicenseSettings"), @JsonSubTypes.Type(value = SmtpSettingsJSON.class, name = "SmtpSettings"),
        @JsonSubTypes.Type(value = JabberSettingsJSON.class, name = "JabberSettings"), @JsonSubTypes.Type(value = PublicSettingsJSON.class, name = "PublicSettings"),
        @JsonSubTypes.Type(value = BackupSettingsJSON.class, name = "BackupSettings")})
public abstract class SettingJSON extends IdItemJSON implements Settings {
}
