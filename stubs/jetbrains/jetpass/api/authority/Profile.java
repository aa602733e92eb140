// Stand-in for the Hub client library's user profile and its parts.
package jetbrains.jetpass.api.authority;

public interface Profile {
    Email getEmail();

    Jabber getJabber();

    Locale getLocale();

    Avatar getAvatar();

    interface Email {
        String getEmail();
    }

    interface Jabber {
        String getJabber();
    }

    interface Locale {
        String getLanguage();
    }

    interface Avatar {
        String getUrl();
    }
}
