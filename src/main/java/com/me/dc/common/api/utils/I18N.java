package com.me.dc.common.api.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message lookup for the REST layer. Unlike the framework lookup it throws nothing: a message that
 * cannot be read answers the key itself, so an API answer never fails on its text.
 */
public class I18N {

    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());

    private I18N() {
    }

    /** Every message of the product's bundle in the current locale, by key, for the web client. */
    public static Map<String, String> fetchI18NKeys() {
        Map<String, String> messages = new HashMap<>();
        ResourceBundle bundle = com.adventnet.i18n.I18N.getResourceBundleFromCache("i18n.messages", com.adventnet.i18n.I18N.getLocale());
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            messages.put(key, bundle.getString(key));
        }
        return messages;
    }

    public static String getMsg(String key, Object... args) {
        try {
            return com.adventnet.i18n.I18N.getMsg(key, args);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the message for the key " + key, ex);
            return key;
        }
    }
}
