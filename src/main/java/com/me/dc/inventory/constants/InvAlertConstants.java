/*
 * Lists the numeric ids of inventory alert types: software changes, license states, hardware added
 * or removed, and disk-space and certificate thresholds. It also holds software type labels and
 * the inventory module id. The ids are boxed Long objects, so they fit maps and collections keyed
 * by Long. They must be compared with equals, since == on two Long objects compares references.
 */
package com.me.dc.inventory.constants;

public interface InvAlertConstants {
    /**
     * Labels are matched as exact strings; NON COMMERCIAL contains a space, while UNIDENTIFIED has
     * none.
     */
    public static final String SOFTWARE_TYPE_COMMERCIAL = "COMMERCIAL";
    public static final String SOFTWARE_TYPE_NON_COMMERCIAL = "NON COMMERCIAL";
    public static final String SOFTWARE_TYPE_UN_IDENTIFIED = "UNIDENTIFIED";

    /**
     * Ids 1 to 16 cover general hardware, software and license alerts. Id 13 is unused in this
     * file, and ALLOWED_SOFTWARE_INSTALLED takes 65, after the removed-asset block, rather than a
     * slot in this range.
     */
    public static final Long NEW_HARDWARE_IN_NETWORK = Long.valueOf(1);
    public static final Long HARDWARE_ADDED = Long.valueOf(2);
    public static final Long HARDWARE_REMOVED = Long.valueOf(3);
    public static final Long NEW_SOFTWARE_IN_NETWORK = Long.valueOf(4);
    public static final Long SOFTWARE_INSTALLED = Long.valueOf(5);
    public static final Long ALLOWED_SOFTWARE_UN_INSTALLED = Long.valueOf(6);
    public static final Long ALLOWED_SOFTWARE_INSTALLED=Long.valueOf(65);
    public static final Long PROHIBITED_SW_INSTALLED = Long.valueOf(7);
    public static final Long PROHIBITED_SW_UN_INSTALLED = Long.valueOf(8);
    public static final Long PROHIBITED_SW_IDENTIFIED=Long.valueOf(9);
    public static final Long UNDER_LICENSE = Long.valueOf(10);
    public static final Long OVER_LICENSE = Long.valueOf(11);
    public static final Long LICENSE_EXPIRED = Long.valueOf(12);
    public static final Long COMMERCIAL_SOFTWARE_INSTALLED = Long.valueOf(14);
    public static final Long COMMERCIAL_SOFTWARE_UN_INSTALLED = Long.valueOf(15);
    public static final Long SOFTWARE_UNINSTALLED = Long.valueOf(16);


    // Assets Added

    public static final Long MONITOR_ADDED = Long.valueOf(17);
    public static final Long KEYBOARD_ADDED = Long.valueOf(18);
    public static final Long SOUND_DEVICE_ADDED = Long.valueOf(19);
    public static final Long POINTING_DEVICE_ADDED = Long.valueOf(20);
    public static final Long USB_CONTROLLER_ADDED = Long.valueOf(21);
    public static final Long USB_HUB_ADDED = Long.valueOf(22);
    public static final Long PRINTER_ADDED = Long.valueOf(23);
    public static final Long LOGICAL_PARTITION_ADDED = Long.valueOf(24);
    public static final Long MAPPED_LOG_ADDED = Long.valueOf(25);
    public static final Long PHYSICAL_MEM_ADDED = Long.valueOf(26);
    public static final Long VIDEO_CONTROLLER_ADDED = Long.valueOf(27);
    public static final Long IDE_CONTROLLER_ADDED = Long.valueOf(28);
    public static final Long PCMCIA_CONTROLLER_ADDED = Long.valueOf(29);
    public static final Long NETWORK_ADAPTER_ADDED = Long.valueOf(30);
    public static final Long MODEM_ADDED = Long.valueOf(31);
    public static final Long SERIAL_PORT_ADDED = Long.valueOf(32);
    public static final Long PARALLEL_PORT_ADDED = Long.valueOf(33);
    public static final Long MEMORY_SLOT_ADDED = Long.valueOf(34);
    public static final Long BATTERY_ADDED = Long.valueOf(35);
    public static final Long CDROM_ADDED = Long.valueOf(36);
    public static final Long HARD_DRIVE_ADDED = Long.valueOf(37);
    public static final Long BIOS_ADDED = Long.valueOf(38);
    public static final Long PROCESSOR_ADDED = Long.valueOf(39);
    public static final Long MOTHERBOARD_ADDED = Long.valueOf(40);

    // Assets Removed
    public static final Long MONITOR_REMOVED = Long.valueOf(41);
    public static final Long KEYBOARD_REMOVED = Long.valueOf(42);
    public static final Long SOUND_DEVICE_REMOVED = Long.valueOf(43);
    public static final Long POINTING_DEVICE_REMOVED = Long.valueOf(44);
    public static final Long USB_CONTROLLER_REMOVED = Long.valueOf(45);
    public static final Long USB_HUB_REMOVED = Long.valueOf(46);
    public static final Long PRINTER_REMOVED = Long.valueOf(47);
    public static final Long LOGICAL_PARTITION_REMOVED = Long.valueOf(48);
    public static final Long MAPPED_LOG_REMOVED = Long.valueOf(49);
    public static final Long PHYSICAL_MEM_REMOVED = Long.valueOf(50);
    public static final Long VIDEO_CONTROLLER_REMOVED = Long.valueOf(51);
    public static final Long IDE_CONTROLLER_REMOVED = Long.valueOf(52);
    public static final Long PCMCIA_CONTROLLER_REMOVED = Long.valueOf(53);
    public static final Long NETWORK_ADAPTER_REMOVED = Long.valueOf(54);
    public static final Long MODEM_REMOVED = Long.valueOf(55);
    public static final Long SERIAL_PORT_REMOVED = Long.valueOf(56);
    public static final Long PARALLEL_PORT_REMOVED = Long.valueOf(57);
    public static final Long MEMORY_SLOT_REMOVED = Long.valueOf(58);
    public static final Long BATTERY_REMOVED = Long.valueOf(59);
    public static final Long CDROM_REMOVED = Long.valueOf(60);
    public static final Long HARD_DRIVE_REMOVED = Long.valueOf(61);
    public static final Long BIOS_REMOVED = Long.valueOf(62);
    public static final Long PROCESSOR_REMOVED = Long.valueOf(63);
    public static final Long MOTHERBOARD_REMOVED = Long.valueOf(64);
    
    //Threshold based configs
    public static final Long DISK_SPACE_ALERT = Long.valueOf(66);
    public static final Long PARTITION_DISK_SPACE_ALERT = Long.valueOf(67);
    public static final Long CERTIFICATE_ALERT = Long.valueOf(68);
    
    /**
     * These two take 69 and 70, the highest ids here. A new alert type needs a value not yet used
     * in this file, such as 71 or the free 13.
     */
    public static final Long LICENSE_ALERT = Long.valueOf(69);
    public static final Long LICENSE_ALERT_CRITICAL = Long.valueOf(70);

    // Module id
    public static final Integer INVENTORY_MODULE_ID = new Integer(5);

}
