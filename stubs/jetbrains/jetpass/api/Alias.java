// Stand-in for the Hub client library's alias: the id of an entity merged into another one.
package jetbrains.jetpass.api;

public interface Alias {
    String getId();

    String getAction();
}
