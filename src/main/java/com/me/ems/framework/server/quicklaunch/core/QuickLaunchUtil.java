package com.me.ems.framework.server.quicklaunch.core;

import com.me.devicemanagement.framework.server.util.EMSProductUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the URLs of the console's quick launch and help links.
 */
public class QuickLaunchUtil {

    /**
     * The URL with each placeholder the pattern finds (its first group names the property, as
     * "\\{(.*?)}" does for "{buildnumber}") replaced by that property's value; a placeholder with no
     * value stays as it is.
     */
    public static String replacePlaceHolders(String url, Map<String, String> properties, Pattern placeHolderPattern) {
        if (url == null || properties == null) {
            return url;
        }
        Matcher matcher = placeHolderPattern.matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = properties.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Whether the link entry applies to this server, as {isApplicable}: an entry that lists products
     * ("products", a list or comma separated codes) applies only where the server runs as one of them.
     */
    public static Map<String, Object> isApplicable(Map<String, Object> entry, Object user) {
        boolean applicable = true;
        Object products = entry.get("products");
        if (products != null) {
            applicable = false;
            for (String product : values(products)) {
                applicable |= EMSProductUtil.getEMSProductCode().contains(product);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isApplicable", applicable);
        return result;
    }

    private static String[] values(Object list) {
        if (list instanceof Collection) {
            return ((Collection<?>) list).stream().map(String::valueOf).map(String::trim).toArray(String[]::new);
        }
        return String.valueOf(list).split("\\s*,\\s*");
    }
}
