// Stand-in for the Hub client library's project client (a project gets its team on creation).
package jetbrains.jetpass.client.accounts;

import java.util.List;
import java.util.Map;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.ProjectJSON;

public class ProjectClient extends ItemClient<ProjectJSON> {
    public ProjectClient(BaseAccountsClient client) { super(client, "projects", ProjectJSON.class); }

    public static ProjectFilter filter() { return new ProjectFilter(); }

    /** Archived projects are listed only with a ProjectFilter set to archived(true). */
    public Page getProjectPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public ProjectJSON getProject(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the key or name is taken. */
    public ProjectJSON createProject(ProjectJSON project, Partial<?> partial) { return create(project, partial); }
    public ProjectJSON updateProject(String id, ProjectJSON project) { return update(id, project); }
    public void deleteProject(String id, Partial<?> partial) { delete(id); }

    public static class Page extends BasePage<ProjectJSON> {
        public List<ProjectJSON> getProjects() { return getItems(); }
    }

    public static class ProjectFilter extends Filter {
        private Boolean archived;

        public ProjectFilter archived(boolean include) {
            archived = include;
            return this;
        }

        @Override
        public Map<String, Object> toParams() {
            Map<String, Object> params = super.toParams();
            params.put("archived", archived);
            return params;
        }
    }
}
