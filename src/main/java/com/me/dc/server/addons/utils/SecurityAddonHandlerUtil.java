package com.me.dc.server.addons.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.meagent.exception.MEAgentException;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.MEAgentProvisioningTask;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.UESParamUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status of the security add-on and its modules: the AddOns rows, the cached status of each
 * add-on (key add-on name + "_Addon_Status"; 0 disabled, 1 enabled, 2 enabled for limited
 * computers), the status of the application agents per customer, and the roles and the
 * "Security Manager" role that follow them.
 */
public class SecurityAddonHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
    private static final String CLASS_NAME = "SecurityAddonHandlerUtil";
    private static final String SECURITY_ADDON = "Security";
    private static final int CACHE_TYPE = 2;
    private static final int PROVISIONING_RETRY_COUNT = 3;

    /**
     * The AddOns rows of the security modules (ServiceConstants.SECURITY_GROUP), with the row of
     * the "Security" add-on itself when includeSecurityAddon is true, narrowed by criteria when it
     * is not null.
     */
    public DataObject getAddonsDO(Boolean includeSecurityAddon, Criteria criteria) throws Exception {
        List<String> addonNames = new ArrayList<>(Arrays.asList(ServiceConstants.SECURITY_GROUP));
        if (Boolean.TRUE.equals(includeSecurityAddon)) {
            addonNames.add(SECURITY_ADDON);
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOns"));
        selectQuery.addSelectColumn(Column.getColumn("AddOns", "*"));
        Criteria addonCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addonNames.toArray(new String[0]), QueryConstants.IN);
        selectQuery.setCriteria(criteria == null ? addonCriteria : addonCriteria.and(criteria));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /** The AddOns row of the named add-on, in a DataObject that is empty when there is none. */
    public DataObject getAddonsDObyAddonName(String addonName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AddOns"));
        selectQuery.addSelectColumn(Column.getColumn("AddOns", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addonName, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public void setAddonCache(String addonName, int status) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, CACHE_TYPE);
    }

    /**
     * True when the add-on's status is 0. The cached status comes first; without one, the status of
     * the add-on's application agent, else its AddOns row, is read and cached. An add-on with
     * neither counts as disabled.
     */
    public boolean isAddonDisabled(String addonName) {
        Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(addonName + "_Addon_Status", CACHE_TYPE);
        if (cached != null) {
            return Integer.parseInt(cached.toString()) == 0;
        }
        int status = 0;
        try {
            JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
            if (meAgent.has("APPLICATION_AGENT_ID")) {
                status = meAgent.optInt("STATUS", 0);
            } else {
                Row addonRow = getAddonsDObyAddonName(addonName).getFirstRow("AddOns");
                if (addonRow != null && addonRow.get("ADDON_STATUS") != null) {
                    status = Integer.parseInt(addonRow.get("ADDON_STATUS").toString());
                }
            }
            setAddonCache(addonName, status);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in Class : " + CLASS_NAME + " ::  Method : isAddonDisabled.  Exception is :: " + exp.getMessage());
        }
        return status == 0;
    }

    /** True when at least one registered security module is not disabled. */
    public boolean securityModulesEnabled() {
        for (HashMap<String, Object> handlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
            if (!isAddonDisabled((String) handlerMap.get("ADD_ON_NAME"))) {
                return true;
            }
        }
        return false;
    }

    /** Sets STATUS of the "Security Manager" user-management role. Failures are logged. */
    public void enableOrDisableSecurityManager(int status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("UMRole");
            updateQuery.setUpdateColumn("STATUS", status);
            updateQuery.setCriteria(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), "Security Manager", QueryConstants.EQUAL));
            SyMUtil.getPersistence().update(updateQuery);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in Class : " + CLASS_NAME + " ::  Method : enableOrDisableSecurityManager.  Exception is :: " + exp.getMessage());
        }
    }

    /**
     * Grants (status other than 0) or takes away (status 0) the AaaRoles of the user modules that
     * belong to the handler's application. A handler without an application changes nothing.
     */
    public void handleRoles(int status, AddOnsApplicationHandler handler) {
        try {
            String applicationName = handler == null ? null : handler.getAddonApplicationName();
            if (applicationName == null || applicationName.isEmpty()) {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMApplication"));
            selectQuery.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DMApplnToDCUserModRel", "UMModule", new String[]{"DC_MODULE_ID"}, new String[]{"DC_MODULE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UMModule", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), applicationName, QueryConstants.EQUAL));
            DataObject rolesDO = SyMUtil.getPersistence().get(selectQuery);
            List<String> roleNames = new ArrayList<>();
            Iterator rows = rolesDO.getRows("AaaRole");
            while (rows.hasNext()) {
                roleNames.add((String) ((Row) rows.next()).get("NAME"));
            }
            if (roleNames.isEmpty()) {
                return;
            }
            if (status == 0) {
                RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(roleNames.toArray(new String[0]));
            } else {
                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(roleNames.toArray(new String[0]));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in Class : " + CLASS_NAME + " ::  Method : handleRoles.  Exception is :: " + exp.getMessage());
        }
    }

    /**
     * Stores the agent statuses (APPLICATION_AGENT_ID, TENANT_REF_ID, STATUS each) and answers an
     * HTTP-style code: 200 when stored, the agent framework's error code (412, 502, 500) when it
     * refuses them, 500 on any other failure.
     */
    public int processMEAgentStatusUpdate(JSONArray meApplicationStatusArray) {
        try {
            return MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (MEAgentException exp) {
            LOGGER.log(Level.SEVERE, "Agent status update refused: {0}", exp.getMessage());
            return Integer.parseInt(exp.getErrorCodeType());
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in Class : " + CLASS_NAME + " ::  Method : processMEAgentStatusUpdate.  Exception is :: " + exp.getMessage());
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
    }

    /**
     * Stores the agent statuses; true when they are stored. While provisioning is still running
     * (SecurityAddonHandler.PROVISIONING_RUNNING) the update is handed to MEAgentProvisioningTask,
     * which retries it.
     */
    public boolean proceedMEStatusUpdate(JSONArray meApplicationStatusArray) throws Exception {
        int processCode = processMEAgentStatusUpdate(meApplicationStatusArray);
        if (processCode == SecurityAddonHandler.PROVISIONING_RUNNING && meApplicationStatusArray.length() > 0) {
            Object appId = meApplicationStatusArray.getJSONObject(0).get("APPLICATION_AGENT_ID");
            UESParamUtil.addOrUpdateUESParameter("meagent_prov_status_" + appId, String.valueOf(processCode));
            Properties props = new Properties();
            for (int i = 0; i < meApplicationStatusArray.length(); i++) {
                props.put("Agent_" + i, meApplicationStatusArray.get(i).toString());
            }
            props.put("MEAppId", appId);
            props.put("RetryProvision", PROVISIONING_RETRY_COUNT);
            HashMap<String, Long> taskInfoMap = new HashMap<>();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 5 * 60 * 1000L);
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(MEAgentProvisioningTask.class.getCanonicalName(), taskInfoMap, props);
        }
        return processCode == HttpURLConnection.HTTP_OK;
    }

    /** Sets the status of the named add-ons' agents for the current customer and their cached status. */
    public void updateAddOnStatus(int status, List<String> addons) throws Exception {
        new SecurityAddonHandler().updateAddOnStatus(status, addons);
    }

    /**
     * Sets the add-on in the AddOns row of dataObject to status: the row, its agent's status for
     * every customer (without a customer when there are none) and its cached status. An enable
     * whose agent status is not stored for every customer is left uncached.
     */
    public void enableOrDisableDependentAddon(int status, DataObject dataObject) throws Exception {
        Row addonRow = dataObject.getFirstRow("AddOns");
        if (addonRow == null) {
            return;
        }
        String addonName = (String) addonRow.get("ADD_ON_NAME");
        addonRow.set("ADDON_STATUS", status);
        dataObject.updateRow(addonRow);
        SyMUtil.getPersistence().update(dataObject);
        JSONObject meAgent = MEAgentHandler.getInstance().getMeApplicationAgentByName(addonName);
        boolean stored = true;
        if (meAgent.has("APPLICATION_AGENT_ID")) {
            Long agentId = meAgent.getLong("APPLICATION_AGENT_ID");
            Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerIds != null && customerIds.length > 0) {
                for (Long customerId : customerIds) {
                    JSONArray meApplicationStatusArray = new JSONArray();
                    meApplicationStatusArray.put(new JSONObject().put("APPLICATION_AGENT_ID", agentId).put("TENANT_REF_ID", customerId).put("STATUS", status));
                    if (!proceedMEStatusUpdate(meApplicationStatusArray)) {
                        stored = false;
                    }
                }
            } else {
                MEDynamicDBHandler.getInstance().meApplicationStatusUpdateWithoutTenant(agentId, status);
            }
        }
        if (!stored) {
            LOGGER.log(Level.WARNING, "Dependent add-on {0} agent status {1} not stored for every customer", new Object[]{addonName, status});
            // A disable, which the licence listener asks for, still takes effect; an enable is
            // left uncached so that the next updateDependentAddon tries it again.
            if (status != 0) {
                return;
            }
        }
        setAddonCache(addonName, status);
        LOGGER.log(Level.INFO, "Dependent add-on {0} set to status {1}", new Object[]{addonName, status});
    }

    /**
     * Enables each module that an enabled security module depends on (getDependentModules) and
     * that is itself disabled, with the status of the module that needs it.
     */
    public void updateDependentAddon() {
        try {
            for (HashMap<String, Object> handlerMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                String addonName = (String) handlerMap.get("ADD_ON_NAME");
                AddOnsApplicationHandler handler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                List<String> dependentModules = handler.getDependentModules();
                if (isAddonDisabled(addonName) || dependentModules == null) {
                    continue;
                }
                int status = Integer.parseInt(ApiFactoryProvider.getCacheAccessAPI().getCache(addonName + "_Addon_Status", CACHE_TYPE).toString());
                for (String dependentModule : dependentModules) {
                    DataObject dataObject = getAddonsDObyAddonName(dependentModule);
                    if (isAddonDisabled(dependentModule) && dataObject != null && !dataObject.isEmpty()) {
                        enableOrDisableDependentAddon(status, dataObject);
                    }
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in Class : " + CLASS_NAME + " ::  Method : updateDependentAddon.  Exception is :: " + exp.getMessage());
        }
    }
}
