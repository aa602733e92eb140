// Stand-in for the Hub client library's project team DAO.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.authority.ProjectTeam;

public interface ProjectTeamDAO extends DAO<ProjectTeam> {
    void includeGroup(String teamId, String groupId);
}
