/*
 * Responds to license changes for the security add-on and its modules by rewriting SyM parameters,
 * AddOns table rows, application agent status and per-module handler state. licenseChanged resets
 * the expiry parameters and then picks a path. A free add-on license re-checks the 25-computer
 * limit. A registered security edition calls updateDBParams and then updateAddonStatus with status
 * 2 for limited computers or 1 for all computers. updateAddonStatus either marks every add-on
 * through updateAllAddonRows or marks each licensed module through updateAddonRow, both of which
 * run handler hooks through invokeSecurityModulesPrePostHandling and
 * defaultPrePostHandlingImplementation. Afterwards, DC free edition setups with 25 or fewer
 * managed computers are moved to licensed, while on other DC setups
 * checkAndDisableNonApplicableAddons turns off unlicensed add-ons and their dependents.
 */
package com.me.dc.server.addons.license.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.util.SecurityUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.core.featureflags.VulnerabilityFeatureFlags;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.SecurityAddOnLicenseImpl;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnTrialHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.dcm.core.addon.AddonsPostOperationTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no instance state, so every method works only through SyM parameters, the cache,
 * persistence and the handler list from SecurityAddonListenerHandler. Methods that need a handler
 * or util create a new one on each call.
 */
public class SecurityAddonLicenseListener implements LicenseListener{

    /**
     * The logger is shared under the name "SecurityAddonLogger", so all messages from this class
     * land in the security add-on log.
     */
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    /**
     * Used only to build the class part of log messages.
     */
    private static String className = "SecurityAddonLicenseListener";

