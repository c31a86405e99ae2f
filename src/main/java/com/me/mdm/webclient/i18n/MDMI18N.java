package com.me.mdm.webclient.i18n;

import com.adventnet.i18n.I18N;

/**
 * The MDM messages by their keys, in the locale of the request being served (the product's message bundle).
 */
public class MDMI18N {

    /** The message of the key with its {0}-style arguments filled in; the key itself when the bundle lacks it. */
    public static String getMsg(String key, Object... args) {
        return I18N.getMsg(key, args);
    }

    /** The message of the key, which takes no arguments. */
    public static String getI18Nmsg(String key) {
        return I18N.getMsg(key);
    }
}
