package com.me.dc.server.addons;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnTrialHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.dcm.core.addon.AddonsPostOperationTask;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for the Security add-on: records resources in SecurityManagedResource, switches the
 * add-on on or off, and passes status changes on to the per-module handlers listed by
 * SecurityAddonListenerHandler.
 */
public class SecurityAddonHandler implements AddOnsApplicationHandler {

    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    
    /**
     * Rows are written in chunks of this size. For example, 2500 ids are written as 1000, 1000 and
     * then 500.
     */
    private static int batchSize = 1000;
    public static final int PROVISIONING_RUNNING = 102;
    private SecurityAddonListenerHandler listenerHandler = SecurityAddonListenerHandler.getInstance();
    
    /**
     * Adds the row only when none exists for this id, so calling it twice for one resource leaves
     * a single row. Failures are logged and swallowed, and the caller is never told.
     */
    public void addSecurityManagedResource(Long resourceId) {
        String methodName = "addSecurityManagedResource";
        logger.log(Level.INFO, "Entered addSecurityManagedResource");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"),
                    resourceId, 0));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
            if (dataObj == null || dataObj.isEmpty()) {
                dataObj = new WritableDataObject();
                Row securityManagedRow = new Row("SecurityManagedResource");
                securityManagedRow.set("RESOURCE_ID", resourceId);
                dataObj.addRow(securityManagedRow);
                SyMUtil.getPersistence().add(dataObj);
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append("addSecurityManagedResource").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    public boolean isSecurityAddonUIApplicable() throws Exception {
        return ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable();
    }
    
    /**
     * The list is first passed through removeExistingResourceIDs. Each full batch is written and a
     * fresh DataObject is started, so the pending batch never exceeds batchSize rows. Exceptions
     * are logged and swallowed, so batches written before a failure stay written.
     */
    public void addMultipleSecurityManagedResources(List<Long> managedComputerIdList) {
        String methodName = "addMultipleSecurityManagedResources";
        logger.log(Level.INFO, "Entered addMultipleSecurityManagedResources");
        try {
            managedComputerIdList = removeExistingResourceIDs(managedComputerIdList);
            DataObject dataObject = new WritableDataObject();
            int rowIndex = 0;
            for (Long managedComputerId : managedComputerIdList) {
                Row securityManagedResourceRow = new Row("SecurityManagedResource"); //No I18N
                securityManagedResourceRow.set("RESOURCE_ID", managedComputerId); //No I18N
                dataObject.addRow(securityManagedResourceRow);
                rowIndex++;
                if(rowIndex == batchSize)
                {
                    SyMUtil.getPersistence().update(dataObject);
                    dataObject = new WritableDataObject();
                    rowIndex =0;
                }
            }
            // Writes the rows left after the last full batch.
            if(rowIndex !=0)
            {
                SyMUtil.getPersistence().update(dataObject);
            bspTableUpdateCall();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append("addMultipleSecurityManagedResources").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }
    
    public List<Long> getManagedComputerIdList() {
        return getManagedComputerIdList(false);
    }

    /**
     * Without the flag, only rows whose MANAGED_STATUS equals 61 are returned. Any failure is only
     * logged, so callers get an empty list or one holding the rows read before the error.
     */
    public List<Long> getManagedComputerIdList(boolean includeUnManagedResource) {
        String methodName = "getManagedComputerIdList"; //No I18N
        List<Long> mngdComputerIdList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer")); //No I18N
            if (!includeUnManagedResource) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)); //No I18N
            }
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID")); //No I18N
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                mngdComputerIdList.add((Long) dataSet.getValue("RESOURCE_ID")); //No I18N
            }
            logger.info("SecurityAddonHandler :: getManagedComputerIdList: Managed Computer List size " + mngdComputerIdList.size() + " " + includeUnManagedResource);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }  finally {
            // The data set is closed before its connection, and each close has its own try so that
            // a failure in the first does not stop the second.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close Data Set in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close connection in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
        }
        return mngdComputerIdList;
    }
    
    /**
     * Uses the same filter as getManagedComputerIdList(false) but does not log the list size.
     */
    public List<Long> getDCManagedComputerIdList() 
    {
        String methodName = "getManagedComputerIdList"; //No I18N
        List<Long> mngdComputerIdList = new ArrayList<>();
        Connection conn  = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID")); //No I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)); //No I18N
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                mngdComputerIdList.add((Long) dataSet.getValue("RESOURCE_ID")); //No I18N
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close Data Set in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, new StringBuilder().append("Unable to close connection in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
            }
        }
        return mngdComputerIdList;
    }
    /**
     * A status of 1 or 2 counts as enabled, and any other value is stored as DISABLED.
     */
    public void enableOrDisableSecurityAddon(JSONObject jsonObj) {
        String methodName = "enableOrDisableSecurityAddon";
        logger.log(Level.SEVERE, new StringBuilder().append("Entered in Class : ").append(className).append(" ::  Method : ").append("enableOrDisableSecurityAddon").toString());
        try {
            int status = jsonObj.getInt("status");
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            String addonEnabledOnce = SyMUtil.getSyMParameter("SECURITY_ADDON_ENABLED_ONCE"); //No I18N
            String currentStatus = (status == 1 || status == 2) ? "ENABLED" : "DISABLED";
            if (currentStatus.equalsIgnoreCase("ENABLED")) {
                // The once-flag is set before the resources are registered, so this first-enable
                // block runs only once even if the registration below fails. Only status 1
                // registers every managed computer.
                if (addonEnabledOnce == null) {
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ONCE", "True");
                    if (status == 1) {
                        String state = SyMUtil.getSyMParameter("managedPreference"); //No I18N
                        if (state == null || state.equalsIgnoreCase("Limit")) {
                            SyMUtil.updateSyMParameter("managedPreference", "All");
                        }
                        List<Long> managedComputerList = getManagedComputerIdList();
                        addMultipleSecurityManagedResources(managedComputerList);
                    }
                }
                String enableTrialForAddon = SyMUtil.getSyMParameter("ENABLE_ADDON_TRIAL");
                String addonTrialEnabled = SyMUtil.getSyMParameter("ADDON_TRIAL_ENABLED");   //No I18N
                // The trial configuration is generated only once. The ADDON_TRIAL_ENABLED
                // parameter written below is what stops it being generated again.
                if (enableTrialForAddon != null && enableTrialForAddon.equals("Yes") && addonTrialEnabled == null && !SecurityAddOnFlags.getInstance().isAddOnTrialEnabled("Security")) {
                    AddOnTrialHandler.getInstance().generateTrialConfFile("Security"); //No I18N
                    SyMUtil.updateSyMParameter("ADDON_TRIAL_ENABLED", "Yes"); //No I18N
                }
            }
            // Only 0 turns the scheduler and security manager off. Every other status takes the
            // enable branch; 1 logs 31000 and any other value logs 31005.
            if (status == 0) {
                addActionLogEntry(31001);
                changeWeeklySchedulerState(Boolean.FALSE);
                securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
            } else {
                if (status == 1) {
                    addActionLogEntry(31000);
                } else {
                    addActionLogEntry(31005);
                }
                changeWeeklySchedulerState(Boolean.TRUE);
                securityAddonHandlerUtil.enableOrDisableSecurityManager(1);
            }
            // Written last, so if any earlier step throws, the stored status keeps its previous
            // value.
            SyMUtil.updateSyMParameter("SECURITY_ADDON_CURRENT_STATUS", currentStatus);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append("enableOrDisableSecurityAddon").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    @Override
    public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        boolean addOnStatusUpdated = true; 
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable",Boolean.FALSE);
        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        String securityModuleName = jsonObject.optString("security_module_name", null);
        addOnStatusUpdated = updateModuleSpecificAddonStatus(status, jsonObject, isMSP, securityModuleName);
        // For a module-specific request, only the handler whose ADD_ON_NAME matches
        // security_module_name is called, and its result is returned at once. That return skips
        // the post-operation task at the end. If no name matches, the method falls through to that
        // task.
        if (moduleSpecificHandlingNeeded) {
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if(!((String)addonMap.get("ADD_ON_NAME")).equals(securityModuleName)){
                    continue;
                }
                AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                return applicationHandler.addOnStatusUpdated(status, jsonObject);
            }
        } else {
            for (HashMap<String, Object> handlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) handlerMap.get("ADD_ON_NAME");
                // Licensed modules are left alone on disable, and modules already disabled are
                // left alone on enable.
                if ((SecurityAddOnFlags.getInstance().isAddonLicensed(addonName) && status == 0) || (securityAddonHandlerUtil.isAddonDisabled(addonName) && status != 0)) {
                    continue;
                }
                AddOnsApplicationHandler addOnHandler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                // The && short-circuits. Once any result is false, including the seed value, the
                // remaining handlers are not called at all.
                addOnStatusUpdated = addOnStatusUpdated && addOnHandler.addOnStatusUpdated(status, jsonObject);
            }
        }
        // The task class is loaded by name and needs a public no-argument constructor. A failure
        // here is only logged and does not change the returned value.
        try {
            Logger.getLogger("DCMLogger").log(Level.INFO, "enableDCPDriverForUSBConfiguration : From enable/disable option from console");
            String taskClassName = "com.me.smp.dcm.core.addon.DCMAddonPostOperationTask";
            AddonsPostOperationTask dcpAddonPostOperationTask = (AddonsPostOperationTask) Class.forName(taskClassName).newInstance();
            dcpAddonPostOperationTask.addonsOperation(AddonsPostOperationTask.ENABLE_DCP_AGENT);
        } catch (Exception e) {
            Logger.getLogger("DCMLogger").log(Level.SEVERE, "Exception occurred in Class : DCMAddonPostOperationTask ::  Method : addonsOperation.", e);
        }
        return addOnStatusUpdated;
    }

    /**
     * Does nothing on MSP setups or when no agents are found for the names. Exceptions from the
     * status update or cache reach the caller.
     */
    public void updateAddOnStatus(int status, List<String> addons) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        JSONArray meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(addons.toArray(new String[0]));
        if (!isMSP && meAgentArray != null) {
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            JSONArray meApplicationStatusArray = new JSONArray();
            JSONObject obj;
            Long applicationAgentId;
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            List<String> meAgentName = new ArrayList<>();
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                // Each agent is sent in its own single-element array, and the array is cleared so
                // the next call does not resend earlier entries.
                if (addons.contains(addonName)) {
                    applicationAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                    obj = new JSONObject();
                    obj.put("APPLICATION_AGENT_ID", applicationAgentId);
                    obj.put("TENANT_REF_ID", customerId);
                    obj.put("STATUS", status);
                    meApplicationStatusArray.put(obj);
                    addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                    meApplicationStatusArray.clear();
                }
            }
            // The cache is updated only after every status update above has returned without
            // throwing. The key is the add-on name followed by "_Addon_Status".
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                if (addons.contains(addonName)) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, 2); //No I18N
                }
            }
        }
    }
}
