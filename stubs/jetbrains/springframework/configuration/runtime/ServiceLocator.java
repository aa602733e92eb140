// Stand-in for the host's service locator: beans by name from the running Spring context.
package jetbrains.springframework.configuration.runtime;

import org.springframework.beans.factory.BeanFactory;

public final class ServiceLocator {
    private static volatile BeanFactory factory;

    private ServiceLocator() {
    }

    public static void setBeanFactory(BeanFactory beanFactory) {
        factory = beanFactory;
    }

    public static Object getBean(String name) {
        BeanFactory f = factory;
        if (f == null) {
            throw new IllegalStateException("No application context: bean '" + name + "' is not available");
        }
        return f.getBean(name);
    }
}
