/*
 * Serves the security add-on endpoints. It reports license, trial and UI state as a DCAddOnInfo,
 * lists managed and unmanaged computers and custom groups with paging and filters, changes which
 * resources the add-on manages, and stores simple preference flags. Most methods read loosely
 * typed input maps with fallback defaults and hand the work to SecurityAddonHandler or direct
 * persistence queries. They catch most exceptions and return an empty or partial result, or a
 * "Status" of "Failure", instead of throwing. State shared between calls lives in SyM parameters,
 * such as managedPreference, which getAddonInfo reports, managedPreference sets and both
 * resource-update methods rewrite to "Limit". Resource updates remove first, then run the license
 * check, then add and regenerate metadata.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MEMetadataHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.dc.common.api.v1.model.DCAddOnDetails;
import com.me.dc.common.api.v1.model.DCAddOnInfo;
import com.me.dc.common.api.v1.model.DCAddOnLazyLoadDetails;
import com.me.dc.common.api.v1.model.DCAddOnLazyLoadObjectArray;
import com.me.dc.common.api.v1.model.DCAddonFreeEditionResourceDetails;
import com.me.dc.common.api.v1.model.DCComputersInfo;
import com.me.dc.common.api.v1.model.DCResourceWrapper;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.applicationcontrol.core.util.AppCtrlReqDBUtil;
import com.me.smp.common.util.SMPAddonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state apart from the static logger, so one instance can serve concurrent
 * calls. Public methods create their own SecurityAddonHandler or helper objects on each call. The
 * map keys they return, such as "Status", "resourceUpdated", "resourcesCountDifference" and
 * "managedComputerInfo", make up the response contract, so renaming one changes what callers
 * receive.
 */
public class DCAddonAPIService {
    
    /**
     * Static logger shared by every method. It is looked up by the name "SecurityAddonLogger"
     * rather than by this class, so its records go wherever that logger name is configured.
     */
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");

