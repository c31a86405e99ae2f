// Stands in for the maker's I18N message lookup: keys are read from the product's bundle
// i18n/messages.properties on the classpath and formatted with java.text.MessageFormat.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class I18N {

    /** The product's message bundle, classpath resource i18n/messages.properties. */
    private static final String APPLICATION_BUNDLE = "i18n.messages";

    private static final ThreadLocal<Locale> REQUEST_LOCALE = new ThreadLocal<>();
    private static final Map<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

    /**
     * The message for the key in the current locale. Each text of the bundle is a MessageFormat
     * pattern: {0}-style arguments are filled in, and a quote is written ''. A key the bundle does
     * not hold answers the key itself.
     */
    public static String getMsg(String key, Object... args) {
        if (key == null) {
            return null;
        }
        String pattern;
        try {
            pattern = getResourceBundleFromCache(APPLICATION_BUNDLE, getLocale()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return new MessageFormat(pattern, getLocale()).format(args == null ? new Object[0] : args);
    }

    /** The message for the key, read from the bundle's properties file. */
    public static String getMsgFromPropFile(String key, Object... args) {
        return getMsg(key, args);
    }

    /** The locale of the request this thread serves, else the server's default locale. */
    public static Locale getLocale() {
        Locale locale = REQUEST_LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    public static Locale getRequestLocale() {
        return REQUEST_LOCALE.get();
    }

    public static void setRequestLocale(Locale locale) {
        REQUEST_LOCALE.set(locale);
    }

    public static void resetRequestLocale() {
        REQUEST_LOCALE.remove();
    }

    /**
     * The named bundle for the locale, loaded once. A name no bundle on the classpath carries (such as
     * "ApplicationResources") gives the product's own bundle.
     */
    public static ResourceBundle getResourceBundleFromCache(String name, Locale locale) {
        Locale loc = locale != null ? locale : Locale.getDefault();
        return BUNDLES.computeIfAbsent(name + "_" + loc, k -> {
            try {
                return ResourceBundle.getBundle(name, loc);
            } catch (MissingResourceException e) {
                return ResourceBundle.getBundle(APPLICATION_BUNDLE, loc);
            }
        });
    }
}
