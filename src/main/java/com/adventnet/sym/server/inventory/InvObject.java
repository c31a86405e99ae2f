/*
 * Defines the integer codes that the inventory code passes around: scan and connection error
 * codes, scan and migration states, hardware and software class IDs with their property IDs,
 * change and alert codes, and queue data types for XML and JSON scan payloads. Most property IDs
 * are the class ID times 100 plus an index, so PRINTER 25 owns 2501 to 2517 and HARDDISK 13 owns
 * 1301 to 1311. The lookup methods take a class ID and return the property ID that holds that
 * class's name, identifier, description, status, manufacturer or status text, or 0 when the class
 * has no such property. getQueueDataType refines a base queue type by a notify-type string, and
 * the is...Data predicates sort the resulting queue types into XML, full JSON and differential
 * JSON. Many constants in different groups share one numeric value, so a bare int can only be read
 * against the group it came from. Every member is static and nothing is mutable, so there is no
 * shared state and no call order to keep.
 */
package com.adventnet.sym.server.inventory;

public class InvObject {

	/**
	 * Connection and access failure codes from 2001 to 2008. This range coincides with the
	 * Computer Common property IDs further down, so RPC_ERROR and COMPUTER_STATE are both 2001;
	 * compare a stored value only against the group the caller means.
	 */
	public static final int RPC_ERROR = 2001;
    public static final int ACCESS_ERROR = 2002;
    public static final int TIMEOUT_ERROR = 2003;
    public static final int LOCK_ERROR = 2004;
    public static final int NW_PROVIDER_ERROR = 2005;
    public static final int CONTROL_BLOCK_ERROR = 2006;
    public static final int NW_PATH_ERROR = 2007;
    public static final int WMI_CONNECTION_ERROR = 2008;
    
    /**
     * Migration outcome codes, where 0 is the not-done state.
     */
    public static final int MIGRATE_NOTDONE = 0;
    public static final int MIGRATE_SUCCESS = 1;
    public static final int MIGRATE_FAILURE = 2;
    
    /**
     * Scan status codes run from -1 to 5. SCAN_NOTDONE is -1 and SCAN_FAILURE is 0, so a status
     * left at an int's default of 0 reads as a failed scan, not as one never run. isXMLData also
     * accepts -1 as a queue data type.
     */
    public static final int SCAN_NOTDONE = -1;
    public static final int SCAN_FAILURE = 0;
    public static final int SCAN_INPROGRESS = 1;
    public static final int SCAN_SUCCESS=2;
    public static final int SCAN_INITIATED=3;
    public static final int AGENT_CONNECTION_FAILED = 4;
    public static final int QUEUE_INPROGRESS = 5;
    
    /**
     * Change kinds for an inventory entry, 1 to 4. ADDED and NEWLY_ADDED are separate values, so a
     * check for one does not match the other.
     */
    public static final int ADDED = 1;
    public static final int MODIFIED = 2;
    public static final int DELETED = 3;
    public static final int NEWLY_ADDED = 4;
    
    /**
     * How a scan was started, 1 to 3. ON_DEMAND_SCAN is 1, the same as FULL_SCAN and OS below, so
     * these codes cannot be told apart by value alone.
     */
    public static final int ON_DEMAND_SCAN = 1;
    public static final int SCHEDULED_SCAN = 2;
    public static final int NOTIFY_SCAN = 3;
    
    public static final String PROPERTY_VALUE = "PROPERTY_VALUE";
    
    /**
     * OS is the class ID of the operating system group, and its property IDs start at 101,
     * following the class ID × 100 + index pattern. DRIVER_CATEGORY is 5, the same value as the
     * KEYBOARD class ID.
     */
    public static final int OS = 1;
    public static final int DRIVER_CATEGORY=5;
    /**
     * FULL_SCAN is 1 and DIFF_SCAN is 0, so a zero value selects a differential scan.
     */
    public static final int FULL_SCAN = 1;
    public static final int DIFF_SCAN = 0;
    
	    //Operating System OS
        public static final int OS_CAPTION              		= 101;	
        /**
         * Operating system property IDs. 110 and 116 are not assigned, so stepping through 101 to
         * 122 by index would hit IDs that no constant names. None of the lookup methods below has
         * a branch for OS, so each returns 0 for class 1.
         */
        public static final int OS_VERSION             	 		= 102;
        public static final int OS_SP                   		= 103;	//ServicePack
        public static final int OS_MANUFACTURER         		= 104;
        public static final int OS_TOTAL_VIRTMEM        		= 105;
        public static final int OS_FREE_VIRTMEM         		= 106;
        public static final int OS_TOTAL_VISIMEM        		= 107;
        public static final int OS_FREE_VISIMEM         		= 108;
        public static final int OS_SERIAL_NUMBER        		= 109;
        public static final int OS_REGISTERED_TO        		= 111;
        public static final int OS_DESCRIPTION          		= 112; 
        public static final int OS_BUILD_NUMBER         		= 113;	
        public static final int OS_SP_MAJOR_VERSION     		= 114;
        public static final int OS_SP_MINOR_VERSION     		= 115;
        public static final int OS_AS_SW                		= 117;
        public static final int OS_INSTALLED_DATE       		= 118;
        public static final int OS_SYSTEM_DRIVE         		= 119;
        public static final int OS_LANGUAGE       	    		= 120;
        public static final int OS_LICENSE_STATUS      		 	= 121;
        public static final int OS_LICENSE_TYPE       		 	= 122;
       
	   //BIOS
        public static final int BIOS 							= 2;
        /**
         * For class 2, getHWNamePropID returns BIOS_NAME. getDeviceIDPropID returns
         * BIOS_SERIAL_NUMBER 206, because this group has no device-ID property.
         */
        public static final int BIOS_NAME                       = 201;	
        public static final int BIOS_MANUFACTURER               = 202;
        public static final int BIOS_VERSION                    = 203;
        public static final int BIOS_STATUS                     = 204;
        public static final int BIOS_RELEASE_DATE               = 205;
        public static final int BIOS_SERIAL_NUMBER              = 206;
        public static final int BIOS_CAPTION              		= 207;	
        public static final int BIOS_SMBIOS_VERSION             = 208;
        /**
         * FIRMWARE_TYPE carries no BIOS_ prefix but sits in the BIOS range at 209.
         */
        public static final int FIRMWARE_TYPE                	= 209;
     
        //Processor
        public static final int PROCESSOR 						= 3;
        /**
         * Processor properties 301 to 314. Every lookup method except getHWStatusDescPropertyID
         * has a branch for class 3, returning 301, 312, 309, 311 and 304 for name, device ID,
         * description, status and manufacturer.
         */
        public static final int PROCESSOR_NAME					= 301;	
        public static final int PROCESSOR_TYPE                  = 302;
        public static final int PROCESSOR_SPEED                 = 303;
        public static final int PROCESSOR_MANUFACTURER          = 304;
        public static final int PROCESSOR_STEPPING              = 305;
        public static final int PROCESSOR_FAMILY                = 306;
        public static final int PROCESSOR_SOCKET                = 307;
        public static final int PROCESSOR_VOLT					= 308;	
        public static final int PROCESSOR_DESC                  = 309;
        public static final int PROCESSOR_VERSION               = 310;
        public static final int PROCESSOR_STATUS                = 311;
        public static final int PROCESSOR_DEVICEID             	= 312;
        public static final int PROCESSOR_CORES                 = 313;
        public static final int PROCESSOR_ARCHITECTURE          = 314;
        
