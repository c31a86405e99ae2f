package com.me.dc.integration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.UserMappingtoSDP;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationConstants;
import com.me.dc.integration.core.vulnintegration.VulnIntegrationUtil;
import com.me.dc.integration.core.vulnintegration.tenableio.TenableIOUtil;
import com.me.dc.patch.api.v1.model.settings.InternalSettingsResponse;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.zoho.security.api.wrapper.URLWrapper;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data an integration with another product keeps: the product's id (IntegrationDetails), the
 * mapping of this server's customers and remote offices to the customers and offices of the
 * integrated product (IntegratedProductCustomerMapping, IntegratedProductRemoteOfficeMapping), and
 * the proxy the integration reaches the product through.
 */
public class IntegrationDBUtil {

    private static Logger logger = Logger.getLogger(IntegrationDBUtil.class.getName());

    private static final String CUSTOMER_MAPPING = "IntegratedProductCustomerMapping";
    private static final String RO_MAPPING = "IntegratedProductRemoteOfficeMapping";

    private static IntegrationDBUtil integrationDBUtil = null;

    protected IntegrationDBUtil() {
    }

    public static synchronized IntegrationDBUtil getInstance() {
        if (integrationDBUtil == null) {
            integrationDBUtil = new IntegrationDBUtil();
        }
        return integrationDBUtil;
    }

    /**
     * The INTEGRATION_ID of the integration with the given name (IntegrationDetails.NAME, such as
     * "SDP" or "ConnectWise PSA"); null when there is none or the lookup fails.
     */
    public static Long getIntegrationIdOfIntegrationName(String integrationName) {
        try {
            DataObject dataObject = DataAccess.get("IntegrationDetails",
                    new Criteria(Column.getColumn("IntegrationDetails", "NAME"), integrationName, QueryConstants.EQUAL, false));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getFirstRow("IntegrationDetails").get("INTEGRATION_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the integration id of " + integrationName, ex);
        }
        return null;
    }

