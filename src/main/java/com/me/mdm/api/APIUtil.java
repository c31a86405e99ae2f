package com.me.mdm.api;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.paging.PagingUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.AllowedFileContentTypes;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;
import org.json.JSONObject;

/**
 * Reads the parts of an MDM API request JSON (see {@link APIRequest#toJSONObject()}): the customer, the
 * user, the resource ids of the path and the filters; checks the current user's roles and the type of an
 * uploaded file.
 */
public class APIUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    private static final Set<String> XML_MIME_TYPES = new HashSet<>(Arrays.asList("application/xml", "text/xml"));

    private static final Set<String> PLIST_MIME_TYPES = new HashSet<>(Arrays.asList("application/x-plist", "application/x-bplist"));

    public static APIUtil getNewInstance() {
        return new APIUtil();
    }

    /**
     * The customer of the request (msg_header.filters.customer_id); a request without one is refused with
     * COM0005.
     */
    public static Long getCustomerID(JSONObject request) throws APIHTTPException {
        JSONObject filters = getFilters(request);
        if (!filters.has("customer_id")) {
            throw new APIHTTPException("COM0005", new Object[]{"customer_id"});
        }
        return filters.getLong("customer_id");
    }

    /**
     * The customer of the request, -1 when it names none.
     */
    public static Long optCustomerID(JSONObject request) {
        return getFilters(request).optLong("customer_id", -1L);
    }

    /**
     * The signed-in user of the request (msg_header.filters.user_id), null when there is none.
     */
    public static Long getUserID(JSONObject request) {
        JSONObject filters = getFilters(request);
        return filters.has("user_id") ? filters.getLong("user_id") : null;
    }

    /**
     * The id the path gives for the key (msg_header.resource_identifier), -1 when the path has none.
     */
    public static Long getResourceID(JSONObject request, String key) {
        JSONObject header = request == null ? null : request.optJSONObject("msg_header");
        JSONObject resourceIdentifier = header == null ? null : header.optJSONObject("resource_identifier");
        if (resourceIdentifier == null) {
            return -1L;
        }
        return resourceIdentifier.optLong(key, -1L);
    }

    public static String getStringFilter(JSONObject request, String key) {
        return getFilters(request).optString(key, null);
    }

    public static boolean getBooleanFilter(JSONObject request, String key, boolean defaultValue) {
        return getFilters(request).optBoolean(key, defaultValue);
    }

    public static boolean isAllowedXmlMimeType(String contentType) {
        return contentType != null && XML_MIME_TYPES.contains(baseType(contentType));
    }

    public static boolean isPlistContentType(String contentType) {
        return contentType != null && PLIST_MIME_TYPES.contains(baseType(contentType));
    }

    /**
     * Whether the file's content is a certificate of a type APNs certificates may have (PEM or DER).
     */
    public static boolean isAllowedCertificateMimeType(File file) {
        try {
            return AllowedFileContentTypes.APNS_CERT_CONTENT_TYPE.isContentTypeAllowed(new Tika().detect(file));
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Cannot detect the type of " + file, ex);
            return false;
        }
    }

    /**
     * The page the request asks for: the skip-token, limit, orderby and sortorder query parameters
     * (msg_header.filters), with links built on msg_header.request_url.
     */
    public PagingUtil getPagingParams(JSONObject request) {
        JSONObject filters = getFilters(request);
        JSONObject header = request == null ? null : request.optJSONObject("msg_header");
        String limit = filters.optString("limit", null);
        return new PagingUtil(filters.optString("skip-token", null), limit == null ? null : Integer.valueOf(limit.trim()),
                filters.optString("orderby", null), filters.optString("sortorder", null),
                header == null ? null : header.optString("request_url", null));
    }

    /**
     * Whether the signed-in user holds any of the roles.
     */
    public boolean checkRolesForCurrentUser(String[] roles) {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID == null || roles == null) {
                return false;
            }
            for (String role : roles) {
                if (DMUserHandler.isUserInRole(loginID, role)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot check the roles of the current user", ex);
        }
        return false;
    }

    private static JSONObject getFilters(JSONObject request) {
        JSONObject header = request == null ? null : request.optJSONObject("msg_header");
        JSONObject filters = header == null ? null : header.optJSONObject("filters");
        return filters == null ? new JSONObject() : filters;
    }

    /**
     * The managed app configuration of an uploaded iOS plist (a dictionary) as app_config_data: one
     * {key, type, value} per top-level entry, the type named after the plist value (string, integer,
     * real, boolean, date, data, array or dict); app_config_xml_file tells it came from a file.
     */
    public JSONObject parseIOSAppConfig(java.io.InputStream plist, String filePath) throws Exception {
        com.dd.plist.NSObject root = com.dd.plist.PropertyListParser.parse(plist);
        if (!(root instanceof com.dd.plist.NSDictionary)) {
            LOGGER.log(Level.WARNING, "App configuration {0} is not a dictionary", filePath);
            throw new APIHTTPException("COM0015", new Object[]{"App configuration should be a dictionary"});
        }
        org.json.JSONArray configData = new org.json.JSONArray();
        com.dd.plist.NSDictionary dictionary = (com.dd.plist.NSDictionary) root;
        for (String key : dictionary.allKeys()) {
            com.dd.plist.NSObject value = dictionary.objectForKey(key);
            JSONObject entry = new JSONObject();
            entry.put("key", key);
            entry.put("type", plistType(value));
            entry.put("value", value.toJavaObject() instanceof java.util.Date ? value.toJavaObject().toString() : JSONObject.wrap(value.toJavaObject()));
            configData.put(entry);
        }
        JSONObject response = new JSONObject();
        response.put("app_config_data", configData);
        response.put("app_config_xml_file", true);
        return response;
    }

    private static String plistType(com.dd.plist.NSObject value) {
        if (value instanceof com.dd.plist.NSString) {
            return "string";
        }
        if (value instanceof com.dd.plist.NSNumber) {
            com.dd.plist.NSNumber number = (com.dd.plist.NSNumber) value;
            return number.isBoolean() ? "boolean" : (number.isInteger() ? "integer" : "real");
        }
        if (value instanceof com.dd.plist.NSDate) {
            return "date";
        }
        if (value instanceof com.dd.plist.NSData) {
            return "data";
        }
        return value instanceof com.dd.plist.NSArray ? "array" : "dict";
    }

    private static String baseType(String contentType) {
        int parameters = contentType.indexOf(';');
        return (parameters < 0 ? contentType : contentType.substring(0, parameters)).trim().toLowerCase();
    }
}
