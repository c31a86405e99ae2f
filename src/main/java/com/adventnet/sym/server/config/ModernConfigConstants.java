/*
 * Defines the fixed identifiers that the configuration code shares for modern Mac configuration
 * types, for add and remove operations on payload collections, and for API message keys. Each Mac
 * type is a nested class with the same four constants: a numeric CONFIG_ID, a MODERN_PLATFORM
 * value, a lowercase MDM_CONFIG_NAME and a CamelCase CONFIG_NAME. The constants are compile-time
 * values, so Java copies them into the classes that read them. Changing one means recompiling
 * every class that uses it, or those classes keep the old value.
 */
package com.adventnet.sym.server.config;

/**
 * Constants used to differentiate Modern Config Types and Add/Remove Operation Resources
 */
public class ModernConfigConstants {
    /**
     * Mac configuration types
     */
    public class MacSystemPreference {
        /**
         * Numeric type ID. The Mac IDs declared here range from 751 to 778 and are not in
         * declaration order, so look up a type through its constant and not by its position in
         * this file.
         */
        public static final int CONFIG_ID       = 759;
        /**
         * Every Mac type in this class uses the same MODERN_PLATFORM value of 1. A new Mac type
         * should copy it rather than pick another number.
         */
        public static final int MODERN_PLATFORM = 1;
        /**
         * Lowercase key for this type. Each type has its own string and it does not always follow
         * the class name, so copy the exact string when matching.
         */
        public static final String MDM_CONFIG_NAME = "macsystempreference";
        /**
         * CamelCase name, paired with the lowercase key above. The two are separate strings and
         * are not derived from each other, so a rename must change both on purpose.
         */
        public static final String CONFIG_NAME     = "SystemPreference";
    }

    public class MacEnergySaver {
        public static final int CONFIG_ID       = 760;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macenergysaverpolicy";
        public static final String CONFIG_NAME = "MacEnergySaver";
    }

    public class MacLoginWindow {
        public static final int CONFIG_ID       = 761;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macloginwindow";
        public static final String CONFIG_NAME = "MacLoginWindow";
    }

    /**
     * The CONFIG_NAME here is the plural "MacLoginWindowItems" while the class name is singular.
     * Code that matches names must use the string value.
     */
    public class MacLoginWindowItem {
        public static final int CONFIG_ID       = 762;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macloginwindowitems";
        public static final String CONFIG_NAME = "MacLoginWindowItems";
    }
    
    public class MacFontPolicy {
        public static final int CONFIG_ID       = 763;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macfontpolicy";
        public static final String CONFIG_NAME = "MacFontPolicy";
    }
    
    /**
     * The CONFIG_NAME spells "MacGateKeeper" with a capital K and no "Policy" suffix, unlike the
     * class name. String comparisons must use this exact value.
     */
    public class MacGatekeeperPolicy {
        public static final int CONFIG_ID       = 764;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macgatekeeperpolicy";
        public static final String CONFIG_NAME = "MacGateKeeper";
    }

    public class MacWifiPolicy {
        /**
         * This ID is 774, although the neighbouring declarations use 764 and 766. Assign new IDs
         * by checking every value in this file, not by counting entries.
         */
        public static final int CONFIG_ID       = 774;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macwifipolicy";
        public static final String CONFIG_NAME     = "MacWifiPolicy";
    }

    public class MacVpnPolicy {
        public static final int CONFIG_ID       = 766;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macvpnpolicy";
        public static final String CONFIG_NAME     = "MacVpnPolicy";
    }
    
    public class MacCustomProfiles {
        public static final int CONFIG_ID       = 767;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "maccustomprofiles";
        public static final String CONFIG_NAME     = "MacCustomProfiles";
    }
    
    public class MacGlobalHttpProxyPolicy {
        public static final int CONFIG_ID       = 768;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macglobalhttpproxypolicy";
        public static final String CONFIG_NAME     = "MacGlobalHttpProxyPolicy";
    }
    
    public class MacAirprintPolicy {
        public static final int CONFIG_ID       = 769;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macairprintpolicy";
        public static final String CONFIG_NAME     = "MacAirprintPolicy";
    }
    
    /**
     * The MDM_CONFIG_NAME "macfilevault" has no "policy" suffix, unlike the CONFIG_NAME
     * "MacFileVaultPolicy".
     */
    public class MacFileVaultPolicy {
        public static final int CONFIG_ID       = 770;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macfilevault";
        public static final String CONFIG_NAME     = "MacFileVaultPolicy";
    }
    
    public class MacDirectoryBindPolicy {
        public static final int CONFIG_ID       = 771;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macdirectorybindpolicy";
        public static final String CONFIG_NAME     = "MacDirectoryBindPolicy";
    }
    