        //LogDisk
        public static final int LOGDISK 						= 4;
        /**
         * Logical disk properties 401 to 411. For class 4, the name, device-ID, description and
         * status lookups return 401, 410, 402 and 409. LOGDISK_DISKDRIVEID 411 is a separate
         * property and no lookup returns it.
         */
        public static final int LOGDISK_NAME					= 401;
        public static final int LOGDISK_DESC                    = 402;
        public static final int LOGDISK_TYPE                    = 403;
        public static final int LOGDISK_MEDIATYPE               = 404;
        public static final int LOGDISK_FILESYSTEM              = 405;
        public static final int LOGDISK_SIZE                    = 406;
        public static final int LOGDISK_FREESPACE               = 407;
        public static final int LOGDISK_SERIAL_NUMBER			= 408;	
        public static final int LOGDISK_STATUS                  = 409;
        public static final int LOGDISK_DEVICEID            	= 410;	
        public static final int LOGDISK_DISKDRIVEID       		= 411;	
        
        //Keyboard
        public static final int KEYBOARD 						= 5;
        /**
         * getManufacturerPropertyID has no branch for class 5, so it returns 0 for keyboards. The
         * other hardware lookups return 501, 504, 502 and 503.
         */
        public static final int KEYBOARD_NAME                   = 501;
        public static final int KEYBOARD_DESC                   = 502;
        public static final int KEYBOARD_STATUS                 = 503;
        public static final int KEYBOARD_DEVICEID            	= 504;
        
        //Sound device
        public static final int SOUNDDEV 						= 6; 
        /**
         * Sound devices have a manufacturer ID (602) but no description ID, so getHWDescPropertyID
         * returns 0 for class 6.
         */
        public static final int SOUNDDEV_NAME					= 601;
        public static final int SOUNDDEV_MANUFACTURER           = 602;
        public static final int SOUNDDEV_STATUS                 = 603;
        public static final int SOUNDDEV_DEVICEID            	= 604;
        
        //Video Controller
        public static final int VIDEOCONT 						= 7;
        /**
         * The video controller group has no manufacturer or description property.
         * getManufacturerPropertyID and getHWDescPropertyID therefore return 0 for class 7, while
         * name, device ID and status give 701, 709 and 708.
         */
        public static final int VIDEOCONT_NAME                  = 701;
        public static final int VIDEOCONT_COMPATABILITY         = 702;
        public static final int VIDEOCONT_RAM                   = 703;
        public static final int VIDEOCONT_HORIRES               = 704;
        public static final int VIDEOCONT_VERTRES               = 705;
        public static final int VIDEOCONT_VERSION               = 706;
        public static final int VIDEOCONT_INSTALLDATE           = 707;
        public static final int VIDEOCONT_STATUS                = 708;
        public static final int VIDEOCONT_DEVICEID            	= 709;
        public static final int VIDEOCONT_VIDEO_PROCESSOR		= 710;	
        //Pointing Dev
        public static final int POINTINGDEV 					= 8;
        /**
         * Pointing device properties 801 to 808. The manufacturer lookup returns 804 and the
         * status lookup returns 807 for class 8.
         */
        public static final int POINTINGDEV_NAME                = 801;
        public static final int POINTINGDEV_BUTTONS             = 802;
        public static final int POINTINGDEV_HANDEDNESS          = 803;
        public static final int POINTINGDEV_MANUFACTURER        = 804;
        public static final int POINTINGDEV_INTERFACE           = 805;
        public static final int POINTINGDEV_TYPE                = 806;
        public static final int POINTINGDEV_STATUS				= 807;	
        public static final int POINTINGDEV_DEVICEID           = 808;
        
        //Modem
        public static final int MODEM 							= 9;
        /**
         * Modems have name 901, status 907 and device ID 908, but no manufacturer ID, so
         * getManufacturerPropertyID returns 0 for class 9.
         */
        public static final int MODEM_NAME                      = 901;
        public static final int MODEM_TYPE                      = 902;
        public static final int MODEM_ATTCHEDTO                 = 903;
        public static final int MODEM_PHONE_BAUDRATE            = 904;
        public static final int MODEM_PORT_BAUDRATE             = 905;
        public static final int MODEM_MODEL                     = 906;
        public static final int MODEM_STATUS                    = 907;
        public static final int MODEM_DEVICEID           	   = 908;
        
        //IDE
        public static final int IDE 							= 10;
        /**
         * IDE controller properties 1001 to 1004. All four are reachable through the name,
         * manufacturer, status and device-ID lookups.
         */
        public static final int IDE_NAME                        = 1001;
        public static final int IDE_MANUFACTURER                = 1002;
        public static final int IDE_STATUS                      = 1003;
        public static final int IDE_DEVICEID           			= 1004;
        
        //pcmcia
        public static final int PCMCIA             				= 11;
        /**
         * PCMCIA_ERRORCODE is a property ID in the 1101 to 1106 range. It is not one of the
         * connection error codes at the top of the class.
         */
        public static final int PCMCIA_NAME                     = 1101;
        public static final int PCMCIA_MANUFACTURER             = 1102;
        public static final int PCMCIA_ERRORCODE                = 1103;
        public static final int PCMCIA_USERCONFIG               = 1104;
        public static final int PCMCIA_STATUS                   = 1105;
        public static final int PCMCIA_DEVICEID                = 1106;
        
        //CDRom
        public static final int CDROM 							= 12;
        /**
         * CD-ROM drives carry both a status code (1204) and a status text (1206).
         * getHWStatusPropertyID returns the first and getHWStatusDescPropertyID the second.
         */
        public static final int CDROM_NAME                      = 1201;
        public static final int CDROM_MANUFACTURER              = 1202;
        public static final int CDROM_DESC                      = 1203;
        public static final int CDROM_STATUS                    = 1204; 
        public static final int CDROM_DEVICEID                	= 1205;
        public static final int CDROM_STATUS_INFO         		= 1206;
        
        //Hard Disk
        public static final int HARDDISK 						= 13;
        /**
         * Hard disk properties 1301 to 1311. HARDDISK_CAPTION and HARDDISK_SERIAL_NUMBER are not
         * returned by any lookup; the device ID 1305 identifies a disk.
         */
        public static final int HARDDISK_NAME                   = 1301;
        public static final int HARDDISK_MANUFACTURER           = 1302;
        public static final int HARDDISK_DESC                   = 1303;
        public static final int HARDDISK_STATUS                 = 1304;
        public static final int HARDDISK_DEVICEID            	= 1305;
        public static final int HARDDISK_SIZE                   = 1306;
        public static final int HARDDISK_TOTAL_CYLINDERS        = 1307;
        public static final int HARDDISK_BYTES_PER_SECTOR       = 1308;
        public static final int HARDDISK_SECTOR_PER_TRACK       = 1309;
        public static final int HARDDISK_CAPTION				= 1310;	
        public static final int HARDDISK_SERIAL_NUMBER			= 1311;	
        //USB
        public static final int USB 							= 14;
        /**
         * USB devices, like CD-ROMs, have both a status code (1403) and a status text (1405) that
         * the two status lookups return.
         */
        public static final int USB_NAME                        = 1401;
        public static final int USB_MANUFACTURER               	= 1402;
        public static final int USB_STATUS                 		= 1403;
        public static final int USB_DEVICEID            		= 1404;
        public static final int USB_STATUS_INFO         		= 1405;
        //USBhub
        public static final int USBHUB 							= 15;
        /**
         * USB hubs have no manufacturer ID, so getManufacturerPropertyID returns 0 for class 15.
         * Status text 1504 is returned by getHWStatusDescPropertyID.
         */
        public static final int USBHUB_NAME                       = 1501;
        public static final int USBHUB_STATUS                     = 1502;
        public static final int USBHUB_DEVICEID            		= 1503;
        public static final int USBHUB_STATUS_INFO        		= 1504;
      //SERIALPORT
        public static final int SERIALPORT 						= 16;
        /**
         * Serial port IDs start at 1601 and skip 1602, so the first and second properties are not
         * consecutive.
         */
        public static final int SERIALPORT_NAME                 = 1601;
        public static final int SERIALPORT_BINARY               = 1603;	
        public static final int SERIALPORT_BAUDRATE             = 1604;	
        public static final int SERIALPORT_STATUS               = 1605;	
        public static final int SERIALPORT_DEVICEID           	= 1606;
        
