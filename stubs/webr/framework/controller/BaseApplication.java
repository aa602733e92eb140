// Stand-in for the web framework's application: the HTTP request the current thread is processing.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import java.util.function.Supplier;

public class BaseApplication {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static boolean isInsideRequestProcessing() {
        return REQUEST.get() != null;
    }

    // Null outside a request.
    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    // Runs the action with the request bound to this thread (what the host's request filter does).
    public static <T> T processRequest(HttpServletRequest request, Supplier<T> action) {
        HttpServletRequest outer = REQUEST.get();
        REQUEST.set(request);
        try {
            return action.get();
        } finally {
            REQUEST.set(outer);
        }
    }
}
