/*
 * Sends raw wake-up pushes to notification channel URIs and turns the reply headers into one
 * result per channel. Before each push a client-credentials OAuth token is fetched once and
 * cached, then the single shared request object is rewritten with the push URL, headers and body.
 * A 401 from a push refreshes the token and repeats the push while retries remain. A channel URI
 * that is not https on the scope host, a missing token or a failed execution gives a null result
 * instead of a response.
 */
package com.me.mdm.core.windows.notificationservice.client;

import com.me.devicemanagement.framework.server.httpclient.DMHttpClient;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.mdm.core.windows.notificationservice.model.WnsNotificationResponse;
import com.me.mdm.core.windows.notificationservice.model.WnsOAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import static com.me.mdm.core.windows.notificationservice.WnsRequestResponseConstants.*;

public class WnsClient {

    private static final String SCOPE = "notify.windows.com";
    private static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    private static final String AUTHENTICATION_URI = "https://login.live.com/accesstoken.srf";
    private final static Logger MDM_LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Body bytes of every push; the content stays the same each time, and the arrival of the raw
     * notification is itself the signal.
     */
    private static final String DUMMY_RAW_MESSAGE = "Wakeup";

    private String clientID;
    private String clientSecret;


    /**
     * Null until the first successful token request, and set back to null when the token endpoint
     * answers with a non-200 status.
     */
    private WnsOAuthToken oAuthToken;
    /**
     * Shared by token and push requests, so each create method must be followed by its execute
     * before the other create method rewrites the fields.
     */
    private DMHttpRequest requestClient;

    public WnsClient(String clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.requestClient = new DMHttpRequest();
    }

    /**
     * Results keep the input order, one entry per channel, null entries included, and each channel
     * gets the full retriesLeft budget. An exception from one channel, such as a rejected token
     * request, ends the loop and the results gathered so far are lost.
     */
    public List<WnsNotificationResponse> push(List<String> channelUris, int retriesLeft) throws Exception {
        List<WnsNotificationResponse> responses = new ArrayList<>();
        for (String channelUri: channelUris) {
            WnsNotificationResponse response = push(channelUri, retriesLeft);
            responses.add(response);
        }
        return responses;
    }

    public WnsNotificationResponse push(String channelUri, int retriesLeft) throws Exception {
        // The channel URI does not point to the notification service; no request is sent
        if (!isWnsChannelUri(channelUri)) {
            MDM_LOGGER.log(Level.INFO, "Channel URI does not belong to the notification service; request not sent");
            return null;
        }
        // The token is fetched first, so any token request finishes on the shared
        // request object before it is rebuilt for the push.
        WnsOAuthToken token = getToken();
        // No token could be obtained; there is no request to send
        if (token == null) {
            return null;
        }
        createWNSWakeUpClient(channelUri, createWakeUpHeaders(token.getAccess_token()), DUMMY_RAW_MESSAGE.getBytes(StandardCharsets.UTF_8));
        DMHttpResponse wakeupResponse = executeDMHttpRequest(requestClient);
        // The request failed to execute; there is no response to report
        if (wakeupResponse == null) {
            return null;
        }
        WnsNotificationResponse wnsNotificationResponse = null;
        // Without response headers the result stays null even though a status came back; the 401
        // retry below still runs.
        if (wakeupResponse.responseHeaders != null){
            wnsNotificationResponse = new WnsNotificationResponse();
            // The whole header map is lowercased before parsing, header values too, so the lookups
            // below only match if the key constants are lowercase.
            JSONObject wakeupResponseHeaders = new JSONObject(wakeupResponse.responseHeaders.toString().toLowerCase());
            wnsNotificationResponse.setCode(wakeupResponse.status);
            wnsNotificationResponse.setChannelUri(channelUri);
            wnsNotificationResponse.setErrorDescription(wakeupResponseHeaders.optString(X_WNS_ERROR_DESCRIPTION, null));
            wnsNotificationResponse.setConnectionStatus(wakeupResponseHeaders.optString(X_WNS_DEVICECONNECTIONSTATUS, null));
            wnsNotificationResponse.setStatus(wakeupResponseHeaders.optString(X_WNS_STATUS, null));
            wnsNotificationResponse.setDebugTrace(wakeupResponseHeaders.optString(X_WNS_DEBUG_TRACE, null));
            wnsNotificationResponse.setMsCV(wakeupResponseHeaders.optString(MS_CV, null));
            wnsNotificationResponse.setMsgID(wakeupResponseHeaders.optString(X_WNS_MSG_ID, null));
        }

        // With retriesLeft 1, a 401 refreshes the token and pushes again with 0; if that push also
        // gets 401, its response is returned as is. A refresh that gets a non-200 status throws
        // out of push.
        if (wakeupResponse.status == 401 && retriesLeft > 0){
            retriesLeft--;
            this.refreshAccessToken();
            return push(channelUri, retriesLeft);
        }

        return wnsNotificationResponse;
    }

