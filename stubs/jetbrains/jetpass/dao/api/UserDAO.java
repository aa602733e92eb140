// Stand-in for the Hub client library's user DAO.
package jetbrains.jetpass.dao.api;

import java.util.List;
import jetbrains.jetpass.api.authority.User;

public interface UserDAO extends DAO<User> {
    User getGuest();

    User merge(List<? extends User> users, String login, String name, String email, String jabber, boolean banned);
}
