/*
 * Turns one app-install request into the task data this class collects. A plain install is queued
 * unchanged. An app upgrade is regrouped per resource and app collection: the deployment policy's
 * force-install flag, its do-not-uninstall flag and whether the device already has the app
 * together pick a deployment key. Resources that share a key are gathered into one
 * DeploymentResourceBean, and each bean becomes its own task data copied from the request. The two
 * protected fields hold this shared state, so partitioning must fill deploymentResourceBeanMap
 * before population reads it into collectionCommandTaskDataList.
 */
package com.adventnet.sym.server.mdm.config.task;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.acp.MDMAppCatalogHandler;
import com.me.mdm.server.deployment.policy.AppDeploymentPolicyHandler;
import com.me.mdm.server.deployment.policy.Bean.DeploymentResourceBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public abstract class BaseCollectionCommandTask implements CollectionCommandTask {

    /**
     * Result of installApp: the request itself for a plain install, or one entry per deployment
     * key for an upgrade.
     */
    protected List<CollectionCommandTaskData> collectionCommandTaskDataList = new ArrayList<>();

    /**
     * Keyed by the integer constructDeploymentKey builds from the silent-upgrade and
     * do-not-uninstall flags, so one bean collects every resource with the same flag pair across
     * all batches and collections.
     */
    protected Map<Integer, DeploymentResourceBean> deploymentResourceBeanMap = new HashMap<>();

    /**
     * This method looks if for each collection there is any policy deployed with Silent Installation set to true
     * If so devices which already has the app requires Silent installation
     */
    @Override
    public void installApp(CollectionCommandTaskData installData) throws Exception {
        Properties properties = installData.getTaskProperties();
        // A missing isAppUpgrade property counts as false; the cast expects the stored value to be
        // a Boolean.
        Boolean isAppUpgrade = (Boolean) properties.getOrDefault("isAppUpgrade", false);
        if (isAppUpgrade) {
            // On the upgrade path the request is not added itself; only the per-key copies built
            // from deploymentResourceBeanMap are queued.
            partitionResourcesByInstallType(installData);
            populateCollectionCommandTaskData(installData);
        } else {
            collectionCommandTaskDataList.add(installData);
        }
    }

    private void partitionResourcesByInstallType(CollectionCommandTaskData installData) {
        try {
            Map profileToCollectionMap = installData.getProfileCollectionMap();
            //map<Collection,Map<DeploymentBooleanDetails,List<Resources>>>
            ArrayList collectionIds = new ArrayList(profileToCollectionMap.keySet());
            List<Long> appCollection = installData.getCollectionList();
            // The resource list is split into sublists, with 500 passed as the size, and each
            // sublist is queried separately below.
            List<List> subResourceList = MDMUtil.getInstance().splitListIntoSubLists(installData.getResourceList(), 500);

            for (List<Long> resourceList : subResourceList) {
                // Per batch: app collection, then deployment-policy key, then the resources that
                // policy applies to.
                HashMap<Long, HashMap<Integer, List<Long>>> collectionMap = new AppDeploymentPolicyHandler().getAssociatedAppDeploymentDetails(appCollection, resourceList);
                HashMap<Long, HashSet<Long>> collectionToInstalledResource = new HashMap();
                // The installed-app lookup is only needed for a silent install. Otherwise the map
                // stays empty, and checkSilentUpgradeApplicable returns false before looking at
                // the installed set.
                if(installData.isAppSilentInstall()) {
                    collectionToInstalledResource = new MDMAppCatalogHandler().fetchInstalledAppDevices(resourceList, appCollection);
                }

                for (Long key : appCollection) {
                    // The catch below logs any exception while partitioning and rethrows it,
                    // so the install fails instead of creating tasks for only the batches
                    // already processed.
                    HashMap<Integer, List<Long>> detailsMap = collectionMap.get(key);
                    for (Integer key1 : detailsMap.keySet()) {
                        List<Long> resourceListForCollection = detailsMap.get(key1);
                        // retainAll narrows the policy's list in place, keeping only resources
                        // this install targets for the collection.
                        resourceListForCollection.retainAll((Collection) installData.getCollectionToApplicableResource().get(key));
                        Boolean deploymentForceInstall = AppDeploymentPolicyHandler.isForceInstall(key1);
                        Boolean deploymentDoNotUninstall = AppDeploymentPolicyHandler.isDoNotUninstall(key1);
                        // A collection with no installed devices gets an empty set, so the
                        // contains check simply fails.
                        HashSet<Long> collecionDevices = collectionToInstalledResource.getOrDefault(key, new HashSet<>());
                        for (Long resourceId : resourceListForCollection) {
                            // This result, not the request's flag, becomes the bean's
                            // force-install value and so the task's silent-install setting.
                            Boolean upgradeApp = checkSilentUpgradeApplicable(deploymentForceInstall, installData.isAppSilentInstall(), resourceId, collecionDevices);
                            addOrUpdateDeploymentResourceBean(upgradeApp, deploymentDoNotUninstall, key, resourceId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while partitionResourcesByInstallType", ex);
            // The checked exception is wrapped in an unchecked one and thrown to the caller.
            throw new RuntimeException(ex);
        }
    }

    private void populateCollectionCommandTaskData(CollectionCommandTaskData installData) {
        // One new task per bean, so for an upgrade there are at most as many tasks as distinct
        // flag pairs.
        for (DeploymentResourceBean deploymentResourceBean : deploymentResourceBeanMap.values()) {
            CollectionCommandTaskData commandTaskData = new CollectionCommandTaskData();
            commandTaskData.setCommandName(installData.getCommandName());
            commandTaskData.setResourceList(deploymentResourceBean.getResources());
            commandTaskData.setCustomerId(installData.getCustomerId());
            commandTaskData.setCollectionList(deploymentResourceBean.getAppCollections());
            commandTaskData.setProfileCollectionMap(installData.getProfileCollectionMap());
            // Each task's silent-install flag comes from the bean's computed force-install value.
            commandTaskData.setAppSilentInstall(deploymentResourceBean.getForceInstall());
            commandTaskData.setLoggedInUserId(installData.getLoggedInUserId());
            commandTaskData.setCollectionToApplicableResource(deploymentResourceBean.getCollectionToResourceMap());
            commandTaskData.setConfigSourceList(installData.getConfigSourceList());
            // The clone lets the per-bean overrides below replace entries without touching the
            // request's properties or other tasks' copies.
            Properties properties = (Properties) installData.getTaskProperties().clone();
            properties.put("resourceList", deploymentResourceBean.getResources());
            properties.put("collectionList", deploymentResourceBean.getAppCollections());
            properties.put("isSilentInstall", deploymentResourceBean.getForceInstall());
            properties.put("doNotUninstall", deploymentResourceBean.getDoNotUninstall());
            properties.put("collectionToApplicableResource", deploymentResourceBean.getCollectionToResourceMap());
            commandTaskData.setTaskProperties(properties);
            collectionCommandTaskDataList.add(commandTaskData);
        }
    }

    private void addOrUpdateDeploymentResourceBean(Boolean forceInstall, Boolean doNotUninstall, Long collectionId, Long resourceId) {
        // Identical flag pairs map to the same key, so the bean is reused and the resource and
        // collection are added to it.
        Integer deploymentKey = AppDeploymentPolicyHandler.constructDeploymentKey(forceInstall, doNotUninstall);
        if (deploymentResourceBeanMap.containsKey(deploymentKey)) {
            DeploymentResourceBean deploymentResourceBean = deploymentResourceBeanMap.get(deploymentKey);
            deploymentResourceBean.addOrUpdateResourceList(resourceId, collectionId);
        } else {
            DeploymentResourceBean deploymentResourceBean = new DeploymentResourceBean(forceInstall, doNotUninstall);
            deploymentResourceBean.addOrUpdateResourceList(resourceId, collectionId);
            deploymentResourceBeanMap.put(deploymentKey, deploymentResourceBean);
        }
    }

    /**
     * if the current install is not silent then Silent Install will be false for all devices
     * if the deployment policy has forceInstall true then Silent Install will be true,
     * otherwise it is true only for devices which already have this app
     *
     * @param deploymentForceInstall - force install setting of the deployment policy
     * @param currentForceInstall    - silent install setting of the current install
     * @param resourceId             - to check if already installed
     * @param installedResourceSet   - installed resource of the collection
     * @return - whether silent-install should be true for this resource
     */
    private Boolean checkSilentUpgradeApplicable(Boolean deploymentForceInstall, Boolean currentForceInstall, Long resourceId, HashSet<Long> installedResourceSet) {

        // Example: with the current install silent and the policy not forcing, resource 7 with
        // installed set {7, 9} gets true, while resource 8 gets false.
        if (!currentForceInstall) {
            return Boolean.FALSE;
        }
        if (deploymentForceInstall && currentForceInstall) {
            return Boolean.TRUE;
        }
        if (installedResourceSet.contains(resourceId)) {
            return true;
        }
        return Boolean.FALSE;
    }

}