    /**
     * The customer mapping rows that match every argument given; a null argument does not narrow
     * the match. With no argument given the result is null (every row).
     */
    public static Criteria getCriteriaForProductCustomerMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, Boolean isActive, String integratedCustomerName) {
        Criteria criteria = null;
        criteria = and(criteria, CUSTOMER_MAPPING, "CUSTOMER_ID", customerId);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_CUSTOMER_ID", integratedCustomerId);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_PRODUCT_ID", integratedProductId);
        criteria = and(criteria, CUSTOMER_MAPPING, "IS_ACTIVE", isActive);
        criteria = and(criteria, CUSTOMER_MAPPING, "INTEGRATED_CUSTOMER_NAME", integratedCustomerName);
        return criteria;
    }

    /**
     * The remote office mapping rows that match every argument given; a null argument does not
     * narrow the match.
     */
    public static Criteria getCriteriaForProductROMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, Boolean isActive, String integratedROName) {
        Criteria criteria = null;
        criteria = and(criteria, RO_MAPPING, "BRANCH_OFFICE_ID", branchOfficeId);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_BRANCH_OFFICE_ID", integratedROId);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_PRODUCT_ID", integratedProductId);
        criteria = and(criteria, RO_MAPPING, "IS_ACTIVE", isActive);
        criteria = and(criteria, RO_MAPPING, "INTEGRATED_BRANCH_OFFICE_NAME", integratedROName);
        return criteria;
    }

    private static Criteria and(Criteria criteria, String tableName, String columnName, Object value) {
        if (value == null) {
            return criteria;
        }
        Criteria valueCriteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
        return criteria == null ? valueCriteria : criteria.and(valueCriteria);
    }

    public static DataObject getCustomerProductDataMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, Boolean isActive, String integratedCustomerName) throws Exception {
        return DataAccess.get(CUSTOMER_MAPPING, getCriteriaForProductCustomerMapping(customerId,
                integratedCustomerId, integratedProductId, isActive, integratedCustomerName));
    }

    public static DataObject getROProductDataMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, Boolean isActive, String integratedROName) throws Exception {
        return DataAccess.get(RO_MAPPING, getCriteriaForProductROMapping(branchOfficeId, integratedROId,
                integratedProductId, isActive, integratedROName));
    }

    /**
     * Maps the customer to the integrated product's customer. A mapping the customer already has
     * for the product takes the new integrated customer, name and status.
     */
    public static void addCustomerProductDataMapping(Long customerId, Long integratedCustomerId,
            Long integratedProductId, String integratedCustomerName, Boolean isActive) throws Exception {
        DataObject dataObject = getCustomerProductDataMapping(customerId, null, integratedProductId, null, null);
        Row row = dataObject.getRow(CUSTOMER_MAPPING);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(CUSTOMER_MAPPING);
            row.set("CUSTOMER_ID", customerId);
            row.set("INTEGRATED_PRODUCT_ID", integratedProductId);
        }
        row.set("INTEGRATED_CUSTOMER_ID", integratedCustomerId);
        row.set("INTEGRATED_CUSTOMER_NAME", integratedCustomerName);
        row.set("IS_ACTIVE", isActive);
        if (isNew) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    /**
     * Maps the remote office to the integrated product's office. A mapping the office already has
     * for the product takes the new integrated office, name and status.
     */
    public static void addROProductDataMapping(Long branchOfficeId, Long integratedROId,
            Long integratedProductId, String integratedROName, Boolean isActive) throws Exception {
        DataObject dataObject = getROProductDataMapping(branchOfficeId, null, integratedProductId, null, null);
        Row row = dataObject.getRow(RO_MAPPING);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(RO_MAPPING);
            row.set("BRANCH_OFFICE_ID", branchOfficeId);
            row.set("INTEGRATED_PRODUCT_ID", integratedProductId);
        }
        row.set("INTEGRATED_BRANCH_OFFICE_ID", integratedROId);
        row.set("INTEGRATED_BRANCH_OFFICE_NAME", integratedROName);
        row.set("IS_ACTIVE", isActive);
        if (isNew) {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
    }

    public static void deleteCustomerProductDataMapping(Long[] customerIds, Long integratedProductId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(CUSTOMER_MAPPING, "CUSTOMER_ID"), customerIds, QueryConstants.IN);
        criteria = criteria.and(getCriteriaForProductCustomerMapping(null, null, integratedProductId, null, null));
        DataAccess.delete(criteria);
    }

    /**
     * The integrated product's customer the customer is mapped to; null when it is not mapped.
     */
    public static Long getIntegratedCustomerID(Long customerId, Long integratedProductId) throws Exception {
        Row row = getCustomerProductDataMapping(customerId, null, integratedProductId, null, null).getRow(CUSTOMER_MAPPING);
        return row == null ? null : (Long) row.get("INTEGRATED_CUSTOMER_ID");
    }

    /**
     * The customers mapped to any integrated product.
     */
    public static List<Long> getIntegratedCustomerIDs() throws Exception {
        return getIntegratedCustomerIDs(null);
    }

    /**
     * The customers mapped to the integrated product.
     */
    public static List<Long> getIntegratedCustomerIDs(Long integratedProductId) throws Exception {
        return getColumnValues(getCustomerProductDataMapping(null, null, integratedProductId, null, null), "CUSTOMER_ID");
    }

    /**
     * The integrated product's customers that customers of this server are mapped to.
     */
    public static List<Long> getIntegratedProductCustomerIDs(Long integratedProductId) throws Exception {
        return getColumnValues(getCustomerProductDataMapping(null, null, integratedProductId, null, null), "INTEGRATED_CUSTOMER_ID");
    }

    private static List<Long> getColumnValues(DataObject dataObject, String columnName) throws Exception {
        List<Long> values = new ArrayList<>();
        Iterator rows = dataObject.getRows(CUSTOMER_MAPPING);
        while (rows.hasNext()) {
            Long value = (Long) ((Row) rows.next()).get(columnName);
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The name of the integrated product the customer is mapped to; empty when it is not mapped.
     */
    public static String getIntegratedProductNameOfCustomer(Long customerId) throws Exception {
        String productName = getIntegratedProductDetailsOfCustomer(customerId).get("integrationProductName");
        return productName == null ? "" : productName;
    }

    /**
     * integrationProductName and integrationProductId of the product the customer is mapped to;
     * an empty map when it is not mapped.
     */
    public static Map<String, String> getIntegratedProductDetailsOfCustomer(Long customerId) throws Exception {
        Map<String, String> details = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(CUSTOMER_MAPPING));
        query.addJoin(new Join(CUSTOMER_MAPPING, "IntegrationDetails", new String[]{"INTEGRATED_PRODUCT_ID"},
                new String[]{"INTEGRATION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(CUSTOMER_MAPPING, "*"));
        query.addSelectColumn(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"));
        query.addSelectColumn(Column.getColumn("IntegrationDetails", "NAME"));
        query.setCriteria(getCriteriaForProductCustomerMapping(customerId, null, null, null, null));
        DataObject dataObject = DataAccess.get(query);
        Row productRow = dataObject.getRow("IntegrationDetails");
        if (productRow != null) {
            details.put("integrationProductName", (String) productRow.get("NAME"));
            details.put("integrationProductId", String.valueOf(productRow.get("INTEGRATION_ID")));
        }
        return details;
    }

    /**
     * The server's proxy (the proxy settings), with its user registered for proxy authentication;
     * null when no proxy is set.
     */
    public static Proxy getProxy() throws Exception {
        return toProxy(ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration());
    }

    /**
     * The proxy to reach the URL through, as the proxy script resolves it for the URL.
     */
    public static Proxy getScriptProxy(String url) throws Exception {
        Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        return toProxy(ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(url, proxyDetails));
    }

    private static Proxy toProxy(Properties proxyDetails) {
        if (proxyDetails == null || proxyDetails.getProperty("proxyHost") == null) {
            return null;
        }
        String proxyHost = proxyDetails.getProperty("proxyHost");
        int proxyPort = Integer.parseInt(proxyDetails.getProperty("proxyPort").trim());
        final String proxyUser = proxyDetails.getProperty("proxyUser");
        final String proxyPass = proxyDetails.getProperty("proxyPass");
        if (proxyUser != null) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(proxyUser, proxyPass == null ? new char[0] : proxyPass.toCharArray()) : null;
                }
            });
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    /**
     * Opens the wrapped URL through the proxy resolved for it, or directly when no proxy is set.
     */
    public static HttpURLConnection getConnectionWithProxy(URLWrapper urlWrapper) throws Exception {
        Proxy proxy = getScriptProxy(urlWrapper.getURL());
        return proxy == null ? urlWrapper.openURLConnection() : urlWrapper.openURLConnection(proxy);
    }

    /**
     * Saves the consents the integration settings carry (consentDetails, as the privacy settings
     * take them) for the user; "success" when saved, otherwise the reason.
     */
    public String saveConsents(String consentDetails, String loginUserName, Long userID, Long customerID) {
        try {
            return PrivacySettingsUtil.saveConsentDetails(consentDetails, loginUserName, userID, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while saving the consents " + consentDetails, ex);
            return ex.getMessage() == null ? "failure" : ex.getMessage();
        }
    }

    /**
     * The ServiceNow account stored with the integration (ServiceNowCredentials): IS_ENABLED
     * (Boolean, the ServiceNow parameter IS_SERVICE_NOW_ENABLED is "true"), serviceNowURL and
     * userName (from the stored user:password key). Empty when no account is stored.
     */
    public Properties getServiceNowCredentials() {
        Properties credentials = new Properties();
        try {
            DataObject credentialDO = DataAccess.get("ServiceNowCredentials", (Criteria) null);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("ServiceNowCredentials");
                Object serviceNowURL = credentialRow.get("SERVICE_NOW_URL");
                if (serviceNowURL != null) {
                    credentials.put("serviceNowURL", serviceNowURL.toString());
                }
                Object encodedAuthKey = credentialRow.get("AUTHKEY");
                if (encodedAuthKey != null) {
                    String authKey = new String(Base64.getDecoder().decode(encodedAuthKey.toString()), StandardCharsets.UTF_8);
                    credentials.put("userName", authKey.contains(":") ? authKey.substring(0, authKey.indexOf(':')) : authKey);
                }
                DataObject paramDO = DataAccess.get("ServiceNowParams", new Criteria(Column.getColumn("ServiceNowParams", "PARAM_NAME"), "IS_SERVICE_NOW_ENABLED", QueryConstants.EQUAL, false));
                boolean isEnabled = !paramDO.isEmpty() && "true".equals(paramDO.getFirstRow("ServiceNowParams").get("PARAM_VALUE"));
                credentials.put("IS_ENABLED", isEnabled);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the ServiceNow credentials", ex);
        }
        return credentials;
    }

    /**
     * The Jira account stored with the integration (JiraCredentials): IS_ENABLED (true while one is
     * stored), jiraUrl, jiraAdmin and installationType ("server" or "cloud"). Empty when none is
     * stored.
     */
    public Properties getJiraCredential() {
        Properties credentials = new Properties();
        try {
            DataObject credentialDO = DataAccess.get("JiraCredentials", (Criteria) null);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("JiraCredentials");
                credentials.put("IS_ENABLED", Boolean.TRUE);
                String[][] keys = {{"jiraUrl", "JIRA_URL"}, {"jiraAdmin", "USER_NAME"}, {"installationType", "INSTALLATION_TYPE"}};
                for (String[] key : keys) {
                    Object value = credentialRow.get(key[1]);
                    if (value != null) {
                        credentials.put(key[0], value.toString());
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the Jira credentials", ex);
        }
        return credentials;
    }

    /** The installation type of the stored Jira account ("server" or "cloud"); empty text when none is stored. */
    public String getJiraInstallationType() {
        return getJiraCredential().getProperty("installationType", "");
    }

    /**
     * serverStatus "running" when the stored ServiceNow account answers (the import check with the
     * service graph connector, else a one-record read), otherwise "not running" with the reason as
     * keyStatus. No stored account gives "not running".
     */
    public Hashtable checkServiceNowStatus() {
        Hashtable serverStatus = new Hashtable();
        String status = "not running";
        try {
            if (!getServiceNowCredentials().isEmpty()) {
                ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
                String response;
                if (serviceNowUtil.getIsServiceGraphEnabled()) {
                    response = serviceNowUtil.checkStatus();
                    if (response != null && !response.startsWith("Success")) {
                        response = serviceNowUtil.getErrorMsg(response);
                    }
                } else {
                    response = serviceNowUtil.checkIfUserExists();
                }
                if (response != null && response.startsWith("Success")) {
                    status = "running";
                } else if (response != null) {
                    serverStatus.put("keyStatus", response);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the ServiceNow server", ex);
        }
        serverStatus.put("serverStatus", status);
        return serverStatus;
    }

    /** What the stored ServiceNow account may do ("Success" or "MultipleSuccess" when it can add, change and remove records, else the reason). */
    public String checkServicenowPrivileges(Long customerID, Long loginID) {
        return ServiceNowUtil.getInstance().checkUserPrivileges();
    }

    /**
     * Runs the ServiceNow data sync scheduler while asset data or software usage is posted, and the
     * user mapping scheduler while user mapping is on, as the stored integration parameters say;
     * "success", or "failure" when a scheduler could not be set.
     */
    public String saveSNFeatures(Map appServerdetails, Long customerID, DCUser dcUser) {
        try {
            ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
            SolutionUtil solutionUtil = SolutionUtil.getInstance();
            serviceNowUtil.setSoftwareUsageSchedulerState(solutionUtil.getIntegrationParams("SERVICENOW_ASSET_DATA") || serviceNowUtil.isSoftwareUsageEnabled(), customerID);
            boolean isUserMappingEnabled = solutionUtil.getIntegrationParams("SERVICENOW_USERMAPPING");
            if (isUserMappingEnabled && !ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("UserMappingScheduler")) {
                new UserMappingtoSDP().createuserMappingtoSDPTask();
            } else {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(isUserMappingEnabled ? SchedulerConstants.ENABLE : SchedulerConstants.DISABLE, "UserMappingScheduler");
            }
            return "success";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while saving the ServiceNow features", ex);
            return "failure";
        }
    }

    /**
     * Ends the ServiceNow integration after saving the consents the user gave with it: the sync
     * scheduler, the user mapping, the synced inventory and the stored account are removed.
     * "success", or "failure" when the consents could not be saved (then nothing is removed).
     */
    public String disableServicenow(Long loginID, Long customerID, String consentDetails) {
        if (consentDetails != null && !consentDetails.isEmpty()) {
            String consentStatus = saveConsents(consentDetails, DMUserHandler.getDCUser(loginID), DMUserHandler.getUserID(loginID), customerID);
            if (!"success".equals(consentStatus)) {
                logger.log(Level.SEVERE, "Consents not saved while disabling ServiceNow: {0}", consentStatus);
                return "failure";
            }
        }
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        serviceNowUtil.removeScheduler();
        serviceNowUtil.removeUserMappingDetails();
        serviceNowUtil.removeServicenowInvData();
        serviceNowUtil.removeServiceNowInvComputers();
        serviceNowUtil.removeServiceNowCredentials();
        serviceNowUtil.updateServiceNowParameter("IS_SERVICE_NOW_ENABLED", "false");
        serviceNowUtil.setIsServiceNowEnabled(0);
        return "success";
    }

    /** Ends the Jira integration: the stored Jira accounts are removed and the plugin is marked off; "success" or "failure". */
    public String disableJiraSettings(Long customerID, Long loginID) {
        try {
            DataAccess.delete("JiraCredentials", (Criteria) null);
            SolutionUtil.getInstance().updateIntegrationParameter("Jira_Plugin_Enabled", "false");
            return "success";
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disabling the Jira integration", ex);
            return "failure";
        }
    }

    /** The details of the scanner's vulnerability (plugin) with the given id, as the integrated product shows them. */
    public Hashtable getTenableIOVulnDetails(Long pluginId) {
        return TenableIOUtil.getInstance().getTenableIOVulnerability(pluginId);
    }

    /**
     * Starts a data sync with the integrated scanner in the background, in the name of the owner:
     * status "success" with errorCode 200, or "failure" with errorCode 110058 while a sync is running.
     */
    public Hashtable initiateSync(String owner, Integer integratedProductId) {
        Hashtable response = new Hashtable();
        if ("inprogress".equalsIgnoreCase(SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerSyncStatus"))) {
            response.put("status", "failure");
            response.put("errorCode", VulnIntegrationConstants.THREATSCANNER_INPROGRESS_ERRORCODE);
            return response;
        }
        Properties props = new Properties();
        props.put("integratedProductId", integratedProductId);
        props.put("owner", owner);
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.integration.core.vulnintegration.VulnIntegrationDataSyncHandler", taskInfoMap, props, "vulnIntegrationPool");
        response.put("status", "success");
        response.put("errorCode", 200);
        return response;
    }

    /**
     * Forgets when the scanner's data was last exported, so that the sync started next fetches all
     * of it again, and starts that sync.
     */
    public InternalSettingsResponse initiateVulnIntegrationFullSync(String owner, Integer productId) {
        if ("inprogress".equalsIgnoreCase(SolutionUtil.getInstance().getIntegrationParamsValue("threatScannerSyncStatus"))) {
            return new InternalSettingsResponse("failure", "dc.patch.internal.vuln_sync_in_progress");
        }
        String[][] exportTimeParams = {{}, {"tenableIOLastAssetExportTime", "tenableIOLastVulnExportTime"}, {"tenableSCLastAssetVulnExportTime"},
                {"crowdStrikeLastAssetVulnExportTime"}, {"InsightVMOPLastAssetVulnExportTime"}, {"comparisonTime"}};
        if (productId != null && productId > 0 && productId < exportTimeParams.length) {
            for (String param : exportTimeParams[productId]) {
                SolutionUtil.getInstance().deleteIntegrationParameter(param);
            }
        }
        initiateSync(owner, productId);
        return new InternalSettingsResponse("success", "dc.patch.internal.vuln_full_sync_initiated");
    }

    /**
     * Ends the vulnerability scanner integration: its sync schedule, the stored scanner keys and
     * the assets and vulnerabilities imported from it are removed, the integration is marked off and
     * its sync state is forgotten, so that enabling it again imports everything afresh. status
     * "success" with errorCode 200, or "failure".
     */
    public Hashtable disableVulnIntegration(Long customerID, String owner, Integer integratedProductId) {
        Hashtable response = new Hashtable();
        try {
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(VulnIntegrationConstants.vulnIntegrationSchedulerParam + integratedProductId);
            TenableIOUtil tenableIOUtil = TenableIOUtil.getInstance();
            tenableIOUtil.deleteTenableIoCredentials();
            tenableIOUtil.deleteTenableIoAssets();
            tenableIOUtil.deleteTenableIOVulnToPatchRel();
            tenableIOUtil.deleteTenableIoVulnerabilities();
            SolutionUtil solutionUtil = SolutionUtil.getInstance();
            solutionUtil.updateIntegrationParameter(VulnIntegrationConstants.vulnIntegrationEnabled, "false");
            String[] syncParams = {VulnIntegrationConstants.integratedProductId, VulnIntegrationConstants.assetsExportTenableIOEnabled,
                    VulnIntegrationConstants.threatScannerSyncStatus, VulnIntegrationConstants.tenableIOSyncErrorCode,
                    VulnIntegrationConstants.threatScannerLastSuccessfulSyncTime, VulnIntegrationConstants.tenableIOLastAssetExportTime,
                    VulnIntegrationConstants.tenableIOLastVulnExportTime, VulnIntegrationConstants.tenableIODCResourceExportTime,
                    VulnIntegrationConstants.tenableSCLastAssetVulnExportTime, "crowdStrikeLastAssetVulnExportTime",
                    "InsightVMOPLastAssetVulnExportTime", "comparisonTime"};
            for (String param : syncParams) {
                solutionUtil.deleteIntegrationParameter(param);
            }
            response.put("status", "success");
            response.put("errorCode", 200);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disabling the vulnerability integration " + integratedProductId, ex);
            response.put("status", "failure");
        }
        return response;
    }

    /**
     * Enables the vulnerability scanner integration with the settings given (integratedProductId,
     * authKeys with apiKey and secretKey, threatScannerBaseUrl, assetTransferFromDC and the
     * syncDetails schedule): the keys are stored, the sync is scheduled and, the first time, a sync
     * starts at once. status "success" with errorCode 200, or "failure".
     */
    public Hashtable saveVulnIntegrationSettings(Long customerID, String owner, Hashtable integparams) throws Exception {
        Hashtable response = new Hashtable();
        VulnIntegrationUtil vulnIntegrationUtil = VulnIntegrationUtil.getInstance();
        if (integparams.containsKey(VulnIntegrationConstants.integAuthKeys)) {
            Properties authKeys = vulnIntegrationUtil.getAuthKeys(integparams);
            TenableIOUtil.getInstance().saveTenableIoCredentials(authKeys.getProperty(VulnIntegrationConstants.threatScannerApiKey),
                    authKeys.getProperty(VulnIntegrationConstants.threatScannerSecretKey));
        }
        if (integparams.containsKey(VulnIntegrationConstants.threatScannerBaseUrl)) {
            SolutionUtil.getInstance().updateIntegrationParameter(VulnIntegrationConstants.threatScannerBaseUrl, integparams.get(VulnIntegrationConstants.threatScannerBaseUrl).toString());
        }
        String status = vulnIntegrationUtil.addThreatScannerScheduler(customerID, owner, integparams);
        response.put("status", "success".equals(status) ? "success" : "failure");
        if ("success".equals(status)) {
            response.put("errorCode", 200);
        }
        return response;
    }

    /** Changes when the scanner sync runs (the syncDetails schedule) for the integrated product; status "success" with errorCode 200, or "failure". */
    public Hashtable modifyVulnIntegScheduler(Long customerID, String owner, Hashtable integparams) {
        Hashtable response = new Hashtable();
        try {
            Object productId = integparams.containsKey(VulnIntegrationConstants.integratedProductId)
                    ? integparams.get(VulnIntegrationConstants.integratedProductId)
                    : SolutionUtil.getInstance().getIntegrationParamsValue(VulnIntegrationConstants.integratedProductId);
            VulnIntegrationUtil.getInstance().addScheduler(customerID, VulnIntegrationConstants.vulnIntegrationSchedulerParam + Integer.parseInt(productId.toString()),
                    (HashMap) integparams.get(VulnIntegrationConstants.syncDetailsParam));
            response.put("status", "success");
            response.put("errorCode", 200);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while changing the vulnerability integration schedule", ex);
            response.put("status", "failure");
        }
        return response;
    }

    /**
     * Checks the Jira account given (serverURL, username or userName, password, installationType
     * "server" or "cloud") against the Jira server and returns the HTTP status it answered; on 200
     * the account is stored for the technician (JiraCredentials, the password encrypted).
     */
    public int validateJiraServerDetails(Map appServerdetails, String loginId, Long customerID) throws Exception {
        String serverURL = String.valueOf(appServerdetails.get("serverURL")).trim();
        if (serverURL.endsWith("/")) {
            serverURL = serverURL.substring(0, serverURL.length() - 1);
        }
        String userName = String.valueOf(appServerdetails.containsKey("username") ? appServerdetails.get("username") : appServerdetails.get("userName"));
        String password = String.valueOf(appServerdetails.get("password"));
        int code = getJiraResponseCode(serverURL, userName, password);
        if (code == HttpURLConnection.HTTP_OK) {
            Long login = Long.valueOf(loginId);
            DataObject credentialDO = DataAccess.get("JiraCredentials", new Criteria(Column.getColumn("JiraCredentials", "LOGIN_ID"), login, QueryConstants.EQUAL));
            Row credentialRow = credentialDO.getRow("JiraCredentials");
            boolean isNew = credentialRow == null;
            if (isNew) {
                credentialRow = new Row("JiraCredentials");
                credentialRow.set("LOGIN_ID", login);
            }
            credentialRow.set("JIRA_URL", serverURL);
            credentialRow.set("USER_NAME", userName);
            credentialRow.set("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(password, 9));
            Object installationType = appServerdetails.get("installationType");
            credentialRow.set("INSTALLATION_TYPE", installationType == null ? null : installationType.toString().toLowerCase());
            if (isNew) {
                credentialDO.addRow(credentialRow);
                DataAccess.add(credentialDO);
            } else {
                credentialDO.updateRow(credentialRow);
                DataAccess.update(credentialDO);
            }
        }
        return code;
    }

    /**
     * serverStatus "running" when the stored Jira account is accepted by the Jira server, otherwise
     * "not running" with the HTTP status as keyStatus. No stored account gives "not running".
     */
    public Hashtable checkJiraStatus() {
        Hashtable serverStatus = new Hashtable();
        String status = "not running";
        try {
            DataObject credentialDO = DataAccess.get("JiraCredentials", (Criteria) null);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("JiraCredentials");
                int code = getJiraResponseCode((String) credentialRow.get("JIRA_URL"), (String) credentialRow.get("USER_NAME"),
                        ApiFactoryProvider.getCryptoAPI().decrypt((String) credentialRow.get("PASSWORD"), 9));
                if (code == HttpURLConnection.HTTP_OK) {
                    status = "running";
                } else {
                    serverStatus.put("keyStatus", String.valueOf(code));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the Jira server", ex);
        }
        serverStatus.put("serverStatus", status);
        return serverStatus;
    }

    /** The HTTP status the Jira server answers for the account's own user record (Jira REST API, basic authentication). */
    private int getJiraResponseCode(String serverURL, String userName, String password) throws Exception {
        HttpURLConnection connection = getConnectionWithProxy(new URLWrapper(serverURL + "/rest/api/2/myself"));
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the ServiceNow account given (serviceNowURL, userName, passWord) against the instance
     * (the import check when the service graph connector is on, else a one-record read) and, when it
     * answers, stores it (ServiceNowCredentials), marks the integration on, records whether asset
     * data is posted (dataPosting, as SERVICENOW_ASSET_DATA) and schedules the data sync. status
     * "success", or "failure" with the reason as errorMsg; a failed account is not kept.
     */
    public HashMap saveServiceNWCredCheckConnection(Properties serverProps, Long loginID, Long customerID) throws Exception {
        HashMap response = new HashMap();
        ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
        String serviceNowURL = serverProps.getProperty("serviceNowURL").trim();
        if (serviceNowURL.endsWith("/")) {
            serviceNowURL = serviceNowURL.substring(0, serviceNowURL.length() - 1);
        }
        String encodedAuthKey = serviceNowUtil.getEncodedAuthKey(serverProps.getProperty("userName"), serverProps.getProperty("passWord"));
        serviceNowUtil.setServerDetailsInCache(serviceNowURL, encodedAuthKey);
        String status;
        if (serviceNowUtil.getIsServiceGraphEnabled()) {
            status = serviceNowUtil.checkStatus();
            if (status != null && !status.startsWith("Success")) {
                status = serviceNowUtil.getErrorMsg(status);
            }
        } else {
            status = serviceNowUtil.checkIfUserExists();
        }
        if (status == null || !status.startsWith("Success")) {
            serviceNowUtil.clearServerDetailsFromCache();
            response.put("status", "failure");
            response.put("errorMsg", status == null ? "" : status);
            return response;
        }
        DataAccess.delete("ServiceNowCredentials", (Criteria) null);
        DataObject credentialDO = new com.adventnet.persistence.WritableDataObject();
        Row credentialRow = new Row("ServiceNowCredentials");
        credentialRow.set("SERVICE_NOW_URL", serviceNowURL);
        credentialRow.set("AUTHKEY", encodedAuthKey);
        credentialDO.addRow(credentialRow);
        DataAccess.add(credentialDO);
        serviceNowUtil.updateServiceNowParameter("IS_SERVICE_NOW_ENABLED", "true");
        serviceNowUtil.setIsServiceNowEnabled(1);
        if (serverProps.get("dataPosting") != null) {
            SolutionUtil.getInstance().updateIntegrationParameter("SERVICENOW_ASSET_DATA", String.valueOf(serverProps.get("dataPosting")));
        }
        if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("ServiceNowDataSyncHandler")) {
            serviceNowUtil.addScheduler(customerID);
        }
        logger.log(Level.INFO, "ServiceNow account of {0} saved by login {1}", new Object[]{serviceNowURL, loginID});
        response.put("status", "success");
        return response;
    }

    /** 1 while the Jira add-on is enabled (the integration parameter Jira_Plugin_Enabled is "true"), else 0. */
    public int checkAddOnStatus() {
        return Boolean.parseBoolean(SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled")) ? 1 : 0;
    }

    /**
     * Whether the integrated ServiceDesk Plus build takes the API key of the v3 API (the AUTHTOKEN
     * header): builds after 11111, or from SDP_MSP_V3_COMPATIBLE_BUILD for MSP, as the help desk
     * requests choose; false when the build is not known.
     */
    public boolean checkSDPBuildCompatabilityAPIKey() {
        try {
            long sdpBuild = Long.parseLong(SolutionUtil.getInstance().getSDPBuildNumber().trim());
            if (com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP()) {
                return sdpBuild >= com.adventnet.sym.server.sdp.SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD;
            }
            return sdpBuild > 11111L;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking the ServiceDesk Plus build", ex);
            return false;
        }
    }

    /** The applications whose availability getIntegrationActions reports, by the key it is reported under. */
    private static final String[][] APPLICABLE_MODULES = {{"hasMDMModule", "MDM"}, {"hasDCModule", "DC"}, {"hasOSDModule", "OSD"},
            {"hasBSPModule", "BSP"}, {"hasDCMModule", "DCM"}, {"hasAppCtrlModule", "APPCTRL"}, {"hasBitLockerModule", "BITLOCKER"},
            {"hasNetworkDeviceModule", "NETDEVMGMT"}, {"hasVulnerabilityModule", "VULMGMT"}, {"hasDLPModule", "DLP"}};

    /**
     * The modules an integrated product can act through: each application switched on in this
     * server and, for a login (loginID above 0), allowed by the user's role.
     */
    public HashMap getIntegrationActions(Long loginID) throws Exception {
        HashMap actions = new HashMap();
        Long umRoleID = null;
        if (loginID != null && loginID > 0) {
            DataObject roleDO = DataAccess.get("UsersRoleMapping", new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            umRoleID = roleDO.isEmpty() ? -1L : (Long) roleDO.getFirstValue("UsersRoleMapping", "UM_ROLE_ID");
        }
        com.me.devicemanagement.framework.server.common.DMApplicationHandler applicationHandler = com.me.devicemanagement.framework.server.common.DMApplicationHandler.getInstance();
        com.me.devicemanagement.framework.server.authorization.RoleHandler roleHandler = new com.me.devicemanagement.framework.server.authorization.RoleHandler();
        for (String[] module : APPLICABLE_MODULES) {
            boolean applicable = applicationHandler.getApplicationState(module[1]);
            if (applicable && umRoleID != null) {
                applicable = roleHandler.hasUmRoleApplicationPermission(module[1], umRoleID);
            }
            actions.put(module[0], applicable);
        }
        return actions;
    }

    /**
     * The vulnerability scanner integration's settings, as saveVulnIntegrationSettings takes them:
     * vulnIntegrationEnabled, integratedProductId, threatScannerBaseUrl, assetTransferFromDC and the
     * sync schedule (syncDetails); a setting not stored is left out. The scanner keys are not given.
     */
    public Hashtable getVulnIntegrationSettings() throws Exception {
        Hashtable settings = new Hashtable();
        SolutionUtil solutionUtil = SolutionUtil.getInstance();
        settings.put(VulnIntegrationConstants.vulnIntegrationEnabled, VulnIntegrationUtil.isVulnIntegrationEnabled());
        String[] params = {VulnIntegrationConstants.integratedProductId, VulnIntegrationConstants.threatScannerBaseUrl, VulnIntegrationConstants.assetsExportTenableIOEnabled};
        for (String param : params) {
            String value = solutionUtil.getIntegrationParamsValue(param);
            if (value != null && !value.isEmpty()) {
                settings.put(param, value);
            }
        }
        String productId = (String) settings.get(VulnIntegrationConstants.integratedProductId);
        String schedulerName = VulnIntegrationConstants.vulnIntegrationSchedulerParam + productId;
        if (productId != null && ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
            settings.put(VulnIntegrationConstants.syncDetailsParam, VulnIntegrationUtil.getInstance().getScheduler(schedulerName).toMap());
        }
        return settings;
    }

    /**
     * The state of the scanner data sync: its status, the error code of the last sync, when a sync
     * last succeeded and whether it found new vulnerabilities; for an administrator also the
     * scanner's assets and those this server does not manage. A value not stored is left out.
     */
    public Hashtable getSyncDetails(Boolean isAdmin) {
        Hashtable details = new Hashtable();
        List<String> params = new ArrayList<>(java.util.Arrays.asList(VulnIntegrationConstants.integratedProductId, VulnIntegrationConstants.threatScannerSyncStatus,
                VulnIntegrationConstants.tenableIOSyncErrorCode, VulnIntegrationConstants.threatScannerLastSuccessfulSyncTime, VulnIntegrationConstants.isnewVulnDetected));
        if (Boolean.TRUE.equals(isAdmin)) {
            params.add(VulnIntegrationConstants.TOTAL_ASSETS_COUNT);
            params.add(VulnIntegrationConstants.UNMANAGED_ASSETS_COUNT);
        }
        SolutionUtil solutionUtil = SolutionUtil.getInstance();
        for (String param : params) {
            String value = solutionUtil.getIntegrationParamsValue(param);
            if (value != null && !value.isEmpty()) {
                details.put(param, value);
            }
        }
        return details;
    }

    /** The scanner's assets this server does not manage, as CSV (the scanner's own product is read from its settings). */
    public java.io.ByteArrayOutputStream getUnmanagedAssetCSV(DCUser dcUser, Long customerID, Integer integratedProductId) {
        return TenableIOUtil.getInstance().getUnmappedAssetCSV(dcUser, customerID);
    }

    /** The columns the user list may be sorted by, by the key each user's entry has. */
    private static final String[][] USER_COLUMNS = {{"loginID", "l.LOGIN_ID"}, {"userName", "l.NAME"}, {"domainName", "l.DOMAINNAME"},
            {"email", "c.EMAILID"}, {"roleName", "r.UM_ROLE_NAME"}, {"status", "s.STATUS"}, {"modifiedTime", "e.MODIFIED_TIME"}};

    /**
     * The users with their roles, each as loginID, userName, domainName, email, roleName, status and
     * modifiedTime: the users this server manages (status ACTIVE), or with isHiddenUser those hidden
     * (DISABLED); filtered by name (filterStr, contained, any case), domains, the time they changed
     * from (modifiedTime) and the modules their role reaches (moduleNames); sorted by sortBy (a key
     * of the entry, the name when none) and cut to the range.
     */
    public List getUsersWithRoles(String sortBy, String filterStr, com.adventnet.ds.query.Range range, ArrayList<String> domainNames, Long modifiedTime,
            ArrayList<String> moduleNames, Boolean isHiddenUser) throws Exception {
        StringBuilder sql = new StringBuilder("SELECT l.LOGIN_ID, l.NAME, l.DOMAINNAME, c.EMAILID, r.UM_ROLE_NAME, s.STATUS, e.MODIFIED_TIME FROM AaaLogin l"
                + " INNER JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID"
                + " LEFT JOIN UsersRoleMapping urm ON urm.LOGIN_ID = l.LOGIN_ID LEFT JOIN UMRole r ON r.UM_ROLE_ID = urm.UM_ROLE_ID"
                + " LEFT JOIN AaaLoginExtn e ON e.LOGIN_ID = l.LOGIN_ID"
                + " LEFT JOIN (SELECT uci.USER_ID, MIN(ci.EMAILID) AS EMAILID FROM AaaUserContactInfo uci INNER JOIN AaaContactInfo ci ON ci.CONTACTINFO_ID = uci.CONTACTINFO_ID GROUP BY uci.USER_ID) c ON c.USER_ID = l.USER_ID"
                + " WHERE UPPER(s.STATUS) = ?");
        List<Object> values = new ArrayList<>();
        values.add(Boolean.TRUE.equals(isHiddenUser) ? "DISABLED" : "ACTIVE");
        if (filterStr != null && !filterStr.isEmpty()) {
            sql.append(" AND UPPER(l.NAME) LIKE ?");
            values.add("%" + filterStr.toUpperCase() + "%");
        }
        if (domainNames != null && !domainNames.isEmpty()) {
            sql.append(" AND l.DOMAINNAME IN (").append(String.join(",", java.util.Collections.nCopies(domainNames.size(), "?"))).append(")");
            values.addAll(domainNames);
        }
        if (modifiedTime != null) {
            sql.append(" AND e.MODIFIED_TIME >= ?");
            values.add(modifiedTime);
        }
        if (moduleNames != null && !moduleNames.isEmpty()) {
            sql.append(" AND urm.UM_ROLE_ID IN (SELECT rel.UM_ROLE_ID FROM UMRoleModuleRelation rel INNER JOIN UMModule m ON m.UM_MODULE_ID = rel.UM_MODULE_ID"
                    + " INNER JOIN DCUserModule d ON d.MODULE_ID = m.DC_MODULE_ID WHERE d.MODULE_NAME IN (")
                    .append(String.join(",", java.util.Collections.nCopies(moduleNames.size(), "?"))).append("))");
            values.addAll(moduleNames);
        }
        String orderBy = "l.NAME";
        for (String[] column : USER_COLUMNS) {
            if (column[0].equalsIgnoreCase(sortBy)) {
                orderBy = column[1];
            }
        }
        sql.append(" ORDER BY ").append(orderBy).append(", l.LOGIN_ID");
        List users = new ArrayList();
        try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            try (java.sql.ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    HashMap user = new HashMap();
                    for (int i = 0; i < USER_COLUMNS.length; i++) {
                        user.put(USER_COLUMNS[i][0], resultSet.getObject(i + 1));
                    }
                    users.add(user);
                }
            }
        }
        if (range == null) {
            return users;
        }
        int from = Math.min(Math.max(range.getStartIndex() - 1, 0), users.size());
        int to = range.getNumberOfObjects() > 0 ? Math.min(from + range.getNumberOfObjects(), users.size()) : users.size();
        return new ArrayList(users.subList(from, to));
    }
}
