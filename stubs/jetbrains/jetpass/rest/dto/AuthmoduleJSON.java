// Stand-in for the Hub client library's auth module DTO.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "$type", defaultImpl = AuthmoduleJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(value = AuthmoduleJSON.class, name = "authmodule"), @JsonSubTypes.Type(value = CoreauthmoduleJSON.class, name = "coreauthmodule"), @JsonSubTypes.Type(value = JiraauthmoduleJSON.class, name = "jiraauthmodule")})
public class AuthmoduleJSON extends IdItemJSON {
    private String name;
    private Boolean disabled;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
}
