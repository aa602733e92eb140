// Stand-in part of the Hub client library: one page of a list call (items, offset, total matches).
package jetbrains.jetpass.client.accounts;

import java.util.ArrayList;
import java.util.List;

public class BasePage<T> {
    private List<T> items = new ArrayList<>();
    private int skip;
    private int total;

    public List<T> getItems() { return items; }
    public int getSkip() { return skip; }
    public int getTotal() { return total; }

    void fill(List<T> items, int skip, int total) {
        this.items = items;
        this.skip = skip;
        this.total = total;
    }
}
