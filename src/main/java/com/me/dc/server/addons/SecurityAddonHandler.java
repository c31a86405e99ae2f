/*
 * Implements the add-on application handler for the security add-on. It keeps two tables in step:
 * SecurityManagedResource holds computers registered for the add-on, and SecurityManagedEntity
 * holds computers or custom groups picked for it. Enable, disable, pre-handling, post-handling and
 * revert callbacks write agent statuses and parameters, then pass the same JSON on to module
 * handlers from SecurityAddonListenerHandler. Those calls go either to the one module named in the
 * request or to every module not skipped by the licence and disabled checks. Licence counts from
 * the queries here limit how many computers may be added, and the same counts feed the request
 * attributes and licence-detail maps. The paged computer and custom-group listings and the
 * per-customer addons-resources.json file also read these two tables.
 */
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
import com.adventnet.sym.server.util.SecurityUtil;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.task.ScheduleReportViewDisableTask;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.smp.common.util.SMPAddonUtil;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.util.DBUtil;
import com.manageengine.service.MEStaticDBHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.common.api.v1.service.SMPResourceService;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.me.dc.server.addons.task.SecurityAddonNSTask;
import java.util.LinkedHashMap;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.dc.customgroup.core.CGBasedOnADUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.adventnet.persistence.DataAccess;

public class SecurityAddonHandler implements AddOnsApplicationHandler {

    /**
     * Used only to build log messages; every method logs through the shared static logger below.
     */
    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    
    /**
     * Rows written per persistence update in addMultipleSecurityManagedResources and
     * addMultipleSecurityManagedEntity. For example, 2500 new ids are written as updates of 1000,
     * 1000 and 500 rows.
     */
    private static int batchSize = 1000;
    public static final int PROVISIONING_RUNNING = 102;
    /**
     * Gives the module handler list used when every module is called. Single-module calls instead
     * look up the static handler map list by ADD_ON_NAME.
     */
    private SecurityAddonListenerHandler listenerHandler = SecurityAddonListenerHandler.getInstance();
    
