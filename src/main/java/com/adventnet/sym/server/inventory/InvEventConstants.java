package com.adventnet.sym.server.inventory;

/**
 * Inventory alert event ids, numbered 1000 to 1062 with no gaps, plus the $group.field$ tags that
 * alert message templates carry.
 */
public class InvEventConstants {
    /**
     * These are boxed Long values, so compare them with equals(). Using == on two separate boxings
     * of 1000L is not reliable, because Long caching only covers -128 to 127.
     */
    public static  final Long SOFTWARE_INSTALLATION					= 1000L;             // NO I18N
    public static  final Long COMMERCIAL_SOFTWARE_INSTALLATION		= 1001L;             // NO I18N
    public static  final Long PROHIBITED_SOFTWARE_INSTALLATION		= 1002L;             // NO I18N
    public static  final Long SOFTWARE_UNINSTALLATION				= 1003L;             // NO I18N
    public static  final Long COMMERCIAL_SOFTWARE_UNINSTALLATION	= 1004L;             // NO I18N
    public static  final Long UNDER_LICENSED_SOFTWARE				= 1005L;             // NO I18N
    public static  final Long SOFTWARE_LICENSE_USAGE_ALERT			= 1006L;             // NO I18N
    public static final Long LICENSE_EXPIRED_SOFTWARE_DETECTION_ALERT = 1007L; // NO I18N
    public static final Long CERTIFICATE_TO_BE_EXPIRED = 1008L; // NO I18N
    public static  final Long HARDWARE_ADDED				        = 1009L; // NO I18N
    public static  final Long HARDWARE_REMOVED				        = 1010L; // NO I18N
    public static  final Long INDIVIDUAL_DISK_FREE_SPACE_ALERT	    = 1011L; // NO I18N     
    public static  final Long OVERALL_FREE_SPACE_ALERT      	    = 1012L; // NO I18N
    
    /**
     * Per-device "added" ids, 1013 to 1036. Keep the device order in step with the "removed" block
     * below.
     */
    public static  final Long MONITOR_ADDED                 	    = 1013L; // NO I18N
    public static  final Long KEYBOARD_ADDED					    = 1014L; // NO I18N
    public static  final Long SOUND_DEVICE_ADDED					= 1015L; // NO I18N
    public static  final Long POINTING_DEVICE_ADDED                 = 1016L; // NO I18N
    public static  final Long USB_CONTROLLER_ADDED                  = 1017L; // NO I18N
    public static  final Long USB_HUB_ADDED                         = 1018L; // NO I18N
    public static  final Long PRINTER_ADDED                         = 1019L; // NO I18N
    public static  final Long LOGICAL_PARTITION_ADDED               = 1020L; // NO I18N
    public static  final Long MAPPED_LOGICAL_DISK_ADDED             = 1021L; // NO I18N           
    public static  final Long PHYSICAL_MEMORY_ADDED                 = 1022L; // NO I18N            
    public static  final Long VIDEO_CONTROLLER_ADDED                = 1023L; // NO I18N            
    public static  final Long IDE_CONTROLLER_ADDED                  = 1024L; // NO I18N           
    public static  final Long PCMCIA_CONTROLLER_ADDED               = 1025L; // NO I18N           
    public static  final Long NETWORK_ADAPTER_ADDED                 = 1026L; // NO I18N          
    public static  final Long MODEM_ADDED                           = 1027L; // NO I18N           
    public static  final Long SERIAL_PORT_ADDED                     = 1028L; // NO I18N           
    public static  final Long PARALLEL_PORT_ADDED                   = 1029L; // NO I18N           
    public static  final Long MEMORY_SLOT_ADDED                     = 1030L; // NO I18N            
    public static  final Long BATTERY_ADDED                         = 1031L; // NO I18N           
    public static  final Long CD_ROM_ADDED                          = 1032L; // NO I18N           
    public static  final Long HARD_DRIVE_ADDED                      = 1033L; // NO I18N           
    public static  final Long BIOS_ADDED                            = 1034L; // NO I18N           
    public static  final Long PROCESSOR_ADDED                       = 1035L; // NO I18N           
    public static  final Long MOTHERBOARD_ADDED                     = 1036L; // NO I18N           
    
