// Stand-in for the web framework's local scope: one container for the whole application.
package webr.framework.controller;

public class WebLocalScope {
    private static final BeanContainer CONTAINER = new BeanContainer();

    public static BeanContainer getContainer() {
        return CONTAINER;
    }
}
