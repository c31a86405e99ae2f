package com.me.dc.server.addons;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEStaticDBHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.task.ScheduleReportViewDisableTask;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityAddonHandler implements AddOnsApplicationHandler {

    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");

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
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("SecurityManagedResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Only resources whose ManagedComputer MANAGED_STATUS equals 61 are counted.
            // getSecurityManagedResourceList applies the same status filter.
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            // Rows whose IS_SERVER_OS is TRUE are left out of this count.
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "IS_SERVER_OS"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(criteria);
            Column resourceIdColumn = Column.getColumn("SecurityManagedResource", "RESOURCE_ID");
            Column resourceCount = resourceIdColumn.count();
            resourceCount.setColumnAlias("count");
            selectQuery.addSelectColumn(resourceCount);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            if (ds.next()) {
                // A missing result row leaves count at 0. Any exception is only logged, so callers
                // also get 0 on query or connection failure and cannot tell that apart from a real
                // zero count.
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
        String numOfSys = SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged();
        // numOfSys must be "unlimited" in any letter case or a decimal integer. Any other text
        // makes Integer.parseInt throw NumberFormatException, which this method does not catch.
        if (numOfSys.equalsIgnoreCase("unlimited")) {
            if(SecurityAddOnFlags.getInstance().isLimitedComputerFeatureEnabled()) {
                // With the limited-computer flag on, the count is installed non-server computers
                // plus managed servers plus one. For example, 40 + 5 + 1 = 46.
                return (getAddOnInstalledComputersCount() + getManagedServersCount()+1);
            }
            // Without the flag, an unlimited licence reports the size of
            // getManagedComputerIdList(true) instead.
            return getManagedComputerIdList(true).size();
        }
        logger.info("SecurityAddonHandler :: getLicensedResourceCountForAddon : " + numOfSys);
        return Integer.parseInt(numOfSys);
    }

    public void addOnResourceLimitExceedHandling() {
        logger.info("SecurityAddonHandler :: addOnResourceLimitExceedHandling : invoked");
    }

    /**
     * This method is used to truncate the Security Managed  Resource
     */
    public void truncateSecurityManagedResourceTable() {
        String methodName = "truncateSecurityManagedResourceTable";
        logger.log(Level.INFO, "Entered truncateSecurityManagedResourceTable");
        try{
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
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // The list stays empty when there are no matching rows or when the query fails.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> securityManagedResourceIterator = dataObject.getRows("SecurityManagedResource");
                securityManagedResourceList = DBUtil.getColumnValuesAsList(securityManagedResourceIterator, "RESOURCE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return securityManagedResourceList;
    }

    /**
     * Returns an empty Properties when the file does not exist or cannot be read or parsed. Errors
     * are logged, not thrown.
     */
    private static Properties loadProperties(String confFile){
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
        String methodName = "disableAddon";
        logger.log(Level.INFO, "Entered disableAddonin Class :" + className);
        try{
            Row addonRow = dataObject.getFirstRow("AddOns");
            AddOnsApplicationHandler addOnsApplicationHandler = null;
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            if (addonRow != null) {
                String addonName = (String) addonRow.get("ADD_ON_NAME");
                String agentNames[] = null;
                // "Security" in any case stands for every agent name in
                // ServiceConstants.SECURITY_GROUP. Any other add-on name is looked up on its own.
                if(addonName.equalsIgnoreCase("Security")) {
                    agentNames = ServiceConstants.SECURITY_GROUP;
                } else {
                    agentNames = new String[]{addonName};
                }
                JSONArray meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsForTenantByNames(agentNames);
                for (HashMap<String, Object> map : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                    // This lookup compares names case-sensitively, unlike the "Security" check
                    // above. If no entry matches, addOnsApplicationHandler stays null.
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
                // jsonObject is shared across all agents and targets. Each target overwrites
                // customer_id, so later pre/post handling sees the most recent customer. For an
                // agent without targets, customer_id is whatever an earlier target left there, if
                // anything.
                for(int i=0; i<meAgentArray.length(); i++){
                    JSONObject meAgent = meAgentArray.getJSONObject(i);
                    Long appId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                    meApplicationAgentIds.add(appId);
                    JSONArray targetsArray = meAgent.optJSONArray("TARGET");
                    if(targetsArray != null && !targetsArray.isEmpty() ){
                        for(int j=0; j<targetsArray.length();j++) {
                            JSONObject targetObj = targetsArray.getJSONObject(j);
                            Long customerID = (Long) targetObj.get("TENANT_REF_ID");
                            jsonObject.put("customer_id", customerID);
                            JSONObject obj = new JSONObject();
                            obj.put("APPLICATION_AGENT_ID",appId);
                            obj.put("TENANT_REF_ID",customerID);
                            obj.put("STATUS",0);
                            meApplicationStatusArray.put(obj);
                            // Each status update carries exactly one agent/tenant entry. The array
                            // is cleared right after the call so the next target starts empty.
                            addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                            meApplicationStatusArray.clear();
                            disabledAddonsPrePostHandling(addOnsApplicationHandler, jsonObject);
                            // The Vulnerability add-on disables network devices once per target,
                            // not once per call.
                            if(addonName.equalsIgnoreCase("Vulnerability")){
                                logger.log(Level.INFO, "NetworkDevice module disabled invoked from SecurityAddonHandler disableAddon");
                                NetworkDevicesUtil.getInstance().disableNetworkDevices();
                            }
                        }
                    } else{
                        disabledAddonsPrePostHandling(addOnsApplicationHandler, jsonObject);
                    }
                }
                // Runs once, after every agent and target has been handled.
                addOnsApplicationHandler.addOnPostHandlingForSetup(jsonObject);
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                securityAddonHandlerUtil.setAddonCache(addonName, 0);
                securityAddonHandlerUtil.handleRoles(0, addOnsApplicationHandler);
            }

            // The passed DataObject is persisted even when it has no AddOns row.
            SyMUtil.getPersistence().update(dataObject);
            SMPAddonUtil smpAddonUtil = new SMPAddonUtil();
            if(CustomerInfoUtil.getInstance().isMSP()) {
                Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                List<Map> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
                List<Long> customerIds = new ArrayList<>();
                if (customerList != null && customerList.size() > 0) {
                    Iterator itr = customerList.iterator();
                    while (itr.hasNext()) {
                        HashMap map = (HashMap) itr.next();
                        // Concatenating with "" lets CUSTOMER_ID be parsed whether it is stored as
                        // a number or a string.
                        long customerId = Long.parseLong("" + map.get("CUSTOMER_ID"));
                        customerIds.add(customerId);
                    }
                    // When the login user has no customers, the metadata files are not updated.
                    smpAddonUtil.updatedDSMetaDataFiles(customerIds);
                }
            } else{
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                smpAddonUtil.updatedDSMetaDataFiles(customerId);
            }
            DMApplicationHandler.setDCModulesInExtn();
            // rolesUpdated is only called when a handler was found for the add-on name.
            if(addOnsApplicationHandler != null) {
                addOnsApplicationHandler.rolesUpdated();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }


    /**
     * meAgentArray holds a single agent object, not an array. addonStatus 1 maps to "true" for the
     * customer parameters; any other value maps to "false".
     */
    public void enableOrDisableAddonForSpecificCustomerListMSP(JSONObject meAgentArray, String addonName,  List<Long> customers ,int addonStatus){
        String methodName = "disableAddonForSpecificCustomerList";
        logger.log(Level.INFO, "Entered {0} in Class :{1} ", new Object[]{methodName, className});
        try{
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", addonStatus);
            boolean val = Boolean.FALSE;
            if(addonStatus==1){
                val = Boolean.TRUE;
            }
            Long appId = (Long) meAgentArray.get("APPLICATION_AGENT_ID");
            // Each customer gets its own single-entry status update. An exception stops the loop,
            // so later customers are left untouched.
            for(Long customerId:customers) {
                jsonObject.put("customer_id", customerId);
                JSONObject obj = new JSONObject();
                JSONArray meApplicationStatusArray = new JSONArray();
                obj.put("APPLICATION_AGENT_ID",appId);
                obj.put("TENANT_REF_ID",customerId);
                obj.put("STATUS",addonStatus);
                meApplicationStatusArray.put(obj);
                addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                // Names are matched case-sensitively. Add-ons other than these three get only the
                // status update and no customer parameter.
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

    /**
     * Does nothing when no handler was found. Status 0 is passed throughout, which is the disable
     * path.
     */
    private void disabledAddonsPrePostHandling(AddOnsApplicationHandler addOnsApplicationHandler, JSONObject jsonObject){
        if(addOnsApplicationHandler !=null) {
            try {
                // The view ids are read before pre-handling runs, so they reflect the state before
                // the add-on is switched off.
                Set<Long> viewids = addOnsApplicationHandler.getViewIdListToBeHandled();
                addOnsApplicationHandler.addOnPreHandlingForCustomer(0, jsonObject);
                addOnsApplicationHandler.addOnPostHandlingForCustomer(0, jsonObject);
                if (viewids != null) {
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() != null ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() : "DC-SYSTEM-USER";
                    // When jsonObject has no customer_id, MSP setups use -1 and other setups use
                    // the current customer id.
                    Long customerID = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1 : CustomerInfoUtil.getInstance().getCustomerId());
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "ScheduleReportViewDisableTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());

                    Properties taskProp = new Properties();
                    taskProp.put("customerId", customerID);
                    taskProp.put("loginName", loginName);
                    taskProp.put("viewIds", viewids);

                    // Report views are disabled by a background task started now, so they may
                    // still be visible right after this method returns.
                    DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(ScheduleReportViewDisableTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
                }
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                // Roles are handled here for each customer pass, and disableAddon handles them
                // once more after all agents.
                securityAddonHandlerUtil.handleRoles(0, addOnsApplicationHandler);
            } catch (Exception exp) {
                // On failure, the handling is reverted in reverse order: post first, then pre. An
                // exception thrown by a revert call propagates to the caller.
                addOnsApplicationHandler.addOnPostHandlingRevert(0, jsonObject);
                addOnsApplicationHandler.addOnPreHandlingRevert(0, jsonObject);
            }
        }
    }

    public boolean isAddonAgentDisabled(String addonName){
        String methodName = "isAddonAgentDisabled";
        // Defaults to disabled. The result stays true when the agent does not exist, when it has
        // no dependency mapping, or when an exception occurs before any status is read.
        Boolean agentDisabled = true;
        try{
            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
            DataObject depDo = MEStaticDBHandler.getInstance().getAllDependencies();
            if(meAgent == null || meAgent.isEmpty()){
                return true;
            }
            Long depAppId = (Long) meAgent.get("APPLICATION_AGENT_ID");
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeAplAgentDependenciesMapping","DEPENDENCIES_APPLICATION_ID"), depAppId, QueryConstants.EQUAL);
            // The status that matters is that of the parent agent the named agent depends on, not
            // the named agent's own status.
            if (!depDo.isEmpty()) {
                Row depRow = depDo.getRow("MeAplAgentDependenciesMapping", meAgentCriteria);
                if (depRow != null) {
                    Long parentAppId = (Long) depRow.get("APPLICATION_AGENT_ID");
                    Criteria meAgentParentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgent","APPLICATION_AGENT_ID"), parentAppId,QueryConstants.EQUAL);
                    JSONArray jsonArray = MEAgentHandler.getInstance().getMeApplicationAgents(meAgentParentIdCriteria, null);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject appAgent = jsonArray.getJSONObject(j);
                        int addOnStatus =  (Integer)appAgent.get("STATUS");
                        // If several parent rows are returned, only the last one's STATUS decides
                        // the result. A STATUS of 0 counts as disabled.
                        agentDisabled = addOnStatus == 0 ?  Boolean.TRUE : Boolean.FALSE;
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " ::  Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
        return agentDisabled;
    }

    /**
     * Returns null for the application name.
     */
    @Override
    public String getAddonApplicationName() {
        return null;
    }

    /**
     * Returns null rather than an empty array.
     */
    public String[] getListOfApplicationRolesToBeHandled() {
        return null;
    }


}