        //Monitor
        public static final int MONITOR 						= 17;
        /**
         * Monitor properties run to 1714. MONITOR_DEVICEID 1707 and MONITOR_PNP_DEVICE_ID 1710 are
         * distinct, and getDeviceIDPropID returns 1707.
         */
        public static final int MONITOR_NAME                    = 1701;
        public static final int MONITOR_TYPE                    = 1702;
        public static final int MONITOR_MANUFACTURER            = 1703;
        public static final int MONITOR_HEIGHT                  = 1704;
        public static final int MONITOR_WIDTH                   = 1705;
        public static final int MONITOR_STATUS                  = 1706;
        public static final int MONITOR_DEVICEID           		= 1707;
        public static final int MONITOR_HORIZONTAL_PIXELS       = 1708;
        public static final int MONITOR_VERTICAL_PIXELS         = 1709;
        public static final int MONITOR_PNP_DEVICE_ID           = 1710;
        public static final int MONITOR_SERIAL_NUMBER           = 1711;
        public static final int MONITOR_INSTALLED_WEEK       	= 1712;
        public static final int MONITOR_INSTALLED_YEAR       	= 1713;
        public static final int MONITOR_SIZE     				= 1714;
        
       //Software
        public static final int SOFTWARE 						= 18;
        /**
         * Software class 18. getManufacturerPropertyID returns SOFTWARE_MANUFACTURER for it, but
         * the name, device-ID, description and status lookups have no branch and return 0. IDs
         * skip 1808 and 1809. CD_KEY, PRODUCT_ID, INSTALLED_USERS_LOGIN and APP_IDENTIFIER lack
         * the prefix but live in this range.
         */
        public static final int SOFTWARE_NAME                   = 1801;
        public static final int SOFTWARE_VERSION                = 1802;
        public static final int SOFTWARE_MANUFACTURER           = 1803;
        public static final int SOFTWARE_INSTALLDATE            = 1804;
        public static final int SOFTWARE_PATH                   = 1805;
        public static final int SOFTWARE_USAGE                  = 1806;
        public static final int CD_KEY                  		= 1807;
        public static final int PRODUCT_ID                 		= 1810;
        public static final int SOFTWARE_KEY                  	= 1811;
        public static final int SOFTWARE_LOCATION               = 1812;
        public static final int SOFTWARE_EDITION_TYPE           = 1813;
        public static final int INSTALLED_USERS_LOGIN      		= 1814;
        public static final int SOFTWARE_ARCHITECTURE    		= 1815;
        public static final int SOFTWARE_FAMILY    				= 1816;
        public static final int INSTALLED_DATE_IN_STRING_FORMAT	= 1817;
        public static final int APP_IDENTIFIER					= 1818;
        
        /**
         * Certificate class 47 with properties 4701 to 4716. None of the lookup methods has a
         * branch for 47, so every one returns 0 for it.
         */
        public static final int CERTIFICATE                     = 47;
        public static final int CERTIFICATE_SERIAL_NUMBER       = 4701;
        public static final int STORE_NAME                      = 4702;
        public static final int ISSUED_TO                  		= 4703;
        public static final int ISSUED_BY                  		= 4704;
        public static final int ISSUER_FULLNAME                 = 4705;
        public static final int FRIENDLY_NAME                  	= 4706;
        public static final int VALIDATE_START_DATE             = 4707;
        public static final int EXPIRY_DATE                  	= 4708;
        public static final int CERTIFICATE_VERSION             = 4709;
        public static final int SIGNATURE_ALG_NAME         	 	= 4710;
        public static final int SIGNATURE_ALG_OID       	 	= 4711;
        public static final int CERTIFICATE_TYPE        	 	= 4712;
        public static final int CERTIFICATE_STATUS        		= 4713;
        public static final int CERTIFICATE_KEY_LENGTH        	= 4714;
        public static final int SIGNATURE_HASH_ALGORITHM	    = 4715;
        public static final int CERTIFICATE_SUBJECT		        = 4716;
        
        /**
         * Device driver class 42. Only getManufacturerPropertyID handles it, returning
         * DEVICE_MANUFACTURER 4204; the other lookups return 0.
         */
        public static final int DEVICE_DRIVER                     = 42;
        public static final int DEVICE_INSTANCE_ID                    = 4201;
        public static final int DEVICE_NAME                 = 4202;
        public static final int DEVICE_TYPE               = 4203;
        public static final int DEVICE_MANUFACTURER                = 4204;
        public static final int DEVICE_LOCATION        = 4205;
        public static final int DRIVER_PROVIDER                  = 4206;
        public static final int DRIVER_DATE     				= 4207;
        public static final int DRIVER_VERSION               = 4208;
        public static final int DRIVER_DIGITAL_SIGNER               = 4209;
        public static final int DEVICE_CLASS               = 4210;
        public static final int DRIVER_INF_FILE_NAME                = 4211;
        public static final int DRIVER_INSTALLED_DATE               = 4212;
        public static final int DRIVER_PROBLEM_CODE                 = 4213;
        
        
      //Computer
        public static final int COMPUTER 						= 20;
        /**
         * These four computer IDs, 2017 to 2020, continue the Computer Common block 2001 to 2015
         * below, leaving 2016 unassigned. For class 20, both getHWNamePropID and getDeviceIDPropID
         * return COMPUTER_NAME 2009, so the name also identifies the machine.
         */
        public static final int HP_PRODUCT_NUMBER                 = 2017;
        public static final int UUID                 = 2018;
        public static final int MODEL_NUMBER         = 2019;
        public static final int MAC_SIP_ENABLED      = 2020;
        
        //Computer Common
        public static final int COMPUTER_STATE                  = 2001;
        public static final int COMPUTER_CAPTION                = 2002;
        public static final int COMPUTER_DESC              		= 2003;
        public static final int COMPUTER_DOMAIN                 = 2004;
        public static final int COMPUTER_ROLE                   = 2005;
        public static final int COMPUTER_IRSUPPORTED            = 2006;
        public static final int COMPUTER_MANUFACTURER           = 2007;
        public static final int COMPUTER_MODEL                  = 2008;
        public static final int COMPUTER_NAME                   = 2009;
        public static final int COMPUTER_PROCESSOR_COUNT        = 2010;
        public static final int COMPUTER_TYPE                   = 2011;
        public static final int COMPUTER_PHYMEMORY          	= 2012;
        public static final int COMPUTER_STATUS     			= 2013;
        public static final int COMPUTER_USER_NAME        		= 2014;
        public static final int COMPUTER_PRIMARY_OWNER      	= 2015;
        
      //NetworkAdapter /NIC
        public static final int NWADAPTER						= 22;
        /**
         * Network adapters have no device-ID property, so getDeviceIDPropID returns
         * NWADAPTER_MACADDR 2202 for class 22. getHWStatusPropertyID has no branch here and
         * returns 0.
         */
        public static final int NWADAPTER_NAME					= 2201;
        public static final int NWADAPTER_MACADDR               = 2202;
        public static final int NWADAPTER_DNSDOMAIN             = 2203;
        public static final int NWADAPTER_DNSHOST               = 2204;
        public static final int NWADAPTER_DHCPENABLED           = 2205;
        public static final int NWADAPTER_DHCPOBTAINED          = 2206;
        public static final int NWADAPTER_DHCPEXPIRES           = 2207;
        public static final int NWADAPTER_DHCPSERVER            = 2208;
        public static final int NWADAPTER_IPADDR                = 2209;
        public static final int NWADAPTER_IPGATEWAY             = 2210;
       
