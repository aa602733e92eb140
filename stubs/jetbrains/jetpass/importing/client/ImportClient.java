// Stand-in for the Hub client library's import client: creates many users with their credentials in one call.
package jetbrains.jetpass.importing.client;

import java.util.List;

import jetbrains.jetpass.client.HubJson;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.importing.dto.json.UserBundleJSON;

public class ImportClient {
    private final BaseAccountsClient client;

    public ImportClient(BaseAccountsClient client) { this.client = client; }

    public UsersImportClient getUsersImportClient() { return new UsersImportClient(); }

    public class UsersImportClient {
        /** One item per user, in the order sent: the new id, or a null id and a message. */
        public ImportResult post(UserBundleJSON bundle) {
            return HubJson.convert(client.call("POST", "import/users", null, bundle), ImportResult.class);
        }
    }

    public static class ImportResult {
        private List<ImportItem> items;

        public List<ImportItem> getItems() { return items; }
    }

    public static class ImportItem {
        private String id;
        private String message;

        public String getId() { return id; }
        public String getMessage() { return message; }
    }
}
