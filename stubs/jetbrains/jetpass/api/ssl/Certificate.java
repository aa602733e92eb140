// Stand-in for the Hub client library's trusted certificate.
package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

public interface Certificate extends IdItem {
    String getName();
}