    /**
     * Only https URIs whose host is the scope host itself or ends with a dot plus the scope pass;
     * a host that merely ends with the scope text without the dot fails. Lowercasing with
     * Locale.ROOT keeps the match the same under any default locale.
     */
    private boolean isWnsChannelUri(String channelUri) {
        if (channelUri == null) {
            return false;
        }
        try {
            URI uri = new URI(channelUri);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals(SCOPE) || host.endsWith("." + SCOPE);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Refreshes only while no token is cached; the stored expiry is not checked, so after the
     * first fetch only a 401 from a push triggers a new token.
     */
    private WnsOAuthToken getToken() throws Exception {
        if (this.oAuthToken == null){
            this.refreshAccessToken();
        }
        return this.oAuthToken;
    }

    /**
     * Refresh access token
     *
     * @throws Exception
     */
    private void refreshAccessToken() throws Exception {
        createWNSAccessTokenClient();
        // A null result means the request failed to run, and the cached token is left as it was:
        // still null on first use, or the old token on the 401 path.
        DMHttpResponse accessTokenResponse = executeDMHttpRequest(requestClient);
        if (accessTokenResponse != null) {
            if (accessTokenResponse.status != 200) {
                oAuthToken = null;
                throw new Exception("Authentication failed. HTTP error code: " + accessTokenResponse.status);
            }
            JSONObject tempJSON = new JSONObject(accessTokenResponse.responseBodyAsString);
            // With a null default, optString gives null when the key is absent, so a body without
            // a token keeps the previous token.
            if (tempJSON.optString(WNS_ACCESS_TOKEN, null) != null) {
                oAuthToken = new WnsOAuthToken();
                oAuthToken.setAccess_token(tempJSON.optString(WNS_ACCESS_TOKEN));
                oAuthToken.setToken_type(tempJSON.optString(WNS_TOKEN_TYPE));
                // optString returns an empty string for a missing key, so Integer.valueOf then
                // throws NumberFormatException.
                oAuthToken.setExpires_in(Integer.valueOf(tempJSON.optString(WNS_TOKEN_EXPIRES_IN)));
            }
        }
    }

    private void createWNSAccessTokenClient() {
        JSONObject accessTokenReqHeader = new JSONObject();
        accessTokenReqHeader.put("Content-Type", "application/x-www-form-urlencoded");
        requestClient.url = AUTHENTICATION_URI;
        requestClient.method = "POST";
        requestClient.headers = accessTokenReqHeader;
        requestClient.data = createAccessTokenFormData();
    }

    private byte[] createAccessTokenFormData() {
        List<NameValuePair> formData = new ArrayList<>();
        formData.add(new BasicNameValuePair("grant_type", GRANT_TYPE_CLIENT_CREDENTIALS));
        formData.add(new BasicNameValuePair("client_id", this.clientID));
        formData.add(new BasicNameValuePair("client_secret", this.clientSecret));
        formData.add(new BasicNameValuePair("scope", SCOPE));
        return encodeFormData(formData, StandardCharsets.UTF_8.toString());
    }

    /**
     * Each pair becomes URL-encoded name=value followed by an ampersand, and the final ampersand
     * is removed; a null name or value leaves that side empty. For example, a pair named a with
     * value x y encodes as a=x+y.
     */
    private byte[] encodeFormData(final List<NameValuePair> nameValuePairs, String charSet) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (NameValuePair nvp : nameValuePairs) {
                if (nvp.getName() != null) {
                    stringBuilder.append(URLEncoder.encode(nvp.getName(), charSet));
                }
                stringBuilder.append("=");
                if (nvp.getValue() != null) {
                    stringBuilder.append(URLEncoder.encode(nvp.getValue(), charSet));
                }

                stringBuilder.append("&");
            }
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("&"));
        } catch (final UnsupportedEncodingException e) {
            // After logging, whatever was built so far is still returned as the body.
            MDM_LOGGER.log(Level.INFO, "Exception Occurred while Encoding Form Data", e);
        }
        return stringBuilder.toString().getBytes();
    }

    /**
     * Marks the push as raw, carries the bearer token, and asks the service to report delivery and
     * device status in the reply headers that push reads back.
     */
    private JSONObject createWakeUpHeaders(String accessToken) {
        JSONObject wakeupHeaders = new JSONObject();
        wakeupHeaders.put(X_WNS_TYPE, WNS_NOTIFICATION_TYPE_RAW);
        wakeupHeaders.put("Authorization", "Bearer " + accessToken);
        wakeupHeaders.put(X_WNS_REQUESTFORSTATUS, Boolean.TRUE.toString());
        wakeupHeaders.put("Content-Type", "application/octet-stream");
        return wakeupHeaders;
    }

    private void createWNSWakeUpClient(String channelURI, JSONObject wakeupHeaders, byte[] data) {
        requestClient.url = channelURI;
        requestClient.method = "POST";
        requestClient.headers = wakeupHeaders;
        requestClient.data = data;
    }

    /**
     * A new client runs each request, and any exception is logged and turned into null, which
     * callers treat as a failed request.
     */
    private DMHttpResponse executeDMHttpRequest(DMHttpRequest dmHttpRequest) {
        DMHttpResponse dmHttpResponse;
        try {
            DMHttpClient dmHttpClient = new DMHttpClient();
            dmHttpResponse = dmHttpClient.execute(dmHttpRequest);
        } catch (Exception e) {
            MDM_LOGGER.log(Level.INFO, "Exception Occurred while Executing the DMHttpRequest", e);
            dmHttpResponse = null;
        }
        return dmHttpResponse;
    }

}
