/*
 * Implements the integration API by handing each call straight to a static helper, a singleton or
 * a freshly built utility object, and holds no integration state of its own. Most methods are
 * one-line pass-throughs that return the helper's result and let its exceptions propagate
 * unchanged. The service-check method is the one place with logic: it merges two stored flags into
 * a single integer status. The credential-validation and synchronization methods create a new
 * helper instance on every call, so nothing carries over between calls here.
 */
package com.me.galderel.server.integration;

import com.adventnet.sym.server.integration.IntegrationAPI;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.galderel.integration.dc.IntegrationOPHandler;
import com.me.galderel.integration.dc.vulnintegration.InsightVMOP.InsightVMOPAPIUtil;
import com.me.galderel.integration.dc.vulnintegration.InsightVMOP.InsightVMOPUtil;
import com.me.galderel.integration.dc.vulnintegration.TenableSCAPIUtil;
import com.me.galderel.integration.dc.vulnintegration.TenableSCUtil;
import com.me.galderel.integration.dc.vulnintegration.VulnIntegrationOPUtil;
import com.me.galderel.server.mesolutions.notification.SDPNotificationUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.logging.Logger;

public class IntegrationImpl implements IntegrationAPI {
    private static Logger logger = Logger.getLogger(IntegrationImpl.class.getName());
    @Override
    public int isServiceNowEnabled() throws Exception {
        // The singleton is read once so both flag checks below come from the same helper instance.
        ServiceNowUtil snowUtil=ServiceNowUtil.getInstance();
        // The graph flag takes priority: when it is set, the result is 1 whatever the stored
        // enabled value is. Only when it is unset does the stored integer value come back as is.
        if(snowUtil.getIsServiceGraphEnabled()){
            return 1;
        } else {
            return snowUtil.getIsServiceNowEnabled();
        }
    }

    @Override
    public void updateNotificationStatusInDB(Long collectionID, int collectionStatus) throws SyMException {
        SDPNotificationUtil.updateNotificationStatusInDB(collectionID, collectionStatus);
    }

    @Override
    public void createNotificationTask() {
        SDPNotificationUtil.createNotificationTask();
    }

    @Override
    public String getServiceDeskBaseURL() throws Exception {
        return SDPNotificationUtil.getServiceDeskBaseURL();
    }
    @Override
    public String getAssetExplorerBaseURL() throws Exception {
        return SDPNotificationUtil.getAssetExplorerBaseURL();
    }

    @Override
    public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws IOException {
        return SDPNotificationUtil.createSDPURLConnection(url, contentType, doInput, doOutput, isItForDataPost);
    }
    @Override
    public String createSDPUrlConnection(String   baseURL, String method){
        return SDPNotificationUtil.createSDPUrlConnection(baseURL, method);
    }
    @Override
    public int checkJiraServerStatus(String serverUrl,String encodedAuthKey, String installationType){
        return IntegrationOPHandler.checkJiraServerStatus(serverUrl,encodedAuthKey,installationType);
    }
    @Override
    public int checkJiraAddOnInstalled(String serverUrl, String encodedAuthKey, Integer installation_type){
        return IntegrationOPHandler.checkJiraAddOnInstalled(serverUrl,encodedAuthKey,installation_type);
    }
    @Override
    public String getSDPODZipResponse(String zipId) throws Exception {
        return IntegrationOPHandler.getSDPODZipResponse(zipId);
    }
    @Override
    public HttpURLConnection getSDPODConnection(String baseURL, String method) throws Exception {
         return IntegrationOPHandler.getSDPODConnection(baseURL,method);
    }

    @Override
    public int validateTenableSCApi(String apiKey,String secretKey,String baseUrl) throws Exception {
        // A new helper is built for each validation, so repeated calls do not share any connection
        // or key state held by the helper.
        return new TenableSCAPIUtil().validateTenableSCApi(apiKey,secretKey, baseUrl);
    }
    @Override
    public void performTenableSCAssetVulnSynchronization(String apiKey,String secretKey) throws Exception {
        // The key pair is passed unchanged, and any exception from the helper reaches the caller.
        new TenableSCUtil().performTenableSCAssetVulnSynchronization(apiKey,secretKey);
    }
    @Override
    public int validateInsightVMOPCredentials(String apiKey, String secretKey, String baseUrl) {
        // Unlike the sibling validator above, this override declares no checked exception, so the
        // helper must report failures through its integer result or an unchecked exception.
        return new InsightVMOPAPIUtil().validateInsightVMOPCredentials(apiKey, secretKey, baseUrl);

    }
    @Override
    public void performInsightVMOPAssetVulnSynchronization(String userPass, String TFAKey) throws Exception {
        // Both arguments are forwarded unchanged, in the same order, to a helper instance created
        // just for this call.
        new InsightVMOPUtil().performInsightVMOPAssetVulnSynchronization(userPass, TFAKey);
    }
    @Override
    public Boolean isOldMSSQL() throws Exception {
        // Delegates to the shared singleton rather than a new instance, unlike the other
        // vulnerability helpers in this class.
        return VulnIntegrationOPUtil.getInstance().isOldMSSQL();
    }
    @Override
    public HttpURLConnection getConnectionWithProxy(URLWrapper requestURLWrapper) throws Exception {
        // The proxy settings are applied inside the helper; this method only forwards the wrapped
        // URL.
        return IntegrationDBUtil.getConnectionWithProxy(requestURLWrapper);
    }



}
