// Stand-in for the Hub client library's project team client (a team is created with its project).
package jetbrains.jetpass.client.accounts;

import java.util.List;
import java.util.Map;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.ProjectTeamJSON;

public class ProjectTeamClient extends ItemClient<ProjectTeamJSON> {
    public ProjectTeamClient(BaseAccountsClient client) { super(client, "projectteams", ProjectTeamJSON.class); }

    public Page getProjectTeamPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public ProjectTeamJSON getProjectTeam(String id, Partial<?> partial) { return get(id, partial); }
    public ProjectTeamJSON updateProjectTeam(String id, ProjectTeamJSON team) { return update(id, team); }
    public void addGroup(String teamId, String groupId) { client.call("POST", path + "/" + teamId + "/groups", null, Map.of("id", groupId)); }
    public void removeGroup(String teamId, String groupId) { client.call("DELETE", path + "/" + teamId + "/groups/" + groupId, null, null); }
    public MembersClient getUsersClient(String teamId) { return new MembersClient(client, path + "/" + teamId + "/users"); }

    public static class Page extends BasePage<ProjectTeamJSON> {
        public List<ProjectTeamJSON> getProjectteams() { return getItems(); }
    }
}
