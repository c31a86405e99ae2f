package com.me.devicemanagement.framework.addons;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * An add-on's application: what it does when the add-on is switched on or off (status 1 on, 0 off, for all
 * customers and for each customer, with a revert when a later step fails), when computers join or leave it,
 * and when roles change.
 */
public interface AddOnsApplicationHandler {

    /** Called once the add-on's status has been stored; false when its own handling failed. */
    boolean addOnStatusUpdated(int status, JSONObject details);

    /** Prepares the customer (customer_id in the details) for the status change; false stops it. */
    boolean addOnPreHandlingForCustomer(int status, JSONObject details);

    /** Completes the customer's status change; false makes it revert. */
    boolean addOnPostHandlingForCustomer(int status, JSONObject details);

    void addOnPreHandlingRevert(int status, JSONObject details);

    void addOnPostHandlingRevert(int status, JSONObject details);

    /** Called once after the add-on's status was handled for every customer; nothing more by default. */
    default void addOnPostHandlingForSetup(JSONObject details) {
    }

    /** Adds the add-on to the computers (resource_ids) or removes it from them. */
    void addOrModifyAddonsForBulkResources(JSONObject details);

    void addAddonForResource(Long resourceId);

    default void addAddonForResources(List<Long> resourceIds) {
        for (Long resourceId : resourceIds) {
            addAddonForResource(resourceId);
        }
    }

    void removeAddonForResource(Long resourceId);

    default void removeAddonForResources(List<Long> resourceIds, Long customerId) {
        for (Long resourceId : resourceIds) {
            removeAddonForResource(resourceId);
        }
    }

    /** The name of the add-on's application (DMApplication). */
    String getAddonApplicationName();

    /** Called when user roles change, so the add-on's own roles follow. */
    void rolesUpdated();

    /** The user modules the add-on needs beside its own. */
    default List<String> getDependentModules() {
        return Collections.emptyList();
    }

    /** The views whose data the add-on's status changes. */
    Set<Long> getViewIdListToBeHandled();
}
