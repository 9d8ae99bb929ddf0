// Stand-in for the maker's commons library: translates from the asking class's <package>/messages.properties.
package ch.schiller.commons;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18N {

    private I18N() {
    }

    /** Gives the key itself when the bundle or the key is missing. */
    public static String translate(Class<?> owner, String key) {
        try {
            return ResourceBundle.getBundle(owner.getPackageName() + ".messages", Locale.getDefault(),
                    owner.getClassLoader()).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
