package com.me.devicemanagement.framework.server.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts records to an online form: several records at once as JSON (CreatorConstants.MULTI_RECORD), or one record
 * with its files as multipart form data (CreatorConstants.MULTIPART). The form is named by the API properties
 * (zcOwnerName, appLinkName, formLinkName; api_url for a form given by its whole address). A form with a private
 * link takes the post on that link; any other needs an access token from the OAuth properties (oauthProps). The
 * outcome of the last post is its return code.
 */
public class CreatorUtil {

    private static final Logger LOGGER = Logger.getLogger(CreatorUtil.class.getName());

    private List<JSONObject> multiRecordFormData;
    private Map<String, Object> multipartFormData;
    private Map<String, Map<String, Object>> multipartFileDetails;
    private int returnCode = CreatorConstants.NO_DATA_POSTED;

    public static CreatorUtil getInstance() {
        return new CreatorUtil();
    }

    /**
     * A record pairing each field with the value at the same position, in field order; a field without a
     * value gets none.
     */
    public static Map<String, Object> zipListsToMap(List<String> fields, List<Object> values) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            record.put(fields.get(i), i < values.size() ? values.get(i) : null);
        }
        return record;
    }

    /** The records that a MULTI_RECORD post sends. */
    public void setMultiRecordFormData(List<JSONObject> formData) {
        this.multiRecordFormData = formData;
    }

    /** The fields of the record that a MULTIPART post sends, and its files (field to file_path). */
    public void setMultipartFormData(Map<String, Object> formFieldDetails, Map<String, Map<String, Object>> fileDetails) {
        this.multipartFormData = formFieldDetails;
        this.multipartFileDetails = fileDetails;
    }

    /** The form's answer code to the last post (CreatorConstants.API_SUCCESS when it took it), else a local outcome code. */
    /**
     * The private key of the report view, for its export link. The maker's content server that hands out new keys
     * is not part of this server, so the key kept for the view (SyM parameter CREATOR_KEY_&lt;view&gt;) is used, or the
     * view's public key when none is kept.
     */
    public String updatePrivateKeyFromCRS(String viewName, String publicUrlKey) {
        String kept = SyMUtil.getSyMParameter("CREATOR_KEY_" + viewName);
        return kept != null ? kept : publicUrlKey;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /** Posts the data set for the API type to the form; whether the form took it. */
    public boolean creatorDataPost(Map<String, String> apiProps, int apiType) {
        if (apiType != CreatorConstants.MULTI_RECORD && apiType != CreatorConstants.MULTIPART) {
            LOGGER.log(Level.WARNING, CreatorConstants.INVALID_API_TYPE_ERROR.replace("{0}", String.valueOf(apiType)));
            returnCode = CreatorConstants.INVALID_API_TYPE;
            return false;
        }
        if ((apiType == CreatorConstants.MULTI_RECORD && (multiRecordFormData == null || multiRecordFormData.isEmpty()))
                || (apiType == CreatorConstants.MULTIPART && multipartFormData == null)) {
            LOGGER.log(Level.WARNING, CreatorConstants.INSUFFICENT_DATA_ERROR);
            returnCode = CreatorConstants.INSUFFICENT_DATA;
            return false;
        }
        try {
            String privateLink = apiProps.get(CreatorConstants.PRIVATE_LINK);
            boolean byPrivateLink = privateLink != null && !privateLink.isEmpty();
            String url = apiProps.get(CreatorConstants.API_URL);
            if (url == null) {
                url = (byPrivateLink ? CreatorConstants.CREATOR_V2_PUBLISH_API_BASE : CreatorConstants.CREATOR_API_BASE)
                        + apiProps.get(CreatorConstants.ZC_OWNER_NAME) + "/" + apiProps.get(CreatorConstants.APP_LINK_NAME)
                        + "/form/" + apiProps.get(CreatorConstants.FORM_LINK_NAME);
            }
            HttpRequest.Builder request;
            if (byPrivateLink) {
                request = HttpRequest.newBuilder(URI.create(url + (url.contains("?") ? "&" : "?") + CreatorConstants.PRIVATE_LINK + "="
                        + URLEncoder.encode(privateLink, StandardCharsets.UTF_8)));
            } else {
                String accessToken = getAccessToken(apiProps.get(CreatorConstants.OAUTH_PROPS));
                if (accessToken == null) {
                    returnCode = CreatorConstants.ACCESS_TOKEN_GENERATION_FAILURE;
                    return false;
                }
                request = HttpRequest.newBuilder(URI.create(url)).header(CreatorConstants.AUTHORIZATION, "Bearer " + accessToken);
            }
            if (apiType == CreatorConstants.MULTI_RECORD) {
                JSONObject body = new JSONObject().put(CreatorConstants.DATA, new JSONArray(multiRecordFormData));
                request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            } else {
                String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
                request.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(multipartBody(boundary));
            }
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
                    .send(request.timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                LOGGER.log(Level.WARNING, "Form post to {0} answered HTTP {1}", new Object[]{url, response.statusCode()});
                returnCode = response.statusCode() == 401 && byPrivateLink ? CreatorConstants.INVALID_PRIVATELINK : CreatorConstants.API_POST_FAILURE;
                return false;
            }
            returnCode = new JSONObject(response.body()).optInt("code", CreatorConstants.API_POST_FAILURE);
            return returnCode == CreatorConstants.API_SUCCESS;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Form post failed", e);
            returnCode = CreatorConstants.API_POST_FAILURE;
            return false;
        }
    }

    /** The multipart body: each field of the record, then each file under its field name. */
    private HttpRequest.BodyPublisher multipartBody(String boundary) throws Exception {
        List<byte[]> parts = new ArrayList<>();
        for (Map.Entry<String, Object> field : multipartFormData.entrySet()) {
            parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (multipartFileDetails != null) {
            for (Map.Entry<String, Map<String, Object>> file : multipartFileDetails.entrySet()) {
                Path path = Paths.get(String.valueOf(file.getValue().get(CreatorConstants.FILE_PATH)));
                Object contentType = file.getValue().get(CreatorConstants.CONTENT_TYPE);
                parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                        + path.getFileName() + "\"\r\nContent-Type: " + (contentType == null ? "application/octet-stream" : contentType)
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                parts.add(Files.readAllBytes(path));
                parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpRequest.BodyPublishers.ofByteArrays(parts);
    }

    /**
     * An access token for the OAuth properties (a JSON object of refresh_token, client_id and client_secret), got
     * by refreshing the token; null when none is given or the refresh fails.
     */
    private String getAccessToken(String oauthProps) {
        if (oauthProps == null || oauthProps.isEmpty()) {
            LOGGER.log(Level.WARNING, "No OAuth properties for the form post");
            return null;
        }
        try {
            JSONObject oauth = new JSONObject(oauthProps);
            String form = CreatorConstants.REFRESH_TOKEN + "=" + URLEncoder.encode(oauth.getString(CreatorConstants.REFRESH_TOKEN), StandardCharsets.UTF_8)
                    + "&" + CreatorConstants.CLIENT_ID + "=" + URLEncoder.encode(oauth.getString(CreatorConstants.CLIENT_ID), StandardCharsets.UTF_8)
                    + "&" + CreatorConstants.CLIENT_SECRET + "=" + URLEncoder.encode(oauth.getString(CreatorConstants.CLIENT_SECRET), StandardCharsets.UTF_8)
                    + "&" + CreatorConstants.GRANT_TYPE + "=" + CreatorConstants.REFRESH_TOKEN;
            HttpRequest request = HttpRequest.newBuilder(URI.create(CreatorConstants.CREATOR_API_POST_REFRESH_TOKEN))
                    .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofSeconds(60))
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            String token = response.statusCode() / 100 == 2 ? new JSONObject(response.body()).optString(CreatorConstants.ACCESS_TOKEN, null) : null;
            if (token == null) {
                LOGGER.log(Level.WARNING, "No access token for the form post: HTTP {0}", response.statusCode());
            }
            return token;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot get an access token for the form post", e);
            return null;
        }
    }
}
