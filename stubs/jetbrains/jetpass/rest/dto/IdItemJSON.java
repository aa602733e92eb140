// Stand-in for the Hub client library's DTO base: id and aliases; DTOs are equal when their ids are.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import jetbrains.jetpass.api.IdItem;

public abstract class IdItemJSON implements IdItem {
    private String id;
    private List<AliasJSON> aliases;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<AliasJSON> getAliases() { return aliases; }
    public void setAliases(List<AliasJSON> aliases) { this.aliases = aliases; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return id != null && o instanceof IdItem && id.equals(((IdItem) o).getId());
    }

    @Override
    public int hashCode() { return id == null ? System.identityHashCode(this) : id.hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + id + ")"; }
}
