// Stand-in for the Hub client library's organization client.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.OrganizationJSON;

public class OrganizationClient extends ItemClient<OrganizationJSON> {
    public OrganizationClient(BaseAccountsClient client) { super(client, "organizations", OrganizationJSON.class); }

    public Page getOrganizationPage(Filter filter, Partial<?> partial) { return page(new Page(), filter, partial); }
    public OrganizationJSON getOrganization(String id, Partial<?> partial) { return get(id, partial); }
    public OrganizationJSON createOrganization(OrganizationJSON organization) { return create(organization, null); }
    public OrganizationJSON updateOrganization(String id, OrganizationJSON organization) { return update(id, organization); }
    public void deleteOrganization(String id) { delete(id); }

    public static class Page extends BasePage<OrganizationJSON> {
        public List<OrganizationJSON> getOrganizations() { return getItems(); }
    }
}
