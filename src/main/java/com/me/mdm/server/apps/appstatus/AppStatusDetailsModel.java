package com.me.mdm.server.apps.appstatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The apps one device reported, as a status handler reads them: the device (RESOURCE_ID and its
 * customer) and, per bundle identifier in the order reported, the app's details (IDENTIFIER,
 * APP_NAME, APP_VERSION, APP_NAME_SHORT_VERSION, EXTERNAL_APP_VERSION_ID and the device's Status).
 */
public class AppStatusDetailsModel {

    private Long resourceId;
    private Long customerId;
    private final List<String> identifiers = new ArrayList<String>();
    private final HashMap<String, HashMap<String, Object>> appDetails = new HashMap<String, HashMap<String, Object>>();

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public List<String> getIdentifiers() {
        return identifiers;
    }

    /** The details the device reported for the app of this bundle identifier, or null. */
    public HashMap<String, Object> getAppDetails(String identifier) {
        return appDetails.get(identifier);
    }

    /** Adds (or replaces) the app of the details' IDENTIFIER. */
    public void addAppDetails(HashMap<String, Object> details) {
        String identifier = (String) details.get("IDENTIFIER");
        if (!appDetails.containsKey(identifier)) {
            identifiers.add(identifier);
        }
        appDetails.put(identifier, details);
    }
}
