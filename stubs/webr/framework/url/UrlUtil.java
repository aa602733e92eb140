// Stand-in for the web framework's URL helper: application URLs from the current request.
package webr.framework.url;

import webr.framework.controller.BaseApplication;

import javax.servlet.http.HttpServletRequest;

public class UrlUtil {
    // scheme://host[:port]/contextPath of the current request; null outside a request.
    public static String getGlobalBaseUrl() {
        HttpServletRequest r = BaseApplication.getRequest();
        if (r == null) return null;
        boolean defaultPort = r.getServerPort() == ("https".equals(r.getScheme()) ? 443 : 80);
        return r.getScheme() + "://" + r.getServerName() + (defaultPort ? "" : ":" + r.getServerPort()) + r.getContextPath();
    }

    public static class Url {
        private boolean local;
        private final StringBuilder path = new StringBuilder();

        public Url setIsLocal() {
            local = true;
            return this;
        }

        public Url addPathElements(String... elements) {
            for (String e : elements) path.append('/').append(e);
            return this;
        }

        // A local URL is relative to the application: context path and path elements.
        @Override
        public String toString() {
            HttpServletRequest r = BaseApplication.getRequest();
            String base = local ? (r == null ? "" : r.getContextPath()) : String.valueOf(getGlobalBaseUrl());
            return base + path;
        }
    }
}
