// Stand-in for the Hub client library's DAO: reads from the local replica, writes through to Hub.
package jetbrains.jetpass.dao.api;

import java.util.List;
import jetbrains.jetpass.api.IdItem;

public interface DAO<T extends IdItem> {
    T get(String id);

    Iterable<T> getAllItems();

    T create(IdItem item);

    void update(String id, IdItem item);

    void delete(String id);

    List<T> getByName(String name);

    void addListener(Listener<T> listener);
}
