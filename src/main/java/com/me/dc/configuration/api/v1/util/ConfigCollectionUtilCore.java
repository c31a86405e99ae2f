package com.me.dc.configuration.api.v1.util;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

/**
 * The base of ConfigCollectionUtil: the configuration log and the API version that a request's
 * vendor media type names ("application/persistConfig.v1+json" is version "v1").
 */
public class ConfigCollectionUtilCore {

    protected static Logger configlog = Logger.getLogger("ConfigLogger");

    /** The version of a media type without one. */
    private static final String DEFAULT_VERSION = "v1";

    private static final Pattern VERSION = Pattern.compile("\\.(v[0-9]+)(\\+|;|$)");

    /** Returns a new instance on each call. */
    public static ConfigCollectionUtilCore getInstance() {
        return new ConfigCollectionUtilCore();
    }

    /** The API version the media type names, "v1" when it names none. */
    public String getVersion(String mediaType) {
        if (mediaType != null) {
            Matcher matcher = VERSION.matcher(mediaType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return DEFAULT_VERSION;
    }

    /** The API version of the request body's media type (Content-Type). */
    public String getMimeVersionFromContentType(ContainerRequestContext requestContext) {
        return getVersion(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE));
    }

    /** The API version of the media type the request accepts (Accept). */
    public String getMimeVersionFromAccept(ContainerRequestContext requestContext) {
        return getVersion(requestContext.getHeaderString(HttpHeaders.ACCEPT));
    }
}
