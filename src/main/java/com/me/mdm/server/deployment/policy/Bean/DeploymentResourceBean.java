package com.me.mdm.server.deployment.policy.Bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The resources and app collections that are deployed with one pair of deployment policy settings (force
 * install, do not uninstall), and which resources each collection goes to.
 */
public class DeploymentResourceBean {

    private final Boolean forceInstall;
    private final Boolean doNotUninstall;
    private final List<Long> resources = new ArrayList<>();
    private final List<Long> appCollections = new ArrayList<>();
    private final HashMap<Long, List> collectionToResourceMap = new HashMap<>();

    public DeploymentResourceBean(Boolean forceInstall, Boolean doNotUninstall) {
        this.forceInstall = forceInstall;
        this.doNotUninstall = doNotUninstall;
    }

    /** Adds the resource for the collection; each resource and collection is listed once. */
    public void addOrUpdateResourceList(Long resourceId, Long collectionId) {
        if (!resources.contains(resourceId)) {
            resources.add(resourceId);
        }
        if (!appCollections.contains(collectionId)) {
            appCollections.add(collectionId);
        }
        List collectionResources = collectionToResourceMap.computeIfAbsent(collectionId, id -> new ArrayList<Long>());
        if (!collectionResources.contains(resourceId)) {
            collectionResources.add(resourceId);
        }
    }

    public List getResources() {
        return resources;
    }

    public List getAppCollections() {
        return appCollections;
    }

    public Boolean getForceInstall() {
        return forceInstall;
    }

    public Boolean getDoNotUninstall() {
        return doNotUninstall;
    }

    public HashMap<Long, List> getCollectionToResourceMap() {
        return collectionToResourceMap;
    }
}
