// Stand-in for the Hub client library's settings client (one settings object per type; items come as their concrete class).
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.SettingJSON;

public class SettingClient extends ItemClient<SettingJSON> {
    public SettingClient(BaseAccountsClient client) { super(client, "settings", SettingJSON.class); }

    public BasePage<? extends Settings> getSettingPage(Filter filter, Partial<?> partial) { return page(new BasePage<SettingJSON>(), filter, partial); }
    public SettingJSON getSetting(String id, Partial<?> partial) { return get(id, partial); }
    public SettingJSON updateSetting(String id, SettingJSON setting) { return update(id, setting); }
}
