package com.me.mdm.server.apps.android.afw;

import com.adventnet.sym.server.mdm.MDMProxy;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The network the Google API clients of MDM go through: the server's proxy, when one is set for Google's
 * endpoints.
 */
public class GoogleAPINetworkManager {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static final String GOOGLE_API_URL = "https://androidmanagement.googleapis.com";

    private static final GoogleAPINetworkManager INSTANCE = new GoogleAPINetworkManager();

    public static GoogleAPINetworkManager getGoogleAPINetworkManager() {
        return INSTANCE;
    }

    /**
     * Whether the enrollment syncs of the Android Management API devices are kept the least interval apart.
     */
    public static boolean isGoogleEnrollmentSyncIntervalEnabled() {
        return MDMFeatureParamsHandler.getInstance().isFeatureEnabled("GoogleEnrollmentSyncInterval");
    }

    /**
     * A transport for the Google API clients, through the proxy set for Google's endpoints, with its
     * credentials where it has them.
     */
    public HttpTransport getHttpTransportWithProxyConfigured() throws Exception {
        HttpClientBuilder builder = ApacheHttpTransport.newDefaultHttpClientBuilder();
        MDMProxy proxy = MDMApiFactoryProvider.getIosScepEnrollmentAPI().getProxy(GOOGLE_API_URL);
        if (proxy != null) {
            LOGGER.log(Level.INFO, "Google API requests go through the proxy {0}:{1}", new Object[]{proxy.getProxyServerHost(), proxy.getProxyServerPort()});
            builder.setProxy(new HttpHost(proxy.getProxyServerHost(), proxy.getProxyServerPort()));
            if (proxy.getProxyUsername() != null) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy.getProxyServerHost(), proxy.getProxyServerPort()),
                        new UsernamePasswordCredentials(proxy.getProxyUsername(), proxy.getProxyPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return new ApacheHttpTransport(builder.build());
    }
}