        /**
         * 2211, 2216 and 2217 are unassigned. NWADAPTER_PRIMARY 2219 is declared before
         * NWADAPTER_NET_CONNECTION_STATUS 2218, so declaration order is not numeric order.
         */
        public static final int NWADAPTER_IPSUBNET              = 2212;
        public static final int NWADAPTER_MANUFACTURER          = 2213;
       
        public static final int NWADAPTER_INDEX                 = 2214;
        public static final int NWADAPTER_DHCP_SERVER_SEARCH_ORDER  = 2215;
        public static final int NWADAPTER_PRIMARY               = 2219;
        public static final int NWADAPTER_NET_CONNECTION_STATUS = 2218;
        
      //SYStemEnclosure
        public static final int SYSTEM_ENCLOSURE				= 24;
        /**
         * System enclosure class 24 with IDs 2401 and 2402. None of the lookup methods has a
         * branch for 24.
         */
        public static final int COMPTYPE_CHASSISTYPE            = 2401;
        public static final int COMP_ASSETTAG                   = 2402;
        
      //Printer
        public static final int PRINTER							= 25;
        /**
         * Printer properties 2501 to 2517. getHWStatusPropertyID returns PRINTER_OVERALLSTATUS
         * 2511 for class 25, not PRINTER_STATUS 2508, so changing either constant changes what
         * counts as a printer's status.
         */
        public static final int PRINTER_NAME					= 2501;
        public static final int PRINTER_DRIVER                  = 2502;
        public static final int PRINTER_PORTNAME                = 2503;
        public static final int PRINTER_HORIRES                 = 2504;
        public static final int PRINTER_VERTRES                 = 2505;
        public static final int PRINTER_LOCATION                = 2506;
        public static final int PRINTER_STATE                   = 2507;
        public static final int PRINTER_STATUS                  = 2508;
        public static final int PRINTER_SHARED                  = 2509;
        public static final int PRINTER_SERVER                  = 2510;
        public static final int PRINTER_OVERALLSTATUS           = 2511;	
        public static final int PRINTER_DEVICEID           		= 2512;
        public static final int PRINTER_DEFAULT             	= 2513;
        public static final int PRINTER_COMMENT              	= 2514;
        public static final int PRINTER_LOCAL             	  	= 2515;
        public static final int PRINTER_NETWORK              	= 2516;
        public static final int PRINTER_MANUFACTURER            = 2517;
        
        //Battery
        public static final int BATTERY							= 26;
        /**
         * Battery properties 2601 to 2604, all reachable through the name, description, status and
         * device-ID lookups.
         */
        public static final int BATTERY_NAME					= 2601;
        public static final int BATTERY_DESC                    = 2602;
        public static final int BATTERY_STATUS                  = 2603;
        public static final int BATTERY_DEVICEID            	= 2604;
        
      //Physical Memory
        public static final int PHY_MEM								= 27;
        /**
         * Physical memory uses 2701 to 2703 and 2708, leaving 2704 to 2707 unassigned.
         * getDeviceIDPropID returns PHY_MEM_TAG 2708 to identify a memory module.
         */
        public static final int PHY_MEM_NAME            	    	= 2701;
        public static final int PHY_MEM_CAPACITY               		= 2702;
        public static final int PHY_MEM_TYPE             			= 2703;
        public static final int PHY_MEM_TAG        		        	= 2708;
       
      //Physical Memory Array
        public static final int PHY_MEM_ARR							= 28;
        /**
         * PHY_MEM_ARR_TAGE 2807 is what getDeviceIDPropID returns for class 28; any reference must
         * use the name as spelled here.
         */
        public static final int PHY_MEM_ARR_NAME                	= 2801;
        public static final int PHY_MEM_ARR_TAGE                	= 2807;
       
      //User
        public static final int USER									= 29;
        /**
         * User account properties 2901 to 2915. The USER class has no branch in any lookup method.
         */
        public static final int USER_ACC_TYPE                   	= 2901;
        public static final int USER_CAPTION                    	= 2902;
        public static final int USER_DESC                       	= 2903;
        public static final int USER_IS_DISABLED                   	= 2904;
        public static final int USER_DOMAIN                    		= 2905;
        public static final int USER_FULL_NAME                     	= 2906;
        public static final int USER_LOCAL_ACCOUNT                  = 2907;
        public static final int USER_LOCKOUT                     	= 2908;
        public static final int USER_FNAME                  		= 2909;
        public static final int USER_PWD_CHANGEABLE                = 2910;
        public static final int USER_PWD_EXP                    	= 2911;
        public static final int USER_PWD_REQUIRED                   = 2912;
        public static final int USER_SID                    		= 2913;
        public static final int USER_SID_TYPE             			= 2914;
        public static final int USER_STATUS                         = 2915;
      //Share
        public static final int SHARE							= 30;
        /**
         * Share properties 3001 to 3005. The SHARE class has no branch in any lookup method.
         */
        public static final int SHARE_TYPE                 			= 3001;
        public static final int SHARE_PATH               			= 3002;
        public static final int SHARE_DESC             				= 3003;
        public static final int SHARE_USER_LIMIT             		= 3004;
        public static final int SHARE_NAME                 			= 3005;
       
      //Service
        public static final int SERVICE							= 31;
        /**
         * Service properties 3101 to 3108. The SERVICE class has no branch in any lookup method.
         */
        public static final int SERVICE_CAPTION                 	= 3101;
        public static final int SERVICE_DESC               			= 3102;
        public static final int SERVICE_NAME             			= 3103;
        public static final int SERVICE_PATH_NAME             		= 3104;
        public static final int SERVICE_SERVICE_TYPE               	= 3105;
        public static final int SERVICE_START_MODE               	= 3106;
        public static final int SERVICE_START_NAME                 	= 3107;
        public static final int SERVICE_STATE               		= 3108;
       
       //Group 
        public static final int GROUP 							= 32; 
        /**
         * Group properties 3201 to 3204. The GROUP class has no branch in any lookup method.
         */
        public static final int GROUP_DESC                   		= 3201;
        public static final int GROUP_STATUS               			= 3202;
        public static final int GROUP_SID             				= 3203;
        public static final int GROUP_NAME               			= 3204;
        
        public static final int PARALLEL_PORT					 = 34;
        /**
         * The parallel port group has no name property, so getHWNamePropID returns
         * PARALLEL_PORT_CAPTION 3401 for class 34. getDeviceIDPropID returns 3402.
         */
        public static final int PARALLEL_PORT_CAPTION            = 3401;
        public static final int PARALLEL_PORT_DEVICE_ID          = 3402;
        public static final int PARALLEL_PORT_STATUS             = 3403;
        
        //MotherBoard
        public static final int MOTHER_BOARD                     = 36; 
        
        /**
         * Mother board class 36 owns 3601 to 3614. SERIAL_NUMBER, HOSTING_BOARD, PNP_DEVICE_ID and
         * the two bus types carry no MOTHER_BOARD_ prefix but belong to this range.
         * getDeviceIDPropID returns PNP_DEVICE_ID 3609, not SERIAL_NUMBER.
         */
        public static final int SERIAL_NUMBER                    = 3601;
        public static final int MOTHER_BOARD_MANUFACTURER        = 3602;
        public static final int MOTHER_BOARD_MODEL               = 3603;
        public static final int MOTHER_BOARD_PRODUCT             = 3604;
        public static final int MOTHER_BOARD_PART_NUMBER         = 3605;        
        public static final int HOSTING_BOARD                    = 3606;
        public static final int MOTHER_BOARD_VERSION             = 3607;
        public static final int MOTHER_BOARD_INSTALL_DATE        = 3608;

