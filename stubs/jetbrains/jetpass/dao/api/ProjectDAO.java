// Stand-in for the Hub client library's project DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.security.Project;

public interface ProjectDAO extends DAO<Project> {
    Iterable<Project> getAllItems(boolean includeArchived);

    Project getGlobal();

    void addResource(String projectId, String resourceId);
}
