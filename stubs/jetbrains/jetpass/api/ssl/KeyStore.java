// Stand-in for the Hub client library's SSL key store.
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

public interface KeyStore extends IdItem {
    String getName();
}
