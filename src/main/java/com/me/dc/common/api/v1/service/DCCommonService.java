/*
 * Serves the common web API with product metadata, per-user interface flags and support contact
 * details. fetchProductMeta builds one map from product URL properties, license state, stored
 * server and user parameters, and factory-supplied APIs, and a few private helpers decide
 * individual entries. Several lookups in it catch their own exceptions, log them and store an
 * empty string, so one failure does not stop the rest of the map. The per-user flags
 * (getting-started cards, left tree, rebrand message) are read and written as string user
 * parameters keyed by user ID. Reads fall back to a default on error, while writes turn errors
 * into a DCAPIException with INTERNAL_ERROR. The class keeps no state apart from its logger, so
 * callers need no set call order.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.FeatureTrackingAPI;
import com.me.dc.server.general.DynamicSettingsProvider;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseDiffChecker;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.zohoone.DCCloudZohoOneAPI;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.ems.framework.common.api.utils.AdminCommonUtil;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.simple.JSONObject;

public class DCCommonService {
    private static final Logger logger = Logger.getLogger(DCCommonService.class.getName());
    /**
     * Some entries depend on order: trackingCode and did must already be in the map when
     * editionComparisonMatrix and extendEvaluation are built, because those URLs read them back
     * with productMeta.get. A later put with the same key replaces an earlier value.
     */
    public Map<String, Object> fetchProductMeta() {
        Map<String, Object> productMeta = new HashMap<>();
        String productCode = ProductUrlLoader.getInstance().getValue("productcode");
        productMeta.put("productCode", productCode);
        productMeta.put("productEdition", LicenseProvider.getInstance().getProductCategoryString());
        productMeta.put("productTitle", ProductUrlLoader.getInstance().getValue("productname"));
        productMeta.put("webURL", ProductUrlLoader.getInstance().getValue("prodUrl"));
        productMeta.put("supportMail", I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")));
        productMeta.put("trackingCode", ProductUrlLoader.getInstance().getValue("trackingcode"));
        productMeta.put("isOEMMigrationEnabled", SyMUtil.isOEMMigratedBuild());
        productMeta.put("companyName", SyMUtil.getCopyrightProps().getProperty("company_name", "Example Corp"));
        try {
            // If the cache read throws, did is set to "" so the key always exists. The matrix URL
            // built below then ends in "&did=" with no value.
            productMeta.put("did", ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING", 2));
        }
        catch (Exception e) {
           productMeta.put("did", ""); 
           logger.log(Level.SEVERE,"Exception in fetchProductMeta",e);
        }
        productMeta.put("trackigQuickLink", ProductUrlLoader.getInstance().getValue("tracking-quicklinks"));
        productMeta.put("isDemoMode", DCApiFactoryProvider.getDemoUtilAPI().isDemoMode());
        try
        {
            // True only when the license type is "F" and the provider also says a free edition
            // forward is needed. If either call throws, the value is "" rather than a Boolean, so
            // clients may see either type.
            productMeta.put("isLicenseExpired", (DCLicenseHandler.getInstance().getLicenseType().equals("F") && LicenseProvider.getInstance().isFreeEditionForwardRequired()));
        }
        catch (Exception e) {
           productMeta.put("isLicenseExpired", ""); 
           logger.log(Level.SEVERE,"Exception in fetchProductMeta",e);
        }
        try
        {
            productMeta.put("licenseType", DCLicenseHandler.getInstance().getLicenseType()); 
        }
        catch (Exception e) {
           productMeta.put("licenseType", ""); 
           logger.log(Level.SEVERE,"Exception in fetchProductMeta",e);
        }
        try
        {
            productMeta.put("addonsEnabled", LicenseDiffChecker.getEnabledModulesForCurrentLicense());
        }
        catch (Exception e) {
           productMeta.put("addonsEnabled", ""); 
           logger.log(Level.SEVERE,"Exception in fetchProductMeta",e);
        }
        productMeta.put("dbName", DBUtil.getActiveDBName()); 
        productMeta.put("isLiveChatEnabled", isLiveChatEnabled()); 
        productMeta.put("productDisplayName", ProductUrlLoader.getInstance().getValue("displayname"));
        productMeta.put("buildNumber", ProductUrlLoader.getInstance().getValue("buildnumber"));
        productMeta.put("isDefaultCredActive", DCApiFactoryProvider.getUserAccountManagementAPI().isDefaultCredActive());
        // Built as base + "?" + trackingCode + "&did=" + did. For example, base "u", trackingCode
        // "t=1" and did "abc" give "u?t=1&did=abc". Any null piece is joined as the text "null".
        productMeta.put("editionComparisonMatrix",ProductUrlLoader.getInstance().getValue("edition_comparison_matrix") + "?" +productMeta.get("trackingCode")+"&did="+productMeta.get("did"));
        productMeta.put("extendEvaluation",ProductUrlLoader.getInstance().getValue("extend_evaluation") + "?"+productMeta.get("trackingCode"));
        productMeta.put("securityRecommendations", ProductUrlLoader.getInstance().getValue("security_recommendations"));
        productMeta.put("rebrandData", RebrandDAOUtil.rebrandMetaDetails());
        productMeta.put("dcURL", ProductUrlLoader.getInstance().getValue("dcUrl"));
        productMeta.put("mdmURL", ProductUrlLoader.getInstance().getValue("mdmUrl"));
        // The util access API gets the map itself and may add entries to it. Keys put after this
        // call, such as mdmServiceURL, win over anything it sets under the same name.
        ApiFactoryProvider.getUtilAccessAPI().addAdditionalProductMetaProps(productMeta);
        productMeta.put("mdmServiceURL", DCApiFactoryProvider.getMDMIntegrationAPI().getMDMServiceURL());
        productMeta.put("isLiveChatEnabled", isLiveChatEnabled());
        String isMETrackConsentGranted = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS"); 
        // Demo mode always forces false. Otherwise an unset ME_TRACK_SETTINGS counts as granted,
        // and a set value is parsed. For example, null gives TRUE, "true" gives true, and "yes"
        // gives false.
        productMeta.put("isMETrackConsentGranted", DCApiFactoryProvider.getDemoUtilAPI().isDemoMode() ? Boolean.FALSE :  isMETrackConsentGranted != null ? Boolean.parseBoolean(isMETrackConsentGranted) : Boolean.TRUE);
        // Kept in a local because the same value also decides below whether probeName is added.
        Boolean isProbeServer = SyMUtil.isProbeInstance();
        productMeta.put("isProbe", isProbeServer);
        productMeta.put("isSummaryServer",SyMUtil.isSummaryInstance());

        if (isAWS()) {
            fetchAWSDetails(productMeta);
        }

        // company_url is replaced by its I18N message before the Properties are copied into a
        // HashMap, so the response map carries the translated URL.
        Properties copyrightsProps= SyMUtil.getCopyrightProps();
        copyrightsProps.setProperty("company_url",I18N.getMsg(copyrightsProps.getProperty("company_url")));
        copyrightsProps.setProperty("company_name",copyrightsProps.getProperty("company_name"));
        copyrightsProps.setProperty("copyright_year",copyrightsProps.getProperty("copyright_year"));
        copyrightsProps.setProperty("text",copyrightsProps.getProperty("text"));
        Map copyrightsMap = new HashMap(copyrightsProps);
        productMeta.put("copyRightsProps",copyrightsMap);

        if(isProbeServer)
        {
            productMeta.put("probeName" , ProbeMgmtFactoryProvider.getProbeDetailsAPI().getCurrentProbeServerDetail().get("PROBE_NAME"));
        }

        // The key is added only when an install time exists, so clients must handle its absence.
        String installed_time = ApiFactoryProvider.getUtilAccessAPI().getInstalledTime();
        if(installed_time != null)
        {
            productMeta.put("installed_time" , installed_time);
        }
        productMeta.put("isFIPSModeEnabled" , EMSFIPSUtils.isFIPSModeEnabled());

        // The prompt times are read only when showPersonalizedDemo parses as true. If the second
        // lookup throws, only adminPDPromptTime stays in the map.
        if (Boolean.parseBoolean(SyMUtil.getSyMParameter("showPersonalizedDemo"))) {
            try {
                productMeta.put("adminPDPromptTime", FrameworkConfigurations.getFrameworkConfigurations().optString("adminPDPromptTime"));
                productMeta.put("techPDPromptTime", FrameworkConfigurations.getFrameworkConfigurations().optString("techPDPromptTime"));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception occurred while getting personalized demo prompt time", e);
            }
        }
        // The key exists only when enable_login_redirection is exactly "true". It starts false and
        // becomes true only for an admin-role login with one customer and zero managed computers
        // plus devices. For example, 1 customer, 0 computers and 0 devices gives true, but 0
        // computers and 3 devices leaves it false. Any exception leaves it false.
        String loginRedirection = ProductUrlLoader.getInstance().getValue("enable_login_redirection");
        if(loginRedirection != null && loginRedirection.equals("true")) {
            productMeta.put("isLoginRedirectToComputer", false);
            try
            {
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if(DMUserHandler.isUserInAdminRole(loginID))
                {
                    Long customerCount = CustomerInfoUtil.getInstance().getCustomersCount();
                    if(customerCount==1)
                    {
                        CustomerUtil customerUtil = new CustomerUtil();
                        int endPointCount = customerUtil.getAllManagedComputerCount() + customerUtil.getAllManagedDeviceCount();
                        if(endPointCount == 0){
                            productMeta.put("isLoginRedirectToComputer", true);
                        }
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in fetchProductMeta", e);
            }
        }
        String freeEndpointOfferAvailable = ProductUrlLoader.getInstance().getValue("isFreeEndpointOfferAvailable");
        // A null or empty offer value counts as no offer. Otherwise Boolean.valueOf applies, so
        // only "true" in any case turns the offer on.
        Boolean isFreeEndpointOfferAvailable= (freeEndpointOfferAvailable != null && !freeEndpointOfferAvailable.isEmpty()) ? Boolean.valueOf(freeEndpointOfferAvailable) : false;
        String freeEndPointStatus = SyMUtil.getSyMParameter("freeEndPointStatus"); // No I18N
        // If there is an offer or a non-empty stored status, the promotion flag is set false. The
        // first time, the status "Available" is also saved, so later calls still take this branch
        // even after the offer value is turned off. This read path therefore writes a parameter.
        if(isFreeEndpointOfferAvailable || (freeEndPointStatus != null && !freeEndPointStatus.isEmpty())) {
            productMeta.put("isMSPEndpointPromotionEnabled", Boolean.FALSE);
            if(freeEndPointStatus == null || freeEndPointStatus.isEmpty()) {
                SyMUtil.updateSyMParameter("freeEndPointStatus", "Available"); // No I18N
            }
        }
        // Read straight from the database. A missing value means the promo is enabled, and any
        // value other than "true" (ignoring case) disables it.
        String productPromo = SyMUtil.getSyMParameterFromDB("PRODUCT_PROMO");
        if(productPromo == null) {
            productPromo = "true";
        }
        productMeta.put("isProductPromoEnabled", Boolean.parseBoolean(productPromo));
        productMeta.put("isBundledService",false);
        // The bundle flag defaults to false. It becomes true, with bundleDetails added, only when
        // the API is present and reports a bundle integration.
        DCCloudZohoOneAPI dcCloudZohoOneAPI = ApiFactoryProvider.getDCCloudZohoOneAPI();
        if(dcCloudZohoOneAPI != null && dcCloudZohoOneAPI.isIntegratedWithBundle()){
            productMeta.put("isBundledService",true);
            productMeta.put("bundleDetails",dcCloudZohoOneAPI.getBundleDetails());
        }
        return productMeta;
    }
    
    /**
     * A missing IS_AWS_LOGIN value or any value other than "true" gives false.
     */
    private static Boolean isAWS() {
        return Boolean.parseBoolean(SyMUtil.getServerParameter("IS_AWS_LOGIN")); // No I18N 
    }
    
    /**
     * The key is added, as the string "true", only when IS_AMAZON_DEFAULT_PASSWORD_CHANGED does
     * not parse as true. When it does, the key is absent; it is never set to "false".
     */
    private void fetchAWSDetails(Map<String, Object> productMeta) {
        Boolean isAWSDefaultCredActive = !Boolean.parseBoolean(SyMUtil.getServerParameter("IS_AMAZON_DEFAULT_PASSWORD_CHANGED")); //No I18N
        if (isAWSDefaultCredActive) {
            productMeta.put("isAWSDefaultCredActive","true"); //No I18N
        }
    }
    
    /**
     * Enabled only when ENABLE_LIVE_CHAT has never been stored and the build is not OEM-migrated.
     * Any stored value, "true" included, disables it.
     */
    private boolean isLiveChatEnabled()
    {
    	String enableLiveChat = SyMUtil.getSyMParameter("ENABLE_LIVE_CHAT"); //No I18N
    	if(enableLiveChat == null && !SyMUtil.isOEMMigratedBuild()) {
    		return Boolean.TRUE;
    	}
    	else {
    		return Boolean.FALSE;
    	}
    }
    
    /**
     * Starts from the stored user value. For INV_GETTING_STARTED_CLOSE, a finished inventory scan
     * also counts as closed, so a null stored value with the scan done gives true. The switch has
     * only that case, so other names use the stored value alone. If an exception occurs, whatever
     * was reached so far is returned, which is false unless the stored value was already read.
     */
    public boolean isGettingStartedClosed(Long userID, String gettingStartedParam) {
        boolean isClosed = false;
        try {
            String  closeDB = SyMUtil.getUserParameter(userID, gettingStartedParam);
            if (closeDB != null) {
                isClosed = Boolean.valueOf(closeDB);
            }
            switch(gettingStartedParam){
                case "INV_GETTING_STARTED_CLOSE":
                    boolean isInvScanDone = InvDBUtil.isInventoryScanDone(null);
                    isClosed = isClosed || isInvScanDone;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching getting started status for: " + gettingStartedParam, ex);
        }
        return isClosed;
    }
    
    /**
     * AGENT_DL_BTN_TOUR records its click time before the allow-list check. Only names in the list
     * are saved, with isClosed stored as given, and the call returns 200. Other names write
     * nothing and return 304 NOT_MODIFIED. A null name throws at equals, and the catch turns that
     * into INTERNAL_ERROR.
     */
    public Response closeGettingStarted(Long userID, String gettingStartedParam, String isClosed) throws DCAPIException {
        try {
            List<String> allowedParamList = new ArrayList<>(Arrays.asList("preview_changes_shown", "SOM_INTRO_CLOSE", "SOM_SDP_INTRO_CLOSE", "OSD_GETTING_STARTED_CLOSE", 
                "CONFIG_GETTING_STARTED_CLOSE", "PATCH_GETTING_STARTED_CLOSE","HOME_GETTING_STARTED_CLOSE", "SW_GETTING_STARTED_CLOSE","AGENT_DL_BTN_TOUR",
                "INV_GETTING_STARTED_CLOSE", "MDM_GETTING_STARTED_CLOSE", "MDM_MANAGE_GETTING_STARTED_CLOSE", "VIEW_CONFIGURATION_HELPCARD", "MDM_ASSET_GETTING_STARTED_CLOSE", "APPROVAL_INTRO", "BillingGettingStartedClose","FAB_INTRODUCED","EDR_NGEN_AV_INTRODUCED"));
            
            if(gettingStartedParam.equals("AGENT_DL_BTN_TOUR")){
                SoMCoreUtil.updateSoMParameter("DOWNLOAD_TOUR_CLICKED_TIME", String.valueOf(System.currentTimeMillis()));
            }

            if (allowedParamList.contains(gettingStartedParam)) {
                SyMUtil.updateUserParameter(userID, gettingStartedParam, isClosed);
                return Response.status(Status.OK).build();
            } else {
                return Response.status(Status.NOT_MODIFIED).build();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating getting started status for: " + gettingStartedParam, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());

        }
    }
    
    
    /**
     * Defaults to true, both when the parameter is missing and when the read throws. A stored
     * value other than "true" (ignoring case) gives false.
     */
    public boolean getLeftTreeStatus(Long userID) {
        boolean isLeftTreeEnabled = true;
        try {
            String isLeftTreeEnabledStr =  SyMUtil.getUserParameter(userID, "SHOW_TREE_NAVIGATION");
            isLeftTreeEnabled = isLeftTreeEnabledStr == null ? true : Boolean.valueOf(isLeftTreeEnabledStr);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching leftTreeStatus", ex);
        }
        return isLeftTreeEnabled;
    }
    
    public void updateLeftTreeStatus(Long userID, boolean leftTreeStatus) throws DCAPIException {
        try{
            // The boolean is stored as the text "true" or "false", which getLeftTreeStatus parses
            // back with Boolean.valueOf.
            SyMUtil.updateUserParameter(userID, "SHOW_TREE_NAVIGATION", leftTreeStatus + "");
        } catch(Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        }
    }
    
    /**
     * There is no catch here, so any failure in the notification service lookup reaches the caller
     * as-is.
     */
    public Map getNSEnabledStatus() {
        Map nsStatusResponse= new HashMap();
        nsStatusResponse.put("isNSEnabled", DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled());
        return nsStatusResponse;
    }
    
    public HashMap isProxyDefined() throws DCAPIException {
        HashMap response = new HashMap();
        try {
            // The raw stored string is returned without parsing, and it may be null when the
            // parameter was never set.
            response.put("proxyDefined", SyMUtil.getSyMParameter("proxy_defined"));
            return response;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error in isProxyDefined", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage());
        }
    }

    public Map getOSDProductEnabledStatus() {
        Map osdStatus = new HashMap();
        osdStatus.put("isOSDEnabled", DMModuleHandler.isOSDEnabled());
        return osdStatus;
    }

    /**
     * Does a read-modify-write on the SmartAdvisor tracking entry. An existing ClickCount is
     * incremented (4 becomes 5) and LastClickTime is updated. An empty entry, or one without
     * ClickCount, starts at 1 with first and last click times set. The cast assumes the stored
     * count comes back as a Long. Errors are only logged, so callers never see a failure.
     */
    public void updateSmartAdvisorUsage()
    {
        try {
            FeatureTrackingAPI featureTrackingAPI = DCApiFactoryProvider.getFeatureTrackingAPI();
            if (featureTrackingAPI != null) {
                JSONObject json = featureTrackingAPI.getFeatureTrackingParams("SmartAdvisor"); //No i18n 
                if (!json.isEmpty() && json.containsKey("ClickCount")) { //No i18n 
                    Long count = ((Long) json.get("ClickCount")) + 1;
                    json.put("ClickCount", count); //No i18n 
                    json.put("LastClickTime", System.currentTimeMillis()); //No i18n 
                } else {
                    json.put("ClickCount", 1); //No i18n 
                    json.put("FirstClickTime", System.currentTimeMillis()); //No i18n 
                    json.put("LastClickTime", System.currentTimeMillis()); //No i18n 
                }
                DCApiFactoryProvider.getFeatureTrackingAPI().addOrUpdateFeatureTrackingParams("SmartAdvisor", json); //No i18n 
            } else {
                logger.log(Level.WARNING, "received null when calling getFeatureTrackingAPI method");//NO i18N
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public Map isScheduledTimeValid(Map timeData) throws Exception{
        Map validationStatus =new HashMap();
        try{
            // Both keys must be present. A missing key causes PRECONDITION_FAILED with
            // INSUFFICIENT_DATA, and the DCAPIException catch rethrows it unchanged so the generic
            // catch does not turn it into a 500.
            if(!timeData.containsKey("onceTime") || !timeData.containsKey("taskTimeZone")){
                throw new DCAPIException(Status.PRECONDITION_FAILED, DCAPIErrorCodes.INSUFFICIENT_DATA, "time data for validation is missing");
            }
            String scheduleTime=(String)timeData.get("onceTime");
            String scheduleTimeZone=(String)timeData.get("taskTimeZone");
            validationStatus.put("isvalid",TimezoneUtil.ValidateTime(scheduleTime, scheduleTimeZone));
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while validating time for different timezone", ex);
            throw new DCAPIException(Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.validation_failed");
        }
        return validationStatus;
    }
    public Map getLocales(){
        return SyMUtil.getLocalesProperties();
    }
    
    /**
     * The four product checks send those products to the fixed country table. All other products
     * convert the dynamic care-number JSON to a map and add supportMailID. Both paths return a map
     * with "support" and "sales" keys, so clients get one shape either way.
     */
    public Map getCareNumbers() throws DCAPIException{
        try{
            if(com.adventnet.sym.server.admin.CustomerInfoUtil.isPMP() || com.adventnet.sym.server.admin.CustomerInfoUtil.isVMPProduct() || com.adventnet.sym.server.admin.CustomerInfoUtil.isACPProduct() || com.adventnet.sym.server.admin.CustomerInfoUtil.isDCPProduct()){
                return careNumbersForPMPAndVMP();
            }
            Map careNumbers = AdminCommonUtil.toMap(DynamicSettingsProvider.getCareNumbersUIListJson());
            careNumbers.put("supportMailID", I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")));
            Map salesAndSupport = new HashMap();
            salesAndSupport.put("support",careNumbers);
            salesAndSupport.put("sales",DynamicSettingsProvider.getSalesDetails());
            return salesAndSupport;
        }catch(Exception e){
            logger.log(Level.WARNING, "Error in getCareNumbers", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
    }
    
    /**
     * Phone numbers come from a fixed table where the US entry is a list and the others are plain
     * strings. initialCareNumber and initialCareCountry are set only when isSAS is true. The
     * country code is upper-cased before lookup, so "gb" matches "GB". A list entry yields its
     * first element. A null or unknown code falls back to the US values.
     */
    private Map careNumbersForPMPAndVMP(){
        Map careNumbers = new HashMap();
        Map countryNumbers = new HashMap();
        String countryCode;
        countryNumbers.put("AU", "1800 000 000");
        countryNumbers.put("GB", "0800 000 0000");
        countryNumbers.put("US", new ArrayList<>(Arrays.asList("+1 555 010 0100")));
        if(com.adventnet.sym.server.admin.CustomerInfoUtil.isSAS()){
            countryCode = DCApiFactoryProvider.getCountryProviderApi().getCountryCode();
            if(countryCode != null) {
                countryCode = countryCode.toUpperCase();
            }
            if(countryCode != null && countryNumbers.containsKey(countryCode)){
                Object careNumber = countryNumbers.get(countryCode);
                careNumbers.put("initialCareNumber", careNumber instanceof List ? ((List) careNumber).get(0).toString() : careNumber.toString());
                careNumbers.put("initialCareCountry", countryCode);
            } else {
                careNumbers.put("initialCareNumber", "+1 555 010 0100");
                careNumbers.put("initialCareCountry", "US");
            }
        }
        careNumbers.put("TollFree",countryNumbers);
        careNumbers.put("supportMailID", I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")));
        Map salesAndSupport = new HashMap();
        salesAndSupport.put("support",careNumbers);
        salesAndSupport.put("sales",DynamicSettingsProvider.getSalesDetails());
        return salesAndSupport;
    }
    /**
     * True only when the global isUEMRebrandMsgNeed flag parses as true and this user's
     * isUEMRebrandMsgShowed does not. Missing parameters parse as false, so a new user sees the
     * message whenever the global flag is on.
     */
    public boolean getUEMRebrandMsgStatus(Long userID) throws DCAPIException{
        try{
            boolean  isUEMRebrandMsgNeed = Boolean.parseBoolean(SyMUtil.getSyMParameter("isUEMRebrandMsgNeed"));
            return isUEMRebrandMsgNeed && (!Boolean.parseBoolean(SyMUtil.getUserParameter(userID,"isUEMRebrandMsgShowed")));
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception occurred while get the UEM rebrand status", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
    }
    /**
     * Marks the message as shown for this user, which makes getUEMRebrandMsgStatus return false
     * from then on. It returns true whenever the write succeeds. A failed write is rethrown as
     * INTERNAL_ERROR.
     */
    public boolean closeUEMRebrandMsg(Long userID) throws DCAPIException {
        try{
            SyMUtil.updateUserParameter(userID,"isUEMRebrandMsgShowed", String.valueOf(true));
            return true;
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception occurred while update the UEM rebrand status",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
    }
}
