package com.me.dc.common.api.utils;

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

    public static String getMsg(String key, Object... args) {
        try {
            return com.adventnet.i18n.I18N.getMsg(key, args);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the message for the key " + key, ex);
            return key;
        }
    }
}
