/*
 * Turns the RAP add-on on or off for the current customer through the add-on framework's
 * pre-handling, post-handling and revert callbacks. Pre-handling changes module extensions,
 * tools-based roles, the RAP-enabled customer property and stored SyM parameters, writes an
 * event-log entry, and only then updates the add-on status. Post-handling regenerates agent
 * settings XMLs and toggles the RAP scheduler. It then either clears tools configuration on
 * disable or turns on default user-confirmation prompts on enable. The resource, group, role and
 * metadata callbacks are no-ops or return fixed values.
 */
package com.me.dc.server.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RAPAddonHandler implements AddOnsApplicationHandler {

    private static Logger logger = Logger.getLogger("RAPAddonLogger");
    private static String sourceClass = RAPAddonHandler.class.getName();
    /**
     * One helper instance serves every method here, including enable, disable and revert.
     */
    RAPAddonUtil rapAddonUtil= new RAPAddonUtil();

    
    /**
     * Order matters here: modules are added to the extension first, then tools roles are mapped to
     * admin. Professional edition also maps the Epr roles. Finally, non-admin tools roles for the
     * same modules are removed.
     */
    public void enableRAPAddOn() throws Exception {
        rapAddonUtil.addOrRemoveRAPModuletoExtn(this.getRAPModules(), true);
        rapAddonUtil.mapToolsBasedRolesForAdmin(rapAddonUtil.getToolsRoles());
        if (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition()) {
            rapAddonUtil.mapToolsBasedRolesForAdmin(rapAddonUtil.getToolsEprRoles());
        }
        rapAddonUtil.removeNonAdminToolsBasedRole(this.getRAPModules());
        SecurityOneLineLogger.log("Tools_Management","RAP Addon","RAP Addon is Enabled",Level.INFO);
    }
    

    /**
     * The role set to delete mirrors enableRAPAddOn, including the two Epr roles in professional
     * edition. Only DataAccessException is logged and rethrown; runtime exceptions pass through
     * unlogged.
     */
    public void disableRAPAddon() throws DataAccessException {
        String methodName = "disableRAPAddon";
        try {
            String toolsBasedRoles[] = this.getListOfApplicationRolesToBeHandled();
            if (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition()) {
                List<String> roles = new ArrayList(Arrays.asList(toolsBasedRoles));
                roles.add("RDSScrRec_Epr");
                roles.add("ToolsCall_Epr");
                // The list is longer than the passed array, so toArray returns a new array. For
                // example, 3 tools roles plus 2 Epr roles give a fresh 5-element array, and no
                // roles are dropped.
                toolsBasedRoles = roles.toArray(toolsBasedRoles);
            }
            
            rapAddonUtil.addOrRemoveRAPModuletoExtn(this.getRAPModules(), false);
            RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(toolsBasedRoles);
            SecurityOneLineLogger.log("Tools_Management","RAP Addon","RAP Addon is Disabled ",Level.INFO);
          
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in Class : "+sourceClass +" ::  Method : "+methodName+".  Exception is :: "+e);
            throw e;
        }

    }
    
    
    /**
     * Returns a new array on every call, so callers may modify it without affecting later calls.
     */
    public String[] getRAPModules() {
        return new String[]{"Tools", "RDS"};        
    }
    
    @Override
    public boolean addOnStatusUpdated(int i, JSONObject jsonObject) {
        return false;
    }

    /**
     * addonStatus 1 means enable, and every other value takes the disable path. Any exception
     * returns false, with whatever steps already ran left in place. Undoing them is up to
     * addOnPreHandlingRevert.
     */
    @Override
    public boolean addOnPreHandlingForCustomer(int addonStatus, JSONObject jsonObject) {
        try {
            String userName = DMUserHandler.getUserName(DMUserHandler.getLoginId());         
            if (addonStatus == 1) {
                logger.log(Level.INFO,sourceClass + ": -> RAP ADDON ENABLE PROCESS STARTS");
                enableRAPAddOn();
                CustomerInfoUtil.getInstance().setIsRAPEnabledProperty("true");

                String addonExpiryDate = SyMUtil.getSyMParameterFromDB("RAPaddonExpiryDate");
                String complimentProvidedValue = SyMUtil.getSyMParameterFromDB("isRAPComplimentProvided");
                // A missing parameter counts as not provided, and any text other than "true"
                // (case-insensitive) parses to false.
                boolean rapComplimentProvided = complimentProvidedValue != null && Boolean.parseBoolean(complimentProvidedValue);
                //To remove banner after enabling the RAP Addon
                if (addonExpiryDate == null) {
                    SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("RAPAddOnPromotionBanner"));
                    ApiFactoryProvider.getSchedulerAPI().removeScheduler("RAPAddOnPromotionBanner");
                }

                //To provide product expiry into RAP Addon on Premise Expiry Column
                if (addonExpiryDate == null || DateTimeUtil.dateInLong(addonExpiryDate, "yyyy MM dd") <= System.currentTimeMillis()) {
                    SyMUtil.updateSyMParameter("RAPaddonExpiryDate", LicenseProvider.getInstance().getProductExpiryDate());
                }

                //To provide valid rap addon compliment to the customer.
                if (!rapComplimentProvided) {
                    SyMUtil.updateSyMParameter("isRAPComplimentProvided", "true");
                }
                this.addActionLogEntry(32000, userName);
            } else {
                logger.log(Level.INFO,sourceClass + ": -> RAP ADDON DISABLE PROCESS STARTS");
                disableRAPAddon();
                CustomerInfoUtil.getInstance().setIsRAPEnabledProperty("false");
                // getBoolean throws if "license_handling" is absent. That exception lands in the
                // catch below and makes the method return false after the add-on was already
                // disabled.
                if (!jsonObject.getBoolean("license_handling")) {
                    this.addActionLogEntry(32001, userName);
                } else {
                    // This is the license-driven disable: the expiry status is reset to 0 and a
                    // Compliment license type is converted to Licensed. The 32002 event is logged
                    // with an empty user name instead of the logged-in user.
                    SyMUtil.updateSyMParameter("RAP_ADDON_EXPIRY_STATUS", String.valueOf(0));
                    String addonLicenseTypeOnDB = SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType");
                    if ("Compliment".equalsIgnoreCase(addonLicenseTypeOnDB)) {
                        SyMUtil.updateSyMParameter("RAPAddonLicenseType", "Licensed");
                    }
                    this.addActionLogEntry(32002, "");
                }
            }
            // The status is written only after enable or disable has fully succeeded, so a failure
            // above leaves the previous status stored.
            rapAddonUtil.updateAddonStatus(addonStatus);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : " + e);
            return false;
        }
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int addonStatus, JSONObject jsonObject) {
        try {
            // Agent settings XMLs are regenerated on both enable and disable, before the scheduler
            // is switched to match addonStatus == 1.
            AgentSettingsUtil.generateAgentSettingsXMLs(CustomerInfoUtil.getInstance().getCustomerId());
            rapAddonUtil.enableOrDisableRAPScheduler(addonStatus == 1);
            if (addonStatus != 1) {
                rapAddonUtil.suspendAnnouncementTasks();
                rapAddonUtil.deleteSystemToolsConfigurations();
            }
            else{
                 /*Enabling User confirmation For Terminal & File Manager Tools by default*/
                
                HashMap userConfirmationHash=new HashMap();
                // Both prompts are switched on with a 30-second timeout. The message keeps its
                // $user_name$ and $tool_name$ placeholders for substitution elsewhere.
                userConfirmationHash.put("cmdPromptStatus",1);
                userConfirmationHash.put("fmPromptStatus",1);
                userConfirmationHash.put("promptTimeout",30);
                userConfirmationHash.put("promptMessage","$user_name$ wants to access your $tool_name$. Would you like to grant access?");
                userConfirmationHash.put("customerID",CustomerInfoUtil.getInstance().getCustomerId());
                ToolsCommonUtil.getInstance().updateToolsUserConfSettings(userConfirmationHash);
                
                logger.log(Level.INFO,sourceClass + ": -> By Default user confirmation is enabled for Terminal and File Manager ");
               
                /* Enabling User confirmation For Remote Control Tools by default */
                
                UpdateQuery updateQuery = new UpdateQueryImpl("RCSettings");
                updateQuery.setUpdateColumn("IS_PROMPT_ENABLED", Integer.valueOf(1));
                // Rows are matched by a criterion on SETTINGS_ID with value 1 and comparator code
                // 0, and only those rows get IS_PROMPT_ENABLED = 1.
                Criteria criteria=new Criteria(new Column("RCSettings","SETTINGS_ID"), 1, 0);
                updateQuery.setCriteria(criteria);
                SyMUtil.getPersistence().update(updateQuery);
                logger.log(Level.INFO,sourceClass + ": -> By Default user confirmation is enabled for Remote Control");
            }
            
            logger.log(Level.INFO,sourceClass + ": -> RAP ADDON ENABLE/DISABLE PROCESS ENDS");
                         
            // This parameter is read only so it can be logged; its value does not change the
            // result.
            String addonExpiryStatus = SyMUtil.getSyMParameterFromDB("RAP_ADDON_EXPIRY_STATUS");
            logger.log(Level.INFO, sourceClass + ": RAP_ADDON_EXPIRY_STATUS - " + addonExpiryStatus);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in RAP Addon Post Handling : " + e);
            return false;
        }
    }
    
    /**
     * The method is static even though it is called through this. An event id outside 32000 to
     * 32003 still records an event, with an empty i18n key. Failures are logged and swallowed, so
     * they never abort enable or disable.
     */
    public static void addActionLogEntry(int eventId, String loginUser ) {
        String methodName="addActionLogEntry";
        logger.log(Level.INFO, "Entered "+methodName);
        try {
            String i18n = "";
            switch(eventId) {
                case 32000 :
                    i18n = "dc.admin.rapaddon.enabled";
                    break;
                case 32001 :
                    i18n = "dc.admin.rapaddon.disabled";
                    break;
                case 32002 :
                    i18n = "dc.admin.rapaddon.expired";
                    break;
                case 32003 :
                    i18n = "dc.admin.rapaddon.licensed";
                    break;
            }
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, null, true);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+sourceClass +" ::  Method : "+methodName+".  Exception is :: "+exp);
        }
    }

    /**
     * Rollback happens only for a failed enable. The RAP-enabled property is set to false even if
     * disabling threw, and the final log line is written in every case.
     */
    @Override
    public void addOnPreHandlingRevert(int addonStatus, JSONObject jsonObject) {
        if (addonStatus == 1) {
            try {
                disableRAPAddon();
                rapAddonUtil.updateAddonStatus(0);
                rapAddonUtil.enableOrDisableRAPScheduler(false);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while disabling RAP addon");
            }
            CustomerInfoUtil.getInstance().setIsRAPEnabledProperty("false");
            logger.log(Level.SEVERE, "Error occurred while executing addOnPreHandling, so disabling RAP addon");
        }
        logger.log(Level.SEVERE, "Error occurred while executing RAP addOnPreHandling");
    }

    @Override
    public void addOnPostHandlingRevert(int addonStatus, JSONObject jsonObject) {
        logger.log(Level.SEVERE, "Error occurred while executing RAP addOnPostHandling");
    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
        return;
    }

    /**
     * No resource or group is ever applicable, because this add-on is switched per customer. That
     * is also why the resource hooks below do nothing.
     */
    public boolean isResourceApplicableForAddon(Long resourceId) {
        return false;
    }

    public boolean isGroupApplicableForAddon(Long groupId) {
        return false;
    }

    @Override
    public void addAddonForResource(Long resourceId) {
    }

    @Override
    public void removeAddonForResource(Long resourceId) {
    }

    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    public void addOnResourceLimitExceedHandling() {
    }

    /**
     * Returns null rather than an application name. The same holds for getDependentModules and
     * getViewIdListToBeHandled below.
     */
    @Override
    public String getAddonApplicationName() {
        return null;
    }

    /**
     * Sizing the array to the list means toArray fills it in place, with the roles in list order.
     */
    public String[] getListOfApplicationRolesToBeHandled() {

        List<String> roles = rapAddonUtil.getToolsRoles();
        return roles.toArray(new String[roles.size()]);
    }

    @Override
    public void rolesUpdated() {
    }

    public void generateAddonMetaFile() {
    }

    @Override
    public List<String> getDependentModules() {
        return null;
    }     

    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return null;
    }

}
