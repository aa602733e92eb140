// Stand-in for the Hub client library's DAO listener: told of each Hub event about the DAO's entity type.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;

public interface Listener<T extends IdItem> {
    void added(Event event);

    void updated(Event event);

    void removed(Event event);
}