        public static final int PNP_DEVICE_ID                    = 3609;
        public static final int PRIMARY_BUS_TYPE                 = 3610;
        public static final int SECONDARY_BUS_TYPE               = 3611;
        public static final int MOTHER_BOARD_NAME                = 3612;
        public static final int MOTHER_BOARD_STATUS              = 3613;
        public static final int MOTHER_BOARD_DESC                = 3614;

        
        public static final int MAPPED_LOGICAL_DISK									= 37;
        /**
         * For mapped logical disk class 37, getHWNamePropID returns LOCAL_NAME 3701 and
         * getManufacturerPropertyID returns PROVIDER_NAME 3707, as the group has no NAME or
         * MANUFACTURER property.
         */
        public static final int MAPPED_LOGICAL_DISK_LOCAL_NAME                    	= 3701;
        public static final int MAPPED_LOGICAL_DISK_CONNECTION_STATE                = 3702;
        public static final int MAPPED_LOGICAL_DISK_DESCRIPTION                     = 3703;
        public static final int MAPPED_LOGICAL_DISK_DISPLAY_TYPE             		   = 3704;
        public static final int MAPPED_LOGICAL_DISK_ACCESS_MASK        		   		= 3705;
        public static final int MAPPED_LOGICAL_DISK_PERSISTENT             			= 3706;
        public static final int MAPPED_LOGICAL_DISK_PROVIDER_NAME               	= 3707;
        
        public static final int MAPPED_LOGICAL_DISK_REMOTE_PATH             	 	= 3708;
        public static final int MAPPED_LOGICAL_DISK_RESOURCE_TYPE             		= 3709;
        public static final int MAPPED_LOGICAL_DISK_STATUS                 			= 3710;
        public static final int MAPPED_LOGICAL_DISK_USER_NAME             			= 3711;
        public static final int MAPPED_LOGICAL_DISK_DEVICE_ID             			= 3712;
        public static final int MAPPED_LOGICAL_DISK_FILE_SYSTEM                 	= 3713;
        public static final int MAPPED_LOGICAL_DISK_FREE_SPACE             			= 3714;
        public static final int MAPPED_LOGICAL_DISK_SIZE              				= 3715;
        public static final int MAPPED_LOGICAL_DISK_VOLUME_SERIAL_NUMBER            = 3716;
        
        public static final int TPM 									= 43;
        /**
         * TPM class 43 uses 4301, 4302 and 4308, leaving 4303 to 4307 unassigned. The name,
         * device-ID and manufacturer lookups return these three.
         */
        public static final int TPM_DEVICE_ID                 			= 4301;
        public static final int TPM_NAME									= 4302;
        public static final int TPM_MANUFACTURER							= 4308;
        
        /**
         * Hardware and software change event codes, 1 to 10. HW_ADD shares 1 with ADDED and other
         * 1-valued codes above, so these too are only meaningful within their group.
         */
        public static final int HW_ADD 							= 1;
        public static final int HW_REMOVE						= 2;

        public static final int ALLOWED_SW_INSTALL				= 3;
        public static final int ALLOWED_SW_UNINSTALL			= 4;
        
        public static final int PROHIBITED_SW_INSTALL			= 5;
        public static final int PROHIBITED_SW_UNINSTALL			= 6;
        
        public static final int SW_OVER_LICENSE					= 7;
        public static final int SW_LICENSE_EXPIRED				= 8;
        public static final int PROHIBITED_SW_PRESENCE			= 9;
        
        public static final int NEW_COMPUTER_ADDED				= 10;
        
        /**
         * Some alert codes equal the event codes above, for example PROHIBITED_SW_INSTALL_ALERT
         * and PROHIBITED_SW_INSTALL are both 5. Others sit in the 10000s: HW_ADD_ALERT is 10001,
         * ALLOWED_SW_INSTALL_ALERT 10004 and SW_OVER_LICENSE_ALERT 10011. There is no fixed offset
         * between events and alerts, so map them by name.
         */
        public static final int NEW_DETECT_HW_ALERT             = 1;
        public static final int HW_ADD_ALERT 					= 10001;
        public static final int HW_REMOVE_ALERT					= 2;
        
        /**
         * Device add and remove codes, 11001 and 11002, lie outside both the event and alert
         * ranges above.
         */
        public static final int DEVICE_ADDED 					= 11001;
        public static final int DEVICE_REMOVED 					= 11002;
        
        public static final int NEW_DETECT_SW_ALERT             = 3;
        public static final int ALLOWED_SW_INSTALL_ALERT		= 10004;
        
        public static final int ALLOWED_SW_UNINSTALL_ALERT		= 4;
        
        public static final int PROHIBITED_SW_INSTALL_ALERT		= 5;
        public static final int PROHIBITED_SW_UNINSTALL_ALERT	= 6;
        public static final int PROHIBITED_SW_PRESENCE_ALERT	= 9;
        
        public static final int SW_OVER_LICENSE_ALERT			= 10011;
        public static final int SW_UNDER_LICENSE_ALERT			= 7;
        public static final int SW_LICENSE_EXPIRED_ALERT		= 8;
        public static final int NEW_COMPUTER_ADDED_ALERT		= 10;
        
        /**
         * License compliance states, 0 to 2, with 0 meaning under-licensed.
         */
        public static final int IN_COMPLIANT_LICENSE            = 2;
        public static final int OVER_LICENSED                   = 1;
        public static final int UNDER_LICENSED                  = 0;
        
        /* Inventory ProfileData XML Type - Start */
        public static final int FULLXML_NOTIFY      = 1;
        /**
         * Notify refinements are the base type × 10 plus 1 for software, 2 for hardware or 3 for
         * both. FULLXML_NOTIFY 1 becomes 11, 12 or 13. getQueueDataType produces these from a base
         * type and a notify string.
         */
        public static final int FULLXML_SW_NOTIFY   = 11;
        public static final int FULLXML_HW_NOTIFY   = 12;
        public static final int FULLXML_HWSW_NOTIFY = 13;
        public static final int USER_SPECIFIC_DATA  = 2;
        
        /**
         * DIFF_DATA_POPULATION is 3, the same as WARRANTY_JSON_DATA, so isJsonData and
         * isDiffJsonData return true for it. Despite this block's heading, those two predicates
         * also classify every DIFF_ and USER_ type below as JSON.
         */
        public static final int DIFF_DATA_POPULATION = 3;
        public static final int DIFF_NOTIFY      = 4;
        public static final int DIFF_SW_NOTIFY   = 41;
        public static final int DIFF_HW_NOTIFY   = 42;
        public static final int DIFF_HWSW_NOTIFY = 43;
        
        /**
         * USER_DIFF 5 refines to 51 and 53 only; no 52 exists. getQueueDataType leaves 5 unchanged
         * for "HW".
         */
        public static final int USER_DIFF      = 5;
        public static final int USER_SW_DIFF   = 51;
        public static final int USER_HWSW_DIFF = 53;
        /* Inventory ProfileData XML Type - End */
        
        /* Inventory ProfileData JSON Type - Start */
        public static final int FULL_JSON_DATA      = 6;
        /**
         * FULL_JSON_DATA 6 refines to 62 and 63 by the same pattern. There is no 61, and for "SW"
         * getQueueDataType yields SOFTWARE_UNINSTALL_DATA, which is also 6.
         */
        public static final int FULLJSON_HW_NOTIFY   = 62;
        public static final int FULLJSON_HWSW_NOTIFY = 63;
        /* Inventory ProfileData JSON Type - End */
        
        /* Metrics Related */
        public static final int EVENT_SUMMARY_DATA  = 9; 
        
        /**
         * Several payload codes reuse values from above. SOFTWARE_UNINSTALL_DATA equals
         * FULL_JSON_DATA (6), WARRANTY_JSON_DATA equals DIFF_DATA_POPULATION (3), and
         * SYSTEM_COMPATIBILITY_DATA equals EVENT_SUMMARY_DATA (9). The predicates classify by
         * value, so isFullJsonData(SOFTWARE_UNINSTALL_DATA) returns true.
         */
        public static final int SOFTWARE_UNINSTALL_DATA = 6;
        public static final int PROHIBITED_SOFTWARE_UNINSTALL_STATUS = 8;
        public static final int SYSTEM_COMPATIBILITY_DATA = 9;
        public static final int WARRANTY_JSON_DATA = 3;
        public static final int USER_ID         = 0;
        public static final int BLOCK_EXE_STATUS_DATA = 7;
        public static final int FILE_TYPE_SCAN_DATA = 89;
        
