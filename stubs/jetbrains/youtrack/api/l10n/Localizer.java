// Stand-in for the host's localizer: texts of the module's message bundle in the application locale.
package jetbrains.youtrack.api.l10n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizer {
    private static final String BUNDLE = "messages";
    private static final Locale[] SUPPORTED = {Locale.ENGLISH, Locale.GERMAN, Locale.FRENCH, new Locale("es"), new Locale("ru"), Locale.JAPANESE};

    private volatile Locale locale = Locale.ENGLISH;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    // An unknown key (or a missing bundle) gives the key itself.
    public String localizedMsg(String key) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
            if (!bundle.containsKey(key)) {
                return key;
            }
            return new MessageFormat(bundle.getString(key), locale).format(new Object[0]);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public Iterable<SupportedLocale> getSupportedLocales() {
        List<SupportedLocale> result = new ArrayList<>();
        for (Locale l : SUPPORTED) {
            result.add(new SupportedLocale(l));
        }
        return result;
    }

    public static class SupportedLocale {
        private final Locale locale;

        public SupportedLocale(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
