package com.me.devicemanagement.framework.server.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Messages of the product's bundle. A remark is kept as its message key with the arguments after it, each part
 * parted by "@@@" (key@@@arg1@@@arg2), and is shown by looking the key up and filling in the arguments.
 */
public class I18NUtil {

    public static final String SEPARATOR = "@@@";

    /**
     * Splits a remark into its key and its arguments: [key, "arg1@@@arg2"], the second null when there are none.
     */
    public static String[] parseI18NString(String remark) {
        String[] parts = new String[2];
        if (remark == null) {
            return parts;
        }
        int index = remark.indexOf(SEPARATOR);
        if (index < 0) {
            parts[0] = remark;
        } else {
            parts[0] = remark.substring(0, index);
            parts[1] = remark.substring(index + SEPARATOR.length());
        }
        return parts;
    }

    private static Object[] arguments(String remarkArgs) {
        return remarkArgs == null ? new Object[0] : remarkArgs.split(SEPARATOR, -1);
    }

    /**
     * The message of the key in the given locale, its arguments filled in; the key itself when the bundle has no
     * such message.
     */
    public static String getMsgFromLocale(Locale locale, String key, Object... args) {
        if (key == null) {
            return null;
        }
        Locale loc = locale == null ? I18N.getLocale() : locale;
        try {
            String pattern = I18N.getResourceBundleFromCache("i18n.messages", loc).getString(key);
            return new MessageFormat(pattern, loc).format(args == null ? new Object[0] : args);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    /**
     * The remark shown: the message of the key with the arguments (parted by "@@@") filled in.
     */
    public static String transformRemarks(String remarkKey, String remarkArgs) {
        return I18N.getMsg(remarkKey, arguments(remarkArgs));
    }

    /**
     * As transformRemarks; with toEnglish the English message.
     */
    public static String transformRemarks(String remarkKey, String remarkArgs, boolean toEnglish) {
        return toEnglish ? transformRemarksInEnglish(remarkKey, remarkArgs) : transformRemarks(remarkKey, remarkArgs);
    }

    public static String transformRemarksInEnglish(String remarkKey, String remarkArgs) {
        return getMsgFromLocale(Locale.ENGLISH, remarkKey, arguments(remarkArgs));
    }

    public static String getString(String key, Object[] args, Locale locale, Long userID) {
        Locale loc = locale != null ? locale : (userID != null ? DMUserHandler.getUserLocaleFromDB(userID) : null);
        return getMsgFromLocale(loc, key, args);
    }

    public static String getString(String key, Locale locale, Long userID) {
        return getString(key, null, locale, userID);
    }

    /**
     * The message in the user's locale.
     */
    public static String getMsg(Long userID, String key, Object... args) {
        return getString(key, args, null, userID);
    }

    /**
     * The locale of the signed-in user.
     */
    public static Locale getUserLocaleFromSession() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        Locale locale = authUtil == null ? null : authUtil.getUserLocale();
        return locale == null ? I18N.getLocale() : locale;
    }

    /**
     * The message for a script: quotes and line breaks escaped.
     */
    public static String getJSMsgFromLocale(Locale locale, String key) {
        String msg = getMsgFromLocale(locale, key);
        return msg == null ? null : msg.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