        /**
         * These values, 38 to 41 and 44 to 46, fall between class IDs MAPPED_LOGICAL_DISK 37,
         * DEVICE_DRIVER 42, TPM 43 and CERTIFICATE 47, and none of them equals a class ID defined
         * in this class.
         */
        public static final int BIT_LOCKER_STATUS = 38;
        public static final int BIT_LOCKER_RECOVERY_KEY = 44;
        public static final int ANTIVIRUS_STATUS = 39;
        public static final int WINDOWS_FIREWALL_STATUS = 41;
        public static final int FIREWALL_STATUS = 40;
        
        public static final int MAC_FIREWALL_STATUS = 46;
        public static final int MAC_FILEVAULT_STATUS = 45;
        
		/**
		 * MDM_DEVICE_SCAN_DATA is 51, the same as USER_SW_DIFF, so isJsonData and isDiffJsonData
		 * return true for it. MDM_MANAGED_APP_DATA 50 matches none of the four predicates.
		 */
		public static final int MDM_MANAGED_APP_DATA = 50;
		public static final int MDM_DEVICE_SCAN_DATA = 51;
        
        
        /**
         * Returns the property ID holding a display name for a class ID, by testing the ID against
         * each class in turn. Example: PRINTER 25 gives PRINTER_NAME 2501. OS, SOFTWARE,
         * SYSTEM_ENCLOSURE, USER, SHARE, SERVICE, GROUP, CERTIFICATE, DEVICE_DRIVER and any
         * unknown value return 0, which no property ID here uses (the lowest is 101).
         */
        public static int getHWNamePropID(int nClassID){
        	// Starts at 0 so that a class matching no branch falls through to the not-found
        	// result.
        	int hwNameID = 0;
	    	// Each branch is an independent equality test, so the order does not change the
	    	// result. A new hardware class needs a branch here and in the sibling lookups below to
	    	// be handled consistently.
	    	if(nClassID == InvObject.BIOS)
	    		hwNameID = InvObject.BIOS_NAME;
	    	else if(nClassID == InvObject.PROCESSOR)
	    		hwNameID = InvObject.PROCESSOR_NAME;
	    	else if(nClassID == InvObject.LOGDISK)
	    		hwNameID = InvObject.LOGDISK_NAME;
	    	else if(nClassID == InvObject.KEYBOARD)
	    		hwNameID = InvObject.KEYBOARD_NAME;
	    	else if(nClassID == InvObject.SOUNDDEV)
	    		hwNameID = InvObject.SOUNDDEV_NAME;
	    	else if(nClassID == InvObject.VIDEOCONT)
	    		hwNameID = InvObject.VIDEOCONT_NAME;
	    	else if(nClassID == InvObject.POINTINGDEV)
	    		hwNameID = InvObject.POINTINGDEV_NAME;
	    	else if(nClassID == InvObject.MODEM)
	    		hwNameID = InvObject.MODEM_NAME;
	    	else if(nClassID == InvObject.IDE)
	    		hwNameID = InvObject.IDE_NAME;
	    	else if(nClassID == InvObject.PCMCIA)
	    		hwNameID = InvObject.PCMCIA_NAME;
	    	else if(nClassID == InvObject.CDROM)
	    		hwNameID = InvObject.CDROM_NAME;
	    	else if(nClassID == InvObject.HARDDISK)
	    		hwNameID = InvObject.HARDDISK_NAME;
	    	else if(nClassID == InvObject.USB)
	    		hwNameID = InvObject.USB_NAME;
	    	else if(nClassID == InvObject.USBHUB)
	    		hwNameID = InvObject.USBHUB_NAME;
	    	else if(nClassID == InvObject.SERIALPORT)
	    		hwNameID = InvObject.SERIALPORT_NAME;
	    	else if(nClassID == InvObject.MONITOR)
	    		hwNameID = InvObject.MONITOR_NAME;
	    	else if(nClassID == InvObject.COMPUTER)
	    		hwNameID = InvObject.COMPUTER_NAME;
	    	else if(nClassID == InvObject.NWADAPTER)
	    		hwNameID = InvObject.NWADAPTER_NAME;
	    	else if(nClassID == InvObject.PRINTER)
	    		hwNameID = InvObject.PRINTER_NAME;
	    	else if(nClassID == InvObject.BATTERY)
	    		hwNameID = InvObject.BATTERY_NAME;	
	    	else if(nClassID == InvObject.MOTHER_BOARD)
	    		hwNameID = InvObject.MOTHER_BOARD_NAME;
	    	else if(nClassID == InvObject.MAPPED_LOGICAL_DISK)
	    		hwNameID = InvObject.MAPPED_LOGICAL_DISK_LOCAL_NAME;
	    	else if(nClassID == InvObject.PHY_MEM)
	    		hwNameID = InvObject.PHY_MEM_NAME;
	    	else if(nClassID == InvObject.PHY_MEM_ARR)
	    		hwNameID = InvObject.PHY_MEM_ARR_NAME;
	    	else if(nClassID == InvObject.PARALLEL_PORT)
       	 		hwNameID = InvObject.PARALLEL_PORT_CAPTION;
	    	else if(nClassID == InvObject.TPM)
	    		hwNameID = InvObject.TPM_NAME;
	    	// Reaching here with 0 means the caller has no name property to read and must check
	    	// for it.
	    	return hwNameID;
	    }
	    
	    /**
	     * Returns the property ID whose value identifies one instance of a class. Groups without a
	     * DEVICEID fall back to another field: BIOS 2 gives its serial number 206, COMPUTER 20 its
	     * name 2009, NWADAPTER 22 its MAC address 2202, MOTHER_BOARD 36 PNP_DEVICE_ID 3609,
	     * PHY_MEM 27 its tag 2708 and PHY_MEM_ARR 28 its tag 2807.
	     */
	    public static int getDeviceIDPropID(int nClassID){
	    	// 0 stays as the result for classes without a branch, such as SOFTWARE 18 or
	    	// CERTIFICATE 47.
	    	int property = 0;
	    	// The classes tested here are the same as in getHWNamePropID, so a class that has a
	    	// name ID also has an identifier ID.
	    	if(nClassID == InvObject.BIOS)
	    		property = InvObject.BIOS_SERIAL_NUMBER;
	    	else if(nClassID == InvObject.PROCESSOR)
	    		property = InvObject.PROCESSOR_DEVICEID;
	    	else if(nClassID == InvObject.LOGDISK)
	    		property = InvObject.LOGDISK_DEVICEID;
	    	else if(nClassID == InvObject.KEYBOARD)
	    		property = InvObject.KEYBOARD_DEVICEID;
	    	else if(nClassID == InvObject.SOUNDDEV)
	    		property = InvObject.SOUNDDEV_DEVICEID;
	    	else if(nClassID == InvObject.VIDEOCONT)
	    		property = InvObject.VIDEOCONT_DEVICEID;
	    	else if(nClassID == InvObject.POINTINGDEV)
	    		property = InvObject.POINTINGDEV_DEVICEID;
	    	else if(nClassID == InvObject.MODEM)
	    		property = InvObject.MODEM_DEVICEID;
	    	else if(nClassID == InvObject.IDE)
	    		property = InvObject.IDE_DEVICEID;
	    	else if(nClassID == InvObject.PCMCIA)
	    		property = InvObject.PCMCIA_DEVICEID;
	    	else if(nClassID == InvObject.CDROM)
	    		property = InvObject.CDROM_DEVICEID;
	    	else if(nClassID == InvObject.HARDDISK)
	    		property = InvObject.HARDDISK_DEVICEID;
	    	else if(nClassID == InvObject.USB)
	    		property = InvObject.USB_DEVICEID;
	    	else if(nClassID == InvObject.USBHUB)
	    		property = InvObject.USBHUB_DEVICEID;
	    	else if(nClassID == InvObject.SERIALPORT)
	    		property = InvObject.SERIALPORT_DEVICEID;
	    	else if(nClassID == InvObject.MONITOR)
	    		property = InvObject.MONITOR_DEVICEID;
	    	else if(nClassID == InvObject.COMPUTER)
	    		property = InvObject.COMPUTER_NAME;
	    	else if(nClassID == InvObject.NWADAPTER)
	    		property = InvObject.NWADAPTER_MACADDR;
	    	else if(nClassID == InvObject.PRINTER)
	    		property = InvObject.PRINTER_DEVICEID;
	    	else if(nClassID == InvObject.BATTERY)
	    		property = InvObject.BATTERY_DEVICEID;
	    	else if(nClassID == InvObject.MOTHER_BOARD)
	    		property = InvObject.PNP_DEVICE_ID;
	    	else if(nClassID == InvObject.MAPPED_LOGICAL_DISK)
	    		property = InvObject.MAPPED_LOGICAL_DISK_DEVICE_ID;
	    	else if(nClassID == InvObject.PHY_MEM)
	    		property = InvObject.PHY_MEM_TAG;
	    	else if(nClassID == InvObject.PHY_MEM_ARR)
	    		property = InvObject.PHY_MEM_ARR_TAGE;
	    	else if(nClassID == InvObject.PARALLEL_PORT)
	  	 		property = InvObject.PARALLEL_PORT_DEVICE_ID;
	    	else if(nClassID == InvObject.TPM)
	    		property = InvObject.TPM_DEVICE_ID;
	    	// Returns 0 when nClassID matched nothing, including negative or unknown values.
	    	return property;
	    }
	    
