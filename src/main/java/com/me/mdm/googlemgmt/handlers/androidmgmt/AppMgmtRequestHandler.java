/*
 * Turns queued app commands into Android Management policy changes: processRequest parses the JSON
 * into AppQueueData, calls initializePolicyForResources, then routes InstallApplication,
 * RemoveApplication and AFW_DEVICE_POLICY_UPDATE to the install or remove path. Both paths read
 * the inherited commandResponse, policyResponse and policy name maps, edit each Policy's
 * application list in place, push the policies through PolicyHandler.updatePolicy with the mask
 * from getUpdateMask, and then post the queue data to the command processor. Per-app settings
 * travel from AppQueueData through a per-collection map keyed by the constants below into
 * ApplicationPolicy setters, and a null value there leaves the field as it was.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.ApplicationPolicy;
import com.google.api.services.androidmanagement.v1.model.PermissionGrant;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.google.api.services.androidmanagement.v1.model.SystemUpdate;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.apps.appupdatepolicy.crud.AppUpdatePolicySchedulerHandler;
import com.me.mdm.server.apps.appupdatepolicy.model.AFWDevicePolicyModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Handles the queuedata packets for installing, removing and updating applications
 * and applies the resulting application policies to the affected policies
 */
public class AppMgmtRequestHandler extends ProcessRequestHandler {

    /**
     * Keys of the per-collection map that addApplications fills and
     * createOrUpdateApplicationPolicy reads; the first five also serve as keys in the Boolean flag
     * Properties read by the reset methods.
     */
    public static final String INSTALL_TYPE = "INSTALL_TYPE";
    public static final String AUTO_UPDATE_MODE = "AUTO_UPDATE_MODE";
    public static final String MANAGED_CONFIGURATION = "MANAGED_CONFIGURATION";
    public static final String MANAGED_PERMISSION = "MANAGED_PERMISSION";
    public static final String DELEGATED_SCOPE = "DELEGATED_SCOPE";
    public static final String APP_TRACK_MAPPING = "APP_TRACK_MAPPING";
    public static final String APP_DISABLE = "APP_DISABLE";
    /**
     * CONNECTED_APPS carries the Integer mode and CONNECTED_APPS_LIST the package list, and the
     * list is only put into the map together with a non-null mode.
     */
    public static final String CONNECTED_APPS = "CONNECTED_APPS";
    public static final String CONNECTED_APPS_LIST = "CONNECTED_APPS_LIST";


