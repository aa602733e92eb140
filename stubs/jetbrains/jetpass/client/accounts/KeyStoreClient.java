// Stand-in for the Hub client library's SSL key store client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.Filter;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;

public class KeyStoreClient extends ItemClient<KeyStoreJSON> {
    public KeyStoreClient(BaseAccountsClient client) { super(client, "keystores", KeyStoreJSON.class); }

    public BasePage<KeyStoreJSON> getKeyStorePage(Filter filter, Partial<?> partial) { return page(new BasePage<>(), filter, partial); }
    public KeyStoreJSON getKeyStore(String id, Partial<?> partial) { return get(id, partial); }
    /** 409 when the name is taken. */
    public KeyStoreJSON createKeyStore(KeyStoreJSON keyStore, Partial<?> partial) { return create(keyStore, partial); }
    public KeyStoreJSON updateKeyStore(String id, KeyStoreJSON keyStore) { return update(id, keyStore); }
    public void deleteKeyStore(String id) { delete(id); }
}