	    /**
	     * Only PROCESSOR, LOGDISK, KEYBOARD, CDROM, HARDDISK, BATTERY, MOTHER_BOARD and
	     * MAPPED_LOGICAL_DISK have a description property. Every other class, including ones that
	     * define a DESC constant elsewhere such as SHARE_DESC, returns 0.
	     */
	    public static int getHWDescPropertyID(int nClassID){
	    	// Returns directly from each branch instead of through a local, so the first match
	    	// ends the method.
	    	if(nClassID == PROCESSOR)
	    		return PROCESSOR_DESC;
	    	else if(nClassID == LOGDISK)
	    		return LOGDISK_DESC;
	    	else if(nClassID == KEYBOARD)
	    		return KEYBOARD_DESC;
	    	else if(nClassID == CDROM)
	    		return CDROM_DESC;
	    	else if(nClassID == HARDDISK)
	    		return HARDDISK_DESC;
	    	else if(nClassID == BATTERY)
	    		return BATTERY_DESC;
	    	else if(nClassID == MOTHER_BOARD)
	    		return MOTHER_BOARD_DESC;
	    	else if(nClassID == MAPPED_LOGICAL_DISK)
	    		return MAPPED_LOGICAL_DISK_DESCRIPTION;
	    	// The shared fallback for every class without a description branch.
	    	return 0;
	    }
	    
	    /**
	     * Returns the status property ID for a hardware class. PRINTER maps to
	     * PRINTER_OVERALLSTATUS 2511, and MAPPED_LOGICAL_DISK to its STATUS 3710. NWADAPTER,
	     * COMPUTER, PHY_MEM and the non-hardware classes get 0.
	     */
	    public static int getHWStatusPropertyID(int nClassID){
	    	// BIOS 2 gives BIOS_STATUS 204. Each later branch follows the same class-to-property
	    	// pattern.
	    	if(nClassID == BIOS)
	    		return InvObject.BIOS_STATUS; 
	    	else if(nClassID == PROCESSOR)
	    		return InvObject.PROCESSOR_STATUS;
	    	else if(nClassID == LOGDISK)
	    		return InvObject.LOGDISK_STATUS;
	    	else if(nClassID == KEYBOARD)
	    		return InvObject.KEYBOARD_STATUS;
	    	else if(nClassID == SOUNDDEV)
	    		return InvObject.SOUNDDEV_STATUS;
	    	else if(nClassID == VIDEOCONT)
	    		return InvObject.VIDEOCONT_STATUS;
	    	else if(nClassID == POINTINGDEV)
	    		return InvObject.POINTINGDEV_STATUS;
	    	else if(nClassID == MODEM)
	    		return InvObject.MODEM_STATUS;
	    	else if(nClassID == IDE)
	    		return InvObject.IDE_STATUS;
	    	else if(nClassID == PCMCIA)
	    		return InvObject.PCMCIA_STATUS;
	    	else if(nClassID == CDROM)
	    		return InvObject.CDROM_STATUS;
	    	else if(nClassID == HARDDISK)
	    		return InvObject.HARDDISK_STATUS;
	    	else if(nClassID == USB)
	    		return InvObject.USB_STATUS;
	    	else if(nClassID == USBHUB)
	    		return InvObject.USBHUB_STATUS;
	    	else if(nClassID == SERIALPORT)
	    		return InvObject.SERIALPORT_STATUS;
	    	else if(nClassID == MONITOR)
	    		return InvObject.MONITOR_STATUS;
	    	else if(nClassID == PRINTER)
	    		return InvObject.PRINTER_OVERALLSTATUS;
	    	else if(nClassID == BATTERY)
	    		return InvObject.BATTERY_STATUS;
	    	else if(nClassID == MOTHER_BOARD)
	    		return InvObject.MOTHER_BOARD_STATUS;
	    	else if(nClassID == MAPPED_LOGICAL_DISK)
		    		return InvObject.MAPPED_LOGICAL_DISK_STATUS;
	    	
	    	// A 0 here means the class records no status property that this lookup knows of.
	    	return 0;
	    }
	    
	    /**
	     * Returns the manufacturer property ID for a class. This covers hardware classes and also
	     * SOFTWARE 18 and DEVICE_DRIVER 42; MAPPED_LOGICAL_DISK maps to PROVIDER_NAME 3707.
	     * Classes such as KEYBOARD, VIDEOCONT, MODEM and USBHUB have no branch and return 0.
	     */
	    public static int getManufacturerPropertyID(int nClassID){
	    	// As in the other lookups, each branch returns at once on a match.
	    	if(nClassID == BIOS)
	    		return InvObject.BIOS_MANUFACTURER;
	    	else if(nClassID == InvObject.PROCESSOR)
	    		return InvObject.PROCESSOR_MANUFACTURER;
	    	else if(nClassID == SOUNDDEV)
	    		return InvObject.SOUNDDEV_MANUFACTURER;
	    	else if(nClassID == POINTINGDEV)
	    		return InvObject.POINTINGDEV_MANUFACTURER;
	    	else if(nClassID == IDE)
	    		return InvObject.IDE_MANUFACTURER;
	    	else if(nClassID == PCMCIA)
	    		return InvObject.PCMCIA_MANUFACTURER;
	    	else if(nClassID == CDROM)
	    		return InvObject.CDROM_NAME;
	    	else if(nClassID == HARDDISK)
	    		return InvObject.HARDDISK_MANUFACTURER;
	    	else if(nClassID == USB)
	    		return InvObject.USB_MANUFACTURER;
	    	else if(nClassID == MONITOR)
	    		return InvObject.MONITOR_MANUFACTURER;
	    	else if(nClassID == COMPUTER)
	    		return InvObject.COMPUTER_MANUFACTURER;
	    	else if(nClassID == NWADAPTER)
	    		return InvObject.NWADAPTER_MANUFACTURER;
	    	else if(nClassID == SOFTWARE)
	    		return InvObject.SOFTWARE_MANUFACTURER;
	    	else if(nClassID == MOTHER_BOARD)
	    		return InvObject.MOTHER_BOARD_MANUFACTURER;
	    	else if(nClassID == InvObject.MAPPED_LOGICAL_DISK)
	    		return InvObject.MAPPED_LOGICAL_DISK_PROVIDER_NAME;
	    	else if(nClassID == PRINTER)
		    	return InvObject.PRINTER_MANUFACTURER;
	    	else if(nClassID == TPM)
				return InvObject.TPM_MANUFACTURER;
	    	else if(nClassID == InvObject.DEVICE_DRIVER)
		    	return InvObject.DEVICE_MANUFACTURER;
		    	// The shared fallback when the class has no manufacturer mapping here.
		    	return 0;
	    }
	    
