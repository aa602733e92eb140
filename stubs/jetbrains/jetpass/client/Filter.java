// Stand-in for the Hub client library's page filter: query, page size (top) and offset (skip).
package jetbrains.jetpass.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Filter {
    private String query;
    private Integer top;
    private Integer skip;

    public Filter query(String query) {
        this.query = query;
        return this;
    }

    public Filter top(int top) {
        this.top = top;
        return this;
    }

    public Filter skip(int skip) {
        this.skip = skip;
        return this;
    }

    public String getQuery() { return query; }
    public Integer getTop() { return top; }
    public Integer getSkip() { return skip; }

    /** The query parameters of a page request. */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("query", query);
        params.put("$top", top);
        params.put("$skip", skip);
        return params;
    }
}
