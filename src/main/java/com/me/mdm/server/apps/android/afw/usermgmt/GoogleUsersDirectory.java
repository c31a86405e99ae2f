package com.me.mdm.server.apps.android.afw.usermgmt;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.apps.android.afw.GoogleAPINetworkManager;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A customer's Google Workspace users as Google's Admin SDK Directory API serves them, reached with the
 * customer's service account (GoogleForWorkSettings ESA_CREDENTIAL_JSON_PATH) acting for its domain administrator
 * (DOMAIN_ADMIN_EMAIL_ID). Errors Google answers are thrown as GoogleJsonResponseException, except a user that is
 * not found.
 */
public class GoogleUsersDirectory {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    private static final String API_ROOT = "https://admin.googleapis.com/admin/directory/v1/users/";

    private static final String[] OAUTH_SCOPES = {"https://www.googleapis.com/auth/admin.directory.user.readonly",
            "https://www.googleapis.com/auth/admin.directory.user.security"};

    private HttpTransport transport;

    private GoogleCredential credential;

    /** Signs in as the settings' service account for its domain administrator; throws when they hold none. */
    public void initialize(JSONObject googleESADetails) throws Exception {
        String filePath = googleESADetails.optString("ESA_CREDENTIAL_JSON_PATH", "");
        String adminEmail = googleESADetails.optString("DOMAIN_ADMIN_EMAIL_ID", "");
        if (filePath.isEmpty() || adminEmail.isEmpty()) {
            throw new Exception("No service account of the Google directory is stored for the customer");
        }
        if (!FileFacade.getInstance().testForPathTraversal(filePath)) {
            throw new Exception("File traversal present in ESA credential path.");
        }
        this.transport = GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured();
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(filePath)) {
            this.credential = GoogleCredential.fromStream(in, this.transport, JacksonFactory.getDefaultInstance())
                    .createScoped(Arrays.asList(OAUTH_SCOPES)).createDelegated(adminEmail);
        }
    }

    /** The user of the mail address as Google holds it; empty when Google has no such user. */
    public JSONObject getUser(JSONObject googleESADetails, String email) throws Exception {
        HttpRequest request = this.transport.createRequestFactory(this.credential).buildGetRequest(userUrl(email, ""));
        JSONObject user = execute(request, true);
        return user == null ? new JSONObject() : user;
    }

    /** Signs the user out of all their Google sessions. */
    public void signOutUser(String email, Long customerId) throws Exception {
        HttpContent content = new JsonHttpContent(JacksonFactory.getDefaultInstance(), Collections.emptyMap());
        HttpRequest request = this.transport.createRequestFactory(this.credential).buildPostRequest(userUrl(email, "/signOut"), content);
        execute(request, false);
        LOGGER.log(Level.INFO, "Google sessions of a user of customer {0} signed out", customerId);
    }

    private static GenericUrl userUrl(String email, String suffix) throws Exception {
        return new GenericUrl(API_ROOT + URLEncoder.encode(email, StandardCharsets.UTF_8.name()) + suffix);
    }

    /** The answer's JSON; null when the user is not found and notFoundIsEmpty. */
    private static JSONObject execute(HttpRequest request, boolean notFoundIsEmpty) throws Exception {
        request.setThrowExceptionOnExecuteError(false);
        HttpResponse response = request.execute();
        try {
            if (notFoundIsEmpty && response.getStatusCode() == 404) {
                return null;
            }
            if (!response.isSuccessStatusCode()) {
                throw GoogleJsonResponseException.from(JacksonFactory.getDefaultInstance(), response);
            }
            String body = response.parseAsString();
            return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } finally {
            response.disconnect();
        }
    }
}