    /**
     * Runs each step in a fixed order inside one try block, so an exception at any step is logged
     * and skips every later step, including the DCP agent task at the end. The finally block still
     * closes any data set or connection that was opened.
     */
    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {

        SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
        String methodName = "licenseChanged";

        logger.log(Level.INFO,new StringBuilder().append("Entered in Class : ").append(className).append(" :: ")
                .append(" Method : ").append(methodName).toString());

        DataSet dataSet = null;
        Connection conn = null;
        DataSet freeEditionMigrDataSet = null;
        Connection freeEditionMigrConn = null;

        try {
            // Resets expiry days to 7 and drops the stored expiry date before branching. Only
            // updateAddonStatus, when the security service is enabled, sets them back to 30 and a
            // fresh date, so every other path leaves 7 and no date.
            SyMUtil.updateSyMParameter("SECURITY_ADDON_EXPIRY_DAYS", "7");
            SyMUtil.deleteSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE");

            // Counts add-on installed computers plus managed servers. For example, 20 computers
            // and 6 servers give 26.
            int managedCompCount = securityAddonHandler.getAddOnInstalledComputersCount()+securityAddonHandler.getManagedServersCount();
            SecurityAddOnLicenseImpl securityAddonLicense = SecurityLicenseFacade.getSecurityLicenseImpl();
            String freeEditionMigratedStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
            // Only the exact string "true" counts as migrated. A missing parameter, or any other
            // value such as "TRUE", is treated as not migrated.
            boolean freeEditionMigrated = freeEditionMigratedStr != null && freeEditionMigratedStr.equals("true");

            // Drops the cached modules-licensed value before the new license is acted on. This
            // keeps an entry kept from the previous license from being served afterwards.
            ApiFactoryProvider.getCacheAccessAPI().removeCache("isSecurityAddonModulesLicensed", 2);

            // On a free add-on license that was already migrated, the flag stays "true" only while
            // the count fits the limit. A count of 25 keeps it "true" and a count of 26 sets it to
            // "false".
            if(securityAddonLicense.getLicenseType().equalsIgnoreCase("F") && freeEditionMigrated){
                if(managedCompCount > 25){
                    SyMUtil.updateSyMParameter("security_free_edition_computer_defined", "false");
                }
                else {
                    SyMUtil.updateSyMParameter("security_free_edition_computer_defined", "true");
                }
            } else if(SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition()){
                //registered copy of Security Edition supports all computers, hence updating managedPreference in sym params here

                if(LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()){
                    SyMUtil.updateSyMParameter("managedPreference", "All");
                }
                logger.log(Level.INFO, "Sec addon registered");

                // When the limited-computer feature does not apply, managedPreference is not
                // consulted and the limited path in the outer else is always taken.
                if (securityAddonHandler.isLimitedComputerFeatureApplicable()) {

                    String managedPref = SyMUtil.getSyMParameter("managedPreference");

                    // The match is case-insensitive. A null preference or any value other than
                    // "Limit" falls through to full-license handling.
                    if (managedPref != null && managedPref.equalsIgnoreCase("Limit")) {
                        logger.log(Level.INFO, "Limited computer selected");
                        // updateDBParams must run before updateAddonStatus, because the
                        // security-enabled branch of updateAddonStatus then deletes
                        // ENABLE_ADDON_TRIAL and sets TRIAL_PROVISION_NOT_APPLICABLE, overriding
                        // what updateDBParams wrote. Status 2 marks the limited case in
                        // ADDON_STATUS.
                        updateDBParams();
                        updateAddonStatus(2);

                        //Immediately after purchasing limited comps update the message.
                        if(securityAddonHandler.getLicensedResourceCountForAddon() > (securityAddonHandler.getAddOnInstalledComputersCount() + securityAddonHandler.getManagedServersCount())){
                            // Shown only when the licensed count is strictly above current usage.
                            // For example, 50 licensed against 40 computers and 5 servers shows
                            // the message, but 45 against 45 does not.
                            MessageProvider.getInstance().unhideMessage("SECURITY_ADDON_LIMITED_LICENSE_PURCHASED");
                        }
                        //Clear old redirection params once currenntly applied license leaves no shortfall.
                        SyMUtil.deleteSyMParameter("SKIP_SECURITY_ADDON_LICENSE_SHORT_FALL_REDIRECTION");
                        // Resource meta is regenerated only after the add-on status has been
                        // written, so it sees the new status.
                        new SecurityAddonHandler().generateAddonsResourceMeta();

                    } else {
                        logger.log(Level.INFO, "Full License handling");
                        SyMUtil.updateSyMParameter("managedPreference", "All");
                        // The id list is read before any table is truncated. The same ids then
                        // refill both the managed resource table, through
                        // addOrModifyAddonsForBulkResources, and the managed entity table.
                        List<Long> managedComputerIds = securityAddonHandler.getManagedComputerIdList();

                        securityAddonHandler.truncateSecurityManagedResourceTable();
                        JSONObject jsonObject = new JSONObject();
                        // The bulk call expects the ids as a JSON array under the key
                        // "resource_ids".
                        jsonObject.put("resource_ids", new AddonUtils().convertListToJSONArray(managedComputerIds));
                        updateDBParams();
                        // Status 1 marks the full-license case, in contrast to 2 on the limited
                        // paths.
                        updateAddonStatus(1);
                        securityAddonHandler.addOrModifyAddonsForBulkResources(jsonObject);
                        // The entity table is emptied and then refilled with the same ids captured
                        // above, so it ends up holding exactly the current managed computers.
                        securityAddonHandler.truncateSecurityManagedEntityTable();
                        securityAddonHandler.addMultipleSecurityManagedEntity(managedComputerIds,false);
                    }
                } else {
                    logger.log(Level.INFO, "Limited License handling");
                    SyMUtil.updateSyMParameter("managedPreference", "Limit");
                    updateDBParams();
                    updateAddonStatus(2);
                    //Immediately after purchasing limited comps update the message.
                    if(securityAddonHandler.getLicensedResourceCountForAddon() > (securityAddonHandler.getAddOnInstalledComputersCount() + securityAddonHandler.getManagedServersCount())){
                           MessageProvider.getInstance().unhideMessage("SECURITY_ADDON_LIMITED_LICENSE_PURCHASED");
                    }
                    //Clear old redirection params once currenntly applied license leaves no shortfall.
                    SyMUtil.deleteSyMParameter("SKIP_SECURITY_ADDON_LICENSE_SHORT_FALL_REDIRECTION");
                    new SecurityAddonHandler().generateAddonsResourceMeta();
                }

                // Runs after either registered-edition path, so the trial configuration for
                // "Security" is turned off once a registered edition is applied.
                AddOnTrialHandler.getInstance().disableTrialConfFile("Security");
            }

            // DC Free Edition Migration
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            // Checks the product license type, not the security add-on license type used above.
            // Here the match is case-sensitive with equals, unlike the equalsIgnoreCase check on
            // the add-on license.
            boolean isDCFreeEdition = LicenseProvider.getInstance().getLicenseType().equals("F");
            // Applies only to DC setups that are on the free edition and are not MSP.
            if(CustomerInfoUtil.isDC() && isDCFreeEdition && !CustomerInfoUtil.getInstance().isMSP()){
                //Move the managed computers to licensed when they fit within the free edition limit
                logger.log(Level.INFO, "DC Free Edition handling");
                List<Long> freeEditionManagedComputers = new ArrayList<>();
                // The query has no criteria, so every ManagedComputer row is read and counted.
                SelectQuery mngdComputerSQuery = new SelectQueryImpl(new Table("ManagedComputer"));
                mngdComputerSQuery.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
                // The connection and data set are kept in method-level variables so that the
                // finally block can close them even if reading fails.
                freeEditionMigrConn = RelationalAPI.getInstance().getConnection();
                freeEditionMigrDataSet = RelationalAPI.getInstance().executeQuery(mngdComputerSQuery, freeEditionMigrConn);
                while (freeEditionMigrDataSet.next()) {
                    freeEditionManagedComputers.add((Long) freeEditionMigrDataSet.getValue("RESOURCE_ID"));
                }
                // Move to licensed only when all managed computers fit the free limit. With 25
                // computers they are moved, but with 26 nothing is moved and no other action is
                // taken.
                if(freeEditionManagedComputers.size() <= 25){
                    SecurityLicenseFacade licenseFacade = new SecurityLicenseFacade();
                    licenseFacade.movedToLicensed(new AddonUtils().convertListToJSONArray(freeEditionManagedComputers));
                }
            }
             else {
                // Reached for non-free, MSP or non-DC setups. Unlicensed add-ons are disabled only
                // on DC, but updateDependentAddon runs in every one of these cases.
                if(CustomerInfoUtil.isDC()){
                    checkAndDisableNonApplicableAddons();
                }
               securityAddonHandlerUtil.updateDependentAddon();  
            }

            // Records the managedPreference left after all the branches above, read through the
            // fully qualified SyMUtil class.
            org.json.simple.JSONObject securityOnelineLoggerObj = new org.json.simple.JSONObject();
            String oneLineMethodName = "Addon Info";
            securityOnelineLoggerObj.put("managedPreference",com.adventnet.sym.server.util.SyMUtil.getSyMParameter("managedPreference"));
            SecurityOneLineLogger.log("SECURITY_ADDON", oneLineMethodName, securityOnelineLoggerObj, Level.INFO);

            Logger.getLogger("DCMLogger").log(Level.INFO, "enableDCPDriverForUSBConfiguration : From license change listner");
            String taskClassName = "com.me.smp.dcm.core.addon.DCMAddonPostOperationTask";
            // The task class is loaded by name and built through its no-argument constructor. If
            // the class is missing or the cast fails, the exception lands in the outer catch and
            // is only logged.
            AddonsPostOperationTask dcpAddonPostOperationTask = (AddonsPostOperationTask) Class.forName(taskClassName).newInstance();
            dcpAddonPostOperationTask.addonsOperation(AddonsPostOperationTask.ENABLE_DCP_AGENT);
            
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error during license changed event "+ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            // Each close has its own try, so a failure closing one resource still lets the
            // remaining closes run.
            try{
                if(dataSet != null)
                    dataSet.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close Data Set in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try{
                if(conn != null)
                    conn.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close connection in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try{
                if(freeEditionMigrDataSet != null)
                    freeEditionMigrDataSet.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close Data Set for Free Edition Migration in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try{
                if(freeEditionMigrConn != null)
                    freeEditionMigrConn.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close connection created for Free Edition Migration in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
        }
    }

    /**
     * Reads add_on_name, which org.json's getString requires to be present. It then calls
     * addOnPostHandlingForSetup on every handler whose ADD_ON_NAME matches case-insensitively.
     * When the name is "Security", every registered handler is called, so a single Security row
     * reaches all modules.
     */
    public static void defaultPrePostHandlingImplementation(JSONObject jsonObject)
    {
        String addOnName = jsonObject.getString("add_on_name");
        List<HashMap<String,Object>> handlerClassMapList = SecurityAddonListenerHandler.getHandlerClassMapList();

        for(HashMap<String,Object> handlerClassMap : handlerClassMapList){
            if(addOnName.equalsIgnoreCase((String)handlerClassMap.get("ADD_ON_NAME")) || addOnName.equalsIgnoreCase("Security")) {
                AddOnsApplicationHandler handler = (AddOnsApplicationHandler) handlerClassMap.get("ADDON_HANDLER_INSTANCE");
                handler.addOnPostHandlingForSetup(jsonObject);
            }
        }
    }

    /**
     * Writes the enabled state with status 1 (all computers) or 2 (limited), as passed by
     * licenseChanged. Although declared to throw, every exception inside is caught and logged, so
     * the caller always continues with its next step.
     */
    private void updateAddonStatus(int status) throws Exception
    {
        String methodName = "updateAddonStatus";

        try {
            //This variable will hold list of all dependent applicatios for security modules and security
            List<String> securityModuleApplicationList = new ArrayList<>();
            SecurityAddonHandler addonHandler = new SecurityAddonHandler();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // Customers come from the current login user's list. These are used for the DS
            // metadata refresh and, in the module branch, for updateAddonRow.
            List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);

            String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            SecurityUtil.updateSecurityParameter("SECURITY_ADDON_ENBALED_BY", addonUpdatedBy);
            addonHandler.changeWeeklySchedulerState(true);
            // The security manager is switched on with 1 whatever status was passed.
            securityAddonHandlerUtil.enableOrDisableSecurityManager(1);
            // Stores the time of application as epoch milliseconds in text form.
            SyMUtil.updateSyMParameter("LICENSED_APPLIED_ON",""+new Date().getTime());
            // Removes the free-edition custom group, because a license is now being applied.
            deleteSecurityAddonFreeEditionCG();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",status);

            if (EMSServiceUtil.isSecurityEnabled()) {
                // Selects application agents by name against the MSP or non-MSP security group
                // constant, depending on the customer setup.
                Criteria securityAddonCriteria = isMSP ? new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), ServiceConstants.SECURITY_GROUP_MSP, 8)
                    : new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), ServiceConstants.SECURITY_GROUP, 8);
                // Passing true makes updateAllAddonRows run each module's pre and post hooks for
                // every customer.
                updateAllAddonRows(status,true,securityAddonCriteria);

                SyMUtil.updateSyMParameter("security_free_edition_computer_defined","false");
                //Clear the previous addon trial params
                SyMUtil.deleteSyMParameter("ENABLE_ADDON_TRIAL");
                //Needs to fuffil the condition which differentiates actual licensed flow
                SyMUtil.updateSyMParameter("TRIAL_PROVISION_NOT_APPLICABLE","true");
                // Raises expiry days from the 7 set in licenseChanged to 30, but only on this
                // branch.
                SyMUtil.updateSyMParameter("SECURITY_ADDON_EXPIRY_DAYS","30");
                DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
                // A product expiry of "never" is stored as that literal word. Any other value is
                // parsed by formatDate with a space separator and stored as epoch milliseconds.
                if(dcLicenseHandler.getProductExpiryDate().equalsIgnoreCase("never")){
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE",""+dcLicenseHandler.getProductExpiryDate());
                }else{
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_LICENSE_EXPIRY_DATE",""+SecurityLicenseFacade.getSecurityLicenseImpl().formatDate(dcLicenseHandler.getProductExpiryDate()," ").getTime());
                }

                addonHandler.addActionLogEntry(31002);

                // On this branch every module-specific handler contributes its application name,
                // whether or not its module is licensed.
                for(AddOnsApplicationHandler addOnsApplicationHandler : SecurityAddonListenerHandler.getInstance().getModuleSpecificApplicationHandlerList()) {
                    if(addOnsApplicationHandler.getAddonApplicationName()!=null && addOnsApplicationHandler.getAddonApplicationName()!=""){
                        securityModuleApplicationList.add(addOnsApplicationHandler.getAddonApplicationName());
                    }
                }
            } else {

                // Without the security service, each add-on is handled only if LicenseProvider
                // returns module properties for its name.
                for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                    String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                    boolean isAddonModuleLicensed = (LicenseProvider.getInstance().getModuleProperties(addonName) != null) ? true : false;

                    if (addonName.equalsIgnoreCase("vulnerability") && (!isAddonModuleLicensed)) {
                        isAddonModuleLicensed = (LicenseProvider.getInstance().getModuleProperties("vulnerability") != null) ? true : false;
                    }

                    if (isAddonModuleLicensed) {

                        AddOnsApplicationHandler addOnsApplicationHandler = (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
                        if(addOnsApplicationHandler.getAddonApplicationName()!=null && addOnsApplicationHandler.getAddonApplicationName()!=""){
                            securityModuleApplicationList.add(addOnsApplicationHandler.getAddonApplicationName());
                        }

                        // jsonObject is shared across iterations, so add_on_name is overwritten
                        // for each licensed add-on. No customer_id is set here before
                        // defaultPrePostHandlingImplementation runs.
                        updateAddonRow(addonName, customerList, status);
                        jsonObject.put("add_on_name", addonName);
                        defaultPrePostHandlingImplementation(jsonObject);
                    }
                }
            }

            //update the user <-> Module Mapping
            setSecurityUserModulesinDCUserModuleExtn(securityModuleApplicationList.toArray(new String[0]));

            //notify every module handler that roles were updated
            for(AddOnsApplicationHandler addOnsApplicationHandler : SecurityAddonListenerHandler.getInstance().getModuleSpecificApplicationHandlerList()) {
                // Every module handler is told that roles changed, after the user-module mapping
                // has been written.
                addOnsApplicationHandler.rolesUpdated();
            }
            SMPAddonUtil smpAddonUtil = new SMPAddonUtil();
            for (Map customerMap : customerList) {
                // CUSTOMER_ID is converted through its string form, so any numeric type in the map
                // parses the same way.
                long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));
                smpAddonUtil.updatedDSMetaDataFiles(Long.valueOf(customerId));
            }

        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }


    /**
     * Collects the agent ids matching the criteria and writes one status record per agent for each
     * tenant, sending one batch per customer. For example, 2 customers and 3 agents make two calls
     * of 3 records each. The returned flag reflects only the last call made.
     */
    private boolean updateMEApplicationStatus(Criteria updateCriteria,int status){

        String methodName = "updateMEApplicationStatus";
        boolean updatedStatus = false;

        try {

            JSONArray meApplicationAgents = MEAgentHandler.getInstance().getMeApplicationAgents(updateCriteria,null);
            ArrayList<Long> meAgentAgentIds = new ArrayList <>();

            // Uses every customer id in the database, not just the login user's customers as
            // updateAllAddonRows does.
            Long[] customerList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();

            for(int i=0;i<meApplicationAgents.length();i++){
                JSONObject meApplicationAgent = meApplicationAgents.getJSONObject(i);
                // Assumes each agent object holds APPLICATION_AGENT_ID as a Long. Any other type
                // fails the cast and ends the method through the catch.
                Long agentId = (Long)meApplicationAgent.get("APPLICATION_AGENT_ID");
                meAgentAgentIds.add(agentId);

            }

            JSONArray meApplicationStatusArray = new JSONArray();

            if (customerList != null && customerList.length > 0) {
                for (Long customerId : customerList) {

                    for (int index = 0; index < meAgentAgentIds.size(); index++) {
                        JSONObject obj = new JSONObject();
                        obj.put("APPLICATION_AGENT_ID", meAgentAgentIds.get(index));
                        obj.put("TENANT_REF_ID", customerId);
                        obj.put("STATUS", status);
                        meApplicationStatusArray.put(obj);
                    }

                    updatedStatus = MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray);

                    // Emptying the array keeps the next customer's call from resending the
                    // previous customer's records.
                    meApplicationStatusArray.clear();
                }
            } else {
                // The set removes duplicate agent ids before the tenantless update.
                Set<Long> hSet = new HashSet<>(meAgentAgentIds);
                updatedStatus = MEDynamicDBHandler.getInstance().meApplicationStatusUpdateWithoutTenant(hSet, status);
            }
        }catch (Exception e){
                logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : " + methodName + ".  Exception is :: " + e.getMessage());
            }
        return updatedStatus;
    }


    /**
     * Marks every AddOns row with the status, updates agent status first, and saves all rows in
     * one persistence call after the loop. If an exception occurs before that call, nothing is
     * saved. The return value comes only from the agent status update, not from the row updates.
     */
    public boolean updateAllAddonRows(int status, boolean invokeModulesPrePostHandling, Criteria updateCriteria)
    {
        String methodName = "updateAllAddonRows";
        boolean updatedStatus = false; //Updating status of Addon in ME_Application_agent table

        try {

            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            DataObject dataObject = securityAddonHandlerUtil.getAddonsDO(true,null);
            Iterator<Row> addonsRowIterator = dataObject.getRows("AddOns");

            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",status);

            updatedStatus = updateMEApplicationStatus(updateCriteria, status);

            while(addonsRowIterator.hasNext()){
                Row addonRow = addonsRowIterator.next();
                // The row is changed before the MSP filter below, so add-ons skipped there still
                // get the new status saved.
                addonRow.set("ADDON_STATUS", status);
                dataObject.updateRow(addonRow);

                String addOnName = (String)addonRow.get("ADD_ON_NAME");
                List<String> mspAddons = Arrays.asList(ServiceConstants.SECURITY_GROUP_MSP);
                // On MSP, any add-on other than Security that is not in the MSP group keeps its
                // new row status, but it gets no cache entry and no hooks.
                if(CustomerInfoUtil.getInstance().isMSP() && !addOnName.equalsIgnoreCase("Security")
                        && !mspAddons.contains(addOnName)){
                        continue;
                    }
                jsonObject.put("add_on_name", addOnName);

                //While updating addon status, if cache value is 1 then implying enable
                //while for 0 implying disabled.
                ApiFactoryProvider.getCacheAccessAPI().putCache(addOnName+"_Addon_Status", status, 2);

                // With no customers, hooks run once without a customer_id. With customers,
                // customer_id is overwritten for each one and the hooks run per customer. If there
                // are no customers and the flag is false, the loop runs zero times.
                if(customerList.isEmpty() && invokeModulesPrePostHandling){
                    invokeSecurityModulesPrePostHandling(addOnName,status,jsonObject);
                }else{
                    for (Map customerMap : customerList) {
                        long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));
                        jsonObject.put("customer_id",customerId);

                        if (invokeModulesPrePostHandling) {
                            invokeSecurityModulesPrePostHandling(addOnName, status, jsonObject);
                        }
                    }
                }

                // Runs once per add-on after the customer loop, so jsonObject still carries the
                // last customer's id. For the Security row it reaches every handler.
                defaultPrePostHandlingImplementation(jsonObject);
            }
            SyMUtil.getPersistence().update(dataObject);

        } catch (Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
        return updatedStatus;
    }

    /**
     * Updates one add-on's agent status per customer, runs its hooks, sets its cache entry, and
     * rewrites the Security row. When no agent has that name, the agent update and hooks are
     * skipped, but the cache and Security row are still written. The result is the last customer's
     * update, or false in the tenantless case.
     */
    private boolean updateAddonRow(String addonName, List<Map> customerList,int status)
    {
        String methodName = "updateAddonRow";
        boolean updatedStatus = false;

        try {
            logger.log(Level.INFO,"Inside method updateAddonRow");

            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);

            ArrayList<Long> applicationAgentIds = new ArrayList <>();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status",status);
            jsonObject.put("add_on_name",addonName);
            if (meAgent != null) {
                Long agentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                applicationAgentIds.add(agentId);

                JSONArray meApplicationStatusArray = new JSONArray();

                if(customerList != null && customerList.size() > 0) {
                    // This for loop is responsible for iterating through each customer and update the status of the agent id.
                    for (Map customerMap : customerList) {
                        // Each customer gets its own one-record batch, and the hooks run before
                        // that batch is sent.
                        long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));

                        JSONObject obj = new JSONObject();
                        obj.put("APPLICATION_AGENT_ID", agentId);
                        obj.put("TENANT_REF_ID", customerId);
                        obj.put("STATUS", status);

                        meApplicationStatusArray.put(obj);

                        jsonObject.put("customer_id", customerId);
                        invokeSecurityModulesPrePostHandling(addonName, status, jsonObject);

                        updatedStatus = addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);

                        meApplicationStatusArray.clear();
                    }
                }else{
                    Set<Long> hSet = new HashSet<>(applicationAgentIds);
                    // With no customers, a single tenantless update runs and the hooks are called
                    // once, without a customer_id.
                    MEDynamicDBHandler.getInstance().meApplicationStatusUpdateWithoutTenant(hSet,status);
                    invokeSecurityModulesPrePostHandling(addonName,status, jsonObject);
                }
            }

            //the below line captures the status of an individual addon like vulnerability, compliance, etc.
            ApiFactoryProvider.getCacheAccessAPI().putCache(addonName+"_Addon_Status", 1, 2);

            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            DataObject dataObject = securityAddonHandlerUtil.getAddonsDO(true,null);
            // Fetches the AddOns row named "Security", so calling this method for any add-on also
            // refreshes the overall Security status.
            Criteria addonNameCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", 0);
            Row addonRow = dataObject.getRow("AddOns", addonNameCriteria);

            if(addonRow!= null) {
                if (((int) addonRow.get("ADDON_STATUS")) != 1 || ((int) addonRow.get("ADDON_STATUS")) != 2) {
                    addonRow.set("ADDON_STATUS", status);
                    dataObject.updateRow(addonRow);
                }
                // Saves only when the Security row exists.
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }

        return updatedStatus;
    }

    /**
     * For each handler registered under the given name, compared case-insensitively, runs
     * pre-handling, post-handling and role handling in that order. If any of them throws, it
     * reverts post-handling and then pre-handling, in reverse order. An exception from a revert
     * escapes to the outer catch and stops any remaining matching handlers.
     */
    public void invokeSecurityModulesPrePostHandling(String addonName,int status,JSONObject jsonObject)
    {
        String methodName = "invokeSecurityModulesPrePostHandling";

        try {
            List<HashMap<String, Object>> handlerClassMapList = SecurityAddonListenerHandler.getHandlerClassMapList();

            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();

            for (HashMap<String, Object> handlerClassMap : handlerClassMapList) {
                if (((String) handlerClassMap.get("ADD_ON_NAME")).equalsIgnoreCase(addonName)) {
                    AddOnsApplicationHandler handler = (AddOnsApplicationHandler) handlerClassMap.get("ADDON_HANDLER_INSTANCE");

                    try {
                        handler.addOnPreHandlingForCustomer(status, jsonObject);
                        handler.addOnPostHandlingForCustomer(status, jsonObject);
                        securityAddonHandlerUtil.handleRoles(status, handler);
                    } catch (Exception exp) {
                        logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
                        handler.addOnPostHandlingRevert(status, jsonObject);
                        handler.addOnPreHandlingRevert(status, jsonObject);
                    }
                }
            }

        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    /**
     * Looks up the custom group by its resource name and deletes only the first matching resource.
     * If no group exists, nothing happens.
     */
    public void deleteSecurityAddonFreeEditionCG()
    {
        String methodName = "deleteSecurityAddonFreeEditionCG";

        try {

            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "NAME"), "Security Addon Free Edition CG", 0));

            if (dataObject != null && !dataObject.isEmpty()) {
                Row resourceRow = dataObject.getFirstRow("Resource");

                if(resourceRow != null) {
                    long resourceId = (long) resourceRow.get("RESOURCE_ID");
                    CustomGroupFactory.getCGObject().deleteGroup(new Long[] {resourceId});
                }
            }
        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    /**
     * Acts only when the security service is off. If some modules are licensed, it disables each
     * unlicensed add-on that is still enabled. If none are, it disables every enabled add-on and
     * turns the security manager off. In both cases it collects the dependent modules of each
     * add-on it disabled, then hands that set to checkAndDisableNonApplicableDependentAddons.
     */
    private void checkAndDisableNonApplicableAddons(){
        String methodName = "checkAndDisableNonApplicableAddons";
        try {
            if(!EMSServiceUtil.isSecurityEnabled()) {
                SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
                Set<String> dependentAddonModules = new HashSet<String>();
                AddOnsApplicationHandler addOnsApplicationHandler = null;
                if(SecurityAddOnFlags.getInstance().isSecurityAddonModulesLicensed()){
                    //disable only the addons whose modules are not licensed
                    disableSecurityRecord();
                
                    for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                        String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                        addOnsApplicationHandler = (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
                        boolean isAddonModuleLicensed = (LicenseProvider.getInstance().getModuleProperties(addonName) != null) ? true : false;

                        if (addonName.equalsIgnoreCase("vulnerability") && (!isAddonModuleLicensed)) {
                            isAddonModuleLicensed = (LicenseProvider.getInstance().getModuleProperties("vulnerability") != null) ? true : false;
                        }
                        // Add-ons already disabled are skipped, so their dependencies are not
                        // collected.
                        if (!isAddonModuleLicensed && !securityAddonHandlerUtil.isAddonDisabled(addonName)) {
                            DataObject dataObject = securityAddonHandlerUtil.getAddonsDObyAddonName(addonName);
                            if (dataObject != null && !dataObject.isEmpty()) {
                                securityAddonHandler.disableAddon(dataObject);
                            }
                            
                            // Dependencies are collected even when no AddOns row was found for the
                            // add-on.
                            List<String> dependencies = addOnsApplicationHandler.getDependentModules();
        
                            if (dependencies != null && !dependencies.isEmpty()) {
                                dependentAddonModules.addAll((List<String>) dependencies);
                            }
                        }
                    }  
                }
                else{
                    //no security module is licensed, so disable every enabled addon
                   for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                        String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                        addOnsApplicationHandler = (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
                        if (!securityAddonHandlerUtil.isAddonDisabled(addonName)) {
                            DataObject dataObject = securityAddonHandlerUtil.getAddonsDObyAddonName(addonName);
                            if (dataObject != null && !dataObject.isEmpty()) {
                                securityAddonHandler.disableAddon(dataObject);
                            }
                            List<String> dependentModules = addOnsApplicationHandler.getDependentModules();

                            if (dependentModules != null && !dependentModules.isEmpty()) {
                                dependentAddonModules.addAll((List<String>) dependentModules);
                            }
                        }
                    } 
                   // Turned off only when no security module is licensed at all.
                   securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
                }

                if(dependentAddonModules != null && !dependentAddonModules.isEmpty()) {
                    // Dependents are checked only after all add-ons have been disabled, so the
                    // enabled-state test there sees the final states.
                    checkAndDisableNonApplicableDependentAddons(dependentAddonModules);
                }
                // Also runs after the licensed branch, which already called it once, so the
                // Security row always ends at status 0 on this path.
                disableSecurityRecord();
                SMPAddonUtil smpAddonUtil = new SMPAddonUtil();
                for (Map customerMap : customerList) {
                    long customerId = Long.parseLong("" + customerMap.get("CUSTOMER_ID"));
                    smpAddonUtil.updatedDSMetaDataFiles(Long.valueOf(customerId));
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    /**
     * Removes from the given set every dependent that is a registered add-on still enabled, then
     * disables whatever remains. For example, with {A, B} where A is still enabled, only B is
     * disabled. The caller's set is modified in place, and names with no registered handler are
     * never removed, so they are always disabled.
     */
    public void checkAndDisableNonApplicableDependentAddons(Set<String> dependentAddonModules)
    {
        String methodName = "checkAndDisableNonApplicableDependentAddons";
        try{
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();

            for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                // The loop iterates the handler list, not the set, so removing from the set here
                // does not disturb the iteration.
                if (!securityAddonHandlerUtil.isAddonDisabled(addonName) && dependentAddonModules.contains(addonName)) {
                    dependentAddonModules.remove(addonName);
                }
            }
            for(String addonName : dependentAddonModules) {
                DataObject dataObject = securityAddonHandlerUtil.getAddonsDObyAddonName(addonName);
                if(dataObject!=null && !dataObject.isEmpty()){
                    securityAddonHandlerUtil.enableOrDisableDependentAddon(0,dataObject);
                }
            }

        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    /**
     * Finds the user modules linked to the given application names that have no DCUserModuleExtn
     * row yet, and adds one row for each. Running it again does not duplicate mappings. A null or
     * empty array does nothing.
     */
    public void setSecurityUserModulesinDCUserModuleExtn(String[] securityApplications)
    {
        String methodName = "setSecurityUserModulesinDCUserModuleExtn";
        DataSet dataSet = null;
        Connection conn = null;

        try {
            DataObject dataObject = new WritableDataObject();
            if (securityApplications != null && securityApplications.length > 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMApplication"));
                selectQuery.addJoin(new Join("DMApplication","DMApplnToDCUserModRel", new String[] {"DMAPPLICATION_ID"}, new String[] {"DMAPPLICATION_ID"}, 2));
                selectQuery.addJoin(new Join("DMApplnToDCUserModRel","DCUserModule", new String[] {"DC_MODULE_ID"}, new String[] {"MODULE_ID"}, 2));
                selectQuery.addJoin(new Join("DCUserModule", "DCUserModuleExtn", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));

                Criteria securityModuleCriteria = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"),securityApplications , 8);
                // Requires the extension MODULE_ID to be null, so only modules without an existing
                // extension row come back.
                Criteria nullCheckCriteria =   new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, 0);
                
                selectQuery.addSelectColumn(Column.getColumn("DCUserModule","MODULE_ID"));
                selectQuery.setCriteria(securityModuleCriteria.and(nullCheckCriteria));
                List<Column> columnList = new ArrayList<Column>();
                columnList.add(Column.getColumn("DCUserModule", "MODULE_ID"));
                columnList.add(Column.getColumn("DCUserModule", "MODULE_NAME"));
                columnList.add(Column.getColumn("DCUserModuleExtn", "MODULE_ID"));
                selectQuery.addSelectColumns(columnList);
                
                // Grouping on the selected columns yields each module once, even when several
                // listed applications link to it.
                GroupByClause groupByClause = new GroupByClause(columnList);
                selectQuery.setGroupByClause(groupByClause);
                dataObject = SyMUtil.getPersistence().get(selectQuery);
                if(!dataObject.isEmpty()) {      
                    Iterator i = dataObject.getRows("DCUserModule");
                    while (i.hasNext()) {
                        Row dcRow = (Row) i.next();
                        //Skip the CIS Compliance module when compliance is not allowed and VULMGMT is among the applications
                        if (((VulnerabilityFeatureFlags.getInstance().isComplianceNotAllowed()))
                                && (Arrays.stream(securityApplications)
                                        .anyMatch(application -> "VULMGMT"
                                                .equalsIgnoreCase((String) application)))
                                && (dcRow.get("MODULE_NAME").equals("CIS Compliance"))) {
                            continue;
                        }
                        // The new rows are added to the fetched DataObject itself, and that object
                        // is then saved as a whole.
                        Row dcuserModuleExtnRow = new Row("DCUserModuleExtn");
                        dcuserModuleExtnRow.set("MODULE_ID",dcRow.get("MODULE_ID"));  
                        dataObject.addRow(dcuserModuleExtnRow); 
                    }
                    // Saves only if the object still holds rows after the CIS Compliance skip.
                    if (dataObject != null && !dataObject.isEmpty()) {
                        SyMUtil.getPersistence().update(dataObject);
                    }
                }               
          }           
        } catch(Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
        finally {
            try{
                if(dataSet != null)
                    dataSet.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close Data Set in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try{
                if(conn != null)
                    conn.close();
            }catch(Exception exp){
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close connection in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
        }
    }

    /**
     * Sets ADDON_STATUS to 0 on the Security row directly in the database and then caches 0 for
     * "Security". It does not touch other add-ons.
     */
    public void disableSecurityRecord(){
        String methodName = "disableSecurityRecord";
        try {
            Criteria addonNameCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", 0);
            
            UpdateQuery addonsUpdateQuery = new UpdateQueryImpl("AddOns");
            addonsUpdateQuery.setCriteria(addonNameCriteria);
            addonsUpdateQuery.setUpdateColumn("ADDON_STATUS", 0);
            
            SyMUtil.getPersistence().update(addonsUpdateQuery);
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            securityAddonHandlerUtil.setAddonCache("Security", 0);            
        } catch (Exception exp){
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" :: ").append(" Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    /**
     * On the very first enable, when SECURITY_ADDON_ENABLED_ONCE is missing, turns the add-on
     * trial on unless TRIAL_PROVISION_NOT_APPLICABLE is set, and then marks the first enable. It
     * always marks the current status ENABLED.
     */
    private void updateDBParams() {
        String addonEnabledOnce = SyMUtil.getSyMParameter("SECURITY_ADDON_ENABLED_ONCE");
        String trialProvisionNotApplicable = SyMUtil.getSyMParameter("TRIAL_PROVISION_NOT_APPLICABLE");

        if(addonEnabledOnce == null) {
            if(trialProvisionNotApplicable == null) {
                SyMUtil.updateSyMParameter("ENABLE_ADDON_TRIAL", "Yes");
            }
            SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ONCE", "True");
        }
        SyMUtil.updateSyMParameter("SECURITY_ADDON_CURRENT_STATUS", "ENABLED");

    }

    /**
     * Enables only the named add-ons for every customer in the database. It updates the Security
     * row first, then each listed add-on's row with its setup post-handling, and finally maps user
     * modules for the listed add-ons' applications. A null or empty list logs a message and
     * returns before anything changes.
     */
    public void enableAddonStatus(int status,List<String> addonsList,JSONObject jsonObject){
        try{
            if(addonsList == null || addonsList.isEmpty()){
                logger.log(Level.INFO,"security addons list is empty so couldn't enable any addons");
                return ;
            }
            String enableAddonsList ="";
            // Joins the names with commas for the log. For example, ["a","b","c"] gives "a,b,c".
            for(int i=0;i<addonsList.size()-1;i++){
                enableAddonsList += addonsList.get(i)+",";
            }
            enableAddonsList += addonsList.get(addonsList.size()-1);
            logger.log(Level.INFO,enableAddonsList+" these are the addons will be enabled");
        
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            DataObject dataObject = securityAddonHandlerUtil.getAddonsDO(true,null);
            securityAddonHandlerUtil.enableOrDisableSecurityManager(status);
            
            List<String> securityModuleApplicationList = new ArrayList<>();
            Long[] customers = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            List <Map> customerList = new ArrayList<>();
            // Builds the same CUSTOMER_ID map shape that updateAddonRow reads, from every customer
            // id in the database.
            for(Long customerId : customers) {
                Map<String,Long> customerMap = new HashMap<>();
                customerMap.put("CUSTOMER_ID",customerId);
                customerList.add(customerMap);
            }
            
            // Security is updated first, so its row and cache are set before any module's hooks
            // run.
            updateAddonRow("Security", customerList, status);
            String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            SecurityUtil.updateSecurityParameter("SECURITY_ADDON_ENBALED_BY", addonUpdatedBy);     
            SyMUtil.updateSyMParameter("LICENSED_APPLIED_ON",""+new Date().getTime());
            
            for (HashMap<String, Object> addonHandlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) addonHandlerMap.get("ADD_ON_NAME");
                // The name match here is case-sensitive, unlike the case-insensitive matches in
                // the hook methods.
                if(addonsList.contains(addonName)){
                    AddOnsApplicationHandler addOnsApplicationHandler = (AddOnsApplicationHandler) addonHandlerMap.get("ADDON_HANDLER_INSTANCE");
                      if(addOnsApplicationHandler.getAddonApplicationName()!=null && addOnsApplicationHandler.getAddonApplicationName()!=""){
                        securityModuleApplicationList.add(addOnsApplicationHandler.getAddonApplicationName());
                    }
                    updateAddonRow(addonName, customerList, status);
                    jsonObject.put("add_on_name", addonName);
                    jsonObject.put("status",status);
                    addOnsApplicationHandler.addOnPostHandlingForSetup(jsonObject);
                }
            }
        
        SyMUtil.getPersistence().update(dataObject);
          
        // Only applications of the listed add-ons are mapped to user modules, and only when their
        // application name is set.
        setSecurityUserModulesinDCUserModuleExtn(securityModuleApplicationList.toArray(new String[0]));
            
        }catch(Exception exp){
            logger.log(Level.SEVERE, "Exception occurred while apply addon license",exp );
        }
    }

}
