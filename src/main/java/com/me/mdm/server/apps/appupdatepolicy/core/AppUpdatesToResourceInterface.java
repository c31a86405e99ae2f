package com.me.mdm.server.apps.appupdatepolicy.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * The app catalog of one kind of resource (groups, users or devices) as the app update policies
 * change it: which version of an app is approved for a resource, its update status, and whether
 * an update waits for the resource's maintenance window. AppUpdatesToResourceHandler hands out
 * the implementation of a resource type.
 */
public interface AppUpdatesToResourceInterface {

    /**
     * The resources whose catalog holds the apps of the given packages; when release label ids
     * are given, only those whose distributed version belongs to one of the labels. The
     * collection may be changed by the caller.
     */
    Collection<Long> getResourcesWhichHasUpdatesForGivenApp(List<Long> packageIds, Optional<Collection<Long>> releaseLabelIds) throws Exception;

    /**
     * Sets the approved version status of each package's app for the resources listed under it;
     * a null map changes nothing.
     */
    void updateApprovedAppVersionStatus(HashMap<Long, List<Long>> packageToResources, Integer status) throws Exception;

    /**
     * Of the given resources, those for which the collection's app version waits for the
     * maintenance window.
     */
    List<Long> getResourceListForWhichTheAppToBeScheduled(List resourceList, Long profileId, Long collectionID) throws Exception;

    /**
     * Applies the resources' update policies to the distribution of the collection's app version:
     * answers {"scheduledList": resources left for the maintenance window, "notScheduledList":
     * the rest}.
     */
    HashMap handleAppUpdatesForResourceBasedOnPolicy(List resourceList, Long profileID, Long collectionID, Properties props) throws Exception;

    /**
     * Approves the given app version for the resources that hold the app group in the given
     * release labels.
     */
    void associateAppUpdateForResource(List releaseLabelIds, Long appGroupId, Long associateAppId) throws Exception;
}
