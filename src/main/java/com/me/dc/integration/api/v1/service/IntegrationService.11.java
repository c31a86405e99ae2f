package com.me.dc.integration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.inventory.SDPAssetFilesDownloadUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAssetStatusManageUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.factory.IntegrationServiceInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationService implements IntegrationServiceInterface {
    private Logger logger = Logger.getLogger("IntegrationService");
    protected SDPAssetStatusManageUtil integAssetDAOUtil = new SDPAssetStatusManageUtil();

    @Override
    public Map<String, Object> updateAssetStateinfofromSDP(String assetStateId, String assetState, List assetStateListInfo, String ownership) throws DCAPIException {
        Map<String, Object> response = new HashMap<>();
        try {
            // The list is turned into JSON before the null checks, so each element must convert to
            // an object carrying resourceID and serviceTag. Otherwise getJSONObject or getLong
            // throws and the call ends as a 500.
            JSONArray responseJson = new JSONArray(assetStateListInfo);
            List<Long> resourceIDs = new ArrayList<>();
            List<String> serviceTagList = new ArrayList<>();
            List<Properties> integComputerAssetList = new ArrayList<>();
            Map<String, String> assetStateinfo = new HashMap<>();
            DataObject resourceDO = null;
            if(assetStateId == null || ownership == null || assetState == null) {
                logger.log(Level.WARNING, "Failure while update AssetState info in SDPAssetState Table ");
                // resourceIDs is still empty here. The "notUpdated" key is included only for a
                // uniform error shape.
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "INVALID INPUT");
                return response;
            }
            // assetStateinfo goes in empty and is read afterwards. The code relies on this call to
            // fill it, and an empty map after it takes the failure branch below. The state row is
            // written before the summary or probe check, so it is stored even when that check
            // rejects the request.
            integAssetDAOUtil.updateAssetStateInfo(assetStateId, assetState, ownership, assetStateinfo);
            logger.log(Level.INFO,"assetState updated into Database : assetState {0} ", assetStateId);
            if(responseJson.length() > 0 && assetStateinfo.size() >0) {
                for (int i = 0; i < responseJson.length(); i++) {
                    Properties assetProp = new Properties();
                    JSONObject assetstatesJSON = responseJson.getJSONObject(i);
                    resourceIDs.add(assetstatesJSON.getLong("resourceID"));
                    assetProp.put("resourceID", assetstatesJSON.getLong("resourceID"));
                    // The stored state ID is looked up by state name in the map filled above, not
                    // taken from the assetStateId argument.
                    assetProp.put("assetStateId", assetStateinfo.get(assetState));
                    assetProp.put("assetState", assetState);
                    assetProp.put("serviceTag", assetstatesJSON.getString("serviceTag"));
                    serviceTagList.add(assetstatesJSON.getString("serviceTag"));
                    integComputerAssetList.add(assetProp);
                }
            }else {
                logger.log(Level.WARNING, "Failure while update AssetState info in SDPAssetState Table ");
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "Error While Asset State update");
                return response;
            }
            if(SyMUtil.isSummaryInstance() || SyMUtil.isProbeInstance()) {
                response.put("notUpdated", resourceIDs);
                response.put("errorCode", DCAPIErrorCodes.INVALID_PRODUCT_ID_TO_INTEGRATE);
                response.put("errorMsg", "Given Product name is Invalid!!!");
                return response;
            }
            try {
                Criteria criteria = new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTagList.toArray(), 8);
                List<Column> colList = new ArrayList<>();
                colList.add(new Column("InvComputer", "COMPUTER_ID"));
                colList.add(new Column("ManagedComputer", "MANAGED_STATUS"));
                colList.add(new Column("InvComputer", "SERVICETAG"));
                resourceDO = integAssetDAOUtil.getComputerByServiceTag(criteria,colList);
            }catch(DataAccessException e) {
                logger.log(Level.SEVERE,"Error Occur While Fetch Managed compters Status ", e);
            }
            Set<String> removableAssetList = integAssetDAOUtil.getDeletableAssetStateList();
            ArrayList<Hashtable> assetToTable = integAssetDAOUtil.generateAssetStatusByState(integComputerAssetList, resourceDO,removableAssetList);
            HashSet<String> updatedinfo = integAssetDAOUtil.updateIntegrateApplicationComputers(assetToTable);
            // resourceIDs holds Long values, so the parsed long is boxed and removes by value, not
            // by index. Only the first match goes, so a duplicated resource ID still counts as not
            // updated. A non-numeric entry throws and surfaces as a 500.
            updatedinfo.stream().forEach(i -> resourceIDs.remove(Long.parseLong(i)));
            // A successful call returns an empty map unless some resource IDs were not reported as
            // updated.
            if(!resourceIDs.isEmpty()) {
                response.put("dataNotUpdated", false);
            }
            logger.log(Level.INFO, "update AssetState Successfully ");
            return response;
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occur While update AssetState info from SDP ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
        }
    }

    @Override
    public HashMap enableOnpremiseIntegration(String appName, String baseUrl, String authkey, String accName) {
        try {
            HashMap<String,String> result = new HashMap<>();
            String opBuildNumber = null;
            if(!SolutionUtil.getInstance().isSDPODIntegrationMode()) {
                // With a URL, the build number comes from the remote build_info endpoint. Without
                // one, the stored build number and stored server are reused.
                if(baseUrl != null && !baseUrl.isEmpty()) {
                    try {
                        String sdpApi = baseUrl+"/api/v3/app_resources/build_info";
                        URLWrapper basicDetailsApi = new URLWrapper(sdpApi);
                        basicDetailsApi.setRequestMethod("GET");
                        basicDetailsApi.setDoInput(true);
                        basicDetailsApi.setRequestProperty("AUTHTOKEN", authkey);
                        HttpURLConnection urlConnect = (HttpURLConnection) SDPNotificationUtil.getInstance().createURLWrapperConnection(basicDetailsApi);
                        if(urlConnect != null) {
                            int responseCode = urlConnect.getResponseCode();
                            if(responseCode == 200) {
                                try(BufferedInputStream responseReader = new BufferedInputStream(urlConnect.getInputStream())) {
                                    int line = 0;
                                    StringBuilder response = new StringBuilder();
                                    while ((line = responseReader.read()) != -1) {
                                        response.append((char) line);
                                    }
                                    logger.log(Level.INFO, "ONPREM Integration Server Basic {0}", response);
                                    JSONObject responseJson = new JSONObject(String.valueOf(response));
                                    JSONObject responseStatus = responseJson.optJSONObject("response_status");
                                    Long sdpStatus = responseStatus.getLong("status_code");
                                    // Only status_code 2000 counts as success. A missing
                                    // response_status object makes getLong throw, which the catch
                                    // below records in "response".
                                    if(sdpStatus != null && sdpStatus == 2000L) {
                                        JSONObject sdpBasicDetails = responseJson.getJSONObject("result");
                                        opBuildNumber = String.valueOf(sdpBasicDetails.getLong("build_number"));
                                    }
                                }catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                                    result.put("response", ex.getMessage());
                                }finally {
                                    urlConnect.disconnect();
                                }
                            }else {
                                // On a non-200 code the error body is read only for logging, and
                                // opBuildNumber stays null.
                                result.put("response", "Server returened response Code "+responseCode);
                                try(BufferedInputStream responseReader = new BufferedInputStream(urlConnect.getErrorStream())) {
                                    int line = 0;
                                    StringBuilder response = new StringBuilder();
                                    while ((line = responseReader.read()) != -1) {
                                        response.append((char) line);
                                    }
                                    logger.log(Level.INFO, "ONPREM Integration Server Basic {0}", response);
                                }catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                                    result.put("response", ex.getMessage());
                                }finally {
                                    urlConnect.disconnect();
                                }
                            }
                        }else {
                            result.put("response", "Cant make URL Connection with SDP MSP Null returned");
                        }
                    }catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception connecting Onprem Integration ", ex);
                    }
                }else {
                    opBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                }
                // Nothing is persisted unless a build number was obtained. After a failed remote
                // call the result holds only an error message, or nothing if the outer catch ran.
                if(opBuildNumber != null && !opBuildNumber.isEmpty()) {
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_BUILD_NUMBER", opBuildNumber);
                    if (appName != null) {
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_APPNAME", appName);
                    }
                    if (baseUrl != null && !baseUrl.isEmpty()) {
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_SERVER", baseUrl);
                    } else {
                        // When no URL is passed, the returned serverUrl is the value already
                        // stored.
                        baseUrl = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_SERVER");
                    }
                    if (authkey != null && !authkey.isEmpty()) {
                        SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_AUTHTOKEN", Encoder.convertToNewBase(authkey));
                    }
                    if (accName != null && !accName.isEmpty()) {
                        SolutionUtil.getInstance().updateIntegrationParameter("SDP_ACCOUNT_NAME", accName);
                    }
                    // The enabled flag is written after the other parameters it depends on.
                    SolutionUtil.getInstance().updateIntegrationParameter("ONPREM_INTEG", String.valueOf(Boolean.TRUE));
                    result.put("response", "Integration Enabled Successfully");
                    result.put("serverUrl", baseUrl);
                }
            }else {
                result.put("response", "SDPOD Integration already enabled");
            }
            return result;
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception enabling Onprem Integration ", ex);
            // Callers get null rather than an error map on unexpected failures.
            return null;
        }
    }

    @Override
    public HashMap disableOnpremiseIntegration() {
        try {
            HashMap result = new HashMap();
            // SDP_ACCOUNT_NAME, which enable may write, is not among the parameters deleted here.
            SolutionUtil.getInstance().deleteIntegrationParameter("SDP_BUILD_NUMBER");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_APPNAME");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_SERVER");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_AUTHTOKEN");
            SolutionUtil.getInstance().deleteIntegrationParameter("ONPREM_INTEG");
            result.put("response", "Integration Disabled Successfully");
            return result;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception disabling Onprem Integration ", ex);
            return null;
        }
    }

    private void integrationManagedUsersCustomerSync(List<Long> customerIDs, boolean isMapping) {
        logger.log(Level.INFO, "Invoking the Async task integrationManagedUsersCustomerSync() for mapping/unmapping IntegrationManagedAccounts for users.");
        String taskname = "unMappingIntegratedCustomer";
        if (isMapping) {
            taskname = "mappingIntegratedCustomer";
        }
        HashMap taskInfoMap = new HashMap();
        Properties prop = new Properties();
        taskInfoMap.put("taskName", taskname);
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        prop.put("customerIDs", customerIDs);
        // The task reads its mode from a property keyed by its own task name.
        prop.put(taskname, true);
        // The in-progress cache flag is set before scheduling, so it is already visible when the
        // async task starts.
        ApiFactoryProvider.getCacheAccessAPI().putCache("SdpSyncInProgress", "true");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.webclient.sdp.SDPSyncTask", taskInfoMap, prop);
    }
    @Override
    public HashMap configureScanSettings(DCUser dcUser, Map postData) throws DCAPIException {
        HashMap response = new HashMap();
        boolean status = false;
        try {
            if (!SolutionUtil.getInstance().isSDPOnPremIntegratioMode()) {
                throw new DCAPIException(DCAPIErrorCodes.NOT_INTEGRATED, "Integration Not Enabled...", new String[0]);
            }
            if (postData == null) {
                throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Scan Configuration Details can't be empty or null.Please provide correct values", new String[0]);
            }
            Long resourceId = Long.parseLong(postData.get("resourceId").toString());
            int scanStatus = Integer.parseInt(postData.get("status").toString());
            status = new SDPAssetFilesDownloadUtil().updateFullScanNeededForSDPOP(resourceId, scanStatus);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in configureScanSettings Method", ex);
        }
        response.put("status", status);
        return response;
    }

    public Map getRetryConnectionStatus(String appName) {
        Map response = new HashMap();
        try {
            // The return value is ignored. If this call throws, getConnectionDetails is skipped
            // and an empty map is returned.
            SolutionUtil.getInstance().getBuildNumberFromSDP();
            response = ApiFactoryProvider.getIntegrationUtilAPI().getConnectionDetails(appName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred in getCurrentConnectionStatus Method {0}", new Object[]{ex});
        }
        return response;
    }

    @Override
    public Map saveIntegrationSettings(String appName, Map postData, DCUser dcUser) throws DCAPIException {
        Map response = new HashMap();
        // dcUser must be non-null, since it is used before any input validation.
        Long userID = dcUser.getUserID();
        String loginUserName = SYMClientUtil.getUserNameforUserID(userID);
        logger.log(Level.INFO, "{0} Integration Initiated  By User {1}", new Object[] {appName, loginUserName});
        if (postData == null) {
            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Server details can't be empty or null.Please provide correct values", new String[0]);
        }
        if (appName == null) {
            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "AppName can't be empty", new String[0]);
        } else if (!appName.equalsIgnoreCase("AssetExplorer") && !appName.equalsIgnoreCase("ServiceDeskPlus")) {
            throw new DCAPIException(Long.valueOf(110048L), "AppName is Invalid", new String[0]);
        }
        // postData must contain serverProtocol, or this throws outside any catch. Under FIPS mode
        // plain http is refused.
        if (EMSFIPSUtils.isFIPSModeEnabled() && postData.get("serverProtocol").toString().equalsIgnoreCase("http")) {
           throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INVAILD_FIPS_PROTOCOL, "dc.admin.heldesk.invalid_fips_protocol", new String[0]);
        }
        if (SolutionUtil.getInstance().isSDPODIntegrationMode()) {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            // An SDP OnDemand integration blocks this setup only when the license type is "R".
            if (licenseType != null && !licenseType.isEmpty() && (licenseType.equals("R"))) {
               throw new DCAPIException(Response.Status.EXPECTATION_FAILED, Long.valueOf(110049L), "SDPOnDemand Integrated, EC in {0} License."+appName + " Integration cant be proceed", new String[0]);
            }
        }
        response = SolutionUtil.getInstance().configureSettings(postData, appName);
        // Keystore handling runs after configureSettings and is given that call's response map.
        SolutionUtil.getInstance().handleKeyStoreForBundle(postData.get("serverProtocol").toString(), appName,response);
        return response;
    }

    @Override
    public void updateMICSForApp(String app, Hashtable data) {
        // Only ServiceNow, matched case-insensitively, is tracked. Other apps are ignored.
        if (app.equalsIgnoreCase("servicenow")) {
            HashMap<String, String> micsData = new HashMap<>();
            // isEnabled must be present, or unboxing throws before the try. isSGCEnabled is read
            // only when enabled, and exactly one of SGC or SOAP is recorded.
            if ((Boolean) data.get("isEnabled")) {
                micsData.put("ENABLED", "true");
                if ((Boolean) data.get("isSGCEnabled")) {
                    micsData.put("SGC", "true");
                } else {
                    micsData.put("SOAP", "true");
                }
            } else {
                micsData.put("VISITED", "true");
            }
            try {
                ApiFactoryProvider.getMicsCustomFeatureAPI().addTrackingData("SERVICENOW SETTINGS", micsData);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while posting mics data for integration ", e);
            }
        }
    }
}
