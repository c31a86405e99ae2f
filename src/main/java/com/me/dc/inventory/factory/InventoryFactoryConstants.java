/*
 * Holds fully qualified class names of inventory services, split into summary, probe and
 * standalone variants. The values are plain strings, so the compiler does not catch a class that
 * has been renamed or moved.
 */
package com.me.dc.inventory.factory;

/**
 *
 * Used to specify the service name to the factory class
 */
public class InventoryFactoryConstants {
    public final static String SOFTWARE_SUMMARY_SERVICE = "com.me.dc.inventory.api.v1.service.InvSoftwareService";
    public final static String SOFTWARE_PROBE_SERVICE = "com.me.dc.inventory.summaryserver.probe.api.v1.service.InvSoftwareService";
    /**
     * Holds the same class name as SOFTWARE_SUMMARY_SERVICE, so summary and standalone software
     * lookups resolve to one class.
     */
    public final static String SOFTWARE_STANDALONE_SERVICE = "com.me.dc.inventory.api.v1.service.InvSoftwareService";
    public final static String VALIDATION_SUMMARY_SERVICE = "com.me.dc.inventory.summaryserver.summary.api.v1.service.SSInvValidationService";
    public final static String VALIDATION_PROBE_SERVICE = "com.me.dc.inventory.summaryserver.probe.api.v1.service.PSInvValidationService";
    public final static String VALIDATION_STANDALONE_SERVICE = "com.me.dc.inventory.api.v1.service.InvValidationService";
    /**
     * Computer details has only summary and standalone entries, with no probe constant.
     */
    public final static String COMPUTER_DETAILS_SUMMARY_SERVICE = "com.me.dc.inventory.summaryserver.onpremise.summary.api.v1.service.SSInvComputerDetailsService";
    public final static String COMPUTER_DETAILS_STANDALONE_SERVICE = "com.me.dc.inventory.api.v1.service.InvComputerDetailsService";
    /**
     * In these three names the variant comes at the end, whereas the constants above place it
     * before _SERVICE.
     */
    public final static String INVENTORY_SERVICE_STANDALONE = "com.me.dc.inventory.api.v1.service.InventoryService";
    public final static String INVENTORY_SERVICE_SUMMARY = "com.me.dc.inventory.summaryserver.summary.api.v1.service.SSInventoryService";
    public final static String INVENTORY_SERVICE_PROBE = "com.me.dc.inventory.summaryserver.probe.api.v1.service.PSInventoryService";
}
