/*
 * Turns each DeviceProfileProperties entry into one association request for
 * ProfileAssociateHandler, one call per entry, so every collection is sent to its own device in
 * its own call. The list is walked in its own order, and every entry uses the command name fixed
 * at construction. Each entry may name the user the profile was associated for; when that id or
 * name is null, the request simply leaves that user key out.
 */
package com.me.mdm.server.config.task;

import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Distributes profiles' collections again to devices, each on behalf of the user it is
 * associated for, with the given command (InstallProfile when none).
 */
public class ProfileRedistributionHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMProfileDistributionLog");

    /**
     * A collection of a profile to go again to a device, for the user it is associated for.
     */
    public static class DeviceProfileProperties {

        private final Long profileId;
        private final Long collectionId;
        private final Long resourceId;
        private final Long associatedUserId;
        private final String associatedUserName;
        private final Long customerId;

        public DeviceProfileProperties(Long profileId, Long collectionId, Long resourceId, Long associatedUserId, String associatedUserName, Long customerId) {
            this.profileId = profileId;
            this.collectionId = collectionId;
            this.resourceId = resourceId;
            this.associatedUserId = associatedUserId;
            this.associatedUserName = associatedUserName;
            this.customerId = customerId;
        }
    }

    private final List<DeviceProfileProperties> deviceProfileProperties;

    private final String commandName;

    /**
     * A null command falls back to InstallProfile, so new ProfileRedistributionHandler(list, null)
     * installs.
     */
    public ProfileRedistributionHandler(List<DeviceProfileProperties> deviceProfileProperties, String commandName) {
        this.deviceProfileProperties = deviceProfileProperties;
        this.commandName = commandName == null ? "InstallProfile" : commandName;
    }

    /**
     * Associates each collection again to its device (ProfileAssociateHandler), by its user.
     */
    public void execute() {
        for (DeviceProfileProperties properties : deviceProfileProperties) {
            // A fresh single-entry map and list are built per entry, so each association call gets
            // exactly one profile-to-collection pair and one device, e.g. profile 11 with
            // collection 42 for device 7.
            HashMap<Long, Long> profileCollectionMap = new HashMap<>();
            profileCollectionMap.put(properties.profileId, properties.collectionId);
            List<Long> resourceList = new ArrayList<>();
            resourceList.add(properties.resourceId);
            Properties association = new Properties();
            association.put("isAppConfig", false);
            association.put("profileCollectionMap", profileCollectionMap);
            association.put("resourceList", resourceList);
            association.put("commandName", commandName);
            association.put("customerId", properties.customerId);
            // The user keys are put only when known, because Properties is a Hashtable and rejects
            // null values, so a null id or name must not reach put.
            if (properties.associatedUserId != null) {
                association.put("loggedOnUser", properties.associatedUserId);
            }
            if (properties.associatedUserName != null) {
                association.put("loggedOnUserName", properties.associatedUserName);
            }
            LOGGER.log(Level.INFO, "Redistributing collection {0} of profile {1} to device {2} for user {3}",
                    new Object[]{properties.collectionId, properties.profileId, properties.resourceId, properties.associatedUserName});
            ProfileAssociateHandler.associateCollectionForResource(association);
        }
    }
}
