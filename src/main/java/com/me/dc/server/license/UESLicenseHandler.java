/*
 * Moves a server into and out of UES when the license's product changes, and performs one-time UES
 * setup at startup. migrate and reset run the same sequence in opposite directions: agent
 * settings, scheduled background tasks, add-on and role status, application table flags, and
 * module extensions. StartUp does similar work, guarded by the UES_STARTUP parameter, after
 * initiating the PMP and VMP service handlers. The private helpers share one customer context from
 * CustomerInfoUtil. Most of them catch and log their own exceptions, so a failing step does not
 * stop the next one. updateDMApplicationTable is the exception: it propagates, which aborts the
 * rest of the caller's sequence.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.uems.patch_mgmt.task.SecurityFeedDownloadTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UESLicenseHandler implements ServiceHandler
{
    private static final Logger OUT = Logger.getLogger(UESLicenseHandler.class.getName());
    /**
     * StartUp reuses this field for each reflectively loaded handler in turn, so after StartUp it
     * refers to the last one loaded (VMP).
     */
    private ServiceHandlerAPI handlerObj = null;
    private static String pmpOnPremiseHandler = "com.me.galderel.server.service.PMPServiceHandler";
    private static String pmpCloudHandler = "com.me.dccloud.server.service.PMPServiceHandler";
    private static String vmpOnPremiseHandler = "com.me.galderel.server.service.VMPServiceHandler";
    private static String vmpCloudHandler = "com.me.dccloud.vulnerability.core.handler.VMPServiceHandler";

    @Override
    public void migrate(JSONObject licenseDiffChecker, License oldLicenseObject, License newLicenseObject)
    {
        try
        {
            // A missing key makes get throw. The catch below then logs at INFO, and no step of the
            // migration runs.
            if (licenseDiffChecker.get("isProductChanged").equals(true))
            {
                if (!CustomerInfoUtil.getInstance().isMSP())
                {//No I18N
                    //To make UserLogon non-configurable..
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
                }
                ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "Migrated to UES");//No I18N
                // In "migrate" mode the mode-dependent agent flags become "false"; see
                // agentSettings.
                modifyAgentSettings("migrate");
                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);//No I18N
                String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask"; //No I18N
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());	//No I18N
                // Both this task and the feed download task are handed to the scheduler through
                // executeAsynchronously, one after the other.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);

                /**
                 * After UEMS migrated, fetch and update required feeds
                 */
                String className = SecurityFeedDownloadTask.class.getName(); //No I18N
                HashMap taskInfoMap = new HashMap(); //No I18N
                Properties properties = new Properties();//No I18N
                // The feed download task is queued with an empty info map and empty properties.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);
                //update addon entry in status column      
                updateAddonStatus(1);
                //Add Patch Edition role for existing users
                DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
                // Update application statuses in DMApplication table and addon properties
                updateDMApplicationTable(Boolean.TRUE);
                // Make the run time changes w.r.t application mgmt
                DMApplicationHandler.resetApplicationState();
                DMApplicationHandler.setDCModulesInExtn();
                //PMP modules should be inserted while migration
                setPatchModuleInExtn();
                //Handle User Modules
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
            }
        }
        catch(Exception e)
        {
            OUT.log(Level.INFO, "Exception occurred in Migrate()", e.getMessage());
        }
    }

    /**
     * Skipped entirely once UES_STARTUP exists in the database. The parameter is written before
     * any setup runs, so a later failure is not retried on the next startup.
     */
    @Override
    public void StartUp()
    {
        try
        {
            ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "UES Startup");//No I18N
            String valueInDB = SyMUtil.getSyMParameterFromDB("UES_STARTUP");//No I18N
            if (valueInDB == null)
            {
                SyMUtil.updateSyMParameter("UES_STARTUP", "true");//No I18N
                if (!CustomerInfoUtil.getInstance().isSAS())
                {
                    // Initiates the PMP handler and then the VMP handler. Only the on-premise
                    // branch also enables the VMP schedulers.
                    handlerObj = (ServiceHandlerAPI) Class.forName(pmpOnPremiseHandler).newInstance();
                    handlerObj.synchronousInitiate();
                    handlerObj = (ServiceHandlerAPI) Class.forName(vmpOnPremiseHandler).newInstance();
                    handlerObj.synchronousInitiate();
                    VulUtil.getInstance().enableVmpSchedulers();
                }
                else 
                {
                    handlerObj = (ServiceHandlerAPI) Class.forName(pmpCloudHandler).newInstance();
                    handlerObj.synchronousInitiate();

                    handlerObj = (ServiceHandlerAPI) Class.forName(vmpCloudHandler).newInstance();
                    handlerObj.synchronousInitiate();
                }
                // Repeats the tail of migrate, but without the user logon change, search refresh,
                // scheduled tasks or Patch Edition role mapping.
                modifyAgentSettings("migrate");
                //update addon entry in status column      
                updateAddonStatus(1);
                // Update application statuses in DMApplication table and addon properties
                updateDMApplicationTable(Boolean.TRUE);
                // Make the run time changes w.r.t application mgmt
                DMApplicationHandler.resetApplicationState();
                DMApplicationHandler.setDCModulesInExtn();
                //PMP modules should be inserted while migration
                setPatchModuleInExtn();
                //Handle User Modules
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
            }
        }
        catch(Exception e)
        {
            OUT.log(Level.INFO, "Exception occurred in Migrate()", e.getMessage());
        }
    }

    @Override
    public void reset(JSONObject licenseDiffChecker, License oldLicenseObject, License newLicenseObject)
    {
        try
        {
            // The same missing-key behaviour as migrate applies. Unlike migrate, reset does not
            // add the Patch Management module to the extension table.
            if (licenseDiffChecker.get("isProductChanged").equals(true))
            {
                if (!CustomerInfoUtil.getInstance().isMSP())
                {//No I18N
                    //To make UserLogon configurable..
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
                }
                ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "Migrated from UES");//No I18N
                modifyAgentSettings("reset");
                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);//No I18N
                String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask"; //No I18N
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());//No I18N
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);

                /**
                 * Fetch and update required feeds
                 */
                String className = SecurityFeedDownloadTask.class.getName(); //No I18N
                HashMap taskInfoMap = new HashMap(); //No I18N
                Properties properties = new Properties();//No I18N
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);

                //Disabling all VMP schedulers
                VulUtil.getInstance().disableVmpSchedulers();

                //Remove Patch Edition role from existing users
                DCCoreUserHandler.deletePatchEditionRoleForExistingUsers();
                //update addon entry in status column      
                updateAddonStatus(0);
                // Update application statuses in DMApplication table and addon properties
                updateDMApplicationTable(Boolean.FALSE);
                // Make the run time changes w.r.t application mgmt
                DMApplicationHandler.resetApplicationState();
                DMApplicationHandler.setDCModulesInExtn();
                //Handle User Modules
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
            }
        }
        catch(Exception e)
        {
            OUT.log(Level.INFO, "Exception occurred in Migrate()", e.getMessage());
        }
    }

    /**
     * Updates the Security Manager role, then runs each add-on handler's pre and post handling
     * with the given status, then refreshes DS metadata files for the current customer. Each step
     * handles its own errors, so a failure in one does not stop the next. The outer catch covers
     * only failures in the metadata refresh call.
     */
    private void updateAddonStatus(int status){
        String methodName = "updateAddonStatus";//No I18N
        try {
            enableOrDisableSecurityManager(1);
            invokePrePostHandling(status);
            new SMPAddonUtil().updatedDSMetaDataFiles(CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception exp) {
            OUT.log(Level.SEVERE,"Exception occurred in Method : " + methodName +".  Exception is :: " + exp.getMessage());
        }
    }
    
    /**
     * Builds one JSON payload of status and customer_id and passes it to every registered add-on
     * handler. Each handler runs pre handling, post handling and role handling. If any of these
     * throws, the handler's post and then pre reverts run in reverse order, and the loop moves on
     * to the next handler. An exception thrown by a revert escapes to the outer catch and skips
     * the remaining handlers.
     */
    private void invokePrePostHandling(int status){
        String methodName = "invokePrePostHandling";//No I18N
        try{
            List<HashMap<String, Object>> handlerClassMapList = SecurityAddonListenerHandler.getHandlerClassMapList();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);//No I18N
            jsonObject.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());//No I18N
            
            for(HashMap<String, Object> handlerClassMap:handlerClassMapList){
                // If a map has no handler under this key, handler is null. The revert call in the
                // inner catch then throws, and the outer catch ends the loop.
                AddOnsApplicationHandler handler = (AddOnsApplicationHandler)handlerClassMap.get("ADDON_HANDLER_INSTANCE");//No I18N
                try{
                    handler.addOnPreHandlingForCustomer(status, jsonObject);    
                    handler.addOnPostHandlingForCustomer(status, jsonObject);
                    securityAddonHandlerUtil.handleRoles(status, handler);         
                }catch(Exception exp){
                    OUT.log(Level.SEVERE,"Exception occurred in Method : "+ methodName +".  Exception is :: "+exp.getMessage());
                    handler.addOnPostHandlingRevert(status, jsonObject);
                    handler.addOnPreHandlingRevert(status, jsonObject);
                }
            }
        } catch(Exception exp){
            OUT.log(Level.SEVERE,"Exception occurred in Method : "+ methodName +".  Exception is :: "+exp.getMessage());
        }
    }
    
    private void enableOrDisableSecurityManager(int status){
        String methodName = "enableOrDisableSecurityManager";//No I18N
        try{
            // Selects UMRole rows by their role name, and the update sets STATUS on all of them in
            // one query. If no row matches, nothing changes and nothing is logged.
            Criteria securityManagerRoleCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), "Security Manager", 0);
            UpdateQuery updateQuery = new UpdateQueryImpl("UMRole");//No I18N
            updateQuery.setUpdateColumn("STATUS", status);//No I18N
            updateQuery.setCriteria(securityManagerRoleCriteria);
            SyMUtil.getPersistence().update(updateQuery);    
        } catch(Exception exp){
            OUT.log(Level.SEVERE,"Exception occurred in Method : "+ methodName +".  Exception is :: "+exp.getMessage());
        }
    }

    private void updateDMApplicationTable(Boolean status) throws DataAccessException
    {
        // The application flags get the inverse of status, while the add-on properties get its
        // string form. For example, TRUE gives DC false and the ACP property "true".
        DMApplicationHandler.updateDMApplicationStatus("DC", !status);//No I18N
        DMApplicationHandler.updateDMApplicationStatus("OSD", !status);//No I18N
        DMApplicationHandler.updateDMApplicationStatus("MDM", !status);//No I18N     
        CustomerInfoUtil.setIsACPAddonEnabledProperty(String.valueOf(status));
        CustomerInfoUtil.setIsDCPAddonEnabledProperty(String.valueOf(status));
        CustomerInfoUtil.setIsDLPAddonEnabledProperty(String.valueOf(status));
        CustomerInfoUtil.setIsBLMEnabledProperty(String.valueOf(status));
        CustomerInfoUtil.setIsBSPAddonEnabledProperty(String.valueOf(status));
    }

    /**
     * Reads the MODULE_ID of every DCUserModule row named Patch Management. It creates one
     * DCUserModuleExtn row per id and persists them in a single update. If no module matches,
     * nothing is written.
     */
    private void setPatchModuleInExtn() {
        String methodName = "setPatchModuleInExtn"; //No I18N
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCUserModule")); //No I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "Patch Management", 0)); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID")); //No I18N
            DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
            DataObject extObj = SyMUtil.getPersistence().constructDataObject();

            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("DCUserModule"); //No I18N
                while (rows.hasNext()) {
                    Row dcRow = (Row) rows.next();
                    Row extRow = new Row("DCUserModuleExtn"); //No I18N
                    extRow.set("MODULE_ID", dcRow.get("MODULE_ID")); //No I18N
                    extObj.addRow(extRow);
                    OUT.log(Level.INFO, dcRow.get("MODULE_ID").toString());
                }
                SyMUtil.getPersistence().update(extObj);
                OUT.log(Level.INFO, "Modules added successfully..");
            }
        } catch (Exception e) {
            OUT.log(Level.SEVERE, "Exception Method : " + methodName +".  Exception is :: " + e.getMessage());
        }
    }

    /**
     * Agent settings are written before post-install settings. postAgentSettings then regenerates
     * the agent settings XML for the customer.
     */
    private void modifyAgentSettings(String mode) {
        agentSettings(mode);
        postAgentSettings(mode);
    }

    private static void agentSettings(String mode) {
        try {
            Properties agentProps = new Properties();
            // These five display flags are set to "true" in every mode.
            agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
            agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
            agentProps.setProperty("SHOW_CONFIG_MENU", "true");
            agentProps.setProperty("SHOW_BALLOON", "true");
            agentProps.setProperty("SHOW_PATCH_MENU", "true");

            // Only "reset" yields "true". "migrate", or any other value, yields "false", which
            // sets the launch, inventory, logon, prohibited-software and SSP flags to "false".
            String status = "reset".equals(mode) ? "true" : "false";
            agentProps.setProperty("LAUNCH_SDP", status);
            agentProps.setProperty("SHOW_INV_MENU", status);
            agentProps.setProperty("SHOW_USER_LOGON_MENU", status);
            agentProps.setProperty("SHOW_PROHIBITED_SW_MENU", status);
            agentProps.setProperty("SHOW_SSP_MENU", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // put is used because the id is a Long; setProperty accepts only strings.
            agentProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
        } catch (SyMException ex) {
            // A SyMException is logged at INFO without the exception. Any other exception is
            // logged at SEVERE with its stack trace.
            OUT.log(Level.INFO, "Exception while modifying the AgentSettings");
        } catch (Exception ex) {
            OUT.log(Level.SEVERE, null, ex);
        }
    }

    private static void postAgentSettings(String mode) {
        try {
        	String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("INVENTORY_SCAN", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            postInstallProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            // The XML is regenerated only after the post-install settings are saved. A
            // SyMException from either call is logged at INFO. Any other exception propagates out
            // through modifyAgentSettings to the caller's catch, which skips that caller's
            // remaining steps.
            DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            OUT.log(Level.INFO, "Exception while modifying the PostAgentSettings");
        } 
    }
}
