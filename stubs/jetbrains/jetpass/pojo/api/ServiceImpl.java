// Stand-in for the Hub client library's plain service object (partial update value).
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.rest.dto.ServiceJSON;

public class ServiceImpl extends ServiceJSON {
}