    public class MacRestrictionPolicy {
        /**
         * At 751 this is the lowest CONFIG_ID declared in this file, even though the class appears
         * partway down the list.
         */
        public static final int CONFIG_ID       = 751;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macrestrictionspolicy";
        public static final String CONFIG_NAME     = "MacRestrictionPolicy";
    }

    public class MacFirmwarePassword {
        public static final int CONFIG_ID       = 753;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macfirmwarepassword";
        public static final String CONFIG_NAME     = "MacFirmwarePassword";
    }
    
    public class MacPPPCPolicy {
        public static final int CONFIG_ID       = 754;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macpppcpolicy";
        public static final String CONFIG_NAME     = "MacPPPCPolicy";
    }
    
    /**
     * Its MDM_CONFIG_NAME is "mackernelextension", which does not match the class or CONFIG_NAME
     * wording. Lookups must use the string value as it stands.
     */
    public class MacSystemExtensionPolicy {
        public static final int CONFIG_ID       = 755;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "mackernelextension";
        public static final String CONFIG_NAME     = "MacSystemExtensionPolicy";
    }
    
    public class MacPerAppVPNPolicy {
        public static final int CONFIG_ID       = 756;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macperappvpn";
        public static final String CONFIG_NAME     = "MacPerAppVPNPolicy";
    }
    
    public class MacPasscodePolicy {
        public static final int CONFIG_ID       = 757;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macpasscodepolicy";
        public static final String CONFIG_NAME     = "MacPasscodePolicy";
    }
    
    public class MacCertificatePolicy {
        public static final int CONFIG_ID       = 772;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "maccertificatepolicy";
        public static final String CONFIG_NAME     = "MacCertificatePolicy";
    }
    
    public class MacSCEPPolicy {
        public static final int CONFIG_ID       = 773;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macsceppolicy";
        public static final String CONFIG_NAME     = "MacSCEPPolicy";
    }

    public class MacAppNotificationPolicy {
        public static final int CONFIG_ID       = 775;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macappnotificationpolicy";
        public static final String CONFIG_NAME     = "MacAppNotificationPolicy";
    }

    public class MacWebContentFilter {
        public static final int CONFIG_ID       = 758;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macwebcontentfilterpolicy";
        public static final String CONFIG_NAME     = "MacWebContentFilter";
    }
    
    public class MacFirewallPolicy {
        public static final int CONFIG_ID       = 776;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macfirewallpolicy";
        public static final String CONFIG_NAME     = "MacFirewallPolicy";
    }
    public class MacExtensibleSSOPolicy {
        public static final int CONFIG_ID       = 777;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macextensiblessopolicy";
        public static final String CONFIG_NAME     = "MacExtensibleSSOPolicy";
    }
    /**
     * At 778 this is the highest CONFIG_ID declared here, two below CONFIG_END_RANGE.
     */
    public class MacServiceMgmtPolicy {
        public static final int CONFIG_ID       = 778;
        public static final int MODERN_PLATFORM = 1;
        public static final String MDM_CONFIG_NAME = "macservicemgmtpolicy";
        public static final String CONFIG_NAME     = "MacServiceMgmtPolicy";
    }
    /**
     * Values representing operation types for Add and remove payloads from a payload collection
     */
    public class OperationTypes {
        /**
         * Operation codes for a payload collection: ADD is 1 and REMOVE is 2. Any other value
         * matches neither constant.
         */
        public static final int ADD     = 1;
        public static final int REMOVE  = 2;
    }

    public class Range {
        /**
         * Bounds for the config ID span. Every CONFIG_ID declared above, from 751 to 778, lies
         * strictly between 750 and 780, so a new type ID should also stay inside these bounds.
         */
        public static final int CONFIG_START_RANGE = 750;
        public static final int CONFIG_END_RANGE = 780;
    }
    public class APIConstants{
    	/**
    	 * String keys for API message fields, all in lowercase snake case. Requests and responses
    	 * must use these exact spellings.
    	 */
    	public static final String OPERATION = "operation";
    	public static final String MSG_HEADER= "msg_header";
    	public static final String MSG_BODY= "msg_body";
    	public static final String RESOURCE_IDENTIFIER= "resource_identifier";
    	public static final String PAYLOAD_ID= "payload_id";
    	public static final String INCLUDE= "include";
    	public static final String FILTERS= "filters";
    	public static final String USER_ID= "user_id";
		public static final String CUSTOMER_ID = "customer_id";
		/**
		 * The constant is named PAYLOADITEMS_VAULE and holds the key "payloaditems". Callers refer
		 * to the constant by this name.
		 */
		public static final String PAYLOADITEMS_VAULE = "payloaditems";
		public static final String PROFILE_NAME = "profile_name";
		public static final String PAYLOADS = "payloads";
		public static final String PLATFORM_TYPE = "platform_type";
		public static final String REMOVAL_COLLECTION = "removal_collection";
		public static final String PROFILE_ID = "profile_id";
		public static final String OPERATION_TYPE = "operation_type";
    }
}