    /**
     * Regenerates application-agent metadata. It publishes the global agent metadata and tenant
     * store, registers or updates tenant details for each customer, and then rewrites customer
     * metadata for "me-fw-agent" only for customers whose data directory already holds the agent
     * meta file. The result map has "Success" 200 on completion, or "Failure" 500 when anything
     * throws. Work finished before an exception stays in place.
     */
    public Map generateMeApplicationAgent() {
        Map result = new HashMap();
        List<Long> customerIdList = null;
        String sourceMethod = "generateMeApplicationAgent";
        List<Long> updatedCustomerList = new ArrayList<Long>();
        try {
            // Both publish calls run before any customer is touched, so a failure in either skips
            // all per-customer work and produces the Failure result.
            MEMetadataHandler.getInstance().publishApplicationAgentMetadata();
            MEAgentHandler.getInstance().publishTenantApplicationAgentStore();
            customerIdList = CustomerInfoUtil.getInstance().getCustomerIdList();
            DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
            // When the customer list is null or empty, no tenant or customer metadata is touched,
            // and the method still reports success after the two publish calls.
            if (customerIdList != null && customerIdList.size() > 0) {
                for (Object customerID : customerIdList) {
                    // Each element is turned into a long through its string form. An element whose
                    // text is not a plain number throws NumberFormatException, which ends the loop
                    // and yields the Failure map.
                    long customerId = Long.parseLong(customerID + "");
                    // Tenant details are added or updated for every customer, including those
                    // later left out of updatedCustomerList. The returned tenant id locates that
                    // customer's client data directory for the file check below.
                    Long meTenantId = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
                    //only customers whose ME agent meta file exists get their meta data regenerated
                    if (ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(meTenantId) + File.separator + MeAgentServerConstants.meFwAgentMetaFile)
                    ) {
                        updatedCustomerList.add(customerId);
                    }
                }
                // Both calls run once after the loop and receive only the filtered list. For
                // example, with customers 1 and 2 where only customer 1 has the meta file, only
                // customer 1's metadata is rewritten.
                metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", updatedCustomerList);
                metadataUtil.generateCustomerMetaData(updatedCustomerList);
            }
            // Success and failure use different keys ("Success" versus "Failure"), so callers must
            // check which key is present, not only its value.
            result.put("Success", 200);
            result.put("message", "ME Agent meta data files regenerated successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while generating Addons metadata by me agent ", e);
            result.put("Failure", 500);
            result.put("message", "refer logs for the failures");
        }
        return result;
    }
    
    /**
     * Builds the license, trial and UI snapshot for the add-on page. It records the visit, then
     * fills the start date, expiry date and days left from whichever license state applies. It
     * then derives the license type letter and adds the overlay, popup, expiry-warning,
     * limited-computer and license-count flags. An exception stops the filling, and the partly
     * filled object is still returned, so every field after the failing step keeps its model
     * default.
     */
    public DCAddOnInfo getAddonInfo(HttpServletRequest request) {
        DCAddOnInfo addOnInfo = new DCAddOnInfo();
        try {
            // The visit is recorded before anything else. Its own failures are caught inside the
            // helper, so the visit is stored even when later steps fail.
            updateAdminSecAddonVisit();
            SecurityAddOnFlags securityAddOnFlags           = SecurityAddOnFlags.getInstance();
            // Trial expiry in epoch milliseconds. A value of -1 is treated as no known expiry, and
            // expiryDate then stays null.
            Long expiryTime                                 = SecurityAddOnFlags.getInstance().getOrSetAddonTrialExpiryTime("Security");
            Date expiryDate                                 = null;
            Calendar calendar                               = Calendar.getInstance();
            if (expiryTime != -1) {
                expiryDate                                  = new Date(expiryTime);
                calendar.setTime(expiryDate);
            }
            else {
                calendar.setTime(new Date(-1L));
            }
            // The calendar now sits 30 days before the expiry, and that moment is shown as the
            // trial start for non-converted free-edition users. For example, an expiry at T ms
            // gives a start at T minus 30 days. With no expiry (-1), the calendar starts 1 ms
            // before the epoch and also moves back 30 days.
            calendar.add(Calendar.DATE, -30);
            // Licensed add-on modules: the start date comes from the LICENSED_APPLIED_ON parameter
            // and days left from the product license's evaluation days. Days left is overwritten
            // again further down once the type is "R".
            if (securityAddOnFlags.isSecurityAddonModulesLicensed()) {
                DCLicenseHandler dcLicenseHandler           = DCLicenseHandler.getInstance();
                // Stays 0 when the parameter is missing, empty or unparsable, so the start date
                // then formats as the epoch instant rather than failing.
                long licenseAppliedDate                     = 0;
                 try {
                     String licenseAppliedTime              = SyMUtil.getSyMParameter("LICENSED_APPLIED_ON");
                     if (licenseAppliedTime != null && licenseAppliedTime != "") {
                         licenseAppliedDate                 = Long.parseLong(licenseAppliedTime);
                     }
                 }
                 catch (Exception exp) {
                     logger.log(Level.SEVERE, "Exception while parsing License Applied Date. Exception is ", exp);
                 }
                addOnInfo.setAddonStartDate(formatDate(new Date(licenseAppliedDate)));
                addOnInfo.setAddonDaysLeft((int)dcLicenseHandler.getEvaluationDays());
                // An expiry of "never", in any case, is shown as "Never". Otherwise the stored
                // expiry text is split on spaces into a Date by the license facade and then
                // formatted for display.
                if (dcLicenseHandler.getProductExpiryDate().equalsIgnoreCase("never")) {
                    addOnInfo.setAddonExpiryDate("Never");
                }
                else {
                    addOnInfo.setAddonExpiryDate(formatDate(SecurityLicenseFacade.getSecurityLicenseImpl().formatDate(dcLicenseHandler.getProductExpiryDate(), " ")));
                }
            }
            else if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isFreeEditionApplicable()) {
                Date addonTrialStartDate                     = new Date(calendar.getTimeInMillis());
                // Like licenseAppliedDate, this falls back to 0 (the epoch) when the parameter is
                // missing or fails to parse.
                long freeEditionMigratedDate                 = 0;
                try {
                    String freeEditionActivatedTime          = SyMUtil.getSyMParameter("FREE_EDITION_ACTIVATED_ON");
                    if (freeEditionActivatedTime != null && freeEditionActivatedTime != "") {
                        freeEditionMigratedDate              = Long.parseLong(freeEditionActivatedTime);
                    }
                }
                catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception while parsing Free Edition activated Date. Exception is ", exp);
                }
                if (securityAddOnFlags.isSecurityFreeEdition()) {
                    addOnInfo.setAddonStartDate(formatDate(new Date(freeEditionMigratedDate)));
                }
                else {
                    addOnInfo.setAddonStartDate(formatDate(addonTrialStartDate));
                }
                // In this branch, days left always comes from the trial evaluation days, whether
                // or not the install is already on the free edition.
                addOnInfo.setAddonDaysLeft(securityAddOnFlags.getTrialEditionEvaluationDays());
                // With no known trial expiry, expiryDate is null, and formatDate(Date) then
                // returns an empty string instead of a date.
                addOnInfo.setAddonExpiryDate(formatDate(expiryDate));
            }
            // True only when free edition applies and the security modules are not licensed; false
            // in every other case.
            if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isFreeEditionApplicable()) {
                addOnInfo.setFreeEditionApplicable(!securityAddOnFlags.isSecurityModulesLicensed());
            }
            else {
                addOnInfo.setFreeEditionApplicable(Boolean.FALSE);
            }
            // The detail list is filled by getAddonDetailList, which catches its own failures, so
            // a query error here gives an empty or short list rather than stopping this method.
            addOnInfo.setAddOnDetailsList(getAddonDetailList());
            boolean trialEnabled                             = securityAddOnFlags.isAddOnTrialEnabled("Security") ;
            String trialProvisionNotApplicableStr            = SyMUtil.getSyMParameter("TRIAL_PROVISION_NOT_APPLICABLE");
            // Trial provision counts as applicable when TRIAL_PROVISION_NOT_APPLICABLE is absent
            // or exactly "false". Any other value, including "FALSE", makes it not applicable.
            boolean trialProvisionApplicable                 = (trialProvisionNotApplicableStr == null || trialProvisionNotApplicableStr.equals("false"));
            // Chooses the license type letter. If the security modules are unlicensed, the type is
            // "" for a free-edition install with no running trial and provision applicable, and
            // otherwise the flag object's own type. Licensed add-on modules give "R". Otherwise,
            // with modules licensed but add-on modules not, a running trial with days left gives
            // "T", then "" when no trial runs but provision applies or days are nonzero, and "F"
            // in the remaining case.
            if (!securityAddOnFlags.isSecurityModulesLicensed()) {
                if (securityAddOnFlags.isSecurityFreeEdition() && !trialEnabled && trialProvisionApplicable) {
                    addOnInfo.setAddOnLicenseType("");
                } 
                else {
                    addOnInfo.setAddOnLicenseType(securityAddOnFlags.getLicenseType());
                }
            }
            else if (securityAddOnFlags.isSecurityAddonModulesLicensed()) {
                addOnInfo.setAddOnLicenseType("R");
                // For "R", the evaluation-day value set earlier is replaced: 0 when the product
                // never expires, otherwise whole days until expiry.
                if (DCLicenseHandler.getInstance().getProductExpiryDate().equalsIgnoreCase("never")) {
                    addOnInfo.setAddonDaysLeft(0);
                }
                else {
                    Date expDate = SecurityLicenseFacade.getSecurityLicenseImpl().formatDate(LicenseProvider.getInstance().getProductExpiryDate(), " ");
                    // Integer division truncates toward zero. For example, 10.9 days remaining
                    // gives 10, and an expiry that passed half a day ago gives 0 rather than -1.
                    addOnInfo.setAddonDaysLeft((int)((expDate.getTime() - System.currentTimeMillis()) / 86400000L));
                }
            }
            else if (trialEnabled && securityAddOnFlags.getTrialEditionEvaluationDays() > 0) {
                addOnInfo.setAddOnLicenseType("T");
            }
            else if ((!trialEnabled && trialProvisionApplicable) || (securityAddOnFlags.getTrialEditionEvaluationDays() != 0)) {
                addOnInfo.setAddOnLicenseType("");
            }
            else {
                addOnInfo.setAddOnLicenseType("F");
            }
            // BrowserSecurity is listed in modulesAlreadyInTrial whenever its own trial flag is
            // set, independent of the Security license type worked out above.
            if(securityAddOnFlags.isAddOnTrialEnabled("BrowserSecurity")) {     
                addOnInfo.getModulesAlreadyInTrial().add("BrowserSecurity");
            }
            // The licensed module names come from getLicensedAddons, the same list the public
            // method returns on its own.
            addOnInfo.setLicensedModules(getLicensedAddons());
            Boolean renderSecAddonOverlay                = Boolean.FALSE;
            String overlayStatus                         = SyMUtil.getSyMParameter("SECURITY_ADDON_UI_OVERLAY");
            // A missing overlay parameter is treated as "false", so the overlay stays off unless
            // the value "true" is stored explicitly.
            overlayStatus                                = overlayStatus == null ? "false" : overlayStatus;
            String renderSecurityAddonUIPage             = SyMUtil.getSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE");
            // The UI page counts as applicable when SECURITY_ADDON_UI_PAGE_APPLICABLE is absent or
            // "Yes" in any case. Only then can the overlay parameter switch the overlay on.
            if (renderSecurityAddonUIPage == null || renderSecurityAddonUIPage.equalsIgnoreCase("Yes")) {
                if (overlayStatus.equalsIgnoreCase("true")) {
                    renderSecAddonOverlay = Boolean.TRUE;
                }
                addOnInfo.setRenderSecurityAddonUI("Yes");
            }
            else {
                addOnInfo.setRenderSecurityAddonUI("No");
            }         
            // These two lines run after the license type is set and can only turn the overlay off.
            // The type "R" hides it, and so does the type "F" when free edition is not applicable.
            renderSecAddonOverlay = addOnInfo.getAddOnLicenseType() == "R" ? Boolean.FALSE : renderSecAddonOverlay;
            renderSecAddonOverlay = addOnInfo.getAddOnLicenseType() == "F" && !addOnInfo.isFreeEditionApplicable() ? Boolean.FALSE : renderSecAddonOverlay;
            addOnInfo.setRenderSecurityOverlay(renderSecAddonOverlay);
            String addonEnabledBy                        = SecurityUtil.getSecurityParams("SECURITY_ADDON_ENBALED_BY");
            // A missing enabled-by value is reported as an empty string, so the field is never
            // null.
            addonEnabledBy                               = addonEnabledBy != null ? addonEnabledBy  :"";
            addOnInfo.setAddonEnabledBy(addonEnabledBy);
            // This handler instance is reused below for the limited-computer check and the
            // resource counts.
            SecurityAddonHandler addonHandler            = new SecurityAddonHandler();
            // The popup is shown only when the request qualifies for the add-on redirect and the
            // install is not MSP. Otherwise it is explicitly false.
            if (SecurityAddonHandler.redirectToSecurityAddonPage(request) && !CustomerInfoUtil.getInstance().isMSP()) {
                addOnInfo.setDisplayAddonPopup(Boolean.TRUE);
            }
            else {
                addOnInfo.setDisplayAddonPopup(Boolean.FALSE);
            }            

            // The expiry-warning period defaults to 7 days and SECURITY_ADDON_EXPIRY_DAYS
            // overrides it. A non-numeric value is logged and leaves 7, because the assignment
            // never completes. The field is set only when security add-ons apply, and otherwise
            // keeps its model default.
            if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonsApplicable()) {
                int numOfDaysForExpiry               = 7;
                try {
                    String expiryDayCount            = SyMUtil.getSyMParameter("SECURITY_ADDON_EXPIRY_DAYS");
                    numOfDaysForExpiry               = (expiryDayCount != null && expiryDayCount != "") ? Integer.parseInt(expiryDayCount) : 7;
                }
                catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception while getting Addon Expiry Days.  Exception is ", exp);
                }
                addOnInfo.setAddonExpiryDays(numOfDaysForExpiry);
            }    
            
            addOnInfo.setLimitedComputerFeatureEnabled(securityAddOnFlags.isLimitedComputerFeatureEnabled());
            // The license type "F" forces the limited-computer feature to not applicable; any
            // other type lets the handler decide.
            if(addOnInfo.getAddOnLicenseType().equalsIgnoreCase("F")) {
                addOnInfo.setLimitedComputerFeatureApplicable(Boolean.FALSE);
            }
            else{
                addOnInfo.setLimitedComputerFeatureApplicable(addonHandler.isLimitedComputerFeatureApplicable());
            }
            
            
            // License-count notices are set only when security is enabled. A positive count shows
            // the overflow notice and zero shows neither. A negative count shows the shortfall
            // notice unless SKIP_SECURITY_ADDON_LICENSE_SHORT_FALL_REDIRECTION is "Yes". For
            // example, a count of -3 with no skip value gives shortfall true, and a count of 2
            // sets overflow and leaves shortfall at its default.
            if (EMSServiceUtil.isSecurityEnabled()) {
                int count               = addonHandler.isSecurityManagedResourceCountExceeded();
                if (count > 0) {
                    addOnInfo.setShowLicenseOverflowNotification(true);
                }
                if (count <=0) {
                    String skipNotification    = SyMUtil.getSyMParameter("SKIP_SECURITY_ADDON_LICENSE_SHORT_FALL_REDIRECTION");
                    if ((skipNotification != null && skipNotification.equalsIgnoreCase("Yes")) || count == 0) {
                        addOnInfo.setShowLicenseShortfallNotification(false);
                    }
                    else {
                        addOnInfo.setShowLicenseShortfallNotification(true);
                    }
                }
            }
                        
            // Passed through as stored, so an install that never set a preference reports null
            // here.
            addOnInfo.setManagedPreference(SyMUtil.getSyMParameter("managedPreference"));            
            addOnInfo.setLicensedResourceCount((long)addonHandler.getLicensedResourceCountForAddon());
            // The managed count adds add-on installed computers and managed servers. For example,
            // 40 computers and 5 servers are reported as 45.
            addOnInfo.setSecurityManagedComputerCount(addonHandler.getAddOnInstalledComputersCount() + addonHandler.getManagedServersCount());
            String freeEditionComputerDefinedKey = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
            // True only for the text "True" in any case; absent or any other value gives false.
            addOnInfo.setFreeEditionComputersDefined(freeEditionComputerDefinedKey != null && freeEditionComputerDefinedKey.equalsIgnoreCase("True"));
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching AddonInfo.  Exception ::  ", exp);
        }
        return addOnInfo;
    }
    
    /**
     * Reads paging and filter options from the map, with defaults for absent keys: rangeIndex -1,
     * limit 0, sortOrder "", no search, no filters and an empty id list. The handler runs the
     * query and the rows go under "managedComputerInfo". A non-numeric rangeIndex or limit throws
     * inside the try, and the returned map is then empty.
     */
    public Map getAddonsDCResourceInfo(Map<String, Object> resourceDetailMap) {
        Map<String, Object> addonResourceDetails      = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            int rangeIndex                 = (resourceDetailMap != null && resourceDetailMap.containsKey("rangeIndex") && resourceDetailMap.get("rangeIndex") != null) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))) : -1;
            int limit                      = (resourceDetailMap != null && resourceDetailMap.containsKey("limit") && resourceDetailMap.get("limit") != null) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))) : 0;
            String sortOrder               = (resourceDetailMap != null && resourceDetailMap.containsKey("sortOrder") && resourceDetailMap.get("sortOrder") != null) ? String.valueOf(resourceDetailMap.get("sortOrder")) : "";
            String searchStr               = (resourceDetailMap != null && resourceDetailMap.containsKey("searchStr")) ? String.valueOf(resourceDetailMap.get("searchStr")) : null;
            
            // The filter values are cast to List without checking. A value of another type throws
            // ClassCastException here, and the caller gets an empty map.
            List<String> remoteOffice      = (resourceDetailMap != null && resourceDetailMap.containsKey("remoteOffice")) ? (List<String>)resourceDetailMap.get("remoteOffice") : null;
            List<String> domainFilter      = (resourceDetailMap != null && resourceDetailMap.containsKey("domainFilter")) ? (List<String>)resourceDetailMap.get("domainFilter") : null;
            List<String> osName            = (resourceDetailMap != null && resourceDetailMap.containsKey("osName")) ? (List<String>)resourceDetailMap.get("osName") : null;
            List<String> platform          = (resourceDetailMap != null && resourceDetailMap.containsKey("platform")) ? (List<String>)resourceDetailMap.get("platform") : null;
            
            // An empty list rather than null is passed when no ids are given, so the handler
            // always receives a list.
            List ids                       = (resourceDetailMap != null && resourceDetailMap.containsKey("ids") && resourceDetailMap.get("ids") != null) ? (List)resourceDetailMap.get("ids") : new ArrayList<>();
            // The handler takes osName before domainFilter, which differs from the order they are
            // read above. Swapping them silently filters on the wrong column.
            List<Map<String, Object>> managedComputerInfo = securityAddonHandler.getDCManagedResourceEntityInfo(searchStr, remoteOffice, osName, domainFilter, platform, rangeIndex, limit, sortOrder, ids);
            addonResourceDetails.put("managedComputerInfo", managedComputerInfo);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon Resource Info.  Exception ::  ", exp);
        }
        return addonResourceDetails;
    }
    
    /**
     * Uses the same defaults as the DC variant, but also treats a key mapped to null as absent for
     * every option, including searchStr and the filter lists.
     */
    public Map getAddonsUESResourceInfo(Map<String, Object> resourceDetailMap) {
        Map<String, Object> addonResourceDetails      = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            int rangeIndex                 = (resourceDetailMap != null && resourceDetailMap.containsKey("rangeIndex") && resourceDetailMap.get("rangeIndex") != null) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))) : -1;
            logger.log(Level.INFO, "range"+rangeIndex);
            int limit                      = (resourceDetailMap != null && resourceDetailMap.containsKey("limit") && resourceDetailMap.get("limit") != null) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))) : 0;
            String sortOrder               = (resourceDetailMap != null && resourceDetailMap.containsKey("sortOrder") && resourceDetailMap.get("sortOrder") != null) ? String.valueOf(resourceDetailMap.get("sortOrder")) : "";
            String searchStr               = (resourceDetailMap != null && resourceDetailMap.containsKey("searchStr") && resourceDetailMap.get("searchStr") != null) ? String.valueOf(resourceDetailMap.get("searchStr")) : null;
            
            List<String> remoteOffice      = (resourceDetailMap != null && resourceDetailMap.containsKey("remoteOffice") && resourceDetailMap.get("remoteOffice") != null) ? (List<String>)resourceDetailMap.get("remoteOffice") : null;
            List<String> domainFilter      = (resourceDetailMap != null && resourceDetailMap.containsKey("domainFilter") && resourceDetailMap.get("domainFilter") != null) ? (List<String>)resourceDetailMap.get("domainFilter") : null;
            List<String> osName            = (resourceDetailMap != null && resourceDetailMap.containsKey("osName") && resourceDetailMap.get("osName") != null) ? (List<String>)resourceDetailMap.get("osName") : null;
            List<String> platform          = (resourceDetailMap != null && resourceDetailMap.containsKey("platform") && resourceDetailMap.get("platform") != null) ? (List<String>)resourceDetailMap.get("platform") : null;
           
             // With a range index, the handler returns paged detail rows. With the default -1, it
             // returns only the managed entity ids, stored under the same "managedComputerInfo"
             // key, so callers get a different shape depending on whether paging was requested.
             if(rangeIndex != -1){
                List<Map<String, Object>> managedComputerInfo = securityAddonHandler.getUESManagedResourceEntityInfo(searchStr, remoteOffice, osName, domainFilter, platform ,rangeIndex, limit, sortOrder);
                addonResourceDetails.put("managedComputerInfo", managedComputerInfo);
            }
            else{
                addonResourceDetails.put("managedComputerInfo", securityAddonHandler.getUESManagedResourceEntityIds());
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon Resource Info.  Exception ::  ", exp);
            logger.log(Level.SEVERE, "Exception occurred   Exception is :: "+exp.getStackTrace());
            SyMLogger.error(logger,"test","test", "exp", exp);
            logger.log(Level.SEVERE, "Exception occurred Exception is :: "+exp);
            logger.log(Level.SEVERE, "Exception occurred Exception is :: "+exp.toString());
        }
        return addonResourceDetails;
    }
    
    /**
     * Unlike the two managed-resource methods, a key counts as present by containsKey alone. A key
     * mapped to null becomes the text "null", which for rangeIndex or limit fails to parse and
     * returns an empty map. Rows are stored under "unmanagedComputerInfo".
     */
    public Map getAddonsUnmanagedResourceInfo(Map<String, Object> resourceDetailMap) {
        Map<String, Object> addonResourceDetails      = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            int rangeIndex                 = (resourceDetailMap != null && resourceDetailMap.containsKey("rangeIndex")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))) : -1;
            int limit                      = (resourceDetailMap != null && resourceDetailMap.containsKey("limit")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))) : 0;
            String sortOrder               = (resourceDetailMap != null && resourceDetailMap.containsKey("sortOrder")) ? String.valueOf(resourceDetailMap.get("sortOrder")) : "";
            String searchStr               = (resourceDetailMap != null && resourceDetailMap.containsKey("searchStr")) ? String.valueOf(resourceDetailMap.get("searchStr")) : null;
            
            List<String> remoteOffice      = (resourceDetailMap != null && resourceDetailMap.containsKey("remoteOffice")) ? (List<String>)resourceDetailMap.get("remoteOffice") : null;
            List<String> domainFilter      = (resourceDetailMap != null && resourceDetailMap.containsKey("domainFilter")) ? (List<String>)resourceDetailMap.get("domainFilter") : null;
            List<String> osName            = (resourceDetailMap != null && resourceDetailMap.containsKey("osName")) ? (List<String>)resourceDetailMap.get("osName") : null;
            List<String> platform          = (resourceDetailMap != null && resourceDetailMap.containsKey("platform")) ? (List<String>)resourceDetailMap.get("platform") : null;
            
            // The argument order again puts osName before domainFilter.
            List<Map<String, Object>> managedComputerInfo = securityAddonHandler.getUESUnManagedResourceEntityInfo(searchStr, remoteOffice, osName, domainFilter, platform, rangeIndex, limit, sortOrder);
            addonResourceDetails.put("unmanagedComputerInfo", managedComputerInfo);
            
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon Resource Info.  Exception ::  ", exp);
        }
        return addonResourceDetails;
    }

    /**
     * Custom-group counterpart: rangeIndex and limit default to -1 and 0, sortOrder to "", and the
     * list goes under "managedCustomGroups". The searchStr lookup does not check the map for null,
     * so a null map lands in the catch and returns an empty map.
     */
    public Map getAddonsDCManagedCGsInfo(Map<String, Object> cgDetailMap) {
        Map<String, Object> addonCGDetails     = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            
            int rangeIndex                 = (cgDetailMap != null && cgDetailMap.containsKey("rangeIndex") && cgDetailMap.get("rangeIndex") != null) ? Integer.parseInt(String.valueOf(cgDetailMap.get("rangeIndex"))) : -1;
            int limit                      = (cgDetailMap != null && cgDetailMap.containsKey("limit") && cgDetailMap.get("limit") != null) ? Integer.parseInt(String.valueOf(cgDetailMap.get("limit"))) : 0;
            String sortOrder               = (cgDetailMap != null && cgDetailMap.containsKey("sortOrder")) ? String.valueOf(cgDetailMap.get("sortOrder")) : "";
            String searchStr               = (cgDetailMap.containsKey("searchStr")) ? String.valueOf(cgDetailMap.get("searchStr")) : null;
            
            
            List<Map<String, Object>> managedCGInfo = securityAddonHandler.getDCManagedCGsInfo(searchStr, rangeIndex, limit, sortOrder);
            addonCGDetails.put("managedCustomGroups", managedCGInfo);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon CG Resource Info.  Exception ::  ", exp);
        }
        return addonCGDetails;
    }
    
     /**
      * Takes no options. It passes an empty search, range -1, limit 0 and an empty sort, the same
      * values the other methods use for absent keys, and stores the list under
      * "managedCustomGroups".
      */
     public Map getAddonsUESManagedCGsInfo() {
        Map<String, Object> addonCGDetails     = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            
           
            List<Map<String, Object>> managedCGInfo = securityAddonHandler.getUESManagedCGsInfo("", -1, 0, "");
            addonCGDetails.put("managedCustomGroups", managedCGInfo);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon CG Resource Info.  Exception ::  ", exp);
        }
        return addonCGDetails;
    }
    
    /**
     * rangeIndex and limit are required. A missing key becomes the text "null", fails to parse,
     * and yields an empty map. A missing sortOrder is passed on as the text "null". Rows go under
     * "unmanagedCustomGroups".
     */
    public Map getAddonsUnmanagedCGInfo(Map<String, Object> cgDetailMap) {
        Map<String, Object> addonCGDetails     = new LinkedHashMap<>();
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            
            int rangeIndex                 = Integer.parseInt(String.valueOf(cgDetailMap.get("rangeIndex")));
            int limit                      = Integer.parseInt(String.valueOf(cgDetailMap.get("limit")));
            String sortOrder               = String.valueOf(cgDetailMap.get("sortOrder"));
            String searchStr               = (cgDetailMap.containsKey("searchStr")) ? String.valueOf(cgDetailMap.get("searchStr")) : null;
            
            List<Map<String, Object>> managedCGInfo = securityAddonHandler.getUESUnManagedCGsInfo(searchStr, rangeIndex, limit, sortOrder);
            
            addonCGDetails.put("unmanagedCustomGroups", managedCGInfo);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon CG Resource Info.  Exception ::  ", exp);
        }
        return addonCGDetails;
    }
    
    
    
    /**
     * Returns the "Security" row from AddOns first when one exists, followed by each application
     * agent matching the security group, in the order the agent handler returns them. The agent
     * query runs before the AddOns query, so a failure there returns an empty list. A failure
     * later returns whatever was added so far.
     */
    private List<DCAddOnDetails> getAddonDetailList() {
        List<DCAddOnDetails> addOnDetailsList                      = new ArrayList<>();
        try {
            // Agents are selected by APPLICATION_AGENT_NAME against
            // ServiceConstants.SECURITY_GROUP. The null second argument adds no further condition
            // at this call site.
            Criteria securityAddonCriteria                  = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), ServiceConstants.SECURITY_GROUP, 8);
            JSONArray addonsArray                           = MEAgentHandler.getInstance().getMeApplicationAgents(securityAddonCriteria, null);
            SelectQuery selectQuery                         = new SelectQueryImpl(Table.getTable("AddOns"));
            selectQuery.addSelectColumn(Column.getColumn("AddOns", "*"));
            Criteria securityCriteria                       = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", 0);
            selectQuery.setCriteria(securityCriteria);
            DataObject dataObject                           = SyMUtil.getPersistence().get(selectQuery);
            // Without a Security row in AddOns, the list holds only application agents.
            if (!dataObject.isEmpty()) {
                DCAddOnDetails addOnDetails                 = new DCAddOnDetails();
                Row addonsRow                               = dataObject.getRow("AddOns");
                addOnDetails.setAddonId((Long) addonsRow.get("ADD_ON_ID"));
                addOnDetails.setAddonName((String) addonsRow.get("ADD_ON_NAME"));
                addOnDetails.setAddonStatus((Integer) addonsRow.get("ADDON_STATUS"));
                addOnDetailsList.add(addOnDetails);
            }
            // JSON values are cast straight to Long and Integer. A value held as another numeric
            // type fails the cast and ends the list at that element.
            for (int i = 0; i < addonsArray.length(); i++) {
                DCAddOnDetails addOnDetails             = new DCAddOnDetails();
                JSONObject addonObj                     = addonsArray.getJSONObject(i);
                addOnDetails.setAddonId((Long)addonObj.get("APPLICATION_AGENT_ID"));
                addOnDetails.setAddonName((String)addonObj.get("APPLICATION_AGENT_NAME"));
                addOnDetails.setAddonStatus((Integer)addonObj.get("STATUS"));
                addOnDetailsList.add(addOnDetails);
            }
         }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while getting Addon Details.  Exception :: ", exp);
        }
        return addOnDetailsList;
    }
    
    /**
     * An add-on counts when security is enabled or its license module properties are non-empty.
     * EndpointDLP additionally needs the DLP add-on enabled. For example, with security disabled,
     * an add-on without module properties is left out, and with security enabled every handler
     * name except a disabled EndpointDLP is listed. An exception ends the loop and returns the
     * names added so far.
     */
    public List<String> getLicensedAddons(){
        List<String> licensedAddons  = new ArrayList<>();
        try{
            for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                Properties addOnModuleProperties = LicenseProvider.getInstance().getModuleProperties(addonName);
                // Null and empty module properties both count as not licensed.
                boolean isAddonModuleLicensed = addOnModuleProperties != null && !addOnModuleProperties.isEmpty();
                
                if(addonName.equalsIgnoreCase("vulnerability") && !isAddonModuleLicensed){
                    addOnModuleProperties = LicenseProvider.getInstance().getModuleProperties("vulnerability");
                    isAddonModuleLicensed = addOnModuleProperties != null && !addOnModuleProperties.isEmpty();
                }
                
                if ((EMSServiceUtil.isSecurityEnabled() || isAddonModuleLicensed) 
                    && (!addonName.equalsIgnoreCase("EndpointDLP") || CustomerInfoUtil.isDLPAddonEnabled())) {
                    licensedAddons.add(addonName);
                }
            }
        }
        catch(Exception exp){
            logger.log(Level.SEVERE, "Exception occurred in getLicensedAddons.  Exception is :: ", exp);
        }
        return licensedAddons;
    }
    
    /**
     * Converts the string resource ids into a JSON array and hands them to
     * SecurityLicenseFacade.movedToLicensed. Whatever text that returns becomes "Status". Any
     * exception, including one from a null details object, gives "Failure".
     */
    public Map<String, String> moveToFreeEdition(DCAddonFreeEditionResourceDetails freeEditionResourceDetails) {
        HashMap<String, String> statusMap            = new HashMap();
        try {
            statusMap.put("Status", new SecurityLicenseFacade().movedToLicensed(new AddonUtils().convertListToJSONArray(freeEditionResourceDetails.getResourceIDList())));
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while moving to Free Edition", exp);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }    

    /**
     * Parses text of the form year, month and day, separated by the token, into a Date. Exactly
     * three tokens are required; otherwise it returns null. StringTokenizer treats each character
     * of token as a separator. The tokens are parsed before the try, so a non-numeric token throws
     * NumberFormatException to the caller.
     */
    public Date formatDate(String expiryDateStr, String token) {
        Calendar cal                     = Calendar.getInstance();
        StringTokenizer stt              = new StringTokenizer(expiryDateStr, token);
        Date expiryDate                  = null;
        if (stt.countTokens() == 3) {
            int yyyy                     = Integer.parseInt(stt.nextToken());
            int mm                       = Integer.parseInt(stt.nextToken());
            int dd                       = Integer.parseInt(stt.nextToken());
            try {
                // The text month is one-based and Calendar's month is zero-based, so month 1
                // becomes 0. Only year, month and day are set, so the time of day is that of the
                // call.
                cal.set(yyyy, mm-1, dd);
                expiryDate               = cal.getTime();
            }
            catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while changing the product expiry date to simple date format.", ex);
                logger.log(Level.INFO, "Month value is :" + mm);
            }
        }
        return expiryDate;
    }
    
    /**
     * Sets SKIP_SECURITY_ADDON_FREEEDITON_REDIRECTION to "Yes" under exactly that key and reports
     * "Success" or "Failure".
     */
    public Map<String, String> skipSecurityAddonRedirect() {
        HashMap<String, String> statusMap            = new HashMap();
        try {
            SyMUtil.updateSyMParameter("SKIP_SECURITY_ADDON_FREEEDITON_REDIRECTION", "Yes");
            statusMap.put("Status", "Success");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while enabling Security Addon Free Edition Redirection ", exp);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }

    /**
     * Formats with "MMM dd, kk:mm:ss z, yyyy" in the default locale; kk counts hours from 1 to 24,
     * so midnight prints as 24. A null date makes format throw, which is caught and returns "".
     * getAddonInfo hits that case when no trial expiry exists. A new formatter is built per call
     * because SimpleDateFormat instances are not thread-safe.
     */
    private String formatDate(Date inputDate) {
        String formattedDate                   = "";
        try {
            SimpleDateFormat dateFormat        = new SimpleDateFormat("MMM dd, kk:mm:ss z, yyyy", Locale.getDefault());
            formattedDate                      = dateFormat.format(inputDate);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while formatting date in formatDate method.  Exception is ", exp);
        }
        return formattedDate;
    }

    /**
     * Sets SECURITY_ADDON_UI_PAGE_VISITED to "true". Failures are only logged, so getAddonInfo
     * continues.
     */
    private void updateAdminSecAddonVisit() {
        try {
            SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_VISITED", "true");    
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while updating updateAdminSecAddonVisit method.  Exception is ", exp);
        }
    }
    
    /**
     * Lists ManagedComputer rows whose MANAGED_STATUS matches 61, joined to Resource, branch
     * office membership, branch office details and Computer. A non-empty search and each non-null
     * filter list are ANDed onto that status condition. Results are sorted by Resource.NAME,
     * descending only for "desc" in any case. Failures are logged and return the rows collected so
     * far.
     */
    private List<DCComputersInfo> getUnManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter,
                                                                 List<String> platform, int rangeIndex, int limit, String sortOrder) {
        String methodName                      = "getUnManagedResourceEntityInfo";
        List<DCComputersInfo> unmanagedResouceEntityList   = new ArrayList<>();
        SecurityAddonHandler securityAddonHandler   = new SecurityAddonHandler();
        try {
            SelectQuery selectQuery            = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String [] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"},2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            Criteria managedStatus             = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
           
            if (StringUtils.isNotEmpty(searchStr)) {
                Criteria name              = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
                managedStatus              = managedStatus.and(name);
            }
            
            if (remoteOffice != null) {
               Criteria remoteOfficeCri   =  new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOffice.toArray(),8 );
               managedStatus              = managedStatus.and(remoteOfficeCri);
            }
            
            if (osName != null) {
                Criteria os                = new Criteria(Column.getColumn("Computer", "OS_NAME"),osName.toArray(),8, false);
                managedStatus              = managedStatus.and(os);
            }
            
            if (domainFilter != null) {
                Criteria domain            = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainFilter.toArray(),8 );
                managedStatus              = managedStatus.and(domain);
            }
            
            if (platform != null) {
                Criteria platformCri       = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),platform.toArray(),8);
                managedStatus              = managedStatus.and(platformCri);
            }
            
            selectQuery.setCriteria(managedStatus);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "RESOURCE.RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "RESOURCE.DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "RESOURCE.NAME"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BRANCHMEMBERRESOURCEREL.BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BRANCHMEMBERRESOURCEREL.RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCHOFFICEDETAILS.BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", "COMPUTER.OS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", "COMPUTER.OS_PLATFORM"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "COMPUTER.RESOURCE_ID"));
           
            boolean isAsc              = true;
            if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")){
                isAsc= false;
            } 
            selectQuery.addSortColumn(new SortColumn("Resource","NAME",isAsc));
            
            // Range and distinct are applied only when paging is requested. With -1, every
            // matching row is returned and limit is ignored.
            if (rangeIndex != -1) {
                selectQuery.setRange(new Range(rangeIndex, limit));
                selectQuery.setDistinct(true);
            }
                          
            DataObject dataObject              = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Rows are driven by the Resource table. For each resource, the branch office id,
                // office name, OS name and platform are looked up in the same DataObject: first by
                // RESOURCE_ID, then by the office id to reach its name.
                Iterator unManagedComputerRowIterator      = dataObject.getRows("Resource");
                while (unManagedComputerRowIterator.hasNext()) {
                    Row unManagedComputerRow       = (Row)unManagedComputerRowIterator.next();
                    DCComputersInfo unmanagedComputerInfo = new DCComputersInfo();
                    unmanagedComputerInfo.setResourceId((Long)unManagedComputerRow.get("RESOURCE_ID"));
                    unmanagedComputerInfo.setDomain((String)unManagedComputerRow.get("DOMAIN_NETBIOS_NAME"));
                    unmanagedComputerInfo.setResourceName((String)unManagedComputerRow.get("NAME"));
                    Long officeID              = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",new Criteria(Column.getColumn("BranchMemberResourceRel",  "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0));
                    unmanagedComputerInfo.setRemoteOffice((String) dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID,0)));
                    unmanagedComputerInfo.setOsName((String) dataObject.getValue("Computer", "OS_NAME",new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));
                    unmanagedComputerInfo.setPlatform((Integer) dataObject.getValue("Computer", "OS_PLATFORM",new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));
                    unmanagedResouceEntityList.add(unmanagedComputerInfo);
                }
            }
            logger.log(Level.FINE,"UnManaged Resource Entity details fetched");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in Method Name "+methodName+"  Exception is :: ", exp);
        }
        return unmanagedResouceEntityList;
    }
    
    /**
     * Same shape as the unmanaged query but starting from SecurityManagedEntity. With no search
     * and no filters, the criteria stay null and the query runs without any condition, returning
     * every security-managed resource.
     */
    private List<DCComputersInfo> getSecurityManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter,
                                                                      List<String> platform, int rangeIndex, int limit, String sortOrder) {
        String methodName                      = "getSecurityManagedResourceEntityInfo";
        List<DCComputersInfo> managedResouceEntityList = new ArrayList<>();
        try {
            SelectQuery selectQuery            = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "Resource",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String [] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"},2));
            selectQuery.addJoin(new Join("ManagedComputer","Computer",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            // The criteria start as null. Each present filter either becomes the first condition
            // or is ANDed onto the ones before it.
            Criteria cri = null;           
            if (StringUtils.isNotEmpty(searchStr)) {
                if (cri != null)
                    cri = cri.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
                else
                    cri = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
            }
            
            if (remoteOffice != null) {
                if (cri != null)
                    cri = cri.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray() , 8));
                else
                    cri =   new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray() , 8);
            }
            
            if (osName != null) {
                if (cri != null)
                    cri =  cri.and(new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false));
                else
                    cri =  new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false);
            }
            
            if (domainFilter != null) {
                if (cri != null)
                    cri =  cri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8));
                else
                    cri =  new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8);
            }
            
            if (platform != null) {
                if (cri != null)
                    cri =  cri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8));
                else
                    cri =  new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8);
            }
            
            selectQuery.setCriteria(cri);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "RESOURCE.RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "RESOURCE.DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "RESOURCE.NAME"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BRANCHMEMBERRESOURCEREL.BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BRANCHMEMBERRESOURCEREL.RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BRANCHOFFICEDETAILS.BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID", "BRANCHOFFICEDETAILS.BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME", "COMPUTER.OS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM", "COMPUTER.OS_PLATFORM"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "COMPUTER.RESOURCE_ID"));
           
           
            boolean isAsc              = true;
            if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")){
                isAsc= false;
            } 
            selectQuery.addSortColumn(new SortColumn("Resource","NAME",isAsc));
             // As in the other listings, paging and distinct apply only when rangeIndex is not -1.
             if(rangeIndex != -1){
                selectQuery.setRange(new Range(rangeIndex,limit));
                selectQuery.setDistinct(true);
            }
            
            DataObject dataObject              = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator ManagedComputerRowIterator       = dataObject.getRows("Resource");
                while (ManagedComputerRowIterator.hasNext()) {
                    Row managedComputerRow         = (Row)ManagedComputerRowIterator.next();
                    DCComputersInfo ManagedComputerInfo  = new DCComputersInfo();
                    ManagedComputerInfo.setResourceId((Long)managedComputerRow.get("RESOURCE_ID"));
                    ManagedComputerInfo.setDomain((String)managedComputerRow.get("DOMAIN_NETBIOS_NAME"));
                    ManagedComputerInfo.setResourceName((String)managedComputerRow.get("NAME"));
                    Long officeID              = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",new Criteria(Column.getColumn("BranchMemberResourceRel",  "RESOURCE_ID"), managedComputerRow.get("RESOURCE_ID"),0));
                    ManagedComputerInfo.setRemoteOffice((String) dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID,0)));
                    ManagedComputerInfo.setOsName((String) dataObject.getValue("Computer", "OS_NAME",new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), managedComputerRow.get("RESOURCE_ID"),0)));
                    ManagedComputerInfo.setPlatform((Integer) dataObject.getValue("Computer", "OS_PLATFORM",new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), managedComputerRow.get("RESOURCE_ID"),0)));
                    managedResouceEntityList.add(ManagedComputerInfo);
                }
            }
            logger.log(Level.FINE,"Security Managed Resource Entity details fetched");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in Method Name"+methodName+"  Exception is :: ", exp);
        }
        return managedResouceEntityList;
    }
    
    /**
     * Lists custom groups whose GROUP_CATEGORY is matched against 1 and 5 and whose GROUP_TYPE is
     * matched against 1, optionally narrowed by name search. Platform, OS and remote office are
     * set to null because this query carries no computer data for groups.
     */
    private List<DCComputersInfo> getUnManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {
        List<DCComputersInfo> unmanagedCGsList = new ArrayList<>();
        SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
        try {
            SelectQuery selectQuery        = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "Resource",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
                Criteria dynamicCG    = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] {1, 5}, 8);
                Criteria userCG    = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),1,0);
                dynamicCG = dynamicCG.and(userCG);
                if (StringUtils.isNotEmpty(searchStr)) {
                    dynamicCG                  = dynamicCG.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
                }   
            selectQuery.setCriteria(dynamicCG);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            boolean isAsc              = true;
            if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")){
                isAsc= false;
            } 
            selectQuery.addSortColumn(new SortColumn("Resource","NAME",isAsc));
            if(rangeIndex != -1){
                selectQuery.setRange(new Range(rangeIndex,limit));
                selectQuery.setDistinct(true);
            }
            
            DataObject dataObject              = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> unManagedCGRowIterator         = dataObject.getRows("Resource");
                while (unManagedCGRowIterator.hasNext()) {
                    Row unManagedCGRow               = unManagedCGRowIterator.next();
                    DCComputersInfo unmanagedCGInfo        = new DCComputersInfo();
                    unmanagedCGInfo.setResourceId((Long)unManagedCGRow.get("RESOURCE_ID"));
                    unmanagedCGInfo.setDomain((String)unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
                    unmanagedCGInfo.setResourceName((String)unManagedCGRow.get("NAME"));
                    unmanagedCGInfo.setPlatform(null);
                    unmanagedCGInfo.setOsName(null);
                    unmanagedCGInfo.setRemoteOffice(null);
                    unmanagedCGsList.add(unmanagedCGInfo);
                }
            }
            logger.log(Level.FINE,"UnManaged Custom Group details fetched");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in getUnManagedResourceInfo.  Exception is :: ", exp);
        }
        return unmanagedCGsList;
    }
    
    /**
     * Lists custom groups present in SecurityManagedEntity. The name search is the only criteria,
     * so without it every security-managed group is returned.
     */
    private List<DCComputersInfo> getSecurityManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {
        List<DCComputersInfo> managedCGsList       = new ArrayList<>();
        try {
            SelectQuery selectQuery            = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("CustomGroup", "Resource",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
            if (StringUtils.isNotEmpty(searchStr)) {
                //Search Filter
                selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
            }
            selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
            boolean isAsc      = true;
            if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")){
                isAsc = false;
            } 
            selectQuery.addSortColumn(new SortColumn("Resource","NAME",isAsc));
            if(rangeIndex != -1){
                selectQuery.setRange(new Range(rangeIndex,limit));
                selectQuery.setDistinct(true);
            }

            
            DataObject dataObject              = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> managedComputerRowIterator         = dataObject.getRows("Resource");
                while (managedComputerRowIterator.hasNext()) {
                    Row managedCGRow           = managedComputerRowIterator.next();
                    DCComputersInfo managedComputerInfo  = new DCComputersInfo();
                    managedComputerInfo.setResourceId((Long)managedCGRow.get("RESOURCE_ID"));
                    managedComputerInfo.setDomain((String)managedCGRow.get("DOMAIN_NETBIOS_NAME"));
                    managedComputerInfo.setResourceName((String)managedCGRow.get("NAME"));
                    managedComputerInfo.setPlatform(null);
                    managedComputerInfo.setOsName(null);
                    managedComputerInfo.setRemoteOffice(null);
                    managedCGsList.add(managedComputerInfo);
                }
            }
            logger.log(Level.FINE,"Security Managed Custom Groups details fetched");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in getSecurityManagedCGsInfo.  Exception is :: ", exp);
        }
        return managedCGsList;
    }
    
    
    /**
     * Replaces the security-managed set with the request's selection. Selected groups are expanded
     * to their member resources and merged with the selected computers in a set, so a computer
     * chosen both directly and through a group counts once. Entries outside the final set are
     * removed first. Then, subject to the license check when security is enabled, groups and
     * resources are added, metadata is regenerated and an action log is written. Successful runs
     * end with managedPreference set to "Limit".
     */
    public Map<String, String> setAddonResourceInfo(DCResourceWrapper details) {
        Map<String, String> statusMap              = new HashMap<>();
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        List<Long> resIds = new ArrayList<>();
        List<Long> cgIds  = new ArrayList<>();
        HashSet<Long> resIdsUnique  = new HashSet<>();
        HashSet<Long> entityIds  = new HashSet<>();
        // The customer id is fetched outside the try, so a failure here throws to the caller
        // instead of producing a "Failure" status.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
             // The selected group and computer lists must be non-null. A null list throws inside
             // the try and returns "Failure" before anything is changed.
             if(!details.getManagedCGs().isEmpty()){
                 for (Long cgId:details.getManagedCGs()) {
                     cgIds.add(cgId);
                     resIdsUnique.addAll(addonHandler.fetchResourcesForCG(cgId));
                 }
                 
             }
             
            if(!details.getManagedComputers().isEmpty()){
                for (Long resID:details.getManagedComputers()) {
                    resIds.add(resID);
                    resIdsUnique.add(resID);
                }
            }
            
            logger.log(Level.INFO,"UpdateResource:SelectedResource:"+resIdsUnique.size());
            // With inverse false, the selection is read as exclusions. The base list is the
            // current security-managed list when managedPreference is set to anything other than
            // "All", and every managed computer otherwise. For example, preference "All", managed
            // computers {1,2,3,4} and selection {2} give {1,3,4}. Groups become every group from
            // getAllStaticCGs minus the selected ones.
            if(!details.getInverse()){
                logger.log(Level.INFO,"UpdateResource:SelectedResource:inverse false");
                String managedPref = SyMUtil.getSyMParameter("managedPreference");
                List<Long> dcResIds = (managedPref!=null && !managedPref.equalsIgnoreCase("All")) ? new SecurityAddonHandler().getSecurityManagedResourceList() : getAllManagedComputers();
                if (resIdsUnique.size() > 0) {
                    // getAllManagedComputers and getAllStaticCGs return new ArrayLists, which
                    // these removeAll calls modify.
                    dcResIds.removeAll(resIdsUnique);
                }
                resIdsUnique.clear();
                resIdsUnique.addAll(dcResIds);
                List<Long> dcCGIds = getAllStaticCGs();
                if (cgIds.size() > 0) {
                    dcCGIds.removeAll(cgIds);
                }
                cgIds.clear();
                cgIds.addAll(dcCGIds);
            }
            
            logger.log(Level.INFO,"UpdateResource after inverse:SelectedResource:"+resIdsUnique.size());
            logger.log(Level.INFO,"UpdateResource after inverse:Addon status:"+EMSServiceUtil.isSecurityEnabled());
            logger.log(Level.INFO,"UpdateResource after inverse:License count:"+addonHandler.getLicensedResourceCountForAddon());
            // Groups and resources form one id set. Entries in SecurityManagedEntity and
            // SecurityManagedResource that the helper queries return for this set are removed
            // before any addition. That removal stands even when the license check below refuses
            // the additions.
            entityIds.addAll(cgIds);
            entityIds.addAll(resIdsUnique);
            List<Long> unmanagedEntites = getUnmanagedSecurityEntities(entityIds);
            List<Long> unmanagedResources = getUnmanagedSecurityResources(entityIds);
            addonHandler.removeMultipleSecurityManagedEntity(unmanagedEntites);
            addonHandler.removeMultipleSecurityManagedResource(unmanagedResources, customerId);
            if (EMSServiceUtil.isSecurityEnabled()) {                
                // resourcesCountDifference is the selected count minus the licensed count. For
                // example, 120 selected with 100 licensed gives "20" and resourceUpdated "false",
                // with nothing added. 90 selected gives "-10", and the additions run.
                statusMap.put("resourcesCountDifference",String.valueOf(resIdsUnique.size()-addonHandler.getLicensedResourceCountForAddon()));
                if (resIdsUnique.size() <= addonHandler.getLicensedResourceCountForAddon()){                    
                    statusMap.put("resourceUpdated", "true");
                    // Groups are added with the flag true and resources with false, followed by
                    // resource rows and regenerated resource metadata. resIds is refilled from the
                    // merged set, so the added resources are the final set rather than the
                    // request's direct list.
                    addonHandler.addMultipleSecurityManagedEntity(cgIds,true);
                    resIds.clear();
                    resIds.addAll(resIdsUnique);
                    addonHandler.addMultipleSecurityManagedEntity(resIds,false);
                    addonHandler.addMultipleSecurityManagedResources(resIds);
                    addonHandler.generateAddonsResourceMeta();
                    addonHandler.addActionLogEntry(31004);
                }
                else{
                    statusMap.put("resourceUpdated", "false");
                }
            }
            else {
                // With security disabled, there is no license check and no
                // resourcesCountDifference key. The same additions always run.
                addonHandler.addMultipleSecurityManagedEntity(cgIds,true);
                resIds.clear();
                resIds.addAll(resIdsUnique);
                addonHandler.addMultipleSecurityManagedEntity(resIds,false);
                addonHandler.addMultipleSecurityManagedResources(resIds);
                statusMap.put("resourceUpdated", "true");
                addonHandler.generateAddonsResourceMeta();
                addonHandler.addActionLogEntry(31004);
            } 
            (new AppCtrlReqDBUtil()).deleteSecurityUnmanagedResourceRequests(customerId);
               SyMUtil.updateSyMParameter("managedPreference", "Limit");
            statusMap.put("Status", "Success");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in setAddonResourceInfo. Exception is :: ", e);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
     
    
    /**
     * Incremental counterpart of setAddonResourceInfo. It first removes what the request marks as
     * unmanaged, then adds the managed selection on top of what is already managed. The license
     * check therefore counts both the new resources and those already security-managed.
     */
    public Map<String, String> updateAddonResourceInfo(DCResourceWrapper details) {
        Map<String, String> statusMap              = new HashMap<>();
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        List<Long> entityIds = new ArrayList<>();
        List<Long> cgIds  = new ArrayList<>();
        HashSet<Long> resIdsUnique  = new HashSet<>();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            logger.log(Level.FINE,"Entered into updateAddonResourceInfo method");
             // Unmanaged computers go into both collections. Unmanaged groups add themselves to
             // entityIds and their member resources to resIdsUnique.
             if (details.getUnManagedComputers() != null && !details.getUnManagedComputers().isEmpty()) {
                for (Long entityId : details.getUnManagedComputers()) {
                    resIdsUnique.add(entityId);
                    entityIds.add(entityId);
                }
             }
             if (details.getUnManagedCGs() != null && !details.getUnManagedCGs().isEmpty()) {
                for (Long entityId : details.getUnManagedCGs()) {
                    entityIds.add(entityId);
                    resIdsUnique.addAll(addonHandler.fetchResourcesForCG(entityId));
                }
             }
             
            // Removal runs only when both collections are non-empty. A request naming only groups
            // that have no member resources removes nothing. Both collections are cleared
            // afterwards, so the additions start empty.
            if (!entityIds.isEmpty() && !resIdsUnique.isEmpty()) {
                addonHandler.removeMultipleSecurityManagedEntity(entityIds);
                entityIds.clear();
                entityIds.addAll(resIdsUnique);
                addonHandler.removeMultipleSecurityManagedResource(entityIds, customerId);
                entityIds.clear();
                resIdsUnique.clear();
            }
             if(!details.getManagedCGs().isEmpty()){
                 // Managed groups are first expanded through CustomGroupUtil.getAllMappedCGIds.
                 // Only the resources fetchUnmanagedSecurityResourcesfromCG returns for those
                 // groups are collected.
                 Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(details.getManagedCGs());
                 cgIds.addAll(cgList);
                 resIdsUnique.addAll(addonHandler.fetchUnmanagedSecurityResourcesfromCG(cgIds));
             }
             
            if(!details.getManagedComputers().isEmpty()) {
                for (Long entityId:details.getManagedComputers()) {
                    resIdsUnique.add(entityId);
                    entityIds.add(entityId);
                }
            }
            
            // Unlike setAddonResourceInfo, inverse false always starts from every managed
            // computer, whatever managedPreference holds.
            if (!details.getInverse()) {
                List<Long> dcResIds = getAllManagedComputers();
                if (resIdsUnique.size() > 0) {
                    dcResIds.removeAll(resIdsUnique);
                }
                resIdsUnique.clear();
                resIdsUnique.addAll(dcResIds);
               
                List<Long> dcCGIds = getAllStaticCGs();
                if (cgIds.size() > 0) {
                    dcCGIds.removeAll(cgIds);
                }
                cgIds.clear();
                cgIds.addAll(dcCGIds);
            }
            
            
            if (EMSServiceUtil.isSecurityEnabled()) {
                // The difference adds the count of resources already security-managed. For
                // example, 10 new and 85 existing with 100 licensed gives "-5", and the update
                // proceeds. 20 new gives "5", and nothing is added, although the removals above
                // have already run.
                statusMap.put("resourcesCountDifference",String.valueOf(resIdsUnique.size()+addonHandler.getSecurityManagedResourceList().size()-addonHandler.getLicensedResourceCountForAddon()));
                if (resIdsUnique.size()+addonHandler.getSecurityManagedResourceList().size() <= addonHandler.getLicensedResourceCountForAddon()){                    
                    statusMap.put("resourceUpdated", "true");
                    addonHandler.addMultipleSecurityManagedEntity(cgIds,true);
                    entityIds.clear();
                    entityIds.addAll(resIdsUnique);
                    addonHandler.addMultipleSecurityManagedEntity(entityIds,false);
                    addonHandler.addMultipleSecurityManagedResources(entityIds);
                    addonHandler.generateAddonsResourceMeta();
                    addonHandler.addActionLogEntry(31004);
                    logger.log(Level.FINE,"Resource details updated");
                }
                else{
                    statusMap.put("resourceUpdated", "false");
                }
            }
            else {
                addonHandler.addMultipleSecurityManagedEntity(cgIds,true);
                entityIds.clear();
                entityIds.addAll(resIdsUnique);
                addonHandler.addMultipleSecurityManagedEntity(entityIds,false);
                addonHandler.addMultipleSecurityManagedResources(entityIds);
                statusMap.put("resourceUpdated", "true");
                addonHandler.generateAddonsResourceMeta();
                addonHandler.addActionLogEntry(31004);
                logger.log(Level.FINE,"Resource details updated");
            }
            (new AppCtrlReqDBUtil()).deleteSecurityUnmanagedResourceRequests(customerId);
            // As in setAddonResourceInfo, a successful run always leaves managedPreference at
            // "Limit".
            SyMUtil.updateSyMParameter("managedPreference", "Limit");
            statusMap.put("Status", "Success");
            logger.log(Level.FINE,"Updated addon resource details successfully!");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updateAddonResourceInfo. Exception is :: ", e);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
    
    /**
     * Sets ADDON_LIMITED_COMPUTER_FEATURE_ENABLED_MANUALLY to "Yes". A failure is logged at INFO
     * without the exception and returns "Failure".
     */
    public Map<String, String> enableSecAddonFeature() {
        Map<String, String> statusMap         = new HashMap<>();
        try {
            SyMUtil.updateSyMParameter("ADDON_LIMITED_COMPUTER_FEATURE_ENABLED_MANUALLY", "Yes");
            statusMap.put("Status", "Success");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting SymParam : ADDON_LIMITED_COMPUTER_FEATURE_ENABLED_MANUALLY");
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
    
    /**
     * The preference is read outside the try, so a null map throws to the caller.
     * preferenceChangeCleared receives the raw value before it is checked. "Limit" and "All" in
     * any case are stored in that canonical spelling. Any other value, null or empty, changes
     * nothing but still returns "Success".
     */
    public Map<String, String> managedPreference(Map<String, String> managedPreference) {
       Map<String, String> statusMap              = new HashMap<>();
       String preference                          = managedPreference.get("managedPreference");
       SecurityAddonHandler addonHandler          = new SecurityAddonHandler();
       try{
            addonHandler.preferenceChangeCleared(preference);
            if (preference != null && !preference.isEmpty() && preference.equalsIgnoreCase("Limit")) {
                SyMUtil.updateSyMParameter("managedPreference", "Limit");
            }
            else if (preference != null && !preference.isEmpty() && preference.equalsIgnoreCase("All")) {
                SyMUtil.updateSyMParameter("managedPreference", "All");
            }
            else {
                logger.log(Level.INFO,"Preference not updated properly");
            }
            statusMap.put("Status", "Success");
       }
       catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while setting managedPreference",e);
            statusMap.put("Status", "Failure");
       }  
       return statusMap;
    }
    
    /**
     * Sets the parameter getAddonInfo checks, after which a negative license count no longer shows
     * the shortfall notice.
     */
    public Map<String, String> skipSecAddonLicenseShortFallRedirect() {
        HashMap<String, String> statusMap            = new HashMap();
        try {
            SyMUtil.updateSyMParameter("SKIP_SECURITY_ADDON_LICENSE_SHORT_FALL_REDIRECTION" , "Yes");
            statusMap.put("Status", "Success");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while setting skipSecAddonLicenseShortFallRedirect", exp);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
    
    
    /**
     * Removes the given resources from add-on management. The ids are parsed before any removal,
     * so a non-numeric id returns "Failure" with nothing changed. An empty id list returns
     * "Success" with nothing changed.
     */
    public Map<String, String> deleteAddonResourceInfo(DCAddonFreeEditionResourceDetails resourceDetails) {
        HashMap<String, String> statusMap            = new HashMap();
        try{
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            SecurityAddonHandler addonHandler = new SecurityAddonHandler();
            List<Long> resIdsLong = new ArrayList<>();
            if(!resourceDetails.getResourceIDList().isEmpty()){
                for (String resId:resourceDetails.getResourceIDList()) {
                    resIdsLong.add(Long.parseLong(resId));
                }
                // Security-managed groups that getSecurityManagedCGs returns for these resources
                // are removed as entities first. After that come the resources' managed-resource
                // rows, their app requests, their own entity rows, and one action log entry.
                Set<Long> securityCGIds = addonHandler.getSecurityManagedCGs(resIdsLong);
                if(securityCGIds.size()>0) {
                    addonHandler.removeMultipleSecurityManagedEntity(new ArrayList(securityCGIds));
                }
                addonHandler.removeMultipleSecurityManagedResource(resIdsLong, customerId);
                (new AppCtrlReqDBUtil()).deleteRequestedAppsForResource(resIdsLong, customerId);
                addonHandler.removeMultipleSecurityManagedEntity(resIdsLong);
                addonHandler.addActionLogEntry(31004);
            }
            statusMap.put("Status", "Success");
        }
        catch(Exception exp){
            logger.log(Level.SEVERE, "Exception occurred while setting removeSelectedResource", exp);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
    
    /**
     * Collects the four filter option lists. Domains, branch offices and OS names each catch their
     * own failures and return an empty list, so one failing source leaves only its field empty.
     */
    public DCAddOnLazyLoadDetails lazyLoadDetails() {
        DCAddOnLazyLoadDetails details    = new DCAddOnLazyLoadDetails();
        try{
            details.setDomains(getDomains());
            details.setRemoteOffice(getBranchOfficeList());
            details.setPlatform(getPlatformList());
            details.setOsName(getOsName());
            logger.log(Level.FINE,"Fetched addon lazy load details successfully");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred with fetching LazyLoadDetails", e);
        }
        return details;
    } 
    
    /**
     * Requires a non-negative status and a non-empty addons list; otherwise it returns "Failure"
     * before touching anything. A non-numeric status throws inside the try and also returns
     * "Failure". After the status update, add-on metadata and the DS metadata files are
     * regenerated for the default customer.
     */
    public Map updateAddonStatus(Map addonDetails) {
        HashMap<String, String> statusMap            = new HashMap();
        try {
            List<String> addons    =  (addonDetails != null && addonDetails.containsKey("addons")) ? (List<String>)addonDetails.get("addons") : null; 
            int status                             = (addonDetails != null && addonDetails.containsKey("status") && addonDetails.get("status") != null) ? Integer.parseInt(String.valueOf(addonDetails.get("status"))) : -1;
            
            if (status < 0 || addons == null || addons.size() <= 0) {
                statusMap.put("Status", "Failure");
                return statusMap;
            }
            
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            securityAddonHandlerUtil.updateAddOnStatus(status, addons);
            new AddOnHandler().generateAddonsMeta(CustomerInfoUtil.getInstance().getDefaultCustomer());
            new SMPAddonUtil().updatedDSMetaDataFiles(CustomerInfoUtil.getInstance().getDefaultCustomer());
            statusMap.put("Status", "Success");
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while updating the status", exp);
            statusMap.put("Status", "Failure");
        }
        return statusMap;
    }
    
    
    /**
     * Fixed labels numbered from 1 in list order: Windows 1, Mac 2, Linux 3. The value is the list
     * position.
     */
    private List<DCAddOnLazyLoadObjectArray> getPlatformList() {
        List<String> platform = new ArrayList<>();
        platform.add("Windows");
        platform.add("Mac");
        platform.add("Linux");
        List<DCAddOnLazyLoadObjectArray> arr = new ArrayList<>();
        int i  = 1;
        for (String s:platform) {
            DCAddOnLazyLoadObjectArray obj = new DCAddOnLazyLoadObjectArray();
            obj.setValue(i++);
            obj.setLabel(s);
            arr.add(obj);
        }
        logger.log(Level.FINE,"Fetched os platform list");
        return arr;
    }
    
    /**
     * Each value is a running position starting at 1, not the BRANCH_OFFICE_ID. It shifts when
     * offices are added or returned in a different order. With no offices, the list is empty.
     */
    private List<DCAddOnLazyLoadObjectArray> getBranchOfficeList() {
        List<String> boList = new ArrayList<>();
        List<DCAddOnLazyLoadObjectArray> arr = new ArrayList<>();
        int i = 1;
        try{
            SelectQuery selectQuery                         = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
            DataObject doj                                  = SyMUtil.getPersistence().get(selectQuery);
            if(!doj.isEmpty()){
                boList = DBUtil.getColumnValuesAsList(doj.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");
            }
            for (String s:boList) {
                DCAddOnLazyLoadObjectArray obj = new DCAddOnLazyLoadObjectArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            logger.log(Level.FINE,"Fetched branch office list");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while fetching BranchOfficeList", e);
        }
        return arr;
    }
    
    /**
     * Distinct OS_NAME values from Computer, numbered from 1 in the order DBUtil returns them.
     */
    private List<DCAddOnLazyLoadObjectArray> getOsName() {
        List<String> osUniqueList = new ArrayList<>();
        List<DCAddOnLazyLoadObjectArray> arr = new ArrayList<>();
        int i = 1;
        try{
            osUniqueList = DBUtil.getDistinctColumnValue("Computer", "OS_NAME", null);            
            for (String s:osUniqueList) {
                DCAddOnLazyLoadObjectArray obj = new DCAddOnLazyLoadObjectArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            logger.log(Level.FINE,"Fetched os name list");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while fetching BranchOfficeList", e);
        }
        return arr;
    }
    
    /**
     * Managed domain names from SoMUtil, numbered from 1 in the order they arrive.
     */
    private List<DCAddOnLazyLoadObjectArray> getDomains() {
        List<String> domainList = new ArrayList<>();
        List<DCAddOnLazyLoadObjectArray> arr = new ArrayList<>();
        int i=1;
        try{
            domainList = SoMUtil.getInstance().getManagedDomainNames(null);
            for (String s:domainList) {
                DCAddOnLazyLoadObjectArray obj = new DCAddOnLazyLoadObjectArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            logger.log(Level.FINE,"Fetched domain list");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred while fetching Domains",e);
        }
        return arr;
    }
    
    /**
     * Returns a new mutable list of RESOURCE_ID values from the ManagedComputer rows SoMUtil
     * provides. The resource-update methods remove entries from it. A failure returns an empty
     * list.
     */
    private List<Long> getAllManagedComputers(){
        List<Long> resourceList  = new ArrayList<>();
        try{
            DataObject dataObject = SoMUtil.getInstance().getManagedComputers();
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("ManagedComputer");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    Long resourceID = (Long)row.get("RESOURCE_ID");
                    resourceList.add(resourceID);
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the mangedComputer list. Exception::", ex);
        }
        return resourceList;
    }
    
    /**
     * Selects groups whose GROUP_CATEGORY is matched against 2 and 10 with operator 9 and whose
     * GROUP_TYPE is matched against 2 with operator 1, and returns only their RESOURCE_ID values
     * as a new mutable list. The query goes through com.adventnet.sym.server.util.SyMUtil, not the
     * framework SyMUtil imported at the top.
     */
    private List<Long> getAllStaticCGs(){
        List<Long> cgList  = new ArrayList<>();
        try {
            SelectQuery selectQuery        = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "Resource",new String [] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},2));
                Criteria dynamicCG    = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {2, 10}, 9);
                Criteria userCG    = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),2,1);
                dynamicCG = dynamicCG.and(userCG);                
            selectQuery.setCriteria(dynamicCG);
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            DataObject dataObject                  = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                Iterator iterator    = dataObject.getRows("CustomGroup");
                while(iterator.hasNext()){
                    Row row          = (Row)iterator.next();
                    cgList.add((Long)row.get("RESOURCE_ID"));
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the mangedCGs list. Exception::", ex);
        }
        return cgList;
    }
        
    /**
     * Loads SecurityManagedEntity rows whose RESOURCE_ID is matched against the given ids with
     * operator 9, the operator getAllStaticCGs uses for categories, and returns those ids.
     * setAddonResourceInfo removes exactly these. A failure returns an empty list, so nothing is
     * removed.
     */
    private List<Long> getUnmanagedSecurityEntities(HashSet<Long> managedEntities){
        List<Long> unmanagedEntities  = new ArrayList<>();
        try{
            DataObject dataObject = SyMUtil.getPersistence().get("SecurityManagedEntity",new Criteria(Column.getColumn("SecurityManagedEntity","RESOURCE_ID"),managedEntities.toArray(),9));
            if(!dataObject.isEmpty()){
                Iterator<Row> iterator    = dataObject.getRows("SecurityManagedEntity");
                while(iterator.hasNext()){
                    Row entityRow          = iterator.next();
                    unmanagedEntities.add((Long)entityRow.get("RESOURCE_ID"));
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the mangedCGs list. Exception::", ex);
        }
        return unmanagedEntities;
    }
    
    
    /**
     * Same lookup against SecurityManagedResource. Its result feeds
     * removeMultipleSecurityManagedResource in setAddonResourceInfo.
     */
    private List<Long> getUnmanagedSecurityResources(HashSet<Long> managedEntities){
        List<Long> unmanagedEntities  = new ArrayList<>();
        try{
            DataObject dataObject = SyMUtil.getPersistence().get("SecurityManagedResource",new Criteria(Column.getColumn("SecurityManagedResource","RESOURCE_ID"),managedEntities.toArray(),9));
            if(!dataObject.isEmpty()){
                Iterator<Row> iterator    = dataObject.getRows("SecurityManagedResource");
                while(iterator.hasNext()){
                    Row entityRow          = iterator.next();
                    unmanagedEntities.add((Long)entityRow.get("RESOURCE_ID"));
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the mangedCGs list. Exception::", ex);
        }
        return unmanagedEntities;
    }
    
    /**
     * Stores "true" as PROMOTION_BANNER_HIDE for the user. The response is true on success and
     * false when the update throws.
     */
    public Map<String, Boolean> addPromotionBannerHideParam(long userId) {
        Boolean promotionBannerHide = true;
        try{
            SyMUtil.updateUserParameter(userId, "PROMOTION_BANNER_HIDE", String.valueOf(promotionBannerHide));
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while adding PROMOTION_BANNER_HIDE param for user id : "+userId, e);
            promotionBannerHide = false;
        }
        HashMap<String,Boolean> response = new HashMap<>();
        response.put("promotion_banner_hide", promotionBannerHide);
        return response;
    }
     
    /**
     * Returns true whenever any value exists for the user, since only nullness is checked, so a
     * stored "false" still yields true. A failed read returns false.
     */
    public Map<String, Boolean> getPromotionBannerHideParam(long userId) {
        Boolean promotionBannerHide = false;
        try{
            if(SyMUtil.getUserParameter(userId, "PROMOTION_BANNER_HIDE")!=null){
                promotionBannerHide = true;
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching PROMOTION_BANNER_HIDE param for user id : "+userId, e);
        }
        HashMap<String,Boolean> response = new HashMap<>();
        response.put("promotion_banner_hide", promotionBannerHide);
        return response;
    }

}
