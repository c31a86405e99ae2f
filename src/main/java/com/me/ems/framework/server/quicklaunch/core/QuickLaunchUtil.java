package com.me.ems.framework.server.quicklaunch.core;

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
}
