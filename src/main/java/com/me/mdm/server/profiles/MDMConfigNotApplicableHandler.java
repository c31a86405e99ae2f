/*
 * Finds the devices on which some configuration of a collection cannot apply. A static table maps
 * each CONFIG_ID to listener class names. Each call runs, for every configuration id, each of its
 * listeners, created by reflection, on a fresh copy of the device list. Whatever a listener finds,
 * it marks, and the findings are merged without duplicates. An instance only holds the profile and
 * collection ids, and a new one is made per request.
 */
package com.me.mdm.server.profiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the devices on which a configuration of a collection being applied cannot apply: the
 * listeners (MDMConfigNotApplicableListener) registered for each configuration type (CONFIG_ID)
 * of the collection tell them and mark them not applicable. The passcode policy (172) has the
 * passcode listeners.
 */
public class MDMConfigNotApplicableHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Filled once in the static block and only read afterwards; a CONFIG_ID without an entry has
     * no listeners.
     */
    private static final Map<Integer, List<String>> CONFIG_LISTENERS = new HashMap<>();

    static {
        CONFIG_LISTENERS.put(172, Arrays.asList(
                "com.me.mdm.server.profiles.ios.configNotApplicableHandler.IOSPasscodePolicyNotApplicableHandler",
                "com.me.mdm.server.profiles.ios.configNotApplicableHandler.IOSClearPasscodeDisableNAHandler"));
    }

    private final Long profileId;

    private final Long collectionId;

    /**
     * Private, so instances come only from getInstance, which shares none between calls.
     */
    private MDMConfigNotApplicableHandler(Long profileId, Long collectionId) {
        this.profileId = profileId;
        this.collectionId = collectionId;
    }

    public static MDMConfigNotApplicableHandler getInstance(Long profileId, Long collectionId) {
        return new MDMConfigNotApplicableHandler(profileId, collectionId);
    }

    /**
     * The devices, among resourceList, on which one of the configurations (configIds) cannot
     * apply; each listener marks those it finds.
     */
    public List<Long> invokeConfigNotApplicationListeners(List configIds, List resourceList, Long customerId) {
        // Keeps each device once, in first-found order: listeners answering [3, 7] and [7, 9] give
        // [3, 7, 9].
        Set<Long> notApplicable = new LinkedHashSet<>();
        for (Object configId : configIds) {
            // Integer and Long ids both work through Number; this cast sits outside the try, so an
            // element that is not a Number throws out of the method.
            for (String listenerClass : CONFIG_LISTENERS.getOrDefault(((Number) configId).intValue(), Collections.emptyList())) {
                // A listener that fails is logged and skipped; later listeners still run, and any
                // devices it found are not added.
                try {
                    MDMConfigNotApplicableListener listener = (MDMConfigNotApplicableListener) Class.forName(listenerClass).getDeclaredConstructor().newInstance();
                    MDMConfigNotApplicable configNotApplicable = new MDMConfigNotApplicable();
                    // A copy, so that no listener can change the caller's list or the next
                    // listener's input.
                    configNotApplicable.resourceList = new ArrayList<Long>(resourceList);
                    configNotApplicable.collectionId = collectionId;
                    configNotApplicable.customerId = customerId;
                    List<Long> devices = listener.getNotApplicableDeviceList(configNotApplicable);
                    // Marking happens only when the listener found devices.
                    if (devices != null && !devices.isEmpty()) {
                        listener.setNotApplicableStatus(devices, collectionId);
                        notApplicable.addAll(devices);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in the not applicable listener " + listenerClass + " of collection " + collectionId, ex);
                }
            }
        }
        // profileId is used only here, in the log.
        LOGGER.log(Level.INFO, "Profile {0} collection {1}: configurations not applicable on {2}", new Object[]{profileId, collectionId, notApplicable});
        return new ArrayList<>(notApplicable);
    }
}
