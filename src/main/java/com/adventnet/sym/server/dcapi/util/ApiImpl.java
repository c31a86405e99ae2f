/*
 * Implements the hooks the REST API framework calls around each request. These cover building the
 * caller's auth model from an API key, checking license edition and validity, and checking whether
 * the logged-in technician or customer may act on the given roles and resources. They also record
 * usage statistics and write a fixed-width access log line. Role lookups go through a shared cache
 * keyed by login ID, filled from the account's authorized roles on first use. Integration-specific
 * paths pick servlet URLs by the linked SDP or AE build number and post this server's status back
 * to it over HTTP.
 */
package com.adventnet.sym.server.dcapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.util.SyMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.devicemanagement.framework.server.apikeymgmt.APIKeyMgmtUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.RestAPIOptionals;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.FrameworkStatusCodes;
import com.me.devicemanagement.framework.webclient.api.util.DMApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the DMApi contract on top of RestAPIOptionals. Apart from the role cache, it keeps no
 * per-instance state, so each call stands on its own.
 */
public class ApiImpl extends RestAPIOptionals implements DMApi {

    /**
     * Diagnostic logger for this class; API access lines go to a separate named logger from
     * getAPIAccessLogger.
     */
    private static Logger logger = Logger.getLogger(ApiImpl.class.getName());

