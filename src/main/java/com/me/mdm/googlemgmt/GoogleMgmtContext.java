/*
 * Creates the Android Management API client for one customer from the service-account credential
 * file named in that customer's settings. The file is read through the file access API only after
 * a path traversal check. The credential is scoped to the androidmanagement OAuth scope and
 * refreshed once, and then the client is built on a proxy-configured HTTP transport. Any failure
 * is logged and reported to callers as null instead of an exception.
 */
package com.me.mdm.googlemgmt;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidmanagement.v1.AndroidManagement;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.apps.android.afw.GoogleAPINetworkManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleMgmtContext {

    private static final String APPLICATION_NAME = "ManageEngine EMM/1.0";
    private static final String OAUTH_SCOPES = "https://www.googleapis.com/auth/androidmanagement";
    private GoogleESAUtil googleESAUtil;
    public  Logger logger=Logger.getLogger("MDMGoogleMgmtLogger");
    
    public GoogleMgmtContext(GoogleESAUtil googleESAUtil) {
        this.googleESAUtil = googleESAUtil;
    }

    /**
     * The token is refreshed right away so a bad credential fails here. If
     * getGoogleCredentialInstance returned null, refreshToken throws NullPointerException, which
     * getDefaultGoogleManagementClient catches before returning null.
     */
    private GoogleCredential getDefaultGoogleESACredential() throws IOException {
        GoogleCredential credential = getGoogleCredentialInstance();
        credential.refreshToken();
        return credential;
    }

    public GoogleCredential getGoogleCredentialInstance() {
        try {
            String filePath = this.googleESAUtil.getEsaCredentialJsonPath();
            // The file is read only when the check returns true; otherwise the exception thrown
            // below is caught by the generic handler, and null is returned.
            if (FileFacade.getInstance().testForPathTraversal(filePath)) {
                InputStream inStream = ApiFactoryProvider.getFileAccessAPI().readFile(filePath);
                GoogleCredential credential = GoogleCredential.fromStream(inStream).createScoped(Collections.singleton(OAUTH_SCOPES));
                return credential;
            }
            else {
                throw new Exception("File traversal present in ESA credential path.");
            }
        } catch (IOException fileNotFoundException) {
            logger.log(Level.SEVERE,"ESA credential file is not found!", fileNotFoundException);
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Failed to create credential!", exception);
        }
        return null;
    }
    
    /**
     * Returns null instead of throwing when the transport, the credential or the token refresh
     * fails, so BaseContext can hold a null client.
     */
    public AndroidManagement getDefaultGoogleManagementClient() {
        try {
            return new AndroidManagement.Builder(
                    GoogleAPINetworkManager.getGoogleAPINetworkManager().getHttpTransportWithProxyConfigured(),
                    JacksonFactory.getDefaultInstance(),
                    getDefaultGoogleESACredential()
                ).setApplicationName(APPLICATION_NAME)
                .build();
        } catch (GeneralSecurityException generalSecurityException) {
            logger.log(Level.SEVERE,"Exception occurred while establishing trusted transport!", generalSecurityException);
        } catch (IOException ioException) {
            logger.log(Level.SEVERE,"Exception occurred while establishing trusted transport!", ioException);
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occurred while establishing trusted transport!", exception);
        }
        return null;
    }
}
