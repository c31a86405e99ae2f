package com.me.dc.server.addons;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.dc.server.addons.task.ScheduleReportViewDisableTask;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityAddonHandler implements AddOnsApplicationHandler {

    private static String className = "SecurityAddonHandler";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    private SecurityAddonListenerHandler listenerHandler = SecurityAddonListenerHandler.getInstance();

    private boolean updateModuleSpecificAddonStatus(int status, JSONObject jsonObject, boolean isMSP, String securityModuleName) {
        String methodName = "updateModuleSpecificAddonStatus";
        try {
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            // Records who enabled the addon. This is done on enable, and on every call under a
            // free licence or free edition.
            if (status == 1 || (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) || (SecurityAddOnFlags.getInstance().isSecurityFreeEdition())) {
                String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                SecurityUtil.updateSecurityParameter("SECURITY_ADDON_ENBALED_BY", addonUpdatedBy);
            }
            JSONArray meAgentArray;
            String addOnName = jsonObject.getString("add_on_name");
            if (securityModuleName == null) {
                if (addOnName.equalsIgnoreCase("Security")) {
                    meAgentArray = isMSP ? MEAgentHandler.getInstance().getMeApplicationAgentsByNames(ServiceConstants.SECURITY_GROUP_MSP) : MEAgentHandler.getInstance().getMeApplicationAgentsByNames(ServiceConstants.SECURITY_GROUP);
                } else {
                    meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(new String[]{addOnName});
                }
            } else {
                meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgentsByNames(new String[]{securityModuleName});
            }
            // In a module-specific run the status always comes from module_status (default 0) and
            // replaces the argument. This happens after the enabled-by check above, which still
            // sees the caller's status.
            if (securityModuleName != null) {
                status = jsonObject.optInt("module_status", 0);
            }
            ArrayList<Long> addonsApplicationAgentIdList = new ArrayList<>();
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                // Assumes the id is stored as a Long. Any other type throws, and the method
                // returns false.
                Long applicationAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                addonsApplicationAgentIdList.add(applicationAgentId);
            }
            // A null customer list means no tenant split. Status is then written without a tenant,
            // and the cache is filled per agent name.
            Long[] customerIdList = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            if (customerIdList != null) {
                for (Long customerid : customerIdList) {
                    JSONArray meApplicationStatusArray = new JSONArray();
                    for (int i = 0; i < addonsApplicationAgentIdList.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("APPLICATION_AGENT_ID", addonsApplicationAgentIdList.get(i));
                        obj.put("TENANT_REF_ID", customerid);
                        obj.put("STATUS", status);
                        meApplicationStatusArray.put(obj);
                        // Each call carries exactly one agent/customer row. The array is cleared
                        // after every call so rows never pile up into later calls.
                        addonHandlerUtil.proceedMEStatusUpdate(meApplicationStatusArray);
                        meApplicationStatusArray.clear();
                    }
                }
            } else {
                for (int i = 0; i < meAgentArray.length(); i++) {
                    JSONObject meAgent = meAgentArray.getJSONObject(i);
                    String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                    Set<Long> applicationAgentId = new HashSet<Long>(addonsApplicationAgentIdList);
                    MEDynamicDBHandler.getInstance().meApplicationStatusUpdateWithoutTenant(applicationAgentId, status);
                    ApiFactoryProvider.getCacheAccessAPI().putCache(addonName + "_Addon_Status", status, 2);
                }
            }
            // The agent list was built from meAgentArray in the same order, so index i refers to
            // the same agent in both.
            for (int i = 0; i < addonsApplicationAgentIdList.size(); i++) {
                JSONObject meAgent = meAgentArray.getJSONObject(i);
                String addonName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                // For a licensed addon, a disable (status 0) is not written to the cache. Any
                // enable, and any status of an unlicensed addon, is cached.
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
        boolean addOnPreHandlingStatus = true;
        logger.log(Level.INFO, "Entered Method addOnPreHandlingForCustomer");
        enableOrDisableSecurityAddon(jsonObject);
        SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        // Only the first handler whose name equals security_module_name runs, and its result is
        // returned. With no match, or a null name, the method returns true.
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
                // When disabling, licensed addons are left alone. When enabling, addons that are
                // individually disabled are skipped.
                if ((SecurityAddOnFlags.getInstance().isAddonLicensed(addonName) && status == 0) || (securityAddonHandlerUtil.isAddonDisabled(addonName) && status != 0)) {
                    continue;
                }
                AddOnsApplicationHandler addOnHandler = (AddOnsApplicationHandler) handlerMap.get("ADDON_HANDLER_INSTANCE");
                // Once a handler returns false, the && short-circuits and the remaining handlers
                // are not called.
                addOnPreHandlingStatus = addOnPreHandlingStatus && addOnHandler.addOnPreHandlingForCustomer(status, jsonObject);
            }
        }
        return addOnPreHandlingStatus;
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObject) {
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
                    // Roles are applied and module lists refreshed before the handler's own
                    // post-handling runs.
                    securityAddonHandlerUtil.handleRoles(status, applicationHandler);
                    DMApplicationHandler.setDCModulesInExtn();
                    applicationHandler.rolesUpdated();
                    // Disabling the last enabled security module also disables the security
                    // manager.
                    if (status == 0 && !securityAddonHandlerUtil.securityModulesEnabled()) {
                        securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
                    }
                    boolean postHandlingStatus = applicationHandler.addOnPostHandlingForCustomer(status, jsonObject);
                    // Metadata refresh and agent notification happen only on a successful enable
                    // for a valid customer (id > -1). A failure here is logged and does not change
                    // the returned result.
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
                Set<Long> moduleViews = addOnHandler.getViewIdListToBeHandled();
                // As in pre-handling, a false result stops later handlers' post-handling. Roles
                // and views below are still handled for them.
                addOnPostHandlingStatus = addOnPostHandlingStatus && addOnHandler.addOnPostHandlingForCustomer(status, jsonObject);
                securityAddonHandlerUtil.handleRoles(status, addOnHandler);
                // View ids are collected only when disabling, so the task below gets an empty set
                // on enable.
                if (status == 0 && moduleViews != null && moduleViews.size() > 0) {
                    viewids.addAll(moduleViews);
                }
            }
            DMApplicationHandler.setDCModulesInExtn();
            // An explicit customer_id in the request takes priority over the current customer.
            Long customerId = jsonObject.has("customer_id") ? jsonObject.getLong("customer_id") : CustomerInfoUtil.getInstance().getCustomerId();
            try {
                if (customerId != null && customerId > -1L) {
                    // Falls back to "DC-SYSTEM-USER" when no user is logged in, e.g. on a
                    // background run.
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() != null ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() : "DC-SYSTEM-USER"; //No I18N
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "ScheduleReportViewDisableTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    Properties taskProp = new Properties();
                    taskProp.put("customerId", customerId);
                    taskProp.put("loginName", loginName);
                    taskProp.put("viewIds", viewids);
                    // Runs asynchronously, so a scheduler failure is logged and does not affect
                    // the returned status.
                    DCApiFactoryProvider.getSchedulerAPI().executeAsynchronously(ScheduleReportViewDisableTask.class.getCanonicalName(), taskInfoMap, taskProp, null);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while disabling the schedue reports", ex);
            }
            try {
                // On enable, addon meta, DS metadata files and agent notification are refreshed,
                // in that order.
                if (status == 1 && (customerId != null && customerId > -1l)) {
                    AddOnHandler.getInstance().generateAddonsMeta(customerId);
                    new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
                    notifyAgentInstallation();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Exception while install addon :: " + exp);
            }
            // Every module handler is told roles changed, including ones skipped above.
            for (AddOnsApplicationHandler addOnHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                addOnHandler.rolesUpdated();
            }
        }
        return addOnPostHandlingStatus;
    }

    @Override
    public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
        // Revert clears the enabled-once marker and both security tables before delegating. This
        // happens for module-specific reverts as well.
        SyMUtil.deleteSyMParameter("SECURITY_ADDON_ENABLED_ONCE");
        truncateSecurityManagedResourceTable();
        truncateSecurityManagedEntityTable();
        boolean moduleSpecificHandlingNeeded = jsonObject.optBoolean("module_specific_enable_disable", Boolean.FALSE);
        String securityModuleName = jsonObject.optString("security_module_name", null);
        if (moduleSpecificHandlingNeeded) {
            for (HashMap<String, Object> addonMap : SecurityAddonListenerHandler.getHandlerClassMapList()) {
                if (((String) addonMap.get("ADD_ON_NAME")).equals(securityModuleName)) {
                    AddOnsApplicationHandler applicationHandler = (AddOnsApplicationHandler) addonMap.get("ADDON_HANDLER_INSTANCE");
                    applicationHandler.addOnPreHandlingRevert(status, jsonObject);
                }
            }
        } else {
            // Unlike pre-handling, every module handler is reverted, with no licence or
            // disabled-state filter.
            for (AddOnsApplicationHandler applicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                applicationHandler.addOnPreHandlingRevert(status, jsonObject);
            }
        }
    }

    @Override
    public void addOnPostHandlingRevert(int status, JSONObject jsonObject) {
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
        // A missing resource_ids key gives a null array here.
        JSONArray jsonArray = jsonObject.optJSONArray("resource_ids");
        List<Long> managedComputerList = new AddonUtils().convertJsonArrayToArrayList(jsonArray);
        // Resources are registered in the security table before module handlers process them.
        addMultipleSecurityManagedResources(managedComputerList);
        for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
            addOnsApplicationHandler.addOrModifyAddonsForBulkResources(jsonObject);
        }
    }

    public boolean isResourceApplicableForAddon(Long resourceId) {
        String methodName = "isResourceApplicableForAddon";
        boolean resourceApplicable = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "*"));
            // True only when a SecurityManagedResource row exists. A query failure is logged and
            // reported as not applicable.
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
        // Always false; groups never qualify.
        return false;    // group is not considered in SMP currently
    }

    @Override
    public void addAddonForResource(Long resourceId) {
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        logger.log(Level.SEVERE, "Entered addAddonForResource");
        boolean isFree = false;
        try {
            isFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while fetching plan name");
        }
        // A resource is added only on a free licence, or when one more fits. For example, 98
        // installed + 1 server + 1 = 100 ≤ 100 is allowed, but 101 is not. Otherwise the call does
        // nothing.
        if (isFree || (!securityAddOnFlags.isLimitedComputerFeatureEnabled() && (getAddOnInstalledComputersCount() + getManagedServersCount() + 1 <= getLicensedResourceCountForAddon()))) {
            addSecurityManagedResource(resourceId);
            for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                addOnsApplicationHandler.addAddonForResource(resourceId);
            }
            // In the free edition the resource meta is regenerated right away after adding.
            if (securityAddOnFlags.isSecurityFreeEdition()) {
                generateAddonsResourceMeta();
            }
        }
    }

    @Override
    public void addAddonForResources(List<Long> resourceIds) {        // In case of multiple enablement
        try {
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            logger.log(Level.INFO, "Entered addAddonForResources");
            boolean isFree = false;
            try {
                isFree = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception occured while fetching plan name");
            }
            resourceIds = resourceIds.stream().distinct().collect(Collectors.toList());
            // Slots left under the licence, e.g. 100 licensed − (90 installed + 5 servers) = 5.
            // Only the first 5 of 8 requested ids are then kept. Duplicates were removed just
            // before, so a repeated id cannot take a slot.
            int reminingLicenseCount = getLicensedResourceCountForAddon() - (getAddOnInstalledComputersCount() + getManagedServersCount());
            if (reminingLicenseCount < resourceIds.size()) {
                resourceIds = resourceIds.subList(0, reminingLicenseCount);
            }
            // The same capacity rule as the single-resource path. It is checked against counts
            // taken before these ids are added. A free licence skips the count and the
            // limited-computer flag entirely.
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
        try {
            logger.log(Level.INFO, "Entered removeAddonForResources");
            // All given ids are deleted in one call, then module handlers run, then resource meta
            // is rebuilt for that customer. Any exception stops the remaining steps.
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
        try {
            // Resource and entity rows are checked and removed independently. Meta is regenerated
            // only when an entity row was removed.
            if (isResourceApplicableForAddon(resourceId)) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceId, 0));
                for (AddOnsApplicationHandler addOnsApplicationHandler : listenerHandler.getModuleSpecificApplicationHandlerList()) {
                    addOnsApplicationHandler.removeAddonForResource(resourceId);
                }
            }
            if (isEntityApplicableForAddon(resourceId)) {
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SecurityManagedEntity", "RESOURCE_ID"), resourceId, 0));
                generateAddonsResourceMeta();
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class : " + className + " :: " + " Method : " + methodName + ".  Exception is :: " + exp.getMessage());
        }
    }

}