    /**
     * Registers one computer by reading its SecurityManagedResource row first and inserting only
     * when none exists, so repeated calls add no duplicates. Failures are logged and swallowed, so
     * callers such as addAddonForResource cannot tell whether the row was written.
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
            // A null result and an empty DataObject are both treated as "not yet registered".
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
     * Registers a batch of computers. Ids already in the table are filtered out first, the rest
     * are inserted in chunks of batchSize, and then the full managed list is pushed to the module
     * handlers through bspTableUpdateCall. Any exception is logged, and chunks written before it
     * stay written.
     */
    public void addMultipleSecurityManagedResources(List<Long> managedComputerIdList) {
        String methodName = "addMultipleSecurityManagedResources";
        logger.log(Level.INFO, "Entered addMultipleSecurityManagedResources");
        try {
            // removeExistingResourceIDs returns a new list, so the caller's list is not modified.
            // If that lookup fails part way, the returned copy has only the earlier chunks
            // filtered.
            managedComputerIdList = removeExistingResourceIDs(managedComputerIdList);
            DataObject dataObject = new WritableDataObject();
            int rowIndex = 0;
            for (Long managedComputerId : managedComputerIdList) {
                Row securityManagedResourceRow = new Row("SecurityManagedResource"); //No I18N
                securityManagedResourceRow.set("RESOURCE_ID", managedComputerId); //No I18N
                dataObject.addRow(securityManagedResourceRow);
                rowIndex++;
                // When a chunk is full it is written and a fresh WritableDataObject is started, so
                // rows already sent are not sent again with the next chunk.
                if(rowIndex == batchSize)
                {
                    SyMUtil.getPersistence().update(dataObject);
                    dataObject = new WritableDataObject();
                    rowIndex =0;
                }
            }
            // Writes the last partial chunk. When the count is an exact multiple of batchSize,
            // rowIndex is back at 0 here and no empty update is made.
            if(rowIndex !=0)
            {
                SyMUtil.getPersistence().update(dataObject);
            }
            // The bulk fan-out runs only when something new was inserted. This also ends the cycle
            // through bspTableUpdateCall: on the second pass every id already exists, the filtered
            // list is empty and this branch is skipped.
            if (!managedComputerIdList.isEmpty()) {
                bspTableUpdateCall();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append("addMultipleSecurityManagedResources").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }
    
    /**
     * Same as passing false, so only computers matching the MANAGED_STATUS 61 filter are returned.
     */
    public List<Long> getManagedComputerIdList() {
        return getManagedComputerIdList(false);
    }

    /**
     * Reads RESOURCE_ID through a raw RelationalAPI DataSet on its own connection. On an exception
     * it returns whatever ids were read before the failure, possibly none. The DataSet and the
     * connection are closed in separate try blocks, so a failure closing one does not leave the
     * other open.
     */
    public List<Long> getManagedComputerIdList(boolean includeUnManagedResource) {
        String methodName = "getManagedComputerIdList"; //No I18N
        List<Long> mngdComputerIdList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer")); //No I18N
            // With includeUnManagedResource true no status filter is applied and every
            // ManagedComputer row is counted. getLicensedResourceCountForAddon relies on this for
            // unlimited licences.
            if (!includeUnManagedResource) {
                selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)); //No I18N
            }
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID")); //No I18N
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                // The cast expects RESOURCE_ID to come back as a Long.
                mngdComputerIdList.add((Long) dataSet.getValue("RESOURCE_ID")); //No I18N
            }
            logger.info("SecurityAddonHandler :: getManagedComputerIdList: Managed Computer List size " + mngdComputerIdList.size() + " " + includeUnManagedResource);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append(methodName).append(".  Exception is :: ").append(exp.getMessage()).toString());
        }  finally {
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
     * Runs the same query as getManagedComputerIdList(false) but without the size log. Resources
     * are closed the same way and an error also yields the ids read so far.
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
     * Applies the add-on's global enable or disable from the "status" field of the JSON, not from
     * any method parameter. Status 1 or 2 counts as enabled and 0 disables. Every step runs inside
     * one try, so any exception is only logged and SECURITY_ADDON_CURRENT_STATUS is not written.
     */
    public void enableOrDisableSecurityAddon(JSONObject jsonObj) {
        String methodName = "enableOrDisableSecurityAddon";
        logger.log(Level.SEVERE, new StringBuilder().append("Entered in Class : ").append(className).append(" ::  Method : ").append("enableOrDisableSecurityAddon").toString());
        try {
            int status = jsonObj.getInt("status");
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            String addonEnabledOnce = SyMUtil.getSyMParameter("SECURITY_ADDON_ENABLED_ONCE"); //No I18N
            // For example, status 2 is recorded as ENABLED and also turns schedulers and the
            // security manager on, but it skips the first-time bulk registration, which is tied to
            // status 1.
            String currentStatus = (status == 1 || status == 2) ? "ENABLED" : "DISABLED";
            if (currentStatus.equalsIgnoreCase("ENABLED")) {
                // The first enable writes SECURITY_ADDON_ENABLED_ONCE before the bulk add. Later
                // enables skip this block even if the add failed, because
                // addMultipleSecurityManagedResources swallows its errors. addOnPreHandlingRevert
                // deletes the flag, so the first-time path runs again after a revert.
                if (addonEnabledOnce == null) {
                    SyMUtil.updateSyMParameter("SECURITY_ADDON_ENABLED_ONCE", "True");
                    if (status == 1) {
                        String state = SyMUtil.getSyMParameter("managedPreference"); //No I18N
                        // A missing preference or "Limit" is switched to "All" before every
                        // managed computer is registered. Any other stored value is left alone.
                        if (state == null || state.equalsIgnoreCase("Limit")) {
                            SyMUtil.updateSyMParameter("managedPreference", "All");
                        }
                        List<Long> managedComputerList = getManagedComputerIdList();
                        addMultipleSecurityManagedResources(managedComputerList);
                    }
                }
                String enableTrialForAddon = SyMUtil.getSyMParameter("ENABLE_ADDON_TRIAL");
                String addonTrialEnabled = SyMUtil.getSyMParameter("ADDON_TRIAL_ENABLED");   //No I18N
                // The trial conf file is generated at most once: ENABLE_ADDON_TRIAL must be "Yes",
                // ADDON_TRIAL_ENABLED must be unset and the Security trial flag must be off.
                // Writing ADDON_TRIAL_ENABLED afterwards blocks a repeat.
                if (enableTrialForAddon != null && enableTrialForAddon.equals("Yes") && addonTrialEnabled == null && !SecurityAddOnFlags.getInstance().isAddOnTrialEnabled("Security")) {
                    AddOnTrialHandler.getInstance().generateTrialConfFile("Security"); //No I18N
                    SyMUtil.updateSyMParameter("ADDON_TRIAL_ENABLED", "Yes"); //No I18N
                }
            }
            // Disabling logs event 31001, which addActionLogEntry maps to dc.admin.addon.disabled,
            // turns the weekly schedulers off and sets the security manager to 0.
            if (status == 0) {
                addActionLogEntry(31001);
                changeWeeklySchedulerState(Boolean.FALSE);
                securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
            } else {
                // Status 1 logs event 31000 (trial_enabled key) and any other non-zero status logs
                // 31005 (limited_computer_activated key). Both then turn the schedulers and the
                // security manager on.
                if (status == 1) {
                    addActionLogEntry(31000);
                } else {
                    addActionLogEntry(31005);
                }
                changeWeeklySchedulerState(Boolean.TRUE);
                securityAddonHandlerUtil.enableOrDisableSecurityManager(1);
            }
            // Written last, so it reflects the new state only when every earlier step completed
            // without throwing.
            SyMUtil.updateSyMParameter("SECURITY_ADDON_CURRENT_STATUS", currentStatus);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(className).append(" ::  Method : ").append("enableOrDisableSecurityAddon").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    @Override
    public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
        // Entry point for a status change. It first writes agent statuses and caches through
        // updateModuleSpecificAddonStatus, then calls the module handlers, then always attempts
        // the DCM post-operation task, except on the single-module path, which returns early.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        boolean addOnStatusUpdated = true; 
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable",Boolean.FALSE);
        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        String securityModuleName = jsonObject.optString("security_module_name", null);
        // The result of the status write becomes the starting value of the combined result on the
        // all-modules path.
        addOnStatusUpdated = updateModuleSpecificAddonStatus(status, jsonObject, isMSP, securityModuleName);
        // In single-module mode the handler whose ADD_ON_NAME matches security_module_name decides
        // the result and the method returns at once, so the DCM task below does not run. If no
        // handler matches, control falls through to that task.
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
                // Skip rule: when disabling (status 0), modules holding their own licence are left
                // enabled; when enabling, modules marked disabled are left off. For example, with
                // status 0 and the Vulnerability module licensed, its handler is not called.
                if ((SecurityAddOnFlags.getInstance().isAddonLicensed(addonName) && status == 0) || (securityAddonHandlerUtil.isAddonDisabled(addonName) && status != 0)) {
                    continue;
                }
                AddOnsApplicationHandler addOnHandler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                // The && short-circuits, so once a handler returns false the later handlers in the
                // list are not called at all.
                addOnStatusUpdated = addOnStatusUpdated && addOnHandler.addOnStatusUpdated(status, jsonObject);
            }
        }
        // The task class is loaded by name through reflection and instantiated with newInstance. A
        // missing class, a failed cast or a failing operation is logged to DCMLogger and does not
        // change the returned value.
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
     * Writes one status for the named add-ons for the current customer, and only outside MSP mode
     * and when agents are found; otherwise nothing happens. Exceptions reach the caller, unlike in
     * most methods here.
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
                // Agents are matched by exact APPLICATION_AGENT_NAME against the requested list.
                if (addons.contains(addonName)) {
                    applicationAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                    obj = new JSONObject();
                    obj.put("APPLICATION_AGENT_ID", applicationAgentId);
                    obj.put("TENANT_REF_ID", customerId);
                    obj.put("STATUS", status);
                    meApplicationStatusArray.put(obj);
                    // Each agent gets its own one-entry update. The array is cleared after each
                    // call, so an entry is never sent twice.
                    addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                    meApplicationStatusArray.clear();
                }
            }
            // The cache entries "<name>_Addon_Status" are written in a second pass, after all the
            // status updates for the request have been sent.
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                if (addons.contains(addonName)) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, 2); //No I18N
                }
            }
        }
    }

    /**
     * Writes agent statuses and status caches for an add-on or one module and reports success as a
     * boolean: false when any step throws, after logging. The agent set and the status can both be
     * replaced by fields of the JSON, as traced below.
     */
    private boolean updateModuleSpecificAddonStatus(int status, JSONObject jsonObject, boolean isMSP, String securityModuleName) {
        String methodName = "updateModuleSpecificAddonStatus";
        try {
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            // Records the current login as the enabler when enabling, or under a free licence or
            // free security edition. This check uses the status as passed in, before the module
            // override below.
            if (status == 1 || (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) || (SecurityAddOnFlags.getInstance().isSecurityFreeEdition())) {
                String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                SecurityUtil.updateSecurityParameter("SECURITY_ADDON_ENBALED_BY", addonUpdatedBy);
            }
            JSONArray meAgentArray;
            String addOnName = jsonObject.getString("add_on_name");
            // Without a module name: "Security" (case-insensitive) selects the whole security
            // agent group, with the MSP variant in MSP mode. Any other add_on_name selects only
            // that agent. With a module name, only that module's agent is selected.
            if (securityModuleName == null) {
                if (addOnName.equalsIgnoreCase("Security")) {
                    meAgentArray = isMSP ? MEAgentHandler.getInstance().getMeApplicationAgentsByNames(ServiceConstants.SECURITY_GROUP_MSP) : MEAgentHandler.getInstance().getMeApplicationAgentsByNames(ServiceConstants.SECURITY_GROUP);
                } else {
                    meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(new String[]{addOnName});
                }
            } else {
                meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(new String[]{securityModuleName});
            }
            // For a module request the status becomes module_status, or 0 when it is absent, so a
            // module can be disabled while the outer status says enable.
            if (securityModuleName != null) {
                status = jsonObject.optInt("module_status", 0);
            }
            ArrayList<Long> addonsApplicationAgentIdList = new ArrayList<>();
            // Agent ids are collected in the same order as meAgentArray, so index i names the same
            // agent in both later loops.
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                Long applicationAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                addonsApplicationAgentIdList.add(applicationAgentId);
            }
            Long[] customerIdList = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            // With customers available, each (customer, agent) pair is sent as its own one-entry
            // update. For example, 3 customers and 2 agents give 6 updates.
            if (customerIdList != null) {
                for (Long customerid : customerIdList) {
                    JSONArray meApplicationStatusArray = new JSONArray();
                    for (int i = 0; i < addonsApplicationAgentIdList.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("APPLICATION_AGENT_ID", addonsApplicationAgentIdList.get(i));
                        obj.put("TENANT_REF_ID", customerid);
                        obj.put("STATUS", status);
                        meApplicationStatusArray.put(obj);
                        addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                        meApplicationStatusArray.clear();
                    }
                }
            } else {
                // Without a customer list the tenant-less update is used. Each pass writes the
                // status for the whole id set and caches only the current agent's entry.
                for (int i = 0; i < meAgentArray.length(); i++) {
                    JSONObject meAgent = meAgentArray.getJSONObject(i);
                    String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                    Set<Long> applicationAgentId = new HashSet<Long>(addonsApplicationAgentIdList);
                    MEDynamicDBHandler.getInstance().meApplicationStatusUpdateWithoutTenant(applicationAgentId, status);
                    ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, 2);
                }
            }
            for (int i = 0; i < addonsApplicationAgentIdList.size(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                // Same skip rule as the fan-out: a separately licensed module is not cached as
                // disabled. Any enabling status is always cached.
                if (!(SecurityAddOnFlags.getInstance().isAddonLicensed(addonName)) || status != 0) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, 2);
                }
            }
            return true;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
            return false;
        }
    }

    @Override
    public boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObject) {
        // Before any module work, the add-on-wide enable or disable is applied from the JSON
        // "status" field. A missing field is caught and logged inside enableOrDisableSecurityAddon
        // and does not stop this method.
        boolean addOnPreHandlingStatus = true;
        logger.log(Level.INFO, "Entered Method addOnPreHandlingForCustomer");
        enableOrDisableSecurityAddon(jsonObject);
        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        // Single-module mode replaces the status with module_status, defaulting to 0, and returns
        // the matched handler's result. When no handler matches, the method returns true.
        if (moduleSpecificHandlingNeeded) {
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (((String) addonMap.get("ADD_ON_NAME")).equals(securityModuleName)) {
                    AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                    status = jsonObject.optInt("module_status", 0);
                    return applicationHandler.addOnPreHandlingForCustomer(status, jsonObject);
                }
            }
        } else {
            for (HashMap<String, Object> handlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) handlerMap.get("ADD_ON_NAME");
                if ((SecurityAddOnFlags.getInstance().isAddonLicensed(addonName) && status == 0) || (securityAddonHandlerUtil.isAddonDisabled(addonName) && status != 0)) {
                    continue;
                }
                AddOnsApplicationHandler addOnHandler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                // The short-circuit AND stops calling handlers after the first false result, just
                // as in addOnStatusUpdated.
                addOnPreHandlingStatus = addOnPreHandlingStatus && addOnHandler.addOnPreHandlingForCustomer(status, jsonObject);
            }
        }
        return addOnPreHandlingStatus;
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObject) {
        // Post-processing after a status change. In single-module mode it updates roles for that
        // module and finishes it. In all-modules mode it runs every eligible handler, schedules
        // the report-view disable task, regenerates metadata on enable and refreshes roles for all
        // module handlers.
        boolean addOnPostHandlingStatus = true;
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        logger.log(Level.INFO, "Entered Method addOnPostHandlingForCustomer");
        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        if (moduleSpecificHandlingNeeded) {
            SMPAddonUtil smpAddonUtil = new SMPAddonUtil();
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (((String) addonMap.get("ADD_ON_NAME")).equals(securityModuleName)) {
                    AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                    status = jsonObject.optInt("module_status", 0);
                    // Order for one module: roles first, then the extension module list, then the
                    // handler's rolesUpdated, so the handler sees the updated roles.
                    securityAddonHandlerUtil.handleRoles(status, applicationHandler);
                    DMApplicationHandler.setDCModulesInExtn();
                    applicationHandler.rolesUpdated();
                    // The global security manager is switched off only when this module was
                    // disabled and no security module remains enabled.
                    if (status == 0 && !securityAddonHandlerUtil.securityModulesEnabled()) {
                        securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
                    }
                    boolean postHandlingStatus = applicationHandler.addOnPostHandlingForCustomer(status, jsonObject);
                    // Metadata regeneration and the agent install notice run only after a
                    // successful enable, and only for a valid current customer: non-null and
                    // greater than -1.
                    if (status == 1 && postHandlingStatus) {
                        try {
                            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                            if (customerId != null && customerId > -1l) {
                                smpAddonUtil.updatedDSMetaDataFiles(customerId);
                                notifyAgentInstallation();
                            }
                        } catch (Exception exp) {
                            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + "moduleSpecificHandlingNeeded - Exception while install addon :: " + exp);
                        }
                    }
                    return postHandlingStatus;
                }
            }
        } else {
            Set<Long> viewids = new HashSet<>();
            for (HashMap<String, Object> handlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) handlerMap.get("ADD_ON_NAME");
                if ((SecurityAddOnFlags.getInstance().isAddonLicensed(addonName) && status == 0) || (securityAddonHandlerUtil.isAddonDisabled(addonName) && status != 0)) {
                    continue;
                }
                AddOnsApplicationHandler addOnHandler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                // View ids are read before the handler's post-handling runs, and they are kept
                // only when disabling.
                Set<Long> moduleViews = addOnHandler.getViewIdListToBeHandled();
                // Because of the short-circuit, after a false result the later handlers'
                // post-handling is skipped, but handleRoles and view collection below still run
                // for them.
                addOnPostHandlingStatus = addOnPostHandlingStatus && addOnHandler.addOnPostHandlingForCustomer(status, jsonObject);
                securityAddonHandlerUtil.handleRoles(status, addOnHandler);
                if (status == 0 && moduleViews != null && moduleViews.size() > 0) {
                    viewids.addAll(moduleViews);
                }
            }
            DMApplicationHandler.setDCModulesInExtn();
            // The JSON's customer_id, when present, takes precedence over the session's customer.
            Long customerId = jsonObject.has("customer_id") ? jsonObject.getLong("customer_id") : CustomerInfoUtil.getInstance().getCustomerId();
            try {
                if (customerId != null && customerId > -1L) {
                    // Falls back to the fixed system user name when no one is logged in, for
                    // example from a scheduled run.
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() != null ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() : "DC-SYSTEM-USER"; //No I18N
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "ScheduleReportViewDisableTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    Properties taskProp = new Properties();
                    taskProp.put("customerId", customerId);
                    taskProp.put("loginName", loginName);
                    taskProp.put("viewIds", viewids);
                    // Scheduled on every valid customer regardless of status. On enable the view
                    // set is empty, so the task receives no ids.
                    DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(ScheduleReportViewDisableTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while disabling the schedue reports", ex);
            }
            try {
                // On enable, addon meta, DS metadata and the agent install notice follow one
                // another; a failure in any of them skips the rest and is logged.
                if (status == 1 && (customerId != null && customerId > -1l)) {
                    AddOnHandler.getInstance().generateAddonsMeta(customerId);
                    new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
                    notifyAgentInstallation();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Exception while install addon :: " + exp);
            }
            // Every module handler's rolesUpdated runs here, including handlers skipped above by
            // the licence or disabled rule.
            for (AddOnsApplicationHandler addOnHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                addOnHandler.rolesUpdated();
            }
        }
        return addOnPostHandlingStatus;
    }

    @Override
    public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
        // Reverting pre-handling clears the enabled-once flag and empties both the resource and
        // entity tables, so the next enable goes through the first-time bulk registration again.
        SyMUtil.deleteSyMParameter("SECURITY_ADDON_ENABLED_ONCE");
        truncateSecurityManagedResourceTable();
        truncateSecurityManagedEntityTable();
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        // In single-module mode every map entry with a matching name is reverted; there is no
        // early return. Otherwise every module handler is reverted, with no licence or disabled
        // skip.
        if (moduleSpecificHandlingNeeded) {
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (((String) addonMap.get("ADD_ON_NAME")).equals(securityModuleName)) {
                    AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                    applicationHandler.addOnPreHandlingRevert(status, jsonObject);
                }
            }
        } else {
            for (AddOnsApplicationHandler applicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                applicationHandler.addOnPreHandlingRevert(status, jsonObject);
            }
        }
    }

    @Override
    public void addOnPostHandlingRevert(int status, JSONObject jsonObject) {
        // Mirrors addOnPreHandlingRevert without the local cleanup: one named module or every
        // module handler, with no skip rule.
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        if (moduleSpecificHandlingNeeded) {
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (((String) addonMap.get("ADD_ON_NAME")).equals(securityModuleName)) {
                    AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                    applicationHandler.addOnPostHandlingRevert(status, jsonObject);
                }
            }
        } else {
            for (AddOnsApplicationHandler applicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                applicationHandler.addOnPostHandlingRevert(status, jsonObject);
            }
        }
    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
        // Registers the computers in resource_ids locally, then hands the same JSON to every
        // module handler so each can update its own tables.
        JSONArray jsonArray = jsonObject.optJSONArray("resource_ids");
        List<Long> managedComputerList = new AddonUtils().convertJsonArrayToArrayList(jsonArray);
        // Through bspTableUpdateCall this call can come back here once with all registered ids.
        // They are all already present, so nothing new is inserted and the cycle stops.
        addMultipleSecurityManagedResources(managedComputerList);
        for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
            addOnsApplicationHandler.addOrModifyAddonsForBulkResources(jsonObject);
        }
    }

    /**
     * True only when a SecurityManagedResource row exists for the id. A query failure also yields
     * false, after logging.
     */
    public boolean isResourceApplicableForAddon(Long resourceId) {
        String methodName = "isResourceApplicableForAddon";
        boolean resourceApplicable = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            Criteria resourceCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceId, 0);
            selectQuery.setCriteria(resourceCriteria);
            DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
            if (dataObj != null && !dataObj.isEmpty()) {
                resourceApplicable = true;
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return resourceApplicable;
    }

    public boolean isGroupApplicableForAddon(Long groupId) {
        return false;    // group is not considered in SMP currently
    }

    @Override
    public void addAddonForResource(Long resourceId) {
        // Adds one computer subject to licence limits, then informs the module handlers, and in
        // the free security edition regenerates the resource meta for all customers.
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        logger.log(Level.SEVERE, "Entered addAddonForResource");
        boolean isFree = false;
        try {
            isFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
        } catch (Exception e) {
            // If the plan cannot be read, the licence is treated as not free and the count check
            // below decides.
            logger.log(Level.SEVERE, "Exception occured while fetching plan name");
        }
        // Gate: a free licence always passes. Otherwise the limited-computer feature must be off
        // and installed + servers + 1 must not exceed the licensed count. For example, with 50
        // licensed, 45 installed and 4 servers, 50 <= 50 allows the add; with 5 servers, 51 fails.
        if (isFree || (!securityAddOnFlags.isLimitedComputerFeatureEnabled() && (getAddOnInstalledComputersCount() + getManagedServersCount() + 1 <= getLicensedResourceCountForAddon()))) {
            addSecurityManagedResource(resourceId);
            for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                addOnsApplicationHandler.addAddonForResource(resourceId);
            }
            if (securityAddOnFlags.isSecurityFreeEdition()) {
                // generateAddonsResourceMeta() is not inside a try here, so its RuntimeException
                // reaches the caller.
                generateAddonsResourceMeta();
            }
        }
    }

    @Override
    public void addAddonForResources(List<Long> resourceIds) {        // In case of multiple enablement
        // Adds several computers at once: duplicates are removed, the list is cut to the remaining
        // licence count, and then the same gate as addAddonForResource applies. Any failure is
        // logged and nothing further is added.
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            logger.log(Level.INFO, "Entered addAddonForResources");
            boolean isFree = false;
            try {
                isFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception occured while fetching plan name");
            }
            // distinct() keeps the first occurrence of each id in its original order, so the later
            // cut keeps the earliest ids.
            resourceIds = resourceIds.stream().distinct().collect(Collectors.toList());
            // For example, 100 licensed, 90 installed and 5 servers leave 5. A request for 8
            // distinct ids keeps the first 5. The cut applies even under a free licence.
            int reminingLicenseCount = getLicensedResourceCountForAddon() - (getAddOnInstalledComputersCount() + getManagedServersCount());
            if (reminingLicenseCount < resourceIds.size()) {
                // When the remaining count is negative, subList throws. The outer catch logs it
                // and nothing is added.
                resourceIds = resourceIds.subList(0, reminingLicenseCount);
            }
            // The counts are queried again here, after the cut, rather than reusing the values
            // above.
            if (isFree || (!securityAddOnFlags.isLimitedComputerFeatureEnabled() && (getAddOnInstalledComputersCount() + getManagedServersCount() + 1 <= getLicensedResourceCountForAddon()))) {
                addMultipleSecurityManagedResources(resourceIds);
                for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                    addOnsApplicationHandler.addAddonForResources(resourceIds);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : addAddonForResources.  Exception is :: " + exp.getMessage());
        }
    }

    @Override
    public void removeAddonForResources(List<Long> resourceIds, Long customerId) {
        // Deletes the given ids from SecurityManagedResource in one criteria delete, tells every
        // module handler, then rebuilds addons-resources.json for the given customer only. Entity
        // rows are not touched.
        try {
            logger.log(Level.INFO, "Entered removeAddonForResources");
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceIds.toArray(), 8));
            for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                addOnsApplicationHandler.removeAddonForResources(resourceIds, customerId);
            }
            generateAddonsResourceMeta(customerId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : removeAddonForResources.  Exception is :: " + exp.getMessage());
        }
    }

    @Override
    public void removeAddonForResource(Long resourceId) {
        String methodName = "removeAddonForResource";
        logger.log(Level.INFO, "Entered removeAddonForResource");
        // The two tables are checked independently. Module handlers are told only when the id was
        // in SecurityManagedResource, and meta for all customers is rebuilt only when it was in
        // SecurityManagedEntity.
        try {
            if (isResourceApplicableForAddon(resourceId)) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceId, 0));
                for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                    addOnsApplicationHandler.removeAddonForResource(resourceId);
                }
            }
            if (isEntityApplicableForAddon(resourceId)) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedEntity", "RESOURCE_ID"), resourceId, 0));
                // Runs inside the try, so a RuntimeException from the meta rebuild is caught and
                // logged.
                generateAddonsResourceMeta();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

    /**
     * This method returns the number of Computers with Security Addon enabled and with
     * server_os as null or false
     *
     */
    public int getAddOnInstalledComputersCount() {
        String methodName = "getAddonInstalledCount";
        Connection conn = null;
        DataSet ds = null;
        int count = 0;
        try{
            logger.log(Level.INFO, "Entered getAddonInstalledCount");
            // Counts registered computers via a COUNT aggregate aliased "count", inner-joined to
            // ManagedComputer and Computer, with the status 61 filter and the server OS condition.
            // Returns 0 when the query fails.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("SecurityManagedResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "IS_SERVER_OS"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(criteria);
            Column resourceIdColumn = Column.getColumn("SecurityManagedResource", "RESOURCE_ID");
            Column resourceCount = resourceIdColumn.count();
            resourceCount.setColumnAlias("count");
            selectQuery.addSelectColumn(resourceCount);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            // The aggregate normally returns one row. If no row comes back, the count stays 0, and
            // the cast expects the driver to return an Integer.
            if (ds.next()) {
                count = (Integer) ds.getValue("count");
            }
            logger.info("SecurityAddonHandler :: getAddonInstalledComputersCount : " + count);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        } finally {
            try{
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Unable to close Data Set in Class : " + className + " ::  Method : " + methodName);
            }
            try{
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, "Unable to close Connection in Class : " + className + " ::  Method : " + methodName);
            }
        }
        return count;
    }

    public int getLicensedResourceCountForAddon() {
        // Returns how many computers the security licence allows. A value other than "unlimited"
        // must be numeric, or Integer.parseInt throws NumberFormatException to the caller.
        String numOfSys = SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged();
        if (numOfSys.equalsIgnoreCase("unlimited")) {
            // For unlimited licences with the limited-computer feature on, the result is always
            // one more than the current usage. In addAddonForResources that leaves exactly 1
            // remaining slot.
            if(SecurityAddOnFlags.getInstance().isLimitedComputerFeatureEnabled()) {
                return (getAddOnInstalledComputersCount() + getManagedServersCount()+1);
            }
            // Otherwise unlimited means every ManagedComputer row, including unmanaged ones.
            return getManagedComputerIdList(true).size();
        }
        logger.info("SecurityAddonHandler :: getLicensedResourceCountForAddon : " + numOfSys);
        return Integer.parseInt(numOfSys);
    }

    public void addOnResourceLimitExceedHandling() {
        // Only logs the call; no limit handling happens here.
        logger.info("SecurityAddonHandler :: addOnResourceLimitExceedHandling : invoked");
    }

    /**
     * This method is used to truncate the Security Managed  Resource
     */
    public void truncateSecurityManagedResourceTable() {
        String methodName = "truncateSecurityManagedResourceTable";
        logger.log(Level.INFO, "Entered truncateSecurityManagedResourceTable");
        try{
            // A DeleteQuery with no criteria removes every row of the table; a failure is logged
            // and swallowed.
            DeleteQuery deleteQuery = new DeleteQueryImpl("SecurityManagedResource");
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

    /**
     * This method is used to get List of Security Managed Resource
     *
     */
    public List<Long> getSecurityManagedResourceList() {
        String methodName = "";
        List<Long> securityManagedResourceList = new ArrayList<>();
        try{
            // The inner join with the status 61 filter drops rows whose computer is no longer in
            // that status, even though those rows stay in the table. Returns an empty list on
            // error.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> securityManagedResourceIterator = dataObject.getRows("SecurityManagedResource");
                securityManagedResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator, "RESOURCE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return securityManagedResourceList;
    }

    private static Properties loadProperties(String confFile){
        // Reads a properties file through the file access API. A missing file, or a failure while
        // loading, yields an empty or partly filled Properties object rather than an exception.
        Properties properties = new Properties();
        InputStream fis = null;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)) {
                fis = ApiFactoryProvider.getFileAccessAPI().readFile(confFile);
                properties.load(fis);
                fis.close();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Caught exception: ", exp.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Caught exception while closing the file reader: ", exp.getMessage());
            }
        }
        return properties;
    }

    public void disableAddon(DataObject dataObject) {
        // Disables one add-on taken from the AddOns row of the given DataObject. It writes status
        // 0 for each of its agents per tenant, runs pre- and post-disable through the module
        // handler, updates caches and roles, persists the DataObject, and regenerates DS metadata
        // for the affected customers.
        String methodName = "disableAddon";
        logger.log(Level.INFO, "Entered disableAddonin Class :" + className);
        try{
            Row addonRow = dataObject.getFirstRow("AddOns");
            AddOnsApplicationHandler addOnsApplicationHandler = null;
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            if (addonRow != null) {
                String addonName = (String) addonRow.get("ADD_ON_NAME");
                String agentNames[] = null;
                // "Security" (case-insensitive) stands for the whole security agent group. Any
                // other name stands for its own agent.
                if(addonName.equalsIgnoreCase("Security")) {
                    agentNames = ServiceConstants.SECURITY_GROUP;
                } else {
                    agentNames = new String[]{addonName};
                }
                JSONArray meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsForTenantByNames(agentNames);
                for (HashMap<String, Object> map : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                    // The first handler whose ADD_ON_NAME equals the add-on is used. If none
                    // matches, the handler stays null and the later handler steps are skipped.
                    if (map.get("ADD_ON_NAME").equals(addonName)) {
                        addOnsApplicationHandler = (AddOnsApplicationHandler) map.get("ADDON_HANDLER_INSTANCE");
                        break;
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", 0);
                jsonObject.put("add_on_name", addonName);
                Set<Long> meApplicationAgentIds = new HashSet<>();
                JSONArray meApplicationStatusArray = new JSONArray();
                for(int i=0; i<meAgentArray.length(); i++){
                    JSONObject meAgent = meAgentArray.getJSONObject(i);
                    Long appId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                    meApplicationAgentIds.add(appId);
                    // TARGET lists the tenants an agent is enabled for. Each tenant gets its own
                    // status-0 update and its own disable handling.
                    JSONArray targetsArray = meAgent.optJSONArray("TARGET");
                    if(targetsArray != null && !targetsArray.isEmpty() ){
                        for(int j=0; j<targetsArray.length();j++) {
                            JSONObject targetObj = targetsArray.getJSONObject(j);
                            Long customerID = (Long) targetObj.get("TENANT_REF_ID");
                            // customer_id is overwritten for each tenant, so handlers see the
                            // tenant being processed. After the loops it holds the last one, and
                            // addOnPostHandlingForSetup sees that value.
                            jsonObject.put("customer_id", customerID);
                            JSONObject obj = new JSONObject();
                            obj.put("APPLICATION_AGENT_ID",appId);
                            obj.put("TENANT_REF_ID",customerID);
                            obj.put("STATUS",0);
                            meApplicationStatusArray.put(obj);
                            addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                            meApplicationStatusArray.clear();
                            disabledAddonsPrePostHandling(addOnsApplicationHandler, jsonObject);
                            if(addonName.equalsIgnoreCase("Vulnerability")){
                                logger.log(Level.INFO, "NetworkDevice module disabled invoked from SecurityAddonHandler disableAddon");
                                NetworkDevicesUtil.getInstance().disableNetworkDevices();
                            }
                        }
                    } else{
                        // An agent without targets is still handled once. The JSON may then carry
                        // a customer_id left from an earlier agent's targets, or none at all.
                        disabledAddonsPrePostHandling(addOnsApplicationHandler, jsonObject);
                    }
                }
                if (addOnsApplicationHandler != null) {
                    addOnsApplicationHandler.addOnPostHandlingForSetup(jsonObject);
                }
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                securityAddonHandlerUtil.setAddonCache(addonName, 0);
                securityAddonHandlerUtil.handleRoles(0, addOnsApplicationHandler);
            }

            // The DataObject passed in is persisted even when it had no AddOns row.
            SyMUtil.getPersistence().update(dataObject);
            SMPAddonUtil smpAddonUtil = new SMPAddonUtil();
            if(CustomerInfoUtil.getInstance().isMSP()) {
                Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
                List<Long> customerIds = new ArrayList<>();
                // In MSP mode, metadata is regenerated for the customers of the logged-in user.
                // Each CUSTOMER_ID goes through string concatenation and parseLong, so both Long
                // and String values work.
                if (customerList != null && customerList.size() > 0) {
                    Iterator itr = customerList.iterator();
                    while (itr.hasNext()) {
                        HashMap map = (HashMap) itr.next();
                        long customerId = Long.parseLong("" + map.get("CUSTOMER_ID"));
                        customerIds.add(customerId);
                    }
                    smpAddonUtil.updatedDSMetaDataFiles(customerIds);
                }
            } else{
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                smpAddonUtil.updatedDSMetaDataFiles(customerId);
            }
            DMApplicationHandler.setDCModulesInExtn();
            if(addOnsApplicationHandler != null) {
                addOnsApplicationHandler.rolesUpdated();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

    public void enableOrDisableAddonForSpecificCustomerListMSP(JSONObject meAgentArray, String addonName,  List<Long> customers ,int addonStatus){
        // Sets one agent's status for each listed customer. Here meAgentArray is read as a single
        // JSONObject holding APPLICATION_AGENT_ID.
        String methodName = "disableAddonForSpecificCustomerList";
        logger.log(Level.INFO, "Entered {0} in Class :{1} ", new Object[]{methodName, className});
        try{
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", addonStatus);
            boolean val = Boolean.FALSE;
            // Only status 1 maps to true; for example, 2 or 0 store "false" in the customer
            // parameter.
            if(addonStatus==1){
                val = Boolean.TRUE;
            }
            Long appId = (Long) meAgentArray.get("APPLICATION_AGENT_ID");
            for(Long customerId:customers) {
                jsonObject.put("customer_id", customerId);
                JSONObject obj = new JSONObject();
                JSONArray meApplicationStatusArray = new JSONArray();
                obj.put("APPLICATION_AGENT_ID",appId);
                obj.put("TENANT_REF_ID",customerId);
                obj.put("STATUS",addonStatus);
                meApplicationStatusArray.put(obj);
                addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                // Only BitLocker, BrowserSecurity and Vulnerability also get a per-customer
                // parameter. Other add-ons get the status update alone.
                if(Objects.equals(addonName, "BitLocker")){
                    CustomerParamsHandler.getInstance().addOrUpdateParameter("BLM_ADDON_ENABLED",val+"",customerId);
                }else if(Objects.equals(addonName, "BrowserSecurity")){
                    CustomerParamsHandler.getInstance().addOrUpdateParameter("BSP_ADDON_ENABLED",val+"",customerId);
                }else if(Objects.equals(addonName, "Vulnerability")){
                    CustomerParamsHandler.getInstance().addOrUpdateParameter("VULNERABILITY_ADDON_ENABLED",val+"",customerId);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

    private void disabledAddonsPrePostHandling(AddOnsApplicationHandler addOnsApplicationHandler, JSONObject jsonObject){
        // Runs the disable pre- and post-handling for one module, then schedules the report-view
        // disable task and resets roles. A null handler makes this a no-op.
        if(addOnsApplicationHandler !=null) {
            try {
                // View ids are captured before pre- and post-handling run. An empty set still
                // schedules the task; only null skips it.
                Set<Long> viewids = addOnsApplicationHandler.getViewIdListToBeHandled();
                addOnsApplicationHandler.addOnPreHandlingForCustomer(0, jsonObject);
                addOnsApplicationHandler.addOnPostHandlingForCustomer(0, jsonObject);
                if (viewids != null) {
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() != null ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() : "DC-SYSTEM-USER";
                    // Without customer_id the task gets -1 in MSP mode, or the current customer
                    // otherwise.
                    Long customerID = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1 : CustomerInfoUtil.getInstance().getCustomerId());
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "ScheduleReportViewDisableTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());

                    Properties taskProp = new Properties();
                    taskProp.put("customerId", customerID);
                    taskProp.put("loginName", loginName);
                    taskProp.put("viewIds", viewids);

                    DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(ScheduleReportViewDisableTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
                }
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                securityAddonHandlerUtil.handleRoles(0, addOnsApplicationHandler);
            } catch (Exception exp) {
                // On failure, the failure is logged and the handling is reverted in reverse order:
                // post first, then pre. An exception thrown by a revert call propagates to the
                // caller.
                logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : disabledAddonsPrePostHandling.", exp);
                addOnsApplicationHandler.addOnPostHandlingRevert(0, jsonObject);
                addOnsApplicationHandler.addOnPreHandlingRevert(0, jsonObject);
            }
        }
    }

    public boolean isAddonAgentDisabled(String addonName){
        String methodName = "isAddonAgentDisabled";
        // Starts as true and also returns true when the agent is unknown or on any error.
        Boolean agentDisabled = true;
        try{
            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
            DataObject depDo = MEStaticDBHandler.getInstance().getAllDependencies();
            if(meAgent == null || meAgent.isEmpty()){
                return true;
            }
            Long depAppId = (Long) meAgent.get("APPLICATION_AGENT_ID");
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeAplAgentDependenciesMapping","DEPENDENCIES_APPLICATION_ID"), depAppId, QueryConstants.EQUAL);
            // The result reflects the status of the agent this one depends on, found through
            // MeAplAgentDependenciesMapping, not the agent's own status. With no dependency
            // mapping, it stays true.
            if (!depDo.isEmpty()) {
                Row depRow = depDo.getRow("MeAplAgentDependenciesMapping", meAgentCriteria);
                if (depRow != null) {
                    Long parentAppId = (Long) depRow.get("APPLICATION_AGENT_ID");
                    Criteria meAgentParentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgent","APPLICATION_AGENT_ID"), parentAppId,QueryConstants.EQUAL);
                    JSONArray jsonArray = MEAgentHandler.getInstance().getMeApplicationAgents(meAgentParentIdCriteria, null);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject appAgent = jsonArray.getJSONObject(j);
                        int addOnStatus =  (Integer)appAgent.get("STATUS");
                        // Each returned parent row overwrites the result, so the last one decides;
                        // a STATUS of 0 means disabled.
                        agentDisabled = addOnStatus == 0 ?  Boolean.TRUE : Boolean.FALSE;
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return agentDisabled;
    }

    @Override
    public String getAddonApplicationName() {
        return null;
    }

    public String[] getListOfApplicationRolesToBeHandled() {
        return null;
    }

    // Handles security add-on licensing, trial state and the related request attributes.
    /**
     * redirectToSecurityAddonPage - To redirect to security addon page based on
     * 1. Login user should have Settings Admin Role 
     * 2. Add_on trial expired 
     *
     * @param request
     * @return
     */
public static boolean redirectToSecurityAddonPage(HttpServletRequest request) {

        // Every condition below must hold for a redirect: the skip parameter is unset or "No", the
        // Security trial is on with no days left, the modules are unlicensed, free edition is not
        // migrated, the install is DC and not MSP, the user is Settings_Admin, Security is not
        // disabled and the DC licence is not free. Any exception yields false.
        String methodName = "redirectToSecurityAddonPage";
        logger.log(Level.INFO, "Entered redirectToSecurityAddonPage");
        boolean redirect = false;

        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            String skipFreeEditionRedirect = SyMUtil.getSyMParameter("SKIP_SECURITY_ADDON_FREEEDITON_REDIRECTION");
            if (skipFreeEditionRedirect == null || skipFreeEditionRedirect.equals("No")) {
                
                Long technicianID = SYMClientUtil.getLoginId(request);
                boolean isAddonTrialEnabled = securityAddOnFlags.isAddOnTrialEnabled("Security");

                if (isAddonTrialEnabled) {
                    int trialDaysLeft = SecurityAddOnFlags.getInstance().getTrialEditionEvaluationDays();

                    if (trialDaysLeft <= 0) {
                        //Trial Expired
                        boolean isSecurityAddonModulesLicensed;
                        // Read-through cache: the licensed check is computed once, and later
                        // requests reuse the cached Boolean until the entry is replaced.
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
                            // Only the exact lowercase string "true" counts as migrated.
                            boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
                            if (!freeEditionMigrated) {
                                // show UI to migration
                                boolean isDCFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
                                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                                boolean isDC = CustomerInfoUtil.isDC();
                                boolean isSettingsAdminUser = SoMUserHandler.isUserInRole(technicianID, "Settings_Admin");
                                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                                if (isDC && !isMSP && isSettingsAdminUser && !securityAddonHandlerUtil.isAddonDisabled("Security") && !isDCFree) {
                                    redirect = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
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
        // Converts both millisecond values to doubles, divides the gap by 86,400,000 and rounds
        // up, so part of a day counts as a whole day. For example, a 36-hour gap gives 1.5, which
        // becomes 2, and an end 12 hours before the start gives -0.5, which becomes 0. A null
        // argument throws NullPointerException.
        double currentTime = startTimeInMS.doubleValue();
        double trialExpiryTime = endTimeInMS.doubleValue();
        double diffTime = (trialExpiryTime - currentTime) / (24 * 60 * 60 * 1000.00);
        int trialDaysLeft = (int) Math.ceil(diffTime);
        logger.log(Level.INFO, "Trial Days Left {0} ", trialDaysLeft);
        return trialDaysLeft;
    }

    public void changeWeeklySchedulerState(boolean dcStatus) {

        // Disabling always applies, while enabling applies only when CustomerInfoUtil.isDC() is
        // true. Each scheduler in the SecurityAddonWeeklyTasks list is then set to the requested
        // state.
        if (!dcStatus || CustomerInfoUtil.isDC()) {
            
            List schedulerList = DCLicenseHandler.getSchedulerList("SecurityAddonWeeklyTasks");
           logger.log(Level.INFO, "changeWeeklySchedulerState invoked.. taskName-> SecurityAddonWeeklyTasks, scheduler list->{0} ", new Object[]{schedulerList});
            for (Object schedulerNameObj : schedulerList) {
                // String.valueOf turns each list entry into the scheduler name passed to the
                // scheduler API.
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
        // Picks one of three modes for the per-module attributes: security enabled through the
        // service counts as licensed, licensed modules alone count as neither, and everything else
        // is treated as free-edition applicable. Errors are logged and the attributes set so far
        // remain.
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            boolean addonTrialEnabled = securityAddOnFlags.isAddOnTrialEnabled("Security");
            SecurityLicenseFacade.getSecurityLicenseImpl();
            // The combined flag is stored as the string "true" or "false" through concatenation,
            // not as a Boolean.
            boolean isAddonOrAddonModulesLicensedOrAddonTrialEnabled = securityAddOnFlags.isSecurityModulesLicensed() || EMSServiceUtil.isSecurityEnabled() || addonTrialEnabled;
            request.setAttribute("isAddonOrAddonModulesLicensedOrAddonTrialEnabled", "" + isAddonOrAddonModulesLicensedOrAddonTrialEnabled);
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
        // Derives trial states and writes request attributes: one top-level state first, then per
        // add-on flags. Any error is logged and attributes already set remain.
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            DataObject addonsDO = securityAddonHandlerUtil.getAddonsDO(Boolean.FALSE, null);
            int evaluationDaysLeft = securityAddOnFlags.getTrialEditionEvaluationDays();
            String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
            boolean isAddonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled("Security");
            boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
            // isFreeEdition and trialExpired both need exactly 0 days left and free-edition
            // applicability; migration decides between them. For example, started, 0 days,
            // applicable and migrated gives free edition; negative days give neither.
            boolean isTrial = isAddonTrialStarted && evaluationDaysLeft > 0;
            boolean isFreeEdition = isAddonTrialStarted && evaluationDaysLeft == 0 && isFreeEditionApplicable && freeEditionMigrated;
            boolean trialExpired = (evaluationDaysLeft == 0 && isAddonTrialStarted && isFreeEditionApplicable && !freeEditionMigrated);
            if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                // Precedence: licensed, then trial, then free edition, then trial expired. Only
                // the first match sets an attribute.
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
            if (addonsDO != null && !addonsDO.isEmpty()) {
                String addonName;
                Iterator<Row> addonRowIterator = addonsDO.getRows("AddOns");
                while (addonRowIterator.hasNext()) {
                    Row addonRow = addonRowIterator.next();
                    addonName = (String) addonRow.get("ADD_ON_NAME");

                    if (ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                        
                        // In licensed mode no per-module attributes are set on this branch.
                        // Otherwise a licensed module outranks the trial, and the trial counts
                        // only when free edition is not applicable.
                        if(!isSecurityAddonLicensed){
                            boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
                            if (isSecurityModuleLicensed) {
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
                        JSONObject addonObj = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
                        boolean isTarget = false;
                        // Without the UI, only add-ons whose agent has at least one TARGET tenant
                        // get attributes; others get none at all.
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
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : "
                    + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

    public Map<String, Object> getSecLicenseDetails() {
        // Builds the licence summary map. showDetails is true only for a registered ("R") security
        // licence without the security edition. Outside DC only showDetails and the managed-device
        // count are returned. An exception is logged and returns whatever was filled so far.
        Map<String, Object> secLicenseDetails = new HashMap<>();
        try {
            String licenseType = SecurityAddOnFlags.getInstance().getLicenseType();
            boolean isSecurityRegistered = licenseType.equalsIgnoreCase("R");
            secLicenseDetails.put("showDetails", false);
            if (isSecurityRegistered && !LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()) {
                secLicenseDetails.put("showDetails", true);
            }
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            secLicenseDetails.put("somManagedDevices", this.getManagedComputerIdList().size());
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            boolean isSecAddonEnabled = securityAddonHandlerUtil.securityModulesEnabled();
            if (!CustomerInfoUtil.isDC()) {
                return secLicenseDetails;
            }
            // When no security module is enabled, the map ends with isEnabled false. Otherwise the
            // mode-specific details are merged in.
            if (!isSecAddonEnabled) {
                secLicenseDetails.put("isEnabled", false);
                return secLicenseDetails;
            }
            secLicenseDetails.put("isEnabled", true);
            if (EMSServiceUtil.isSecurityEnabled()) {
                secLicenseDetails.putAll(getLicenseAddonDetails(false, true));
            } else if (securityAddOnFlags.isSecurityModulesLicensed()) {
                secLicenseDetails.putAll(getLicenseAddonDetails(false, false));
            } else {
                secLicenseDetails.putAll(getLicenseAddonDetails(true, false));
            }
            
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception occurred while getting sec Addon LicenseDetails", e);
        }
        return secLicenseDetails;
    }

    public int getManagedServersCount() {
        // Counts security-registered servers: ManagedComputer inner-joined to Resource, Computer
        // and SecurityManagedResource, with the scope criteria combined with the server criteria.
        // The query is built outside the try, so only the count call is guarded and returns 0 on
        // failure.
        Table baseTable = Table.getTable("ManagedComputer");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria managedStatusCrit = SoMUtil.getInstance().getScopeCriteria();
        Column osNameColumn = Column.getColumn("Computer", "OS_NAME");
        Column isServerOsColumn = Column.getColumn("Computer", "IS_SERVER_OS");
        Criteria osNameCriteria = SoMUtil.getInstance().isServerCriteria(osNameColumn,isServerOsColumn);
        managedStatusCrit = managedStatusCrit.and(osNameCriteria);

        query.setCriteria(managedStatusCrit);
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

    private Map<String, Object> getLicenseAddonDetails(boolean isFreeEditionApplicable, boolean isSecurityAddonLicensed) {
        // Fills counts and module names for the licence view, using the same trial and
        // free-edition states as setSecurityModuleRequestAttributes. Errors are logged and the
        // partly filled map is returned.
        Map<String, Object> secLicenseDetails = new HashMap<>();
        
    	
    	try {
    	    
    	    SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
    		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
    		DataObject addonsDO = securityAddonHandlerUtil.getAddonsDO(Boolean.FALSE, null);

    		int evaluationDaysLeft = securityAddOnFlags.getTrialEditionEvaluationDays();
    		String securityFreeEditionValueStr = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
    		List<String> moduleNames = new ArrayList<>();
    		boolean isAddonTrialStarted = securityAddOnFlags.isAddOnTrialEnabled("Security");
    		boolean freeEditionMigrated = securityFreeEditionValueStr != null && securityFreeEditionValueStr.equals("true");
    		boolean isTrial = isAddonTrialStarted && evaluationDaysLeft > 0;
    		boolean isFreeEdition =  isAddonTrialStarted && evaluationDaysLeft == 0 && isFreeEditionApplicable && freeEditionMigrated;
    		boolean trialExpired = evaluationDaysLeft == 0 && isAddonTrialStarted && isFreeEditionApplicable && !freeEditionMigrated;
    		
    		boolean isSecModuleLicensed=securityAddOnFlags.isSecurityModulesLicensed();
    		
    		String licenseEditionMsg = "";
    		
    		if(ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable())
    		{
    		    HashMap<String, Integer> endpointCount = new HashMap(); 
    		    Map<String,Object> serverDetailsMap = new HashMap<>();
    		    // Unlicensed states: a trial reports the managed count and days left, free edition
    		    // reports the licensed and managed counts, and an expired trial reports a fixed
    		    // purchased value of 25 with the managed count.
    		    if (!isSecurityAddonLicensed && !isSecModuleLicensed) {
                    if (isTrial) {
        		        licenseEditionMsg = "dc.admin.trial_edition";

                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("evaluationDaysLeft", evaluationDaysLeft);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
                    else if (isFreeEdition) {
                        licenseEditionMsg = "dc.admin.free_edition";
                        int licensedCount = this.getLicensedResourceCountForAddon();
                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("purchased", licensedCount);
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
                    else if (trialExpired) {
                        licenseEditionMsg = "dc.admin.trial_expired";
                        int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("purchased", 25);
                        endpointCount.put("managed", managedCount);
                        secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    }
    		    }
    		    else {
    		        // Licensed: a workstation component, when present, replaces the licensed count
    		        // as the purchased value and excludes servers from the managed value.
    		        licenseEditionMsg = "dc.admin.registered";
    	        	int licensedCount = this.getLicensedResourceCountForAddon();
                    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                    if(LicenseProvider.getInstance().securityWorkstationComponent() != null){
                    	licensedCount = Integer.parseInt(LicenseProvider.getInstance().securityWorkstationComponent());
                    	endpointCount.put("purchased", licensedCount);
                    }else{
                    	endpointCount.put("purchased", licensedCount);
                    }
					if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
						managedCount = this.getAddOnInstalledComputersCount();// servers are counted separately for the workstation license
						endpointCount.put("managed", managedCount);
					} else {
						endpointCount.put("managed", managedCount);
					}
                    
                    // For example, with purchased 100 and managed 112, shortfall is 12; it is
                    // added only when managed exceeds purchased.
                    if (managedCount > licensedCount) {
                        endpointCount.put("shortfall", managedCount - licensedCount);
                    }
                    secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                    // A server component adds a separate servers entry comparing purchased servers
                    // with the current server count.
                    if(LicenseProvider.getInstance().securityServerComponent()!= null){
                    	int secServerCount = Integer.parseInt(LicenseProvider.getInstance().securityServerComponent());
                    	serverDetailsMap.put("purchased", secServerCount);
                    	serverDetailsMap.put("managed",getManagedServersCount());
                    	secLicenseDetails.put("servers", serverDetailsMap);
                    }
    		    }
    
                // The edition message is translated only when one of the states above set a key.
                if (!licenseEditionMsg.isEmpty()) {
                    secLicenseDetails.put("licenseEdition", I18N.getMsg(licenseEditionMsg, new Object[0]));
                }
    		} else {
    		    HashMap<String, Integer> endpointCount = new HashMap();
                // Without the UI: a trial reports only the managed count. The unlicensed expired
                // or free path fills purchased and managed only when a workstation component or an
                // endpoint count exists. Other cases report purchased, managed and any shortfall.
                if (isTrial) {
                    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                    endpointCount.put("managed", managedCount);
                    secLicenseDetails.put("endpointSecurityDevices", endpointCount);
                } else if (!isSecurityAddonLicensed && !isSecModuleLicensed) {
                            if (trialExpired || isFreeEdition) {
                                int licensedCount = this.getLicensedResourceCountForAddon();
                                int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                                if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
                                    licensedCount = Integer.parseInt(LicenseProvider.getInstance().securityWorkstationComponent());
                                    endpointCount.put("purchased", licensedCount);
                                } else if (LicenseProvider.getInstance().getSecurityEndpointsCount() != null) {
                                    endpointCount.put("purchased", licensedCount);
                                }
                                if (LicenseProvider.getInstance().securityWorkstationComponent() != null) {
                                    managedCount = this.getAddOnInstalledComputersCount();// servers are counted separately for the workstation license
                                    endpointCount.put("managed", managedCount);
                                } else if (LicenseProvider.getInstance().getSecurityEndpointsCount() != null) {
                                    endpointCount.put("managed", managedCount);
                                }
                            }
                        } else {
						int licensedCount = this.getLicensedResourceCountForAddon();
                	    int managedCount = this.getAddOnInstalledComputersCount() + this.getManagedServersCount();
                        endpointCount.put("purchased", licensedCount);
						endpointCount.put("managed", managedCount);
						if (managedCount > licensedCount) {
							endpointCount.put("shortfall", managedCount - licensedCount);
						}
						secLicenseDetails.put("endpointSecurityDevices", endpointCount);
				}
    		}

            if (addonsDO != null && !addonsDO.isEmpty()) {
                Iterator<Row> addonRowIterator = addonsDO.getRows("AddOns");
                while (addonRowIterator.hasNext()) {
                    Row addonRow = addonRowIterator.next();
                    String addonName = (String) addonRow.get("ADD_ON_NAME");

                    // With the UI and a licence, MSP lists modules that are not disabled, while
                    // non-MSP lists all modules except EndpointDLP when it is disabled. Without a
                    // licence, only separately licensed modules are listed.
                    if(ApiFactoryProvider.getSecurityAddonLicenseAPI().isSecurityAddonUIApplicable()) {
                    	if(isSecurityAddonLicensed){
	                        if (isMSP && !securityAddonHandlerUtil.isAddonDisabled(addonName)) {
	                            moduleNames.add(getUserFriendlyName(addonName));
	                        }
	                        else if (!isMSP) {
	                            if (addonName.equals("EndpointDLP") && securityAddonHandlerUtil.isAddonDisabled("EndpointDLP")){
	                                continue;
	                            }
	                            moduleNames.add(getUserFriendlyName(addonName));
	                        }
                    	}else{//Enable add ons based on feature flag
							boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
							if(isSecurityModuleLicensed){
								moduleNames.add(getUserFriendlyName(addonName));
							}
						}
                    }
                    else{
                    	// The agent lookup does not depend on the current row, so the same query
                    	// runs once per add-on row.
                    	Criteria securityAddonCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), ServiceConstants.SECURITY_GROUP, 8);
                    	JSONArray addonsArray = MEAgentHandler.getInstance().getMeApplicationAgents(securityAddonCriteria,null);
                    	if(addonsArray != null && addonsArray.length() > 0){
                    		boolean isSecurityModuleLicensed = securityAddOnFlags.isAddonLicensed(addonName);
                    		SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
							if(isSecurityModuleLicensed){
								moduleNames.add(getUserFriendlyName(addonName));
							}else if(Arrays.asList(ServiceConstants.SECURITY_GROUP_MSP).contains(addonName) &&
									 !addonHandlerUtil.isAddonDisabled(addonName) &&
									 evaluationDaysLeft > 0 && isTrial) {
								secLicenseDetails.put("evaluationDaysLeft", evaluationDaysLeft);
							}
						}
                    }
                }
                
            }
            // licensedModules is added only when at least one name was collected.
            if (moduleNames.size() > 0) {
                secLicenseDetails.put("licensedModules", moduleNames);
            }    
            
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception while getting SecAddon modules for license", e);
    	}
        
        return secLicenseDetails;
    }

    public void addActionLogEntry(int eventId) {
        // Maps an event id to its i18n key: 31000 trial enabled, 31001 disabled, 31002 licensed,
        // 31003 free edition enabled, 31004 modified, 31005 limited computer activated. Unknown
        // ids leave the key empty. The login name is then read, and errors are logged.
        String methodName = "addActionLogEntry";
        logger.log(Level.INFO, "Entered " + methodName);
        try 
        {
            String i18n = "";
            
            switch (eventId) {
                case 31000:
                    i18n = "dc.admin.addon.trial_enabled";
                    break;
                case 31001:
                    i18n = "dc.admin.addon.disabled";
                    break;
                case 31002:
                    i18n = "dc.admin.addon.licensed";
                    break;
                case 31003:
                    i18n = "dc.admin.addon.free_edition_enabled";
                    break;
                case 31004:
                    i18n = "dc.admin.addon.modified";
                    break;
                case 31005:
                    i18n = "dc.admin.addon.limited_computer_activated";
                    break;
            }
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage() );
        }
    }

    /* 
     * For handling add on resources in customer client data location. 
     */
    public void customerMetaDataGen(Long customerID) {
        String sourceMethod = "customerMetaDataGen";
        // Registers the "Addons-Resources" meta entry for the customer, then regenerates that
        // customer's metadata. A null id fails on longValue and is only logged.
        logger.log(Level.INFO,sourceMethod + ":: invoked");
        try  {
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("Addons-Resources",customerID.longValue());
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE,sourceMethod + "::  *** Exception while updating meta - Exception *** ",ex);
        }
    }

    public void generateAddonsResourceMeta(){
    	 // Rebuilds addons-resources.json for every customer stored in the database. Unlike most
    	 // methods here, a SyMException is rethrown as a RuntimeException, so callers without
    	 // their own catch see it.
    	 try {
             Long []customerIdList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
             if (customerIdList != null) {
                 for (Long customerid : customerIdList) {
                 	generateAddonsResourceMeta(customerid);
                 }
             }
         } 
         catch (SyMException e) {
        	 logger.log(Level.INFO,"Exception Occured while generating resourceMeta", e);
             throw new RuntimeException(e);
         }
    }

    /*
     * JSON file generation - addons-resources.json
     * Contains the Security Addon managed resources of the customer.
     */
    public void generateAddonsResourceMeta(Long customerId) {
    	logger.log(Level.INFO,"Entered generateAddonsResourceMeta");
    	// Writes the file only under a free licence, or with the limited-computer feature on and a
    	// customer id above -1. Otherwise only a log line is written.
    	try{
    		if(LicenseProvider.getGeneralLicenseAPI().isFreeLicense() || (SecurityAddOnFlags.getInstance().isLimitedComputerFeatureEnabled() && customerId != null && customerId > -1)){
	    		String addOnJSONFile;
	    		
	    		JSONObject addOnResDetailsArray = getAddOnsResourceDetails(customerId);
	    		// The file is written as <client data dir of the customer>/addons-resources.json,
	    		// with the JSON text encoded in the platform default charset by getBytes().
	    		addOnJSONFile = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "addons-resources.json";
	    		ApiFactoryProvider.getFileAccessAPI().writeFile(addOnJSONFile, addOnResDetailsArray.toString().getBytes());
	    		// Meta registration follows the file write, so the regenerated metadata includes
	    		// the new file.
	    		customerMetaDataGen(customerId);
    		}else{
    			logger.log(Level.INFO,"Skipped Addons-resource.json generation for OLD Flow");
    		}
    	} catch (IOException ex) {
    		logger.log(Level.SEVERE,"error occured while exception writing the meta file", ex);
    	} catch (Exception e) {
			logger.log(Level.SEVERE,"error occured while exception writing the meta file", e);
		}
    }

    /**
     * Add on resource details :
     *  0 Security managed resources
     *  1 Security managed custom groups of category 1
     *  5 Security managed custom groups of category 5
     */
    private JSONObject getAddOnsResourceDetails(Long customerId) {
        String sourceMethod = "getAddOnsResourceDetails";
        // Keys are put into the JSON only after the category loop. A failure inside the loop, such
        // as a group with no category entry during the unboxing cast, leaves the returned object
        // empty.
        JSONObject addonsResDetails = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try {
            List<Long> resourceList = getSecurityManagedResourceList();
            List<Long> staticCgList = new ArrayList<>();
            List<Long> staticUniqueCgList = new ArrayList<>();
            List<Long> cgsList = getSecurityManagedCGsList();
            // Category values come from SMPResourceService keyed by group id, and each value is
            // cast to int.
            HashMap cgCategory = new SMPResourceService().getCustomGroupCategory(cgsList);

            for (Long cgId : cgsList) {
                // The contains checks keep each group id once per list, even if the source list
                // repeats it.
                if (((int)cgCategory.get(cgId)) == 1 && !staticCgList.contains(cgId)) {
                    staticCgList.add(cgId);
                }
                if (((int)cgCategory.get(cgId)) == 5 && !staticUniqueCgList.contains(cgId)) {
                    staticUniqueCgList.add(cgId);
                }
            }
            addonsResDetails.put("0", resourceList);
            // Refreshes the SecurityResourceList cache as a side effect, so building the meta file
            // also updates what getSecurtiyResourceCache returns.
            putSecurtiyResourceCache(resourceList);
            addonsResDetails.put("1", staticCgList);      
            addonsResDetails.put("5", staticUniqueCgList);

        } catch (Exception e) {
            logger.log(Level.INFO,"error occurred while fetching resource info for resource meta file", e);
        } finally {
            try {
                if (conn != null) { conn.close(); }
                if (ds != null) { ds.close(); }} catch (Exception e) {
                    logger.log(Level.WARNING, "Exception occurred while closing connections method name : "+ sourceMethod + " Exception : ", e);
            }
        }
        return addonsResDetails;
    }

	public void putSecurtiyResourceCache(List<Long> resourceList) {
		// Writes under the same key and cache argument that getSecurtiyResourceCache reads.
		ApiFactoryProvider.getCacheAccessAPI().putCache("SecurityResourceList", resourceList, 2);
	}

    public List<Long> getSecurtiyResourceCache() {
		// The unchecked cast expects the cached value to be the List stored by
		// putSecurtiyResourceCache.
		return (List<Long>)ApiFactoryProvider.getCacheAccessAPI().getCache("SecurityResourceList", 2);
	}

	/**
     * Fetches the security managed resources that are custom groups.
     * @return List of security managed custom group ids
     */
    public List<Long> getSecurityManagedCGsList(){
        String methodName = "getSecurityManagedCGsList";
        logger.log(Level.INFO,"Entered " + methodName);
        List<Long> securityManagedCGsList = new ArrayList<>();
        try {
            // The join with CustomGroup keeps only entity rows that are custom groups and drops
            // computer entities. Returns an empty list on error.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup",new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator<Row> securityManagedCGsIterator = (Iterator<Row>)dataObject.getRows("SecurityManagedEntity");
		        securityManagedCGsList = DBUtil.getColumnValuesAsList(securityManagedCGsIterator, "RESOURCE_ID");
            }
        } catch (Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in "+ methodName + ".  Exception is :: " + exp.getMessage() );
        } 

        return securityManagedCGsList;
    }

    public List<Long> getSecurityManagedResourceEntityList(){
        String methodName = "getSecurityManagedResourceEntityList";
        logger.log(Level.INFO,"Entered " + methodName);
        List<Long> securityManagedResourceEntityList = new ArrayList<>();
        try {
            // The join with ManagedComputer keeps only computer entities, with no status filter.
            // Returns an empty list on error.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer",new String[] { "RESOURCE_ID" },  new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator<Row> securityManagedResourceIterator = (Iterator<Row>)dataObject.getRows("SecurityManagedEntity");
		        securityManagedResourceEntityList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator, "RESOURCE_ID");
            }
	    }catch (Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Method Name " + methodName + "  Exception is :: " + exp.getMessage() );
        }
        return securityManagedResourceEntityList;
    }

    /***
     * Checks whether the resource is a security managed entity.
     * @param resourceId
     * @return Boolean
     */
	public Boolean isEntityApplicableForAddon(Long resourceId){
		// True only when a SecurityManagedEntity row exists for the id; errors give false. Every
		// call logs its result at INFO.
		boolean applicable = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedEntity", "RESOURCE_ID"), resourceId, 0));
			DataObject doj = SyMUtil.getPersistence().get(selectQuery);
			if (doj != null && !doj.isEmpty()) {
				applicable = true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred in Class : " + className + " ::  Method : isEntityApplicableForAddon.  Exception is :: " + e.getMessage());
		}
		logger.log(Level.INFO,"Entity resID : " + resourceId + " ApplicableForAddon - " + applicable);
		return applicable;
	}

	public List<Long> fetchResourcesForCG(Long cgId) {
		// Expands the group to all its mapped groups, then returns the MEMBER_RESOURCE_ID of every
		// member row of any of them. Errors yield an empty list.
		String methodName = "fetchResourceForCG";
		logger.log(Level.INFO, "Entered " + methodName);
		List resIds = new ArrayList();
		try {
			Set<Long> cgList = CustomGroupUtil.getAllMappedCGIds(new ArrayList(Collections.singletonList(cgId)));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(),8));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
			DataObject doj = SyMUtil.getPersistence().get(selectQuery);
			if(!doj.isEmpty()) {
				Iterator<Row> cgResources = doj.getRows("CustomGroupMemberRel");
				resIds = DBUtil.getColumnValuesAsList(cgResources, "MEMBER_RESOURCE_ID");
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + e.getMessage() );	
		}
		return resIds;
	}

    public void addMultipleSecurityManagedEntity(List<Long> managedComputerIdList,  boolean isCG) {
        String methodName = "addMultipleSecurityManagedEntity";
        logger.log(Level.INFO,"Entered addMultipleSecurityManagedEntity");
        // Adds entity rows for ids not yet present. The isCG flag picks the join table, so the
        // existence check sees only custom-group rows or only computer rows.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
            if(isCG) {
                selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup",  new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
            }
            else {
                selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer",  new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
            }
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedEntity","*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityManagedEntity","RESOURCE_ID"),managedComputerIdList.toArray(),8));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator<Row> securityManagedEntityRowIterator = dataObject.getRows("SecurityManagedEntity");
                List<Long> existingEntityList = DBUtil.getColumnValuesAsList(securityManagedEntityRowIterator,"RESOURCE_ID");
                //remove the entity present in db from method parameter
                managedComputerIdList.removeAll(existingEntityList);
                dataObject = new WritableDataObject();
            } else {
                dataObject = new WritableDataObject();
            }
            int rowIndex = 0;
            for (Long managedComputerId : managedComputerIdList) {
                Row securityManagedEntityRow = new Row("SecurityManagedEntity");
                securityManagedEntityRow.set("RESOURCE_ID", managedComputerId);
                dataObject.addRow(securityManagedEntityRow);
                rowIndex++;
                // Same chunking as addMultipleSecurityManagedResources: full chunks of batchSize
                // are written as they fill, and the remainder once after the loop.
                if(rowIndex == batchSize )
                {
                    SyMUtil.getPersistence().update(dataObject);
                    dataObject = new WritableDataObject();
                    rowIndex = 0;
                }
            }
            if(rowIndex != 0 ){
                SyMUtil.getPersistence().update(dataObject);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }

    }

    public void removeMultipleSecurityManagedResource(List<Long> resIds, Long customerId ) {
        try{
            logger.log(Level.INFO,"Entered removeMultipleSecurityManagedResource");
            // removeAddonForResources already catches its own errors, so this catch covers only
            // the logging call.
            removeAddonForResources(resIds, customerId);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : removeMultipleSecurityManagedResource.  Exception is :: "+exp.getMessage());
        }
    }

    public void removeMultipleSecurityManagedEntity(List<Long> entityIds ) {
        String sourceMethod = "removeMultipleSecurityManagedEntity";
        try{
            logger.log(Level.INFO,"Entered removeMultipleSecurityManagedEntity");
            // Bulk-deletes the given entity ids, then rebuilds the meta file for every customer.
            // The RuntimeException that rebuild can throw is caught and logged here.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedEntity","RESOURCE_ID"), entityIds.toArray(), 8));
            generateAddonsResourceMeta();
            logger.log(Level.FINE, "Successfully removed ", entityIds);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class :   {0}  ::  Method : removeMultipleSecurityManagedEntity.  Exception is :: {1}", new Object[]{className, exp});
        }
    }

    public boolean isManagedComputerIsLessThanSecLicense()
    {
        // Applies only to the registered security edition. It returns true when the security count
        // is below DC computers plus server endpoints and the managed count is below the security
        // count. For example, 50 against 100 + 10 with 40 managed gives true. The parseInt calls
        // are not guarded.
        int managedComputerCount = getManagedComputerIdList().size();
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        if(securityAddOnFlags.isSecurityRegisteredEdition())
        {
            int secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
            int dcLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
            Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
            int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
            if(secAddonCompCount<(dcLicenseCount+dcServerLicenseCount) && managedComputerCount<secAddonCompCount){
                return true;
            }
        }
        return false;
    }

    public boolean isLimitedComputerFeatureApplicable()
    {
        // Checked in order: registered DC with the free security edition gives true, a free DC
        // with the free security edition gives false, the registered security edition compares
        // counts, and otherwise the answer is 1000 or more managed computers or the manual
        // parameter.
        int managedComputerCount = getManagedComputerIdList().size();
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        Boolean enableLimitedFeature = SyMUtil.getSyMParameter("ADDON_LIMITED_COMPUTER_FEATURE_ENABLED_MANUALLY") != null;
        boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
        boolean isDCFree = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F");
        if(isDCRegistered && securityAddOnFlags.isSecurityFreeEdition())
        {
            return true;
        }else if(isDCFree && securityAddOnFlags.isSecurityFreeEdition()){
            return false;
        }
        if(securityAddOnFlags.isSecurityRegisteredEdition())
        {
            int secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
            int dcLicenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
            Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
            int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
            // For example, a security count of 110 against 100 computers plus 10 servers leaves 0,
            // so the feature applies. Any other difference gives false.
            if(secAddonCompCount>0 && ((dcLicenseCount+dcServerLicenseCount) - secAddonCompCount == 0))
            {
                return true;
            }
            return false;
        }
        return (managedComputerCount>= 1000 || enableLimitedFeature);
    }

    public int isSecurityManagedResourceCountExceeded()
    {
        // Returns 0 when the security count equals DC computers plus servers. Otherwise it returns
        // registered resources minus the security count, for example 60 - 50 = 10, or 30 - 50 =
        // -20 when under the limit.
        Integer secAddonCompCount = Integer.parseInt(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged());
        //add server count to dc
        Integer licenseCount = Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged());
        Object dcServerLicenseCountObj = SecurityLicenseFacade.getSecurityLicenseImpl().getServersEndpointCount();
        int dcServerLicenseCount = dcServerLicenseCountObj == null? 0 : Integer.parseInt(dcServerLicenseCountObj.toString());
        if(secAddonCompCount.intValue() == (licenseCount.intValue()+dcServerLicenseCount))
        {
            return 0;
        }else {
            int resCount = getSecurityManagedResourceList().size();
            return (resCount - secAddonCompCount.intValue());
        }
    }

    public void truncateSecurityManagedEntityTable()
    {
        String methodName = "truncateSecurityManagedEntityTable";
        logger.log(Level.INFO,"Entered truncateSecurityManagedEntityTable");
        try {
            // Deletes every entity row, both computers and custom groups.
            DeleteQuery deleteQuery = new DeleteQueryImpl("SecurityManagedEntity");
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }

    }

    public void copySMRToSME() {

        // Copies the registered computer ids into the entity table as computer entities. Ids
        // already there are skipped by addMultipleSecurityManagedEntity.
        try{
            logger.log(Level.INFO,"Entered copySMRToSME");
            List<Long> smrList = getSecurityManagedResourceList();
            addMultipleSecurityManagedEntity(smrList,false);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : copySMRToSME.  Exception is :: "+exp.getMessage());
        }
    }

    public void preferenceChangeCleared(String preference)
    {
        // Acts only on a real change against the stored preference. Going from Limit to All
        // registers every managed computer and clears the entities; going from All to Limit clears
        // both tables. Same values or nulls do nothing, and the stored preference is not written
        // here.
        String preferenceInDB = SyMUtil.getSyMParameter("managedPreference");
        logger.log(Level.INFO,"Entered preferenceChangeCleared");
        if(preference!=null && preferenceInDB!=null){
            if(preference.equalsIgnoreCase("All") && preferenceInDB.equalsIgnoreCase("Limit")){
                logger.log(Level.INFO,"Change Limit to All");
                addMultipleSecurityManagedResources(getManagedComputerIdList());
                truncateSecurityManagedEntityTable();
            }else if(preference.equalsIgnoreCase("Limit") && preferenceInDB.equalsIgnoreCase("All")){
                logger.log(Level.INFO,"Change All to Limit");
                truncateSecurityManagedEntityTable();
                truncateSecurityManagedResourceTable();
            }
        }
    }

    private void bspTableUpdateCall()
    {
        // Sends the full registered list, not only the new ids, to
        // addOrModifyAddonsForBulkResources. Failures are logged and swallowed.
        JSONObject obj = new JSONObject();
        try {
            obj.put("resource_ids", new AddonUtils().convertListToJSONArray(getSecurityManagedResourceList()));
            addOrModifyAddonsForBulkResources(obj);
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : bspTableUpdateCall.  Exception is :: "+exp.getMessage());
        }
    }

    public void notifyAgentInstallation() {
        // Schedules SecurityAddonNSTask asynchronously for the current customer only. A scheduling
        // failure is logged and not rethrown.
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "SecurityAddonNSTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties taskProp = new Properties();
            taskProp.put("customerId", customerId);
            taskProp.put("requestCommand", 1002); //Agent Install notification request code
            DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(SecurityAddonNSTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while initiating SecurityAddonNSTask ", ex);
        }
    }

    public List<Long> getSecurityManagedResourceList( Long customerId ) {
        // A null customerId returns registered computers of all customers, like the no-argument
        // version. Otherwise Resource is also joined so only that customer's rows are returned.
        String methodName = "getSecurityManagedResourceList";
        List<Long> securityManagedResourceList = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"},2));
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            if(customerId != null) {
                selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator<Row> securityManagedResourceIterator = dataObject.getRows("SecurityManagedResource");
                securityManagedResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator,"RESOURCE_ID");
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Class : "+className+" ::  Method : "+methodName+".  Exception is :: "+exp.getMessage());
        }
        return securityManagedResourceList;
    }

    public List<Map<String, Object>> getDCManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder, List ids ){

        String methodName = "getDCManagedResourceEntityInfo";
        List<Map<String,Object>> managedDCResouceEntityList = new ArrayList<Map<String, Object>>();
        new SecurityAddonHandler();

        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"}, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 2));

            Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);

            if (StringUtils.isNotEmpty(searchStr)) {
                Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
                managedStatus = managedStatus.and(name);
            }
            if(remoteOffice != null){
                Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOffice.toArray(),8);
                managedStatus=managedStatus.and(remoteOfficeCri);
            }
            if(osName != null){
                Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"),osName.toArray(),8,false);
                managedStatus=managedStatus.and(os);
            }

            if(domainFilter != null){
                Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), (domainFilter).toArray(),8);
                managedStatus=managedStatus.and(domain);
            }

            if(platform != null){
                Criteria platformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),platform.toArray(),8);
                managedStatus=managedStatus.and(platformCri);
            }

            if( ids.size() > 0 ){
                Criteria resourceIdCri = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),ids.toArray() , 8);
                managedStatus = managedStatus.and(resourceIdCri);
            }

            selectQuery.setCriteria(managedStatus);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID","BR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID","BO_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID","CR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

            boolean isAsc = true;
            // Only "desc" (case-insensitive) sorts by name in descending order; any other value,
            // including null, sorts ascending.
            if ( StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc") ) {
                isAsc=false;
            }
            selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
            // A rangeIndex of -1 turns off both paging and distinct. Any other value returns limit
            // rows starting at rangeIndex.
            if(rangeIndex!=-1) {
                selectQuery.setRange(new Range(rangeIndex,limit));
                selectQuery.setDistinct(true);
            }
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null&&!dataObject.isEmpty())
            {
                Iterator unManagedComputerRowIterator = dataObject.getRows("Resource");
                while (unManagedComputerRowIterator.hasNext()) {

                    Row unManagedComputerRow = (Row) unManagedComputerRowIterator.next();
                    Map<String, Object> computerInfo = new LinkedHashMap<String, Object>();

                    computerInfo.put("resourceId", (Long) unManagedComputerRow.get("RESOURCE_ID"));
                    computerInfo.put("domain", (String) unManagedComputerRow.get("DOMAIN_NETBIOS_NAME"));
                    computerInfo.put("resourceName", (String) unManagedComputerRow.get("NAME"));
                    computerInfo.put("resourceType", unManagedComputerRow.get("RESOURCE_TYPE"));
                    // Branch office name, OS and platform are looked up in the fetched DataObject
                    // by resource id. The office name takes two steps: resource to office id, then
                    // office id to name.
                    Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID", new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0));
                    computerInfo.put("remoteOffice", (String) dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
                    computerInfo.put( "osName", (String)dataObject.getValue("Computer",("OS_NAME"), new Criteria(Column.getColumn("Computer","RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));
                    computerInfo.put( "platform", (Integer)dataObject.getValue("Computer",("OS_PLATFORM"),new Criteria(Column.getColumn("Computer","RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"),0)));

                    managedDCResouceEntityList.add(computerInfo);
                }
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in Method Name" + methodName + "  Exception is :: "+exp.getMessage());
        }
        return managedDCResouceEntityList;
    }

	public List<Map<String, Object>> getUESManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder) {
		String methodName = "getUESManagedResourceEntityInfo";
		List<Map<String, Object>> managedResouceEntityList = new ArrayList<>();
		try {
			// Same listing as getDCManagedResourceEntityInfo, but it starts from
			// SecurityManagedResource, so only registered computers appear, and it has no id
			// filter. Errors yield an empty list.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
			selectQuery.addJoin(new Join("SecurityManagedResource", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {
					"BRANCH_OFFICE_ID"
				}, new String[] {
					"BRANCH_OFFICE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			Criteria cri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			if (StringUtils.isNotEmpty(searchStr)) {
				cri = cri.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			if (remoteOffice != null) {
				cri = cri.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), 8));
			}
			if (osName != null) {
				cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false));
			}
			if (domainFilter != null) {
				cri = cri.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8));
			}
			if (platform != null) {
				cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8));
			}
			selectQuery.setCriteria(cri);

			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

			boolean isAsc = true;
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator ManagedComputerRowIterator = dataObject.getRows("Resource");
				while (ManagedComputerRowIterator.hasNext()) {
					Row managedComputerRow = (Row) ManagedComputerRowIterator.next();
					Map<String, Object> ManagedComputerInfo = new LinkedHashMap<>();
					ManagedComputerInfo.put("resourceId", managedComputerRow.get("RESOURCE_ID"));
					ManagedComputerInfo.put("resourceName", managedComputerRow.get("NAME"));
					ManagedComputerInfo.put("domain", managedComputerRow.get("DOMAIN_NETBIOS_NAME"));
					ManagedComputerInfo.put("resourceType", managedComputerRow.get("RESOURCE_TYPE"));
					Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",
							new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0));
					ManagedComputerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
					ManagedComputerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0)));
					ManagedComputerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"),
									managedComputerRow.get("RESOURCE_ID"), 0)));
					managedResouceEntityList.add(ManagedComputerInfo);

				}

			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
		}
		return managedResouceEntityList;
	}

	public List<Long> getUESManagedResourceEntityIds() {
		String methodName = "getUESManagedResourceEntityInfo";
		List<Long> managedResouceEntityList = new ArrayList<>();
		try {
			// Returns ids of computer entities matching the status 61 filter, sorted ascending.
			// Custom-group entities are excluded by the join.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addJoin(new Join("SecurityManagedEntity", "ManagedComputer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			Criteria cri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			selectQuery.setCriteria(cri);

			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			
			boolean isAsc = true;
			selectQuery.addSortColumn(new SortColumn("ManagedComputer", "RESOURCE_ID", isAsc));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator ManagedComputerRowIterator = dataObject.getRows("ManagedComputer");
				while (ManagedComputerRowIterator.hasNext()) {

					Row managedComputerRow = (Row) ManagedComputerRowIterator.next();
					managedResouceEntityList.add((Long) managedComputerRow.get("RESOURCE_ID"));

				}

			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
		}
		return managedResouceEntityList;
	}

	public List<Map<String, Object>> getUESUnManagedResourceEntityInfo(String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit,
			String sortOrder) {

		// Lists computers matching the status 61 filter that have no SecurityManagedResource row,
		// with the same optional filters, sorting and paging as the other listings. On error it
		// logs in several forms and returns an empty list.
		String methodName = "getUESUnManagedResourceEntityInfo";
		List<Map<String, Object>> managedDCResouceEntityList = new ArrayList<>();
		SecurityAddonHandler managedentity = new SecurityAddonHandler();

		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {
					"BRANCH_OFFICE_ID"
				}, new String[] {
					"BRANCH_OFFICE_ID"
				}, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));
			// left join: computers without a security-managed row are the unmanaged ones
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 1));

			Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
			managedStatus = managedStatus.and(new Criteria(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"), null, 0));
			if (StringUtils.isNotEmpty(searchStr)) {
				Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
				managedStatus = managedStatus.and(name);
			}
			if (remoteOffice != null) {
				Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), 8);
				managedStatus = managedStatus.and(remoteOfficeCri);
			}
			if (osName != null) {
				Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false);
				managedStatus = managedStatus.and(os);
			}
			if (domainFilter != null) {
				Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8);
				managedStatus = managedStatus.and(domain);
			}
			if (platform != null) {
				Criteria platformCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform.toArray(), 8);
				managedStatus = managedStatus.and(platformCri);
			}
			selectQuery.setCriteria(managedStatus);

			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));

			boolean isAsc = true;
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator unManagedComputerRowIterator = dataObject.getRows("Resource");
				while (unManagedComputerRowIterator.hasNext()) {
					Row unManagedComputerRow = (Row) unManagedComputerRowIterator.next();
					Map<String, Object> computerInfo = new LinkedHashMap<>();
					computerInfo.put("resourceId", unManagedComputerRow.get("RESOURCE_ID"));
					computerInfo.put("domain", unManagedComputerRow.get("DOMAIN_NETBIOS_NAME"));
					computerInfo.put("resourceName", unManagedComputerRow.get("NAME"));
					computerInfo.put("resourceType", unManagedComputerRow.get("RESOURCE_TYPE"));

					Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",
							new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0));
					computerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
					computerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0)));
					computerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), unManagedComputerRow.get("RESOURCE_ID"), 0)));
					managedDCResouceEntityList.add(computerInfo);

				}
			}

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getMessage());
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.getStackTrace());
			SyMLogger.error(logger, "test", "test", "exp", exp);
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp);
			logger.log(Level.SEVERE, "Exception occurred in Method Name" + methodName + " " + " Exception is :: " + exp.toString());
		}
		return managedDCResouceEntityList;
	}

	public List<Map<String, Object>> getDCManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {

		List<Map<String, Object>> dcmanagedCGsList = new ArrayList<>();

		try {
			// Pages custom groups of category 1 or 5 with GROUP_TYPE 1, plus an optional name
			// search, and attaches each group's member ids. Errors yield whatever groups were
			// added so far.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] {
					"RESOURCE_ID"
				}, new String[] {
					"RESOURCE_ID"
				}, 2));

			Criteria dynamicCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] {
					1, 5
			}, 8);
			Criteria userCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
			dynamicCG = dynamicCG.and(userCG);
			if (StringUtils.isNotEmpty(searchStr)) {
				dynamicCG = dynamicCG.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			selectQuery.setCriteria(dynamicCG);

			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));

			boolean isAsc = true;
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));

			if (rangeIndex != -1) {
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			DataObject memberDo = null;
			List<Long> cgIds = new ArrayList<Long>();
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> cgRowIterator = dataObject.getRows("Resource");
				while (cgRowIterator.hasNext()) {
					Row unManagedCGRow = cgRowIterator.next();
					cgIds.add((Long) unManagedCGRow.get("RESOURCE_ID"));
				}
				// Member rows for every group on this page are fetched in one query and then
				// filtered in memory per group below; only automated groups query their mapped
				// tree again. This only runs when at least one group was found, so the id list is never
				// empty here.
				memberDo = SyMUtil.getPersistence().get("CustomGroupMemberRel",
						new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8));
			}
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator<Row> unManagedCGRowIterator = dataObject.getRows("Resource");
				while (unManagedCGRowIterator.hasNext()) {
					Row unManagedCGRow = unManagedCGRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<>();
					Long cgResID = (Long) unManagedCGRow.get("RESOURCE_ID");
					customGroupInfo.put("resourceId", (Long) unManagedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String) unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String) unManagedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", unManagedCGRow.get("RESOURCE_TYPE"));

					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
					// The groupCategory key is filled from the GROUP_TYPE column, not
					// GROUP_CATEGORY.
					groupCategory = (Integer) dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					List<Long> computerIds = new ArrayList<Long>();
					if (memberDo != null) {
						Criteria criteria1;
						DataObject groupMemberDo = memberDo;
						Integer cgMemberShipType = new CustomGroupingHandler().getMemberShipTypeForCGID(cgResID);
						// automated AD/workgroup groups also take the members of their mapped sub-groups
						if (CGBasedOnADUtil.isAutomatedADObjOrWorkgroupCG(String.valueOf(cgMemberShipType))) {
							List<Long> allLevelCGIds = CustomGroupUtil.getAllMappedCGTree(cgResID);
							// The mapped tree list gets the group itself added, so the group's
							// direct members are kept along with those of its sub-groups.
							allLevelCGIds.add(cgResID);
							criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), allLevelCGIds.toArray(), 8);
							groupMemberDo = SyMUtil.getPersistence().get("CustomGroupMemberRel", criteria1);
						} else {
							criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
						}
						// This filters the member rows in memory. Automated groups use the rows
						// fetched for their mapped tree; other groups use the prefetched memberDo.
						Iterator memberIterator = groupMemberDo.getRows("CustomGroupMemberRel", criteria1);
						while (memberIterator.hasNext()) {
							Row computerRow = (Row) memberIterator.next();
							computerIds.add((Long) computerRow.get("MEMBER_RESOURCE_ID"));
						}
					}
					customGroupInfo.put("members", computerIds);
					dcmanagedCGsList.add(customGroupInfo);

				}

			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return dcmanagedCGsList;
	}

    // Handles the security add-on's custom group lookups: listing managed and unmanaged custom groups,
    // resolving group members, mapping display names for add-ons, and filtering out resources already under management.
	public List<Map<String, Object>> getUESManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder){
		
		// Pages the custom groups stored as entities. Members are limited to computers that also
		// have a SecurityManagedResource row, because the member query joins that table. No
		// category or type filter is applied.
		List<Map<String, Object>> securityManagedCGsList = new ArrayList<Map<String,Object>>();
		
		try{
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedEntity"));
			selectQuery.addJoin(new Join("SecurityManagedEntity", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
								
			if (StringUtils.isNotEmpty(searchStr) ) {
				selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
			
			boolean isAsc = true;
			if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc"))
				isAsc = false;	
			
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
			
			if(rangeIndex!=-1){
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			DataObject memberDo = null;
			List<Long> cgIds = new ArrayList<Long>();
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> cgRowIterator = dataObject.getRows("Resource");
				while(cgRowIterator.hasNext()){
					Row unManagedCGRow = cgRowIterator.next();
					cgIds.add((Long)unManagedCGRow.get("RESOURCE_ID"));
				}
				
				// One member query covers every group on the page; the rows are then split per
				// group in memory.
				SelectQuery memberSelectQuery =new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
				memberSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),cgIds.toArray(),8));
				memberSelectQuery.addJoin(new Join("CustomGroupMemberRel", "SecurityManagedResource", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				memberSelectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
				memberSelectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
		        memberDo= SyMUtil.getPersistence().get(memberSelectQuery);
			}
			
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> managedComputerRowIterator = dataObject.getRows("Resource");
				while(managedComputerRowIterator.hasNext()){
					Row managedCGRow = managedComputerRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<String, Object>();
					customGroupInfo.put("resourceId", (Long)managedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String)managedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String)managedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", managedCGRow.get("RESOURCE_TYPE"));
					
					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), managedCGRow.get("RESOURCE_ID"), 0);
					groupCategory = (Integer)dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					
					List<Long> computerIds = new ArrayList<Long>();
					// A group with no registered members gets an empty members list.
					if(memberDo!=null && !memberDo.isEmpty()){
						Criteria criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), managedCGRow.get("RESOURCE_ID"), 0);
		        		Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel", criteria1);
		        		while(memberIterator.hasNext())
		        	    {
		        			Row computerRow = (Row) memberIterator.next();
		        			computerIds.add((Long)computerRow.get("MEMBER_RESOURCE_ID"));
		        	    }
					}
					customGroupInfo.put("members", computerIds);
					securityManagedCGsList.add(customGroupInfo);
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getSecurityManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		
		return securityManagedCGsList;
	}

	public List<Map<String, Object>> getUESUnManagedCGsInfo(String searchStr, int rangeIndex, int limit, String sortOrder) {
				
		// Pages user custom groups of category 1 or 5 that have no SecurityManagedEntity row,
		// found through the outer join with the null id criterion.
		List<Map<String ,Object>> dcmanagedCGsList = new ArrayList<Map<String ,Object>>();
	
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("CustomGroup", "SecurityManagedEntity", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
								
			Criteria dynamicCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] { 1, 5 }, 8);
			dynamicCG=dynamicCG.and(new Criteria(Column.getColumn("SecurityManagedEntity", "SECURITY_MNGD_ENTITY_ID"),null,0));
		
			Criteria userCG = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
			dynamicCG = dynamicCG.and(userCG);
			
			if(StringUtils.isNotEmpty(searchStr)){
				dynamicCG = dynamicCG.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
			}
			
			selectQuery.setCriteria(dynamicCG);
			
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));	
			
			boolean isAsc = true;
			if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc"))
				isAsc = false;	
			
			selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
			
			if(rangeIndex!=-1){
				selectQuery.setRange(new Range(rangeIndex, limit));
				selectQuery.setDistinct(true);
			}
			
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator<Row> unManagedCGRowIterator = dataObject.getRows("Resource");
				
				while(unManagedCGRowIterator.hasNext()){
					Row unManagedCGRow = unManagedCGRowIterator.next();
					Map<String, Object> customGroupInfo = new LinkedHashMap<String, Object>();
					customGroupInfo.put("resourceId", (Long)unManagedCGRow.get("RESOURCE_ID"));
					customGroupInfo.put("domain", (String)unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
					customGroupInfo.put("resourceName", (String)unManagedCGRow.get("NAME"));
					customGroupInfo.put("resourceType", unManagedCGRow.get("RESOURCE_TYPE"));
					
					Integer groupCategory = 0;
					Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
					groupCategory = (Integer)dataObject.getValue("CustomGroup", "GROUP_TYPE", criteria);
					customGroupInfo.put("groupCategory", groupCategory);
					
					SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
					query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
					query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
					// Each group runs its own member query over all its mapped groups. Members
					// come back as a HashSet, so repeated ids collapse and order is not kept.
					Criteria criteria1 = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(unManagedCGRow
							.get("RESOURCE_ID")), 8);
					query.setCriteria(criteria1);
					DataObject memberDo = DataAccess.get(query);
					HashSet<Long> computerIds = DBUtil.getColumnValuesAsSet(memberDo.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID");
					customGroupInfo.put("members", computerIds);
					dcmanagedCGsList.add(customGroupInfo);
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return dcmanagedCGsList;
	}

	private String getUserFriendlyName(String addonName) {
		// Maps known module names, case-insensitively, to translated display names. Unknown names,
		// and any lookup failure, return the name unchanged.
		String userFriendlyName = addonName;
		try{
			if (addonName.equalsIgnoreCase("ApplicationControl")) {
				userFriendlyName = I18N.getMsg("smp.appctrl.commmon.application_control", new Object[0]);
			} else if (addonName.equalsIgnoreCase("DeviceControl")) {
				userFriendlyName = I18N.getMsg("smp.common.device_control", new Object[0]);
			} else if (addonName.equalsIgnoreCase("BitLocker")) {
				userFriendlyName = I18N.getMsg("dc.inv.BITLOCKER", new Object[0]);				
			} else if(addonName.equalsIgnoreCase("Vulnerability")) {
				userFriendlyName = I18N.getMsg("dc.common.VULNERABILITY_MANAGEMENT", new Object[0]);
			} else if(addonName.equalsIgnoreCase("BrowserSecurity")){
				userFriendlyName = I18N.getMsg("dc.common.BROWSER_SECURITY", new Object[0]);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in getDCManagedCGsInfo.  Exception is :: " + exp.getMessage());
		}
		return userFriendlyName;
	}

	public Set<Long> getSecurityManagedCGs(List<Long> computerIds) {
		// A null or empty list returns an empty set. Otherwise it returns the union of every
		// custom group associated with any of the computers, taken from the inner map keys.
		Set<Long> cgIds = new HashSet<>();
		try{
			if (computerIds==null || computerIds.size()<=0){
				return cgIds;
			}
			HashMap<Long, HashMap<Long, Properties>> resCgs = CustomGroupUtil.getAssociatedCGsOfResources(new HashSet(computerIds));
			for (HashMap<Long, Properties> cgProps : resCgs.values()){
				cgIds.addAll(cgProps.keySet());
			}
		} catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in getSecurityManagedCGs.  Exception is :: ", exp);
		}
		 return cgIds;
	}

	public List<Long> fetchUnmanagedSecurityResourcesfromCG(List<Long> cgIds) {
		String methodName = "fetchResourceForCG";
	    logger.log(Level.INFO, "Entered "+ methodName);
		
	    List resIds = new ArrayList();
	    
	    try {	
	    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
	    	
	    	Criteria joinCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), 0);
	    	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8));
	    	selectQuery.addJoin(new Join("CustomGroupMemberRel", "SecurityManagedResource", joinCriteria, 1));
	    	
	    	selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));
	    	selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
	    	Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIds.toArray(), 8);
	    	criteria = criteria.and(new Criteria(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"), null, 0));
	    	selectQuery.setCriteria(criteria);
	    	
	    	DataObject doj = SyMUtil.getPersistence().get(selectQuery);
	    	if (!doj.isEmpty()) {
	    		Iterator<Row> cgResources = doj.getRows("CustomGroupMemberRel");
	    		resIds = DBUtil.getColumnValuesAsList(cgResources, "MEMBER_RESOURCE_ID");
	    	}
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: ", e);
	    }
		
		return resIds;
	}

	private List<Long> removeExistingResourceIDs(List<Long> managedComputerIdList){
		
		String methodName = "removeExistingResourceIDs";
		logger.log(Level.INFO, "Entered removeExistingResourceIDs");
		
		List<Long> newComputerList = new ArrayList<Long>();
		
		try{
			
			newComputerList.addAll(managedComputerIdList);
			
			int rowIndex = 0;
			int batch = 5000;
			int listSize = managedComputerIdList.size();
			int loopCount = listSize / batch;
			// The loop count is the size divided by 5000, rounded up. For example, 12,001 ids give
			// 2 + 1 = 3 chunks, [0,5000), [5000,10000) and [10000,12001); an empty list gives 0
			// chunks.
			loopCount = listSize % batch > 0 ? (loopCount + 1) : loopCount;
			
			for (int index = 0; index < loopCount; index++) {
				
				// Math.min keeps the last chunk inside the list bounds.
				List<Long> currentSelection = managedComputerIdList.subList(rowIndex, Math.min(rowIndex + batch, listSize));
				rowIndex = rowIndex + batch;
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
	        	
	        	selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
	        	
	        	Criteria resourceIdCriteria = new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), currentSelection.toArray(), 8);
	        	selectQuery.setCriteria(resourceIdCriteria);
	        	
	        	DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	        	
	        	if(!dataObject.isEmpty()){
	        		Iterator<Row> securityManagedResourceRowIterator = dataObject.getRows("SecurityManagedResource");
	        		List<Long> existingResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceRowIterator, "RESOURCE_ID");
	            	// removeAll drops every copy of an existing id from the result.
	            	newComputerList.removeAll(existingResourceList);
	        	}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName+".  Exception is :: " + exp.getMessage());
		}
		return newComputerList;
	}
}
