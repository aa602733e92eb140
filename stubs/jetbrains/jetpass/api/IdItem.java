// Stand-in for the Hub client library's base of every Hub entity: an id and the ids merged into it.
package jetbrains.jetpass.api;

import java.util.Collection;

public interface IdItem {
    String getId();

    Collection<? extends Alias> getAliases();
}
