/*
 * Null-fallback helpers that return the first argument unless it is null, otherwise the second,
 * cast to String or Long.
 */
package com.me.mdm.chrome.agent.utils;

public class ChromeAgentUtil {
    public static Object opt(Object obj1, Object obj2) {
        return obj1 != null ? obj1 : obj2;
    }

    public static String optString(String s1, String s2) throws Exception {
        return opt(s1, s2).toString();
    }

    public static Long optLong(Long l1, Long l2) throws Exception {
        return (Long) opt(l1, l2);
    }
}
