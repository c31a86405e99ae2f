package com.me.mdm.server.profiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the devices on which a whole collection being applied cannot apply: every collection
 * listener (MDMCollectionNotApplicableListener) looks at the collection and tells and marks those
 * it finds. Each listener picks its own collections and devices: shared iPads for the
 * configurations they cannot take, ACME certificates (which get their client identifiers, and
 * never mark a device), custom declarative management profiles.
 */
public class MDMCollectionNotApplicableHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private static final List<String> COLLECTION_LISTENERS = Arrays.asList(
            "com.me.mdm.server.profiles.ios.configNotApplicableHandler.SharedIpadNotApplicableHandler",
            "com.adventnet.sym.server.mdm.certificates.acme.AcmeNotApplicableHandler",
            "com.me.mdm.server.profiles.ios.configNotApplicableHandler.AppleCustomDDMDeclarationAppliedHandler");

    private final Long collectionId;

    public MDMCollectionNotApplicableHandler(Long collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * The devices, among resourceList, on which the collection (with its configurations
     * configIds) cannot apply.
     */
    public List<Long> invokeCollectionNotApplicableListener(List configIds, List resourceList, Long customerId) {
        Set<Long> notApplicable = new LinkedHashSet<>();
        for (String listenerClass : COLLECTION_LISTENERS) {
            try {
                MDMCollectionNotApplicableListener listener = (MDMCollectionNotApplicableListener) Class.forName(listenerClass).getDeclaredConstructor().newInstance();
                List<Long> devices = listener.getNotApplicableDeviceList(new ArrayList(resourceList), collectionId, configIds, customerId);
                if (devices != null && !devices.isEmpty()) {
                    listener.setNotApplicableStatus(devices, collectionId);
                    notApplicable.addAll(devices);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in the not applicable listener " + listenerClass + " of collection " + collectionId, ex);
            }
        }
        LOGGER.log(Level.INFO, "Collection {0} not applicable on {1}", new Object[]{collectionId, notApplicable});
        return new ArrayList<>(notApplicable);
    }
}