    @Override
    public AuthUserDOModel getAPIKeyDO(HttpServletRequest servletRequest) throws Exception {
        AuthUserDOModel authUserDOModel = null;
        try{
        String fromsdp = servletRequest.getParameter("fromSDP");
        String apiKey = null;
        // With fromSDP=true the key may come from the apiKey parameter, and the Authorization
        // header is used only when that parameter is missing or empty.
        if(!(fromsdp==null) && fromsdp.equalsIgnoreCase("true")){
            apiKey = servletRequest.getParameter("apiKey");
            if(apiKey==null||apiKey.isEmpty()){
                apiKey = servletRequest.getHeader("Authorization");
            }
            authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(apiKey,servletRequest);
            ObjectMapper objectMapper = new ObjectMapper();
            // The framework model is round-tripped through JSON with Jackson so the validator
            // chosen by the true flag can rebuild it as its own model type.
            authUserDOModel=  ApiFactoryProvider.getApiKeyValidations(true).convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));
        } else {
        // Without the fromSDP flag only the Authorization header is read, and the validator is
        // fetched with false.
        apiKey = servletRequest.getHeader("Authorization");
        authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(apiKey,servletRequest);
        ObjectMapper objectMapper = new ObjectMapper();
        authUserDOModel=  ApiFactoryProvider.getApiKeyValidations(false).convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));
            }
        }
        catch(AKMException e){
            return null;
        }
        return authUserDOModel;
    }

    @Override
    public String urltoValidateSDPticket() throws Exception {
        String servletStr = "";
        String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
        Long buildno = null;
        // A build number that is null or not numeric leaves buildno null, which rules out the v3
        // path unless AE integration mode is on.
        try {
            buildno = Long.parseLong(sdpBuildNumber);
            logger.log(Level.INFO, "build number for SDP", sdpBuildNumber);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting sdp build no");
        }
        boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
        boolean isAEEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        // MSP setups accept a lower threshold, inclusive. For example, build 13000 picks the v3
        // path only for MSP, while 13002 picks it for both.
        if ((bServiceDeskEnabled && buildno != null && (buildno > 13001 || (CustomerInfoUtil.getInstance().isMSP() && buildno >= 13000))) || (isAEEnabled)) {
            servletStr = "api/v3/DCIntegrationServlet";
        } else {
            servletStr = "servlets/DCPluginServlet";
        }
        return servletStr;
    }

    @Override
    public boolean isResourcesManagedByTech(Long loginID, List resourceIDList) {
        boolean isManaged = false;
        // The customer filter is lifted so the ownership check can see computers across all
        // customers, and it is reset to false after the loop.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        for (Object o : resourceIDList) {
            Long resId = (Long) o;
            isManaged = DCCoreUserHandler.isUserManagingComputer(loginID, resId);
            if (!isManaged) {
                break;
            }
        }
        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        return isManaged;
    }
    
    @Override
    public boolean isInvalidEdition(List denyEditionList) {
        String productType = LicenseProvider.getInstance().getProductType();
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        for (Object o : denyEditionList) {
            String editionname = String.valueOf(o);
            switch(editionname) {
                case "Free":
                    if(FreeEditionHandler.getInstance().isFreeEdition()) {
                        return true;
                    }
                    break;
                case "UEM":
                    if(InvUtil.isUEMEdition())
                    {
                       return true;
                    }
                    break;
                case "Professional":
                    if(LicenseProvider.getInstance().isProfessionalEdition())
                    {
                        return true;
                    }
                    break;
                // A license type of "T" counts as trial regardless of product type.
                case "Trial":
                    if(licenseType.equalsIgnoreCase("T"))
                    {
                        return true;
                    }
                    break;
                case "Enterprise":
                    // Enterprise matches only paid licenses, so the same product type under a "T"
                    // or "F" license does not trigger this case.
                    if(!licenseType.equalsIgnoreCase("T") && !licenseType.equalsIgnoreCase("F") && productType.equalsIgnoreCase("Enterprise"))
                    {
                        return true;
                    }break;
            }
        }
        return false;
    }

    
    @Override
    public boolean isResourcesManagedByCustomer(String customerID, List resourceIDList) throws Exception {
         try{
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
         SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            // customerID is parsed with Long.valueOf, so a non-numeric value throws, lands in the
            // catch, and returns false.
            Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Long.valueOf(customerID), 0);
            Criteria resourceListcrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIDList.toArray(new Long[resourceIDList.size()]), 8);
            selectQuery.setCriteria(customerCrit.and(resourceListcrit));
            // The list length is taken before the query so the row count can be compared with it.
            // For example, 3 IDs with only 2 matching rows gives false.
            int listLength = resourceIDList.size();
            DataObject resDO = DataAccess.get(selectQuery);
            // The filter flag is reset right after the fetch, and the catch resets it again if
            // anything before this point throws.
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            if (resDO == null || resDO.isEmpty() || resDO.size("ManagedComputer") != listLength) {
                return false;
            }
            return true;
        } catch (Exception ex) {
           logger.log(Level.WARNING,"Exception occured while checking the resource is managed by customer or not :",ex);
           CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            return false;
        }
    }
    @Override
    public int preInvoker(HashMap parameterList, JSONObject apiDetails) {
        // String.valueOf turns a missing User-Agent into the text "null", which matches none of
        // the names checked below.
        String userAgent = String.valueOf(parameterList.get("User-Agent"));
        String integParam = "";
        try {
            if (apiDetails.has("integrationName")) {
                integParam = (String) apiDetails.get("integrationName");
            }
            String className = "com.adventnet.sym.server.medc.METrackerCommonAPIImpl";
            // Mobile app user agents take precedence. Third-party helpdesk user agents or
            // integration names select the third-party tracker, and everything else uses the
            // common tracker.
            if (userAgent != null && ((userAgent.equalsIgnoreCase("DCMobileAppAndroid")) || (userAgent.equalsIgnoreCase("DCMobileAppiOS")))) {
                className = "com.adventnet.sym.server.medc.MEDCTrackerMobileAppImpl";
            } else if ((userAgent != null && (userAgent.equalsIgnoreCase("Freshservice") || userAgent.equalsIgnoreCase("ServiceNow") || userAgent.equalsIgnoreCase("DCSpiceworks")))
                    || (integParam != null && (integParam.equalsIgnoreCase("Zendesk") || integParam.equalsIgnoreCase("Jira") || integParam.equalsIgnoreCase("JiraCloud") || integParam.equalsIgnoreCase("DCSpiceworks") || integParam.equalsIgnoreCase("Spiceworks") || integParam.equalsIgnoreCase("ServiceDeskPlus")))) {
                className = "com.adventnet.sym.server.medc.METrackerThirdPartyIntegImpl";
            }

            String moduleName = (String) parameterList.get("module");
            String metrackParamName = null;
            String secondParamValue = null;
            // The tracked name is module plus operationName, or plus requestUri when there is no
            // operation. For example, module "patch" with operationName "installpatch" gives
            // "patch.installpatch".
            if (apiDetails.has("operationName")) {
                secondParamValue = (String) apiDetails.get("operationName");
            } else {
                secondParamValue = (String) apiDetails.get("requestUri");
            }
            metrackParamName = moduleName + '.' + secondParamValue;
            // A request without a module in its parameters gets the no-content code and is neither
            // tracked nor logged.
            if (metrackParamName != null && moduleName != null && metrackParamName != null) {
                Properties meTrackProps = new Properties();
                meTrackProps.put("meTrackClassName", className);
                meTrackProps.put("meTrackParamName", metrackParamName);
                meTrackProps.put("integrationName", integParam);
                meTrackProps.put("userAgent", userAgent);
                // For software deployment configs, only the first package's operation_type is
                // recorded, along with the modify flag.
                if (metrackParamName.equalsIgnoreCase("swdeployment.addConfig")) {
                    String toModify = (String) parameterList.get("modify");
                    JSONArray packageArray = (JSONArray) parameterList.get("packages");
                    JSONObject packageDetails = (JSONObject) packageArray.get(0);
                    String operationType = packageDetails.get("operation_type").toString();
                    meTrackProps.put("toModify", toModify);
                    meTrackProps.put("operationType", operationType);
                }
                // Patch install and uninstall record modify, defaulting to "false" when absent,
                // together with the operation parameter.
                if(metrackParamName.equalsIgnoreCase("patch.installpatch")|| metrackParamName.equalsIgnoreCase("patch.uninstallpatch")){
                    if (parameterList.containsKey("modify")) {
                        String toModify = String.valueOf(parameterList.get("modify"));
                        meTrackProps.put("toModify", toModify);
                    } else {
                        meTrackProps.put("toModify", "false");
                    }
                        String operationType = (String) parameterList.get("operation");
                        meTrackProps.put("operationType", operationType);    
                }
                METrackParamManager.incrementMETrackParams(meTrackProps);
                String requestMethod = apiDetails.get("request_method").toString();
                String userName = (String) parameterList.get("username");
                logAPIAccess(metrackParamName, integParam, userAgent, requestMethod, userName);
                return FrameworkStatusCodes.SUCCESS_RESPONSE_CODE;
            } else {
                return FrameworkStatusCodes.NO_CONTENT_RESPONSE_CODE;
            }
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "Excepting occured in classifying and adding METracking from API ", ex);
            return FrameworkStatusCodes.NO_CONTENT_RESPONSE_CODE;
        }
    }

    /**
     * Builds one pipe-separated line with the API name, method, user and a source column, padded
     * into fixed-width columns, and logs it. Failures are logged at INFO and swallowed, so access
     * logging never fails the request.
     */
    private void logAPIAccess(String metrackParamName, String integParam, String userAgent, String requestMethod, String userName) {
        try {
            Logger accessLogger = getAPIAccessLogger();
            int apiNameLen = 22;
            int apiMethodLen = 10;
            int apiUserLen = 20;
            int headerParamLen = 30;
            int gapLen = 10;
            String apiHeaderParam = "General";
            String printStr = metrackParamName + "|||";
            // The pad count is the column width minus the value length plus the gap. For example,
            // an 18-character name gives 22 - 18 + 10 = 14.
            printStr = SyMUtil.fillgaps(printStr, apiNameLen - metrackParamName.length() + gapLen);
            printStr = printStr + requestMethod + "|||";
            printStr = SyMUtil.fillgaps(printStr, apiMethodLen - requestMethod.length() + gapLen);
            printStr = printStr + userName + "|||";
            printStr = SyMUtil.fillgaps(printStr, apiUserLen - userName.length() + gapLen);

            // This source list is separate from the tracker classification in preInvoker. Values
            // not listed in either branch fall back to "General".
            if (userAgent != null && ((userAgent.equalsIgnoreCase("DCMobileAppAndroid")) || (userAgent.equalsIgnoreCase("DCMobileAppiOS")) || userAgent.equalsIgnoreCase("ServiceNow") || userAgent.equalsIgnoreCase("DCSpiceworks"))) {
                apiHeaderParam = userAgent;
            } else if (integParam != null && (integParam.equalsIgnoreCase("Freshservice") || integParam.equalsIgnoreCase("Zendesk") || integParam.equalsIgnoreCase("Jira") || integParam.equalsIgnoreCase("DCSpiceworks") || integParam.equalsIgnoreCase("Spiceworks") || integParam.equalsIgnoreCase("ServiceDeskPlus"))) {
                apiHeaderParam = integParam;
            }

            printStr = printStr + apiHeaderParam + "|||";
            printStr = SyMUtil.fillgaps(printStr, headerParamLen - apiHeaderParam.length() + gapLen);
            accessLogger.log(Level.INFO, printStr);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while generating API Access Log :" + e);
        }
    }

    /**
     * Called for every access line: it registers the file handling with the two header lines
     * through SyMUtil, then returns the named logger that writes there.
     */
    private Logger getAPIAccessLogger() {
        String LOGGER_LINE1 = "     API_NAME                       METHOD                           USER                          USER-AGENT ";
        String LOGGER_LINE2 = "----------------------         ----------------             --------------------          ------------------------------";
        SyMUtil.dataPopulationFileHandling("dcapiaccesslog0.txt", LOGGER_LINE1, LOGGER_LINE2, "DCAPIAccessLogger");
        return Logger.getLogger("DCAPIAccessLogger");
    }

    @Override
    public boolean getRolesAndCheckAuthorization(Long loginId, String roleNames, String apiVersion) throws Exception {
        // A version string that is not numeric throws NumberFormatException out of this method.
        float requestAPIVersion = Float.parseFloat(apiVersion);
        if (requestAPIVersion < 1.2) {
            return true;
        }

        if (roleNames == null) {
            return true;
        }
        // Only the whole string is trimmed, not each role. For example, "A,B" against a user
        // holding {B, C} keeps B and returns true.
        String[] roles = roleNames.trim().split(",");
        Map<String, Long> authorizedRoleMap = getRoleListForUser(loginId);
        List userRoleList = new ArrayList(authorizedRoleMap.keySet());
        userRoleList.retainAll(Arrays.asList(roles));

        if (userRoleList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the role-name-to-ID map for a login, reading it from the shared API_USER_ROLE_CACHE
     * map keyed by login ID when present.
     */
    public Map getRoleListForUser(Long loginId) throws Exception {
        Map<Long, Object> roleListForLoginId = new TreeMap<Long, Object>();
        Map<String, Long> authorizedRoleMap = new TreeMap<String, Long>();
        String cacheName = "API_USER_ROLE_CACHE";
        boolean isDataAvailableInCache = false;
        if (ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2) != null) {
            // When the cache exists, the cached map itself is used, so a new entry added below is
            // put into that same map before it is stored again.
            roleListForLoginId = (Map) ApiFactory.getCacheAccessAPI().getCache(cacheName);
            if (roleListForLoginId.containsKey(loginId)) {
                isDataAvailableInCache = true;
                authorizedRoleMap = (Map) roleListForLoginId.get(loginId);
            }
        }
        if (!isDataAvailableInCache) {
            authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(getAccountIdForLoginId(loginId));
            // In demo mode the write and admin roles are stripped before caching, so later cache
            // hits already return the filtered map.
            if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                authorizedRoleMap = filterReadRolesForUser(authorizedRoleMap);
            }
            roleListForLoginId.put(loginId, authorizedRoleMap);
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, roleListForLoginId);
        }

        return authorizedRoleMap;
    }

    /**
     * Looks up the account for a login through the login-account query. It returns null when no
     * row matches or a DataAccessException is logged.
     */
    public Long getAccountIdForLoginId(Long loginId) {
        Long accountId = null;
        try {
            SelectQuery selectQuery = DCCoreUserHandler.getLoginAccountQuery();
            Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, 0);

            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            Row accountRow = null;

            if (!dataObject.isEmpty()) {
                // Only the first AaaAccount row is read if the object holds more than one.
                accountRow = dataObject.getRow("AaaAccount");
                accountId = (Long) accountRow.get("ACCOUNT_ID");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while getting account ID for login ID", ex);
        }

        return accountId;
    }

    /**
     * Removes every role whose name ends in "Write" or "Admin" from the given map and returns that
     * same map. For example, {X_Read, X_Write} becomes {X_Read}.
     */
    private Map<String, Long> filterReadRolesForUser(Map<String, Long> authorizedRoleMap) {
        // Keys are collected first and removed after the loop so the entry iterator is not
        // disturbed during iteration.
        List rolesToRemove = new ArrayList();
        Iterator<Map.Entry<String, Long>> it = authorizedRoleMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getKey().endsWith("Write") || entry.getKey().endsWith("Admin")) {
                rolesToRemove.add(entry.getKey());
            }
        }
        authorizedRoleMap.keySet().removeAll(rolesToRemove);
        return authorizedRoleMap;
    }

    /**
     * Posts this server's status to the linked SDP or AE server. Any failure is logged and
     * swallowed, so callers get no signal of success.
     */
    public void postDCStatustoSDP(int error_code, String message, String remarks) {
        String line = null;
        try {
            boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            String baseURL = "";
            String authenticationKey = "";
            if (bServiceDeskEnabled) {
                String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                Long buildno = null;
                // A missing SDP build number selects the older MEProductStatus endpoint.
                if (sdpBuildNumber != null) {
                    buildno = Long.parseLong(sdpBuildNumber);
                }
                // Newer builds take the status and message in the query string, URL-encoded as
                // UTF-8; remarks are sent only in the older JSON body.
                if ((sdpBuildNumber != null && buildno > 12003)) {
                    baseURL = "/api/v3/DCIntegrationServlet?operation=post_service_status" + "&status_code=" + error_code + "&message=" + URLEncoder.encode(message, "UTF-8");
                } else {
                    baseURL = "/MEProductStatus";
                }
                authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
            } else if (bAssetExplorerEnabled) {
                // For AE the build number is fetched through SdpRequestImpl, and a null result
                // also selects the older endpoint.
                Long buildno = SdpRequestImpl.getInstance().getAndUpdateBuildNumberFromAE();
                if (buildno != null && buildno > 6971) {
                    baseURL = "/api/v3/DCIntegrationServlet?operation=post_service_status" + "&status_code=" + error_code + "&message=" + URLEncoder.encode(message, "UTF-8");
                } else {
                    baseURL = "/MEProductStatus";
                }
                authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
            }
            logger.log(Level.INFO, "---------------------URL to post productstatus------------------" + baseURL);
            JSONObject dcServiceResponse = new JSONObject();
            // The JSON payload is built only for the older endpoint, and only that endpoint has a
            // body written below.
            if(baseURL.contains("/MEProductStatus")){
                dcServiceResponse.put("product_name", "DESKTOPCENTRAL");
                dcServiceResponse.put("action", "post_service_status");
                JSONObject response = new JSONObject();
                response.put("status_code", error_code);
                response.put("message", message);
                response.put("remarks", remarks);
                dcServiceResponse.put("value", response);
            }
            URLConnection conn = SDPNotificationUtil.getInstance().createSDPURLConnection(baseURL, "application/json", true, true, true);
            if (authenticationKey != null) {
                // The stored key goes through Encoder.convertFromBase before being sent as the
                // AUTHTOKEN header.
                conn.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(authenticationKey));
            }
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            BufferedReader rd = null;
            try {
            if(baseURL.contains("/MEProductStatus")){
                osw.write(dcServiceResponse.toString());
                osw.flush();
            }
            // Reading the input stream is what completes the request; the whole response is joined
            // into one line for the log.
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer strbuff = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                strbuff.append(line);
            }
            logger.log(Level.INFO, "---------------------Response from sdp/ae-----------------" + strbuff);
            } finally {
                // The writer is closed first, and the nested finally still closes the reader if
                // closing the writer throws.
                try {
                    osw.close();
                } finally {
                    if (rd != null) {
                        rd.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending the Desktop Central service status to SDP");
        }
    }

    @Override
    public boolean checkProductValidity(String apiVersion) {
        float requestAPIVersion = Float.parseFloat(apiVersion);
        if (requestAPIVersion < 1.2) {
            return true;
        }
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        // A free license fails only when LicenseProvider says the free edition must be forwarded.
        if (licenseType != null && licenseType.equalsIgnoreCase("F")) {
            if ((LicenseProvider.getInstance().isFreeEditionForwardRequired())) {
                return false;
            }
        } else {
            String expiryDate = LicenseProvider.getInstance().getProductExpiryDate();
            // Expiry is checked only when an expiry message is required and the expiry date is not
            // "never".
            if (LicenseProvider.getInstance().isLicenseExpiryMsgRequired() && !"never".equals(expiryDate)) {
                long noOfDays = LicenseProvider.getInstance().getEvaluationDays(); //If license has expired noOfDays is negative.   
                if ((licenseType != null && licenseType.equals("T"))) {
                    if (noOfDays < 0) {
                        return false;
                    }
                } else {
                    // Non-trial licenses compare the parsed expiry date with the current time, so
                    // an expiry date earlier than now fails.
                    long expDate = DateTimeUtil.convertDateToLong(expiryDate, " ");
                    Calendar cal = Calendar.getInstance();
                    Date today = new Date();
                    cal.setTime(today);
                    cal.add(Calendar.DATE, 0);
                    long thisDay = cal.getTime().getTime();
                    if (expDate < thisDay) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void handlePostLogin(JSONObject authenticateSummary, String userAgent, String integrationName, String userName) {

    }

    @Override
    public void mobileAppLoginEntry(JSONObject authenticateSummary, String userAgent) {
    }
    @Override
    public boolean isHiddenUser(long loginId) {
        boolean isIntegrationManagedUser = false;
        long sdpUserStatus = -1;
        try{
            if(!SolutionUtil.getInstance().isInvIntegrationMode()){
                return isIntegrationManagedUser;
            }
            boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean assetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            // Service desk mode is checked before AE mode, so the HelpDesk settings win if both
            // are on.
            if(serviceDeskEnabled){
                sdpUserStatus = SolutionUtil.getInstance().getSDPUserStatus(loginId,"HelpDesk");
            }else if(assetExplorerEnabled){
                sdpUserStatus =  SolutionUtil.getInstance().getSDPUserStatus(loginId,"AssetExplorer");
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while Checking  Hidden User ",e);
        }
        if(sdpUserStatus == 1){
            isIntegrationManagedUser = true;
        }
        return isIntegrationManagedUser;
    }

    @Override
    public boolean isBundledIntegration() {
        return SolutionUtil.getInstance().isBundledIntegration();
    }
}
