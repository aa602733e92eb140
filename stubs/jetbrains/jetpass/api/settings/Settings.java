// Stand-in for the Hub client library's settings base (one object per settings type).
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

public interface Settings extends IdItem {
}
