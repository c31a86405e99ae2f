package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the product's links into stored URLs: each "$(key)" in a URL (such as "$(dcUrl)" or "$(mdmUrl)")
 * becomes the value of that key in the product's settings, and the product's tracking code is added to the
 * query, as the knowledge-base links elsewhere add it ("...html?" + trackingcode).
 */
public class UrlReplacementUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\((\\w+)\\)");

    /**
     * The URL with its "$(key)" parts replaced by the product's values and the tracking code appended.
     * A key without a value stays as written; with no tracking code set the URL gets no query part.
     */
    public static String replaceUrlAndAppendTrackCode(String url) {
        if (url == null) {
            return null;
        }
        ProductUrlLoader loader = ProductUrlLoader.getInstance();
        Matcher matcher = PLACEHOLDER.matcher(url);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String value = loader.getValue(matcher.group(1));
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(replaced);
        String result = replaced.toString();
        String trackingCode = loader.getValue("trackingcode");
        if (trackingCode != null && !trackingCode.isEmpty()) {
            result = result + (result.contains("?") ? "&" : "?") + trackingCode;
        }
        return result;
    }
}
