// Stand-in for the Hub client library's alias DTO.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.Alias;

public class AliasJSON implements Alias {
    private String id;
    private String action;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
