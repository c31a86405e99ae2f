/*
 * Calls Google's Play EMM API for one customer's enterprise; generateWebToken is the call made
 * here. Each call builds a fresh HTTP transport with the proxy configured and authorises it with
 * the service account credential read from the settings' file path. It then posts the JSON body,
 * parses the JSON answer and shuts the transport down.
 */
package com.me.mdm.server.apps.android.afw;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.files.FileFacade;

import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A customer's managed Google Play enterprise (its GoogleForWorkSettings: ENTERPRISE_ID, and the
 * service account credential file ESA_CREDENTIAL_JSON_PATH) as Google's Play EMM API serves it.
 * Errors Google answers are thrown as GoogleJsonResponseException.
 */
public class GooglePlayEnterpriseBusinessStore {

    /**
     * Request paths such as enterprises/{id}/createWebToken are appended to this root.
     */
    private static final String API_ROOT = "https://androidenterprise.googleapis.com/androidenterprise/v1/";
    /**
     * The only scope the credential is narrowed to.
     */
    private static final String OAUTH_SCOPE = "https://www.googleapis.com/auth/androidenterprise";

    /**
     * Only ENTERPRISE_ID and ESA_CREDENTIAL_JSON_PATH are read from it.
     */
    private final JSONObject settings;

    public GooglePlayEnterpriseBusinessStore(JSONObject settings) {
        this.settings = settings;
    }

    /**
     * A token for the managed Google Play pages embedded in the page of the request's parent
     * (its URL); with zeroTouch, the pages manage zero-touch enrollment too.
     */
    public String generateWebToken(JSONObject request) throws Exception {
        JSONObject tokenSpec = new JSONObject();
        // parent is required, since getString throws without it; zeroTouch is added as {"enabled":
        // true} only when the request asks for it.
        tokenSpec.put("parent", request.getString("parent"));
        if (request.optBoolean("zeroTouch")) {
            tokenSpec.put("zeroTouch", new JSONObject().put("enabled", true));
        }
        JSONObject token = post("enterprises/" + settings.getString("ENTERPRISE_ID") + "/createWebToken", tokenSpec);
        return token.getString("token");
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpTransport transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();
        try {
            HttpRequest request = transport.createRequestFactory(getCredential(transport))
                    .buildPostRequest(new GenericUrl(API_ROOT + path), ByteArrayContent.fromString("application/json", body.toString()));
            // execute does not throw on an error status, so the code below can read Google's error
            // body into a GoogleJsonResponseException.
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            try {
                if (!response.isSuccessStatusCode()) {
                    throw GoogleJsonResponseException.from(JacksonFactory.getDefaultInstance(), response);
                }
                return new JSONObject(response.parseAsString());
            } finally {
                // The response and then the transport are released whether or not parsing
                // succeeds.
                response.disconnect();
            }
        } finally {
            transport.shutdown();
        }
    }

    private GoogleCredential getCredential(HttpTransport transport) throws Exception {
        String filePath = settings.getString("ESA_CREDENTIAL_JSON_PATH");
        // The credential path is refused unless testForPathTraversal accepts it.
        if (!FileFacade.getInstance().testForPathTraversal(filePath)) {
            throw new Exception("File traversal present in ESA credential path.");
        }
        // The credential is read anew on every call through the framework's file access, and the
        // stream is closed after parsing.
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(filePath)) {
            return GoogleCredential.fromStream(in, transport, JacksonFactory.getDefaultInstance()).createScoped(Collections.singleton(OAUTH_SCOPE));
        }
    }
}