    /**
     * Any command name other than the three handled here is parsed and initialized but otherwise
     * ignored; every exception, including a parse failure, ends here and is only logged.
     */
    @Override
    public void processRequest(String queueDataStr) {
        try {
            AppQueueData queueData= (AppQueueData) getQueueDataFromStr(queueDataStr);
            String commandName= queueData.getCommandName();
            // Runs before either branch because the install and remove paths read the inherited
            // commandResponse, policyResponse and name maps.
            initializePolicyForResources(queueData);

            if(commandName.equals("InstallApplication")){
                installApplication(queueData);
            }else if(commandName.equals("RemoveApplication")){
                removeApplication(queueData);
            }
            else if(commandName.equals("AFW_DEVICE_POLICY_UPDATE")){
                // Rewrites resToCollnIds so that each resource only touches the apps that carry an
                // update mode, then reuses the normal install path.
                reConstructQueueData(queueData);
                installApplication(queueData);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in AppMgmtRequestHandler - {0}", ex);
        }
    }

    @Override
    public Object getQueueDataFromStr(String queueDataStr) throws Exception {
        // Jackson maps the JSON fields straight onto AppQueueData, so field names in the queued
        // string must match its properties.
        ObjectMapper mapper= new ObjectMapper();
        return mapper.readValue(queueDataStr,AppQueueData.class);
    }

    private void installApplication(AppQueueData queueData) {
        try {
            // Policies are rebuilt and pushed only when at least one resource succeeded; the
            // command processor is notified below either way.
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                Properties properties= new Properties();
                // Converted managed configuration, permission grants and delegated scopes land in
                // properties under lower-case keys that addApplications reads back.
                getAuxillaryDetailsFromQueueData(queueData,properties);
                constructApplicationPolicyForGivenPolicyIds(policyIdToPolicyMap, policyNameToResourceId, queueData,properties);
                PolicyHandler policyHandler = new PolicyHandler();
                // The same policy objects edited by constructApplicationPolicyForGivenPolicyIds
                // are sent, limited to the fields named in getUpdateMask.
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, getUpdateMask(), queueData.getCustomerID());
            }
            // The install path also forwards the silent-install flag; the remove path only sends
            // appDetails.
            Map additionalData = new HashMap();
            additionalData.put("appDetails", queueData.getAppDetails());
            additionalData.put("isSilentInstall", queueData.getSilentInstall());
            postDataToCommandProcessor(queueData, additionalData);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in installApplication in AppMgmtRequestHandler - {0}", ex);
        }
    }

    /**
     * Each Policy in the map is edited in place, so the returned map is the same instance that was
     * passed in; the resource id for a policy is looked up with the policy id as the key into
     * policyNameToResourceId.
     */
    public Map<String, Policy> constructApplicationPolicyForGivenPolicyIds(Map<String, Policy> policyIdToPolicyMap, Map<String, Long> policyNameToResourceId, AppQueueData queueData,Properties properties) {

        Iterator<String> policyIds = policyIdToPolicyMap.keySet().iterator();

        while (policyIds.hasNext()) {
            String policyId = policyIds.next();
            Policy policy = policyIdToPolicyMap.get(policyId);
            Long resId = policyNameToResourceId.get(policyId);
            addApplications(policy,resId,queueData,properties);
        }

        return policyIdToPolicyMap;
    }

    /**
     * Rebuilds the policy's application list as every existing entry for apps outside this
     * request, followed by one entry per collection id of this resource. Requested apps that
     * already had an entry reuse that object, so fields not set by this request keep their earlier
     * values. An app in the identifier map that is not in this resource's collection list is left
     * out of the result.
     */
    private void addApplications(Policy policy, Long resourceId, AppQueueData queueData,Properties properties) {

        List<ApplicationPolicy> availableApplicationPolicyList=policy.getApplications();
        List<ApplicationPolicy> resultApplicationPolicy=new ArrayList<>();
        // Identifiers are package names taken from every app in the request, not only this
        // resource's collections.
        List<String> identifiers = new ArrayList<>(queueData.getIdentifierMap().values());

        if(availableApplicationPolicyList != null && !availableApplicationPolicyList.isEmpty()){
            resultApplicationPolicy.addAll(getExclusiveApplicationPolicy(availableApplicationPolicyList,identifiers));
        }

        Map<String, ApplicationPolicy> appsAlreadyInApplicationList=getAppsAlreadyAdded(identifiers,availableApplicationPolicyList);

        List<Long> collectionIds=getCollectionIds(queueData,resourceId);
        Map<Long, String> collectionIdToIdentifier=queueData.getIdentifierMap();
        Boolean isSilentInstall=queueData.getSilentInstall();
        Boolean doNotUnInstall=queueData.getDoNotUninstall();
        Boolean uninstallApp=queueData.getUnInstallApp();
        // The install type is worked out once and applied to every app of this resource.
        String appInstallType = getInstallType(isSilentInstall,doNotUnInstall,uninstallApp);
        // Null when the queue data carries no update-mode map; otherwise the resource's model or
        // an empty one, which also drives the maintenance window below.
        AFWDevicePolicyModel appUpdateModel = getAppUpdateModel(queueData, resourceId);
        Map<Long, String> appTrackMapping=queueData.getAccessibleTrackIds();
        // These maps come from getAuxillaryDetailsFromQueueData and are keyed by collection id;
        // the remove path passes empty Properties, so all three are null there.
        Map<Long, Map<String, Object>> managedConfiguration=(properties.get("managedConfiguration")!=null)?(Map) properties.get("managedConfiguration"):null;
        Map<Long, List<PermissionGrant>> managedPermission=(properties.get("managedPermission")!=null)?(Map) properties.get("managedPermission"):null;
        Map<Long, List<String>> delegatedScope=(properties.get("delegatedScope")!=null)?(Map) properties.get("delegatedScope"):null;
        Boolean blockListApp=queueData.getBlockListed();
        // getOrDefault with null means a resource with no entry sets no connected-apps value.
        Integer connectedApps = (Integer) queueData.getAllowConnectedApps().getOrDefault(resourceId, null);
        List<String> connectedAppsList =(List) queueData.getConnectedApps().getOrDefault(resourceId, null);

        for (Long collectionId : collectionIds) {
            String identifier = collectionIdToIdentifier.get(collectionId);
            Map perCollectionData = new HashMap();
            // Each value is put only when its source exists; a per-collection lookup that finds
            // nothing still puts null, which the setters then skip.
            if (appInstallType != null) {
                perCollectionData.put(INSTALL_TYPE, appInstallType);
            }
            if (appUpdateModel != null) {
                perCollectionData.put(AUTO_UPDATE_MODE, appUpdateModel.getAutoAppUpdateMode(collectionId));
            }
            if(appTrackMapping != null && !appTrackMapping.isEmpty()){
                perCollectionData.put(APP_TRACK_MAPPING,appTrackMapping.get(collectionId));
            }
            if(managedConfiguration != null && !managedConfiguration.isEmpty()){
                perCollectionData.put(MANAGED_CONFIGURATION,managedConfiguration.get(collectionId));
            }
            if(managedPermission != null && !managedPermission.isEmpty()){
                perCollectionData.put(MANAGED_PERMISSION,managedPermission.get(collectionId));
            }
            if(delegatedScope != null && !delegatedScope.isEmpty()){
                perCollectionData.put(DELEGATED_SCOPE,delegatedScope.get(collectionId));
            }
            if(blockListApp != null){
                perCollectionData.put(APP_DISABLE,blockListApp);
            }
            if(connectedApps != null){
                perCollectionData.put(CONNECTED_APPS,connectedApps);
                perCollectionData.put(CONNECTED_APPS_LIST,connectedAppsList);
            }
            // One ApplicationPolicy per collection id; two collection ids that map to the same
            // identifier both add an entry.
            ApplicationPolicy applicationPolicy=createOrUpdateApplicationPolicy(identifier,perCollectionData,appsAlreadyInApplicationList);
            resultApplicationPolicy.add(applicationPolicy);
        }
        policy.setApplications(resultApplicationPolicy);
        // Runs after the applications are set, and for each policy, since the update model is per
        // resource.
        updateMaintenanceWindow(policy, appUpdateModel);
    }

    /**
     * Keeps the entries whose package name is not in this request, for example existing [a, b, c]
     * with request [b] gives [a, c].
     */
    private List<ApplicationPolicy> getExclusiveApplicationPolicy(List<ApplicationPolicy> applicationPolicyList, List<String> identifiers) {
        List<ApplicationPolicy> resultApplicationPolicyList=new ArrayList<>();
        for (ApplicationPolicy applicationPolicy : applicationPolicyList) {
            String existingBundleId=applicationPolicy.getPackageName();
            if (!identifiers.contains(existingBundleId)) {
                resultApplicationPolicyList.add(applicationPolicy);
            }
        }
        return resultApplicationPolicyList;
    }

    /**
     * Indexes the existing entries for requested packages by package name so they can be updated
     * rather than duplicated; a null or empty list gives an empty map.
     */
    private Map<String, ApplicationPolicy> getAppsAlreadyAdded(List<String> identifiers, List<ApplicationPolicy> applicationPolicyList) {
        Map<String, ApplicationPolicy> appsAlreadyAdded=new HashMap<>();
        if (applicationPolicyList != null && !applicationPolicyList.isEmpty()) {
            for (ApplicationPolicy applicationPolicy : applicationPolicyList) {
                String existingBundleId=applicationPolicy.getPackageName();
                if (identifiers.contains(existingBundleId)) {
                    appsAlreadyAdded.put(existingBundleId,applicationPolicy);
                }
            }
        }
        return appsAlreadyAdded;
    }

    /**
     * Defaults to all collection ids in the request and switches to the resource's own list when
     * resToCollnIds has it; for example ids [11, 12] with resToCollnIds {7: [12]} gives [12] for
     * resource 7 and [11, 12] for resource 8.
     */
    private List<Long> getCollectionIds(AppQueueData queueData, Long resId) {
        List<Long> collectionIds = new ArrayList<>(queueData.getCollectionIds());
        if (queueData.getResToCollnIds() != null && queueData.getResToCollnIds().containsKey(resId)) {
            collectionIds = queueData.getResToCollnIds().get(resId);
        }
        return collectionIds;
    }

    private ApplicationPolicy createOrUpdateApplicationPolicy(String identifier, Map collectionData, Map<String, ApplicationPolicy> appsAlreadyInApplicationList) {
        ApplicationPolicy applicationPolicy = new ApplicationPolicy();
        // Reusing the existing object keeps fields such as track ids or permissions that this
        // request does not supply.
        if (appsAlreadyInApplicationList.containsKey(identifier)) {
            applicationPolicy = appsAlreadyInApplicationList.get(identifier);
        }
        applicationPolicy.setPackageName(identifier);
        setInstallType(collectionData, applicationPolicy);
        setAutoUpdateMode(collectionData, applicationPolicy);
        setAppTrackMapping(collectionData, applicationPolicy);
        setManagedConfiguration(collectionData, applicationPolicy);
        setManagedPermission(collectionData, applicationPolicy);
        setDelegatedScope(collectionData, applicationPolicy);
        setAppDisable(collectionData, applicationPolicy);
        setConnectedApps(collectionData, applicationPolicy);
        return applicationPolicy;
    }

    /**
     * Both flags must be present to get a type: silent and doNotUninstall gives FORCE_INSTALLED,
     * silent alone gives PREINSTALLED, and not silent gives AVAILABLE. A true uninstall flag
     * overrides all of these with BLOCKED, even when the other flags are null; otherwise missing
     * flags give null and the entry keeps its earlier install type.
     */
    private String getInstallType(Boolean silentInstall, Boolean doNotUninstall, Boolean uninstallApp) {
        String installType = null;
        if (silentInstall != null && doNotUninstall != null) {
            installType = "AVAILABLE";
            if (silentInstall && doNotUninstall) {
                installType = "FORCE_INSTALLED";
            } else if (silentInstall) {
                installType = "PREINSTALLED";
            }
        }
        if(uninstallApp != null && uninstallApp){
            installType="BLOCKED";
        }
        return installType;
    }

    private void setInstallType(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(INSTALL_TYPE) && collectionData.get(INSTALL_TYPE) != null) {
            applicationPolicy.setInstallType((String) collectionData.get(INSTALL_TYPE));
        }
    }

    /**
     * Does not fall back for a missing map: a null update-mode map yields null, while a map
     * without this resource yields a fresh empty model.
     */
    private AFWDevicePolicyModel getAppUpdateModel(AppQueueData appQueueData, Long resId) {
        AFWDevicePolicyModel afwDevicePolicyModel = null;
        if (appQueueData.getAppUpdateMode() != null) {
            afwDevicePolicyModel = appQueueData.getAppUpdateMode().getOrDefault(resId, new AFWDevicePolicyModel());
        }
        return afwDevicePolicyModel;
    }

    /**
     * The value must be an Integer; 5 maps to AUTO_UPDATE_HIGH_PRIORITY, 6 to
     * AUTO_UPDATE_POSTPONED and any other number to AUTO_UPDATE_DEFAULT.
     */
    private void setAutoUpdateMode(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(AUTO_UPDATE_MODE) && collectionData.get(AUTO_UPDATE_MODE) != null) {
            Integer autoUpdate = (Integer) collectionData.get(AUTO_UPDATE_MODE);
            switch (autoUpdate) {
                case 5:
                    applicationPolicy.setAutoUpdateMode("AUTO_UPDATE_HIGH_PRIORITY");
                    break;
                case 6:
                    applicationPolicy.setAutoUpdateMode("AUTO_UPDATE_POSTPONED");
                    break;
                default:
                    applicationPolicy.setAutoUpdateMode("AUTO_UPDATE_DEFAULT");
            }
        }
    }

    /**
     * With no update model the policy's systemUpdate is left untouched; with a model, both window
     * times must be present to set a WINDOWED update, otherwise systemUpdate is cleared to null.
     */
    private void updateMaintenanceWindow(Policy policy, AFWDevicePolicyModel appUpdateModel) {
        try {
            SystemUpdate systemUpdate = policy.getSystemUpdate();
            if (systemUpdate == null) {
                systemUpdate = new SystemUpdate();
            }

            if (appUpdateModel != null) {
                Long startTime = appUpdateModel.getWindowStartTime();
                Long endTime = appUpdateModel.getWindowEndTime();
                if (startTime != null && endTime != null) {
                    String windowStartTime = String.valueOf(startTime);
                    String windowEndTime = String.valueOf(endTime);

                    // Start and end times go through the same slot conversion before being turned
                    // into minute counts for the SystemUpdate window.
                    windowStartTime = AppUpdatePolicySchedulerHandler.getSlotTimeFromWindowStartTime(windowStartTime);
                    windowEndTime = AppUpdatePolicySchedulerHandler.getSlotTimeFromWindowStartTime(windowEndTime);

                    Long startTimeAfterMidnight = AppUpdatePolicySchedulerHandler.convertTimeToMinutes(windowStartTime);
                    Long endTimeAfterMidNight = AppUpdatePolicySchedulerHandler.convertTimeToMinutes(windowEndTime);

                    // Because systemUpdate is in the update mask, this window is sent for the
                    // whole policy, not per app.
                    systemUpdate.setType("WINDOWED");
                    systemUpdate.setStartMinutes(startTimeAfterMidnight.intValue());
                    systemUpdate.setEndMinutes(endTimeAfterMidNight.intValue());
                } else {
                    // Setting null here clears any existing system update setting when the policy
                    // is pushed.
                    systemUpdate = null;
                }
                policy.setSystemUpdate(systemUpdate);
            }
        } catch (Exception ex) {
            // A failure here is logged and swallowed, so the application list already set on the
            // policy is still sent.
            logger.log(Level.SEVERE, "Exception occurred in updateMaintenanceWindow {0}", ex);
        }
    }

    private void setAppTrackMapping(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(APP_TRACK_MAPPING) && collectionData.get(APP_TRACK_MAPPING) != null) {
            String trackId = (String) collectionData.get(APP_TRACK_MAPPING);
            // The single track id per collection is wrapped into a one-element list, since the API
            // field holds a list.
            List<String> trackIds = (trackId != null) ? Arrays.asList(trackId) : null;
            if (trackIds != null && !trackIds.isEmpty()) {
                applicationPolicy.setAccessibleTrackIds(trackIds);
            }
        }
    }

    /**
     * The map is the already converted configuration object produced by
     * AppConfigurationRequestHandler, set as is.
     */
    private void setManagedConfiguration(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(MANAGED_CONFIGURATION) && collectionData.get(MANAGED_CONFIGURATION) != null) {
            Map<String, Object> managedConfiguration = (Map) collectionData.get(MANAGED_CONFIGURATION);
            applicationPolicy.setManagedConfiguration(managedConfiguration);
        }
    }

    private void setManagedPermission(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(MANAGED_PERMISSION) && collectionData.get(MANAGED_PERMISSION) != null) {
            List<PermissionGrant> permissionGrantList = (List) collectionData.get(MANAGED_PERMISSION);
            applicationPolicy.setPermissionGrants(permissionGrantList);
        }
    }

    private void setDelegatedScope(Map collectionData, ApplicationPolicy applicationPolicy) {
        if (collectionData.containsKey(DELEGATED_SCOPE) && collectionData.get(DELEGATED_SCOPE) != null) {
            List<String> delegatedScope = (List) collectionData.get(DELEGATED_SCOPE);
            applicationPolicy.setDelegatedScopes(delegatedScope);
        }
    }

    private void setAppDisable(Map collectionData, ApplicationPolicy applicationPolicy) {
        if(collectionData.containsKey(APP_DISABLE) && collectionData.get(APP_DISABLE) != null){
            applicationPolicy.setDisabled((Boolean)collectionData.get(APP_DISABLE));
        }
    }

    /**
     * Mode 1 allows connected work and personal apps for every app; mode 2 allows it only when
     * this package is in the connected-apps list; any other mode leaves the field unchanged.
     */
    private void setConnectedApps(Map collectionData, ApplicationPolicy applicationPolicy) {
        if(collectionData.containsKey(CONNECTED_APPS) && collectionData.get(CONNECTED_APPS) != null){
            Integer allowConnectedApps= (Integer) collectionData.get(CONNECTED_APPS);
            if(allowConnectedApps.equals(1)){
                applicationPolicy.setConnectedWorkAndPersonalApp("CONNECTED_WORK_AND_PERSONAL_APP_ALLOWED");
            }
            else if(allowConnectedApps.equals(2) && ((List) collectionData.get(CONNECTED_APPS_LIST)).contains(applicationPolicy.getPackageName()))
            {
                applicationPolicy.setConnectedWorkAndPersonalApp("CONNECTED_WORK_AND_PERSONAL_APP_ALLOWED");
            }
        }
    }

    /**
     * Only non-empty source maps are converted and stored, so addApplications finds no key, and
     * sets nothing, for a missing setting.
     */
    private void getAuxillaryDetailsFromQueueData(AppQueueData queueData,Properties properties){
        Map<Long,String> managedConfig=queueData.getManagedConfiguration();
        if(managedConfig!=null && !managedConfig.isEmpty()){
            Map<Long, Map<String, Object>> managedConfigurationObj=new AppConfigurationRequestHandler().getManagedConfigurationObjForApps(managedConfig, queueData.getIdentifierMap());
            properties.put("managedConfiguration",managedConfigurationObj);
        }

        Map<Long,Map<String,Integer>> managedPermission=queueData.getManagedPermission();
        if(managedPermission!=null && !managedPermission.isEmpty()){
            Map<Long,List<PermissionGrant>> managedPermissionObj=new AppPermissionRequestHandler().constructPermissionGrantForApps(managedPermission);
            properties.put("managedPermission",managedPermissionObj);
        }

        Map<Long,Map<String, Integer>> delegatedScope=queueData.getDelegatedPermission();
        if(delegatedScope!=null && !delegatedScope.isEmpty()){
            Map<Long,List<String>> delegatedScopeObj=new AppPermissionRequestHandler().constructDelegatedScopeForApps(delegatedScope);
            properties.put("delegatedScope",delegatedScopeObj);
        }
    }

    /**
     * Removal pushes the policies twice: first with the requested apps marked BLOCKED, then with
     * their entries removed from the application list.
     */
    private void removeApplication(AppQueueData queueData) {
        try {
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                // tempData is the same object as queueData, so the uninstall flag set here stays
                // on queueData for the later calls.
                AppQueueData tempData=queueData;
                tempData.setUnInstallApp(true);
                // Empty Properties means no managed configuration, permissions or scopes are added
                // during the blocking pass.
                constructApplicationPolicyForGivenPolicyIds(policyIdToPolicyMap, policyNameToResourceId, tempData,new Properties());
                PolicyHandler policyHandler = new PolicyHandler();
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, getUpdateMask(), queueData.getCustomerID());
                // Works on the same policy objects already pushed above, dropping every requested
                // package from each.
                removeApplicationForGivenPolicyIds(policyIdToPolicyMap, queueData);
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, getUpdateMask(), queueData.getCustomerID());
            }
            Map additionalData = new HashMap();
            additionalData.put("appDetails", queueData.getAppDetails());
            postDataToCommandProcessor(queueData, additionalData);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in installApplication in AppMgmtRequestHandler - {0}", ex);
        }
    }

    /**
     * Edits each Policy in place and returns the same map; unlike the install path it does not use
     * resource ids.
     */
    public Map<String, Policy> removeApplicationForGivenPolicyIds(Map<String, Policy> policyIdToPolicyMap, AppQueueData queueData) {

        Iterator<String> policyIds = policyIdToPolicyMap.keySet().iterator();

        while (policyIds.hasNext()) {
            String policyId = policyIds.next();
            Policy policy = policyIdToPolicyMap.get(policyId);
            removeAppFromApplicationPolicies(policy,queueData);
        }

        return policyIdToPolicyMap;
    }

    /**
     * Keeps only entries whose package is not in this request, so all collections' apps are
     * removed regardless of resource.
     */
    private void removeAppFromApplicationPolicies(Policy policy, AppQueueData queueData) {
        List<ApplicationPolicy> availableApplicationPolicyList=policy.getApplications();
        List<ApplicationPolicy> resultApplicationPolicy=new ArrayList<>();
        List<String> identifiers = new ArrayList<>(queueData.getIdentifierMap().values());

        if(availableApplicationPolicyList != null && !availableApplicationPolicyList.isEmpty()){
            resultApplicationPolicy.addAll(getExclusiveApplicationPolicy(availableApplicationPolicyList,identifiers));
        }
        policy.setApplications(resultApplicationPolicy);
    }

    /**
     * Each Policy is changed in place; properties holds Boolean flags under the constant keys
     * saying which fields to reset.
     */
    public Map<String, Policy> resetApplicationPolicyForGivenPolicyIds(Map<String, Policy> policyIdToPolicyMap, AppQueueData queueData,Properties properties) {

        Iterator<String> policyIds = policyIdToPolicyMap.keySet().iterator();

        while (policyIds.hasNext()) {
            String policyId = policyIds.next();
            Policy policy = policyIdToPolicyMap.get(policyId);
            resetFieldsInApplicationPolicy(policy,queueData,properties);
        }

        return policyIdToPolicyMap;
    }

    /**
     * Only requested apps that already have an entry are kept and reset; requested apps without an
     * entry are not added. Collection ids come from the request as a whole, not from
     * resToCollnIds.
     */
    private void resetFieldsInApplicationPolicy(Policy policy, AppQueueData queueData, Properties properties) {
        List<ApplicationPolicy> availableApplicationPolicyList=policy.getApplications();
        List<ApplicationPolicy> resultApplicationPolicy=new ArrayList<>();
        List<String> identifiers = new ArrayList<>(queueData.getIdentifierMap().values());

        if(availableApplicationPolicyList != null && !availableApplicationPolicyList.isEmpty()){
            resultApplicationPolicy.addAll(getExclusiveApplicationPolicy(availableApplicationPolicyList,identifiers));
        }

        Map<String, ApplicationPolicy> appsAlreadyInApplicationList=getAppsAlreadyAdded(identifiers,availableApplicationPolicyList);

        List<Long> collectionIds=new ArrayList<>(queueData.getCollectionIds());
        Map<Long, String> collectionIdToIdentifier=queueData.getIdentifierMap();
        for (Long collectionId : collectionIds) {
            String identifier = collectionIdToIdentifier.get(collectionId);
            if (appsAlreadyInApplicationList.containsKey(identifier)) {
                ApplicationPolicy applicationPolicy = appsAlreadyInApplicationList.get(identifier);
                resetInstallType(properties, applicationPolicy);
                resetAutoUpdateMode(properties, applicationPolicy);
                resetManagedConfiguration(properties, applicationPolicy);
                resetManagedPermission(properties, applicationPolicy);
                resetDelegatedScope(properties, applicationPolicy);
                resultApplicationPolicy.add(applicationPolicy);
            }
        }
        policy.setApplications(resultApplicationPolicy);
    }

    /**
     * The stored value must be a Boolean; a false value leaves the install type as it was, and
     * true sets INSTALL_TYPE_UNSPECIFIED.
     */
    private void resetInstallType(Properties props, ApplicationPolicy applicationPolicy) {
        if (props.containsKey(INSTALL_TYPE)) {
            if ((boolean) props.getOrDefault(INSTALL_TYPE, false)) {
                applicationPolicy.setInstallType("INSTALL_TYPE_UNSPECIFIED");
            }
        }
    }

    /**
     * True sets AUTO_UPDATE_MODE_UNSPECIFIED; false or a missing key keeps the current mode.
     */
    private void resetAutoUpdateMode(Properties props, ApplicationPolicy applicationPolicy) {
        if (props.containsKey(AUTO_UPDATE_MODE)) {
            if ((boolean) props.getOrDefault(AUTO_UPDATE_MODE, false)) {
                applicationPolicy.setAutoUpdateMode("AUTO_UPDATE_MODE_UNSPECIFIED");
            }
        }
    }

    /**
     * True clears the managed configuration by setting it to null; false or a missing key keeps
     * it.
     */
    private void resetManagedConfiguration(Properties props, ApplicationPolicy applicationPolicy) {
        if (props.containsKey(MANAGED_CONFIGURATION)) {
            if ((boolean) props.getOrDefault(MANAGED_CONFIGURATION, false)) {
                applicationPolicy.setManagedConfiguration(null);
            }
        }
    }

    /**
     * True clears the permission grants; false or a missing key keeps them.
     */
    private void resetManagedPermission(Properties props, ApplicationPolicy applicationPolicy) {
        if (props.containsKey(MANAGED_PERMISSION)) {
            if ((boolean) props.getOrDefault(MANAGED_PERMISSION, false)) {
                applicationPolicy.setPermissionGrants(null);
            }
        }
    }

    /**
     * True clears the delegated scopes; false or a missing key keeps them.
     */
    private void resetDelegatedScope(Properties props, ApplicationPolicy applicationPolicy) {
        if (props.containsKey(DELEGATED_SCOPE)) {
            if ((boolean) props.getOrDefault(DELEGATED_SCOPE, false)) {
                applicationPolicy.setDelegatedScopes(null);
            }
        }
    }

    //Get updateMask for the fields to be applied in the policy
    public Set<String> getUpdateMask() {
        // Names the two Policy fields these paths may change: addApplications rewrites
        // applications and updateMaintenanceWindow may set or clear systemUpdate.
        Set<String> updateMask=new HashSet<>();
        updateMask.add("applications");
        updateMask.add("systemUpdate");
        return updateMask;
    }

    //Re construct Queue data for App Update Mode
    private void reConstructQueueData(AppQueueData queueData) {
        // getAppUpdateModel returns null when the queue data has no update-mode map, so this path
        // needs that map to be present.
        List<Long> resIds = queueData.getResourceIds();
        Map<Long, List<Long>> resToCollnIds = new HashMap<>();
        for(Long resId: resIds) {
            AFWDevicePolicyModel appUpdateModel = getAppUpdateModel(queueData, resId);
            List<Long> tempCollnIds = new ArrayList<>();
            if(appUpdateModel.getAppToAppUpdateMode() != null) {
                // The collection ids are the keys of the resource's per-app update mode map; a
                // resource whose model has no such map gets an empty list, so getCollectionIds
                // gives it no apps.
                tempCollnIds.addAll(appUpdateModel.getAppToAppUpdateMode().keySet());
            }
            resToCollnIds.put(resId,tempCollnIds);
        }
        // Replaces any earlier resToCollnIds, so getCollectionIds then uses these lists for every
        // resource in resourceIds.
        queueData.setResToCollnIds(resToCollnIds);
    }
}