	    /**
	     * Returns the property holding a textual status alongside the status code. Only CDROM
	     * (1206), USBHUB (1504) and USB (1405) have one; everything else gets 0.
	     */
	    public static int getHWStatusDescPropertyID(int nClassID){
	    	// CDROM 12 maps to CDROM_STATUS_INFO, paired with the code from getHWStatusPropertyID,
	    	// 1204.
	    	if(nClassID == InvObject.CDROM)
	    		return InvObject.CDROM_STATUS_INFO;
	    	else if(nClassID == InvObject.USBHUB)
	    		return InvObject.USBHUB_STATUS_INFO;
	    	else if(nClassID == InvObject.USB)
	    		return InvObject.USB_STATUS_INFO;
	    	// A 0 here means the class has only a status code, or none.
	    	return 0;
	    }
	    
	    /**
	     * Refines a base queue type by the notify-type string "SW", "HW" or "HWSW" and returns the
	     * result. Examples: ("HW", 4) returns 42 and ("HWSW", 1) returns 13. A null notifyType, a
	     * base type other than 1, 4, 5 or 6, or any other string returns scanType unchanged.
	     */
	    public static int getQueueDataType(String notifyType, int scanType) {
			 // A null check comes first because a switch on a null String throws
			 // NullPointerException.
			 if(notifyType != null) {
				 // Only FULLXML_NOTIFY 1 is refined here, into 11, 12 or 13.
				 if(scanType == InvObject.FULLXML_NOTIFY) {
					 // The String switch compares with equals, so matching is case-sensitive; "sw"
					 // or " HW" match no case and leave the type as it is.
					 switch(notifyType) {
					 	case "SW" :
					 		scanType = InvObject.FULLXML_SW_NOTIFY;
					 		break; 
					 	case "HW":
					 		scanType = InvObject.FULLXML_HW_NOTIFY;
					 		break;
					 	case "HWSW":
					 		scanType = InvObject.FULLXML_HWSW_NOTIFY;
					 		break;
					 }
				 }
				 
				 // These are separate ifs, not else-ifs, so a refined value is checked again by
				 // the later blocks. That only works because 11 to 13, 41 to 43 and 51 and 53
				 // never equal 4, 5 or 6; a new refined value equal to a later base type would be
				 // refined twice.
				 if(scanType == InvObject.DIFF_NOTIFY) {
					 switch(notifyType) {
					 	case "SW" :
					 		scanType = InvObject.DIFF_SW_NOTIFY;
					 		break; 
					 	case "HW":
					 		scanType = InvObject.DIFF_HW_NOTIFY;
					 		break;
					 	case "HWSW":
					 		scanType = InvObject.DIFF_HWSW_NOTIFY;
					 		break;
					 }
				 }
				 
				 // USER_DIFF 5 refines to 51 for "SW" and 53 for "HWSW".
				 if(scanType == InvObject.USER_DIFF) {
					 switch(notifyType) {
						 case "SW" :
						 	scanType = InvObject.USER_SW_DIFF;
						 	break; 
						// Not Applicable, but for the time being its kept to follow the format
						case "HW":
							// "HW" has its own case with only a break, so USER_DIFF stays 5 for
							// it.
							break;
						 
						case "HWSW":
						 	scanType = InvObject.USER_HWSW_DIFF;
						 	break;
					 }
				 }
				 
				 // FULL_JSON_DATA 6 refines to 62 for "HW" and 63 for "HWSW".
				 if(scanType == InvObject.FULL_JSON_DATA) {
					 switch(notifyType) {
						 // Not Applicable, but for the time being its kept to follow the format
						 case "SW" :
							// SOFTWARE_UNINSTALL_DATA is 6, the same as FULL_JSON_DATA, so for
							// "SW" the returned value is still 6.
							scanType = InvObject.SOFTWARE_UNINSTALL_DATA;	
							break;
						 
					 	case "HW":
					 		scanType = InvObject.FULLJSON_HW_NOTIFY;
					 		break;
					 	case "HWSW":
					 		scanType = InvObject.FULLJSON_HWSW_NOTIFY;
					 		break;
					 }
				 }
			 }
			 // Returns either the refined type or the scanType passed in.
			 return scanType;
		 }
	    
	    /**
	     * Returns true exactly when isFullJsonData or isDiffJsonData would: for 3, 4, 5, 6, 41,
	     * 42, 43, 51, 53, 62 and 63. Because it tests values, aliases such as
	     * SOFTWARE_UNINSTALL_DATA 6 and MDM_DEVICE_SCAN_DATA 51 also count as JSON. Keep the three
	     * predicates in step when adding a JSON type.
	     */
	    public static boolean isJsonData(int queueDataType){
	    	return queueDataType == WARRANTY_JSON_DATA || queueDataType == FULL_JSON_DATA || queueDataType == FULLJSON_HW_NOTIFY || queueDataType == FULLJSON_HWSW_NOTIFY
					 || queueDataType == DIFF_NOTIFY || queueDataType == DIFF_HW_NOTIFY || queueDataType == DIFF_HWSW_NOTIFY || queueDataType == DIFF_SW_NOTIFY
					 || queueDataType == USER_DIFF || queueDataType == USER_SW_DIFF || queueDataType == USER_HWSW_DIFF;
	    }
	    
	    /**
	     * Accepts -1 (SCAN_NOTDONE), 1, 12, 13 and 2 (USER_SPECIFIC_DATA). A queue type never set
	     * past SCAN_NOTDONE is therefore handled as XML, and no value is both XML and JSON.
	     */
	    public static boolean isXMLData(int queueDataType){
	    	return queueDataType == InvObject.SCAN_NOTDONE || queueDataType == FULLXML_NOTIFY || queueDataType == FULLXML_HW_NOTIFY
					 || queueDataType == FULLXML_HWSW_NOTIFY
					 || queueDataType == USER_SPECIFIC_DATA;
	    }
	    
	    //Get Full JSON Data
	    public static boolean isFullJsonData(int queueDataType){
	    	// True only for FULL_JSON_DATA 6 and its HW and HWSW refinements, 62 and 63.
	    	return queueDataType == FULL_JSON_DATA || queueDataType == FULLJSON_HW_NOTIFY || queueDataType == FULLJSON_HWSW_NOTIFY;
	    }
	    
	    //Get Differential JSON Data
	    public static boolean isDiffJsonData(int queueDataType){
	    	// True for WARRANTY_JSON_DATA 3, the DIFF types 4 and 41 to 43, and the USER_DIFF
	    	// types 5, 51 and 53. This includes DIFF_DATA_POPULATION and MDM_DEVICE_SCAN_DATA,
	    	// which share the values 3 and 51.
	    	return queueDataType == WARRANTY_JSON_DATA || queueDataType == DIFF_NOTIFY || queueDataType == DIFF_HW_NOTIFY || queueDataType == DIFF_HWSW_NOTIFY
					 || queueDataType == DIFF_SW_NOTIFY || queueDataType == USER_DIFF || queueDataType == USER_SW_DIFF || queueDataType == USER_HWSW_DIFF;
	    }
}