    /**
     * This block lists the same device types in the same order as the "added" block, so each
     * removed id is its added id plus 24. For example, MONITOR_ADDED 1013 pairs with
     * MONITOR_REMOVED 1037, and MOTHERBOARD_ADDED 1036 pairs with 1060. Inserting a device into
     * only one block breaks this pairing.
     */
    public static  final Long MONITOR_REMOVED                 	    = 1037L; // NO I18N
    public static  final Long KEYBOARD_REMOVED					    = 1038L; // NO I18N
    public static  final Long SOUND_DEVICE_REMOVED					= 1039L; // NO I18N
    public static  final Long POINTING_DEVICE_REMOVED               = 1040L; // NO I18N
    public static  final Long USB_CONTROLLER_REMOVED                = 1041L; // NO I18N
    public static  final Long USB_HUB_REMOVED                       = 1042L; // NO I18N
    public static  final Long PRINTER_REMOVED                       = 1043L; // NO I18N
    public static  final Long LOGICAL_PARTITION_REMOVED             = 1044L; // NO I18N
    public static  final Long MAPPED_LOGICAL_DISK_REMOVED           = 1045L; // NO I18N           
    public static  final Long PHYSICAL_MEMORY_REMOVED               = 1046L; // NO I18N            
    public static  final Long VIDEO_CONTROLLER_REMOVED              = 1047L; // NO I18N            
    public static  final Long IDE_CONTROLLER_REMOVED                = 1048L; // NO I18N           
    public static  final Long PCMCIA_CONTROLLER_REMOVED             = 1049L; // NO I18N           
    public static  final Long NETWORK_ADAPTER_REMOVED               = 1050L; // NO I18N          
    public static  final Long MODEM_REMOVED                         = 1051L; // NO I18N           
    public static  final Long SERIAL_PORT_REMOVED                   = 1052L; // NO I18N           
    public static  final Long PARALLEL_PORT_REMOVED                 = 1053L; // NO I18N           
    public static  final Long MEMORY_SLOT_REMOVED                   = 1054L; // NO I18N            
    public static  final Long BATTERY_REMOVED                       = 1055L; // NO I18N           
    public static  final Long CD_ROM_REMOVED                        = 1056L; // NO I18N           
    public static  final Long HARD_DRIVE_REMOVED                    = 1057L; // NO I18N           
    public static  final Long BIOS_REMOVED                          = 1058L; // NO I18N           
    public static  final Long PROCESSOR_REMOVED                     = 1059L; // NO I18N           
    public static  final Long MOTHERBOARD_REMOVED                   = 1060L; // NO I18N           
    
    /**
     * The license alerts come after the device blocks, so a new device type cannot take 1037 to
     * 1060 without renumbering these.
     */
    public static  final Long LICENSE_ALERT                         = 1061L; // NO I18N
    public static  final Long LICENSE_ALERT_CRITICAL                = 1062L; // NO I18N
    
    
    // Tags for Software Events Messages
    public static final String APPLICATION_NAME         ="$application.name$";                       // NO I18N
    /**
     * The tag text does not always match the constant name. This one reads "licensetype" and
     * PURCHASED_LICENSE reads "purchaselicenses", so copy tags from the string values, not from
     * the names.
     */
    public static final String APPLICATION_TYPE         ="$application.licensetype$";                // NO I18N
    public static final String APPLICATION_VERSION      ="$application.version$";                    // NO I18N
    public static final String APPLICATION_DETECTION_TIME ="$application.detectiontime$";            // NO I18N
    public static final String APPLICATION_MANUFACTURER ="$application.manufacturer$";               // NO I18N
    public static final String INSTALLED_USER_ACCOUNT   ="$application.installeduseracc$";           // NO I18N
    public static final String INSTALLED_USER_DOMAIN    ="$application.installeduserdomain$";        // NO I18N
    public static final String USED_LICENSES            ="$application.usedlicenses$";               // NO I18N
    public static final String INSUFFICIENT_LICENSE     ="$application.insufficientlicenses$";       // NO I18N
    public static final String PURCHASED_LICENSE        ="$application.purchaselicenses$";           // NO I18N
    public static final String EXCESS_LICENSE           ="$application.excesslicenses$";             // NO I18N
    
    // Tags for Hardware Events Messages
    public static final String HARDWARE_NAME                        = "$hardware.name$";             // NO I18N
    /**
     * Hardware tags all use the "hardware." prefix inside the dollar signs.
     */
    public static final String HARDWARE_DESC                        = "$hardware.desc$";             // NO I18N
    public static final String HARDWARE_TYPE                        = "$hardware.type$";             // NO I18N
    public static final String HARDWARE_DETECTION_TIME              = "$hardware.detectiontime$";    // NO I18N
    public static final String HARDWWARE_MANUFACTURER               = "$hardware.manufacturer$";     // NO I18N
    public static final String DISK_PARTITION_CAPACITY              = "$hardware.partitioncapacity$";                    // NO I18N
    public static final String DISK_PARTITION_FREE_PERCENT          = "$hardware.partitionfreepercent$";                 // NO I18N
    public static final String DISK_PARTITION_FREE_SPACE            = "$hardware.partitionfreespace$";                   // NO I18N
    public static final String DISK_PARTITION_LABEL                 = "$hardware.partitionlabel$";                       // NO I18N
    public static final String SPECIFIED_PERCENTAGE                 = "$hardware.specifiedpercent$";                     // NO I18N

    /**
     * This tag uses the "application." prefix even though it sits among the hardware tags.
     */
    public static final String APPLICATION_SPECIFIED_PERCENTAGE     = "$application.specifiedpercent$";                  // NO I18N
    
    /**
     * Whole-disk totals, as opposed to the per-partition tags above.
     */
    public static final String TOTAL_DISK_CAPACITY                 = "$hardware.totalcapacity$";          // NO I18N
    public static final String TOTAL_FREE_SPACE                     = "$hardware.totalfreespace$";          // NO I18N
    public static final String TOTAL_FREE_SPACE_PERCENTAGE          = "$hardware.totalfreepercent$";          // NO I18N               
    
    
    /**
     * SPECIFIED_DAYS below also uses the "certificates." prefix despite its general name.
     */
    public static final String CERTIFICATES_VALID_FROM = "$certificates.validfrom$";                  // NO I18N
    public static final String CERTIFICATES_EXPIRY_DATE = "$certificates.expirydate$";                  // NO I18N
    public static final String CERTIFICATES_ISSUED_BY = "$certificates.issuedby$";                  // NO I18N
    public static final String CERTIFICATES_ISSUED_TO = "$certificates.issuedto$";                  // NO I18N
    public static final String SPECIFIED_DAYS = "$certificates.specifieddays$";                  // NO I18N
    
}
