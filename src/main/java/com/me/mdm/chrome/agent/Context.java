package com.me.mdm.chrome.agent;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Whom the server acts as when it calls Google's Chrome management APIs for a customer: the
 * customer's Chrome management settings (GoogleForWorkSettings of service type 2) give the
 * service account's credential file, and the account acts for the user the context names.
 */
public abstract class Context {

    /** The scopes the server's Chrome management calls need. */
    public static final Collection<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/chrome.management.policy");

    protected final JSONObject googleSettings;

    protected Context(JSONObject googleSettings) {
        this.googleSettings = googleSettings;
    }

    /** The Google account the calls act for. */
    public abstract String getUserEmail();

    /** An access token of the service account acting for the context's user. */
    public String getAccessToken() throws IOException {
        String credentialPath = googleSettings.optString("ESA_CREDENTIAL_JSON_PATH", null);
        if (credentialPath == null) {
            throw new IOException("No service account credential in the Chrome management settings");
        }
        GoogleCredential credential;
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(credentialPath)) {
            credential = GoogleCredential.fromStream(in).createScoped(SCOPES).createDelegated(getUserEmail());
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Cannot read the service account credential", ex);
        }
        if (!credential.refreshToken()) {
            throw new IOException("Google refused the service account credential");
        }
        return credential.getAccessToken();
    }
}
