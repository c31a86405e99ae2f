/*
 * Declares the operations an integration back end provides: feature checks, base URLs for the
 * service desk and asset tools, notification updates, and validation and sync calls for Jira,
 * Tenable SC and InsightVM. Implementations supply the abstract methods. The default
 * createURLWrapperConnection holds shared connection logic: it sets fixed options on a URLWrapper,
 * tries a proxy when one applies, and falls back to a direct connection. Its errors are logged,
 * and the caller gets null or a partly prepared connection instead of an exception.
 */
package com.adventnet.sym.server.integration;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface IntegrationAPI {

    int isServiceNowEnabled() throws Exception;

    void updateNotificationStatusInDB(Long alertID,int previousStatus) throws SyMException;

    void createNotificationTask();

    String getServiceDeskBaseURL() throws Exception;

    String getAssetExplorerBaseURL() throws Exception;

    URLConnection createSDPURLConnection(String requestURL, String method, boolean doInput, boolean doOutput, boolean setContentType) throws IOException;

    String createSDPUrlConnection(String requestUrl, String encodedAuthKey);

    /**
     * Returns null for a null wrapper or when an outer error occurs; otherwise returns whatever
     * connection was opened, which can still be null if both opening attempts failed.
     */
    default URLConnection createURLWrapperConnection(URLWrapper integrationUrl){
        Logger logger =  Logger.getLogger("SDPIntegrationLog");
        HttpURLConnection integUrlConnection = null;
        try{
            // Read before the null check so the flag is known for the proxy step; when the
            // ONPREM_DIRECT parameter is true the proxy lookup is skipped and a direct connection
            // is opened.
            boolean excludeProxy = SolutionUtil.getInstance().getIntegrationParams("ONPREM_DIRECT");
            if (integrationUrl == null) {
                return null;
            }
            try {
                // No caching and no redirect following, with 30000 ms (30 s) read and connect
                // timeouts set before the connection is opened.
                integrationUrl.setUseCaches(false);
                integrationUrl.setInstanceFollowRedirects(false);
                integrationUrl.setReadTimeout(30000);
                integrationUrl.setConnectTimeout(30000);
                try {
                    if(!excludeProxy){
                        Proxy proxy = null;
                        int proxyType = DownloadManager.proxyType;
                        // When DownloadManager.proxyType is 4 the proxy is resolved for this
                        // specific URL through getScriptProxy; any other value uses the single
                        // proxy from getProxy.
                        if (proxyType == 4) {
                            proxy = IntegrationDBUtil.getScriptProxy(integrationUrl.getURL());
                        } else {
                            proxy = IntegrationDBUtil.getProxy();
                        }
                        if (proxy != null) {
                            integUrlConnection = integrationUrl.openURLConnection(proxy);
                        }
                    }
                } catch (Exception ex) {
                    // Proxy errors are swallowed here so control still reaches the
                    // direct-connection fallback below.
                    logger.log(Level.SEVERE,"Exception Onprem connection Proxy settings ",ex);
                }

                // Reached when proxying is excluded, no proxy was found, or opening through the
                // proxy failed.
                if (integUrlConnection == null) {
                    integUrlConnection = integrationUrl.openURLConnection();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception Onprem connection settings ", ex);
            }
            return integUrlConnection;
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception Onprem HTTPS connection ",e);
            return null;
        }
    }
    int checkJiraServerStatus(String baseURL,String username,String password);

    int checkJiraAddOnInstalled(String baseURL,String encodedAuthKey,Integer customerId);

    String getSDPODZipResponse(String requestURL) throws Exception;

    HttpURLConnection getSDPODConnection(String requestURL, String method) throws Exception;

    /**
     * Callers get null unless an implementation overrides this method.
     */
    default HttpURLConnection getConnectionWithProxy(URLWrapper requestURLWrapper) throws Exception {
        return null;
    }

    int validateTenableSCApi(String tenableScBaseURL, String authString, String customerId) throws Exception;

    void performTenableSCAssetVulnSynchronization(String customerId, String onlyAsset) throws Exception;

    int validateInsightVMOPCredentials(String tenableScBaseURL, String authString, String customerId);

    void performInsightVMOPAssetVulnSynchronization(String customerId, String onlyAsset)throws Exception;

    Boolean isOldMSSQL() throws Exception;
}
