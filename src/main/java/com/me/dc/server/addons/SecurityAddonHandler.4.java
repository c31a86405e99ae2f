package com.me.dc.server.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

// Handles security add-on licensing, trial state and the related request attributes.
public class SecurityAddonHandler implements AddOnsApplicationHandler {

    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");

    /**
     * redirectToSecurityAddonPage - To redirect to security addon page based on
     * 1. Login user should have Settings Admin Role 
     * 2. Add_on trial expired 
     *
     * @param request
     * @return
     */
public static boolean redirectToSecurityAddonPage(HttpServletRequest request) {

        String methodName = "redirectToSecurityAddonPage";
        logger.log(Level.INFO, "Entered redirectToSecurityAddonPage");
        boolean redirect = false;

        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            String skipFreeEditionRedirect = SyMUtil.getSyMParameter("SKIP_SECURITY_ADDON_FREEEDITON_REDIRECTION");
            // Redirection is considered only when the parameter is absent or exactly "No". Any
            // other value, including "no", skips it.
            if (skipFreeEditionRedirect == null || skipFreeEditionRedirect.equals("No")) {
                
                Long technicianID = SYMClientUtil.getLoginId(request);
                boolean isAddonTrialEnabled = securityAddOnFlags.isAddOnTrialEnabled("Security");

                if (isAddonTrialEnabled) {
                    int trialDaysLeft = SecurityAddOnFlags.getInstance().getTrialEditionEvaluationDays();

                    if (trialDaysLeft <= 0) {
                        //Trial Expired
                        boolean isSecurityAddonModulesLicensed;
                        // The licensed flag is computed once and cached. Later calls reuse it
                        // until the cache entry is gone, so a licence change may not show here at
                        // once. The cached value is unboxed at line 80.
                        if(ApiFactoryProvider.getCacheAccessAPI().getCache("isSecurityAddonModulesLicensed", 2) == null){
                            isSecurityAddonModulesLicensed = securityAddOnFlags.isSecurityAddonModulesLicensed();
                            ApiFactoryProvider.getCacheAccessAPI().putCache("isSecurityAddonModulesLicensed", isSecurityAddonModulesLicensed, 2);
                        }
                        else{
                            isSecurityAddonModulesLicensed = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("isSecurityAddonModulesLicensed", 2);
                        }
                        if (!isSecurityAddonModulesLicensed) {
                            //Redirect as the free edition devices are not configured

                            String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
                            // Only the exact string "true" counts as migrated; a null or any other
                            // value means not migrated.
                            boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
                            if (!freeEditionMigrated) {
                                // show UI to migration
                                boolean isDCFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
                                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                                boolean isDC = CustomerInfoUtil.isDC();
                                boolean isSettingsAdminUser = SoMUserHandler.isUserInRole(technicianID, "Settings_Admin");
                                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                                // All five conditions must hold for a redirect.
                                if (isDC && !isMSP && isSettingsAdminUser && !securityAddonHandlerUtil.isAddonDisabled("Security") && !isDCFree) {
                                    redirect = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // Any failure is logged with its message only, and the method then returns false, so
            // no redirect happens.
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : "
                    + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return redirect;
    }

    /**
     * trialDateDiff - To Calculate the diff in days between 2 dates
     *
     * @param startTimeInMS
     * @param endTimeInMS
     * @return
     */
    public static int trialDateDiff(Long startTimeInMS, Long endTimeInMS) {
        double currentTime = startTimeInMS.doubleValue();
        double trialExpiryTime = endTimeInMS.doubleValue();
        // Rounds up partial days, so 36 hours left (1.5 days) gives 2. An expiry 12 hours past
        // gives -0.5, which ceils to 0 rather than -1; only a full day or more past goes negative.
        // A null argument throws on unboxing.
        double diffTime = (trialExpiryTime - currentTime) / (24 * 60 * 60 * 1000.00);
        int trialDaysLeft = (int) Math.ceil(diffTime);
        logger.log(Level.INFO, "Trial Days Left {0} ", trialDaysLeft);
        return trialDaysLeft;
    }


    public void changeWeeklySchedulerState(boolean dcStatus) {

        // Disabling the schedulers always applies. Enabling applies only when
        // CustomerInfoUtil.isDC() is true.
        if (!dcStatus || CustomerInfoUtil.isDC()) {
            
            List schedulerList = DCLicenseHandler.getSchedulerList("SecurityAddonWeeklyTasks");
           logger.log(Level.INFO, "changeWeeklySchedulerState invoked.. taskName-> SecurityAddonWeeklyTasks, scheduler list->{0} ", new Object[]{schedulerList});
            for (Object schedulerNameObj : schedulerList) {
                String schedulerName = String.valueOf(schedulerNameObj);
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, schedulerName);
            }
        }
    }

    public void generateAddonMetaFile() {

    }

    @Override
    public void rolesUpdated() {
    }

    @Override
    public Set<Long> getViewIdListToBeHandled() {
        // This returns null rather than an empty set.
        return null;
    }



    /**
     * setRequestAttributes - To Set the Security Add_on trial info in the
     * request object
     *
     * @param request
     */
    public void setRequestAttributes(HttpServletRequest request) {
        String methodName = "setRequestAttributes";
        logger.log(Level.INFO, "Entered setRequestAttributes");
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            boolean addonTrialEnabled = securityAddOnFlags.isAddOnTrialEnabled("Security");
            SecurityLicenseFacade.getSecurityLicenseImpl();
            boolean isAddonOrAddonModulesLicensedOrAddonTrialEnabled = securityAddOnFlags.isSecurityModulesLicensed() || EMSServiceUtil.isSecurityEnabled() || addonTrialEnabled;
            // The flag is stored as the string "true" or "false", not as a Boolean.
            request.setAttribute("isAddonOrAddonModulesLicensedOrAddonTrialEnabled", "" + isAddonOrAddonModulesLicensedOrAddonTrialEnabled);
            // The order sets precedence: security enabled through EMSServiceUtil wins, then
            // licensed modules, and otherwise the free edition is treated as applicable.
            if (EMSServiceUtil.isSecurityEnabled()) {
                setSecurityModuleRequestAttributes(request, false, true);
            } else if (securityAddOnFlags.isSecurityModulesLicensed()) {
                setSecurityModuleRequestAttributes(request, false, false);
            } else {
                setSecurityModuleRequestAttributes(request, true, false);
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : "
                    + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }
    
    private void setSecurityModuleRequestAttributes(HttpServletRequest request, boolean isFreeEditionApplicable, boolean isSecurityAddonLicensed) {
        String methodName = "setSecurityModuleRequestAttributes";
        logger.log(Level.INFO, "Entered setSecurityModuleRequestAttributes");
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            DataObject addonsDO = securityAddonHandlerUtil.getAddonsDO(Boolean.FALSE, null);
            int evaluationDaysLeft = securityAddOnFlags.getTrialEditionEvaluationDays();
            String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
            boolean isAddonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled("Security");
            boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
            // The trial counts only while days left is above zero, but the free-edition and
            // expired states need exactly zero. With -1 days left, neither of them is set.
            boolean isTrial = isAddonTrialStarted && evaluationDaysLeft > 0;
            boolean isFreeEdition = isAddonTrialStarted && evaluationDaysLeft == 0 && isFreeEditionApplicable && freeEditionMigrated;
            // This cannot be true together with isFreeEdition, because the two differ only in
            // freeEditionMigrated.
            boolean trialExpired = (evaluationDaysLeft == 0 && isAddonTrialStarted && isFreeEditionApplicable && !freeEditionMigrated);
            // At most one of these state attributes is set, in the order licensed, trial, free
            // edition, expired.
            if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                if (isSecurityAddonLicensed) {
                    request.setAttribute("isSecurityAddonLicensed", "true");
                } else if (isTrial) {
                    request.setAttribute("isSecurityAddonTrialEdition", "true");
                    request.setAttribute("securityAddonTrialDaysLeft", "" + evaluationDaysLeft);
                } else if (isFreeEdition) {
                    request.setAttribute("isSecurityAddonFreeEdition", "true");
                } else if (trialExpired) {
                    request.setAttribute("isSecurityAddonTrialExpired", "true");
                }
            } else {
                if (isTrial) {
                    request.setAttribute("securityAddonTrialDaysLeft", "" + evaluationDaysLeft);
                }
            }
            // A null or empty DataObject leaves every per-add-on attribute unset.
            if (addonsDO != null && !addonsDO.isEmpty()) {
                String addonName;
                Iterator<Row> addonRowIterator = addonsDO.getRows("AddOns");
                while (addonRowIterator.hasNext()) {
                    Row addonRow = addonRowIterator.next();
                    addonName = (String) addonRow.get("ADD_ON_NAME");

                    if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                        
                        // Once the whole add-on is licensed, no per-module attributes are set in
                        // this branch.
                        if(!isSecurityAddonLicensed){
                            boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
                            if (isSecurityModuleLicensed) {
                                // Attribute names are built from ADD_ON_NAME, so an add-on named X
                                // yields isXEnabled and isXLicensed.
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "Licensed", "true");
                            } else if (isTrial && !isFreeEditionApplicable) {
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "TrialEnabled", "true");
                            } else {
                                request.setAttribute("is" + addonName + "Enabled", "false");
                            }
                        }
                    } else {
                        // Without the security add-on UI, only add-ons whose agent entry has a
                        // non-empty TARGET array get attributes. Other add-ons get none, not even
                        // Enabled=false.
                        JSONObject addonObj = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
                        boolean isTarget = false;
                        if (addonObj != null) {
                            JSONArray targetArray = addonObj.optJSONArray("TARGET");
                            if (targetArray != null && targetArray.length() > 0) {
                                isTarget = true;
                            }
                        }
                        if (isTarget) {
                            boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
                            if (isSecurityModuleLicensed) {
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "Licensed", "true");
                            } else if (isTrial) {
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "TrialEnabled", "true");
                            } else if (trialExpired) {
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "TrialExpired", "true");
                            } else if (isFreeEdition) {
                                request.setAttribute("is" + addonName + "Enabled", "true");
                                request.setAttribute("is" + addonName + "FreeEdition", "true");
                            } else {
                                request.setAttribute("is" + addonName + "Enabled", "false");
                            }
                        }
                    }

                }
            }
        } catch (Exception exp) {
            // Attributes set before a failure stay on the request.
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : "
                    + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }


    public Map<String, Object> getSecLicenseDetails() {
        Map<String, Object> secLicenseDetails = new HashMap<>();
        try {
            String licenseType = SecurityAddOnFlags.getInstance().getLicenseType();
            // Only "R" in either case counts as registered. A null license type throws here, and
            // the empty map is returned from the catch.
            boolean isSecurityRegistered = licenseType.equalsIgnoreCase("R");
            // showDetails defaults to false and becomes true only for a registered licence outside
            // the security edition.
            secLicenseDetails.put("showDetails", false);
            if (isSecurityRegistered && !LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()) {
                secLicenseDetails.put("showDetails", true);
            }
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            secLicenseDetails.put("somManagedDevices", this.getManagedComputerIdList().size());
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            boolean isSecAddonEnabled = securityAddonHandlerUtil.securityModulesEnabled();
            // When this is not DC, the map is returned without an isEnabled key.
            if (!CustomerInfoUtil.isDC()) {
                return secLicenseDetails;
            }
            if (!isSecAddonEnabled) {
                secLicenseDetails.put("isEnabled", false);
                return secLicenseDetails;
            }
            secLicenseDetails.put("isEnabled", true);
            // The same precedence as in setRequestAttributes decides the flags passed on.
            if (EMSServiceUtil.isSecurityEnabled()) {
                secLicenseDetails.putAll(getLicenseAddonDetails(false, true));
            } else if (securityAddOnFlags.isSecurityModulesLicensed()) {
                secLicenseDetails.putAll(getLicenseAddonDetails(false, false));
            } else {
                secLicenseDetails.putAll(getLicenseAddonDetails(true, false));
            }
            
        } catch (Exception e) {
            // On failure the map is returned holding whatever was put before the exception.
            logger.log(java.util.logging.Level.SEVERE, "Exception occurred while getting sec Addon LicenseDetails", e);
        }
        return secLicenseDetails;
    }

    public int getManagedServersCount() {
        Table baseTable = Table.getTable("ManagedComputer");
        SelectQuery query = new SelectQueryImpl(baseTable);
        // Inner joins count a computer only if it has rows in Resource, Computer and
        // SecurityManagedResource.
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Building the query is outside the try, so failures there reach the caller. Only the
        // count itself falls back to 0.
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        Column osNameColumn = Column.getColumn("Computer", "OS_NAME");
        Column isServerOsColumn = Column.getColumn("Computer", "IS_SERVER_OS");
        Criteria osNameCriteria = SoMUtil.getInstance().isServerCriteria(osNameColumn,isServerOsColumn);
        managedStatusCrit = managedStatusCrit.and(osNameCriteria);

        query.setCriteria(managedStatusCrit);
        // A single aggregated column counting RESOURCE_ID is selected, which DBUtil.getRecordCount
        // reads as the result.
        Column selCol = new Column("Resource", "RESOURCE_ID").count();
        query.addSelectColumn(selCol);
        logger.log(Level.INFO, "getManagedServersCount : SecurityAddonHandler");
        int count = 0;
        try {
            count = DBUtil.getRecordCount(query);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getManagedServersCount - Exception on SecurityAddonHandler : " + ex);
        }
        return count;
        
    }
}
