/*
 * Holds the static lookup tables that role management reads to turn product modules into display
 * keys and role names. A product key maps to a message key, and each product's module name maps to
 * a message key. The same module name keys a three-element list of role names ordered read, write,
 * admin. Integer access codes and the three access-type lists let a caller test whether one stored
 * code includes read, write or full control. All maps are filled once by the static initializer
 * when the class loads; most are public, non-final and mutable, so every caller shares and can
 * change the same instances.
 */
package com.me.dc.uac.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only static members are declared, so nothing here needs an instance and the maps exist as soon
 * as the class is first used.
 */
public class RoleManagementConstants {
	
	/**
	 * Fetched by name, so any other code asking java.util.logging for "UserManagementLogger" gets
	 * this same logger; here it only records failures of the static initializer.
	 */
	private static Logger logger = Logger.getLogger("UserManagementLogger");
    
	/**
	 * Several of these identifiers differ from the map keys used below: PATCH_MANAGEMENT is
	 * "PatchManagement" while the maps use "Patch Management". These values therefore cannot be
	 * used directly as keys into the module maps.
	 */
	public static final String CONFIGURATIONS = "Configurations";
	public static final String PATCH_MANAGEMENT = "PatchManagement";
	public static final String SOFTWARE_DEPLOYMENT = "SoftwareDeployment";
	public static final String INVENTORY = "Inventory";
	public static final String TOOLS = "Tools";
	public static final String RDS = "RDS";

    /**
     * The no-access marker is a String while the access codes below are ints. It can match only
     * the string form of a code, never an element of the access-type lists.
     */
    public static final String noAccess = "-1";
    /**
     * Codes 0 to 2 are single rights and 3 to 6 are fixed combinations, decoded only by membership
     * in the lists below and not by arithmetic. For example, WRITE plus FULL_CONTROL sums to 3,
     * which is READ_AND_WRITE, not WRITE_AND_FULL_CONTROL (4).
     */
    public static final int READ = 0;
    public static final int WRITE = 1;
    public static final int FULL_CONTROL = 2;
    public static final int READ_AND_WRITE = 3;
    public static final int WRITE_AND_FULL_CONTROL = 4;
    public static final int READ_AND_FULL_CONTROL = 5;
    public static final int ALL_ACCESS = 6;
    
    /**
     * These are raw lists of autoboxed Integers, each holding the four codes that grant one right.
     * For example, code 5 (READ_AND_FULL_CONTROL) is in the read and full-control lists but not
     * the write list, and code 6 is in all three. A contains check must pass an Integer, since a
     * String such as "5" never matches.
     */
    public static final ArrayList READ_ACCESS_TYPE = new ArrayList(Arrays.asList(READ, READ_AND_WRITE, READ_AND_FULL_CONTROL, ALL_ACCESS));
    public static final ArrayList WRITE_ACCESS_TYPE = new ArrayList(Arrays.asList(WRITE, READ_AND_WRITE, WRITE_AND_FULL_CONTROL, ALL_ACCESS));
    public static final ArrayList FULL_CONTROL_ACCESS_TYPE = new ArrayList(Arrays.asList(FULL_CONTROL, WRITE_AND_FULL_CONTROL, READ_AND_FULL_CONTROL, ALL_ACCESS));
    
    /**
     * Two separate scales share values: hidden and not-enabled are both 0, and shown and enabled
     * are both 1. A stored number alone does not say which scale it belongs to, and only the
     * enabled scale has a third value, 2 for not applicable.
     */
    public static final int FEATURE_RESTRICTION_HIDDEN = 0;
    public static final int FEATURE_RESTRICTION_SHOWN = 1;
    public static final int FEATURE_RESTRICTION_NOT_ENABLED = 0;
    public static final int FEATURE_RESTRICTION_ENABLED = 1;
    public static final int FEATURE_RESTRICTION_NOT_APPLICABLE = 2;
    
    /**
     * Keys are product identifiers and values are dotted message keys. The LinkedHashMap keeps
     * insertion order, so iteration yields desktopCentral first and SecurityAddOn last.
     */
    public static Map<String, Object> productI18NkeyMap;
    /**
     * Each per-product module map goes from module name to a dotted message key, in insertion
     * order. Module names are unique across all five maps, and every one reappears as a key in
     * modulesRoleDetailsMap. Message keys can repeat: "Inventory" and "MDM Inventory" both use
     * dc.common.INVENTORY.
     */
    public static Map<String,Object> dcModulesDetailsMap;
    public static Map<String,Object> mdmModulesDetailsMap;
    public static Map<String,Object> osdModulesDetailsMap;
    public static Map<String,Object> browserSecurityModulesDetailsMap;
    public static Map<String,Object> securityAddonModulesDetailsMap;
    /**
     * Each module name maps to a fixed-size list of exactly three role names: index 0 read, 1
     * write, 2 admin. The position alone says which level a role is for, and adding to or removing
     * from these lists throws because Arrays.asList returns a fixed-size list.
     */
    public static Map<String,Object> modulesRoleDetailsMap;
    /**
     * Filled in step with modulesFeatureRoleMap and only for Configurations and Tools. Values are
     * fully qualified class names held as plain strings, so nothing here loads or checks those
     * classes.
     */
    public static Map<String, String> moduleNameFeatureClassMap;
    /**
     * Has the same key set as moduleNameFeatureClassMap, with each value a three-element read,
     * write, admin list shaped like those in modulesRoleDetailsMap.
     */
    public static Map<String, Object> modulesFeatureRoleMap;
    /**
     * Unlike the other maps, this reference is final and created at declaration, so it exists even
     * if the initializer fails. Its contents can still be changed, and as a HashMap it has no
     * iteration order.
     */
    public static final Map<String,String> bspDependentRolesMap = new HashMap<>();
    
    static {
        // An exception anywhere in this block is logged and swallowed, so class loading still
        // succeeds. Maps assigned before the failure are usable, while any not yet reached stay
        // null.
        try{
        	productI18NkeyMap = new LinkedHashMap<>();
        	productI18NkeyMap.put("desktopCentral","dc.roles.desktop_control");
        	productI18NkeyMap.put("mdm","dc.roles.mdm_control");
        	productI18NkeyMap.put("osd","dc.roles.osd_control");
        	productI18NkeyMap.put("browserSecurity","dc.roles.bsp_control");
        	productI18NkeyMap.put("SecurityAddOn","dc.roles.sec_addon_control");

        	dcModulesDetailsMap = new LinkedHashMap<>();
        	dcModulesDetailsMap.put("Configurations","dc.config.common.CONFIGURATIONS");
        	dcModulesDetailsMap.put("Patch Management","dc.common.PATCH_MANAGEMENT");
        	dcModulesDetailsMap.put("NetworkDevice Mgmt","dc.common.NETWORK_DEVICE_MANAGEMENT");
        	dcModulesDetailsMap.put("Vulnerability Mgmt","dc.common.VULNERABILITY_MANAGEMENT");
        	dcModulesDetailsMap.put("Software Deployment","dc.common.SOFTWARE_DEPLOYMENT");
        	dcModulesDetailsMap.put("Inventory","dc.common.INVENTORY");
        	dcModulesDetailsMap.put("Tools","dc.common.TOOLS");
        	dcModulesDetailsMap.put("RDS","dc.admin.Role_form.Remote_DesktopSharing");
        	dcModulesDetailsMap.put("Endpoint Intelligence","dc.common.endpoint.intelligence");
        	dcModulesDetailsMap.put("Sensors","dc.common.endpoint.intelligence.sensor");
        	dcModulesDetailsMap.put("UEMSWorkflow","dc.common.endpoint.intelligence.workflow");
        	dcModulesDetailsMap.put("Reports","dc.admin.Role_form.Report");
        	dcModulesDetailsMap.put("Query Reports","dc.common.Query_Reports");
        	dcModulesDetailsMap.put("SOM","dc.common.SOM");


        	// MDM module names all start with "MDM " and their role names with "MDM_", which keeps
        	// them distinct from desktop modules of similar purpose such as "Inventory".
        	mdmModulesDetailsMap = new LinkedHashMap<>();
        	mdmModulesDetailsMap.put("MDM Enrollment","dc.mdm.general.enrollment");
        	mdmModulesDetailsMap.put("MDM Deprovision","dc.mdm.Deprovision");
        	mdmModulesDetailsMap.put("MDM Configuration","dc.mdm.device_mgmt.profile_mgmt");
        	mdmModulesDetailsMap.put("MDM App Mgmt","dc.admin.Role_form.APP_MGMT");
        	mdmModulesDetailsMap.put("MDM Content Mgmt","mdm.content.mgmt");
        	mdmModulesDetailsMap.put("MDM Group Mgmt","mdm.group.mgmt");
        	mdmModulesDetailsMap.put("MDM Inventory","dc.common.INVENTORY");
        	mdmModulesDetailsMap.put("MDM OSUpdate Mgmt","mdm.osupdate.mgmt");
        	mdmModulesDetailsMap.put("MDM Remote Control","dc.mdm.inv.remote_troubleshoot");
        	mdmModulesDetailsMap.put("MDM Announcement","dc.mdm.announcement");
        	mdmModulesDetailsMap.put("MDM Report","dc.admin.Role_form.Report");

        	osdModulesDetailsMap = new LinkedHashMap<>();
        	osdModulesDetailsMap.put("OSD Imaging","dc.osd.devicemgmt.IMAGING");
        	osdModulesDetailsMap.put("OSD Deployment","dc.osd.devicemgmt.DEPLOYMENT");
        	
        	//BSP
        	browserSecurityModulesDetailsMap = new LinkedHashMap<>();
        	browserSecurityModulesDetailsMap.put("BSP Inventory","dc.bsp.common.INSIGHTS");
        	browserSecurityModulesDetailsMap.put("BSP Configurations","dc.bsp.common.POLICIES");
        	browserSecurityModulesDetailsMap.put("BSP AddOn Management","dc.bsp.role.EXTN_REPO_MGMT");
        	
        	// Still part of the browser map, so "BSP Compliance" is iterated fourth, after the
        	// add-on entry.
        	browserSecurityModulesDetailsMap.put("BSP Compliance","bmp.common.COMPLIANCE");
        	
        	securityAddonModulesDetailsMap = new LinkedHashMap<>();
        	//Application Control features
        	securityAddonModulesDetailsMap.put("Application Control","smp.appctrl.commmon.application_control");
        	//Device Control Features
        	securityAddonModulesDetailsMap.put("Device Control Mgmt","smp.common.dcp.all_features");
        	securityAddonModulesDetailsMap.put("Device Control TA","smp.common.dcp.temporary_access");
        	//Data Encryption Feature
        	securityAddonModulesDetailsMap.put("BitLocker Mgmt","dc.common.BitLocker.Allfeatures");
        	securityAddonModulesDetailsMap.put("BitLocker Mgmt Recovery Key","dc.common.Bitlocker.RecoveryKey");
        	//EDR Mgmt Feature
        	securityAddonModulesDetailsMap.put("EDR Mgmt","dc.common.EDR");
        	//DLP Feature
        	securityAddonModulesDetailsMap.put("Endpoint DLP","smp.dlp.commmon.data_loss_prevention");

        	// Entries are built in the same order as the five module maps, so walking this map
        	// alone visits desktop, mobile, OS deployment, browser and security modules in turn;
        	// 14 + 11 + 2 + 4 + 7 gives its 38 entries.
        	modulesRoleDetailsMap = new LinkedHashMap<>();
        	modulesRoleDetailsMap.put("Configurations",Arrays.asList("Configurations_Read","Configurations_Write","Configurations_Admin"));
        	modulesRoleDetailsMap.put("Patch Management", Arrays.asList("PatchMgmt_Read","PatchMgmt_Write","PatchMgmt_Admin"));
        	modulesRoleDetailsMap.put("NetworkDevice Mgmt", Arrays.asList("NetworkDeviceMgmt_Read","NetworkDeviceMgmt_Write","NetworkDeviceMgmt_Admin"));
        	modulesRoleDetailsMap.put("Vulnerability Mgmt", Arrays.asList("VulnerabilityMgmt_Read","VulnerabilityMgmt_Write","VulnerabilityMgmt_Admin"));
        	modulesRoleDetailsMap.put("Software Deployment", Arrays.asList("SWDeploy_Read","SWDeploy_Write","SWDeploy_Admin"));
        	modulesRoleDetailsMap.put("Inventory", Arrays.asList("Inventory_Read","Inventory_Write","Inventory_Admin"));
        	modulesRoleDetailsMap.put("Tools", Arrays.asList("Tools_Read","Tools_Write","Tools_Admin"));
        	modulesRoleDetailsMap.put("RDS", Arrays.asList("Tool_RDS_Read","Tool_RDS_Write","Tool_RDS_Admin"));
        	modulesRoleDetailsMap.put("Endpoint Intelligence",Arrays.asList("EndpointIntelligence_Read","EndpointIntelligence_Write","EndpointIntelligence_Admin"));
        	modulesRoleDetailsMap.put("Sensors",Arrays.asList("Sensor_Read","Sensor_Write","Sensor_Admin"));
        	modulesRoleDetailsMap.put("UEMSWorkflow",Arrays.asList("UEMSWorkflow_Read","UEMSWorkflow_Write","UEMSWorkflow_Admin"));
        	modulesRoleDetailsMap.put("Reports", Arrays.asList("Report_Read","Report_Write","Report_Admin"));
        	// Only the admin slot is filled, and the read and write slots are null, which
        	// Arrays.asList allows. Code reading index 0 or 1 must handle null here and for the
        	// BitLocker recovery-key entry.
        	modulesRoleDetailsMap.put("Query Reports", Arrays.asList(null,null,"Query_Report_Admin"));
        	modulesRoleDetailsMap.put("SOM", Arrays.asList("SOM_Read","SOM_Write","SOM_Admin"));
        	
        	modulesRoleDetailsMap.put("MDM Enrollment",Arrays.asList("MDM_Enrollment_Read","MDM_Enrollment_Write","MDM_Enrollment_Admin"));
        	modulesRoleDetailsMap.put("MDM Deprovision",Arrays.asList("MDM_Deprovision_Read","MDM_Deprovision_Write","MDM_Deprovision_Admin"));
        	modulesRoleDetailsMap.put("MDM Configuration",Arrays.asList("MDM_Configurations_Read","MDM_Configurations_Write","MDM_Configurations_Admin"));
        	modulesRoleDetailsMap.put("MDM App Mgmt",Arrays.asList("MDM_AppMgmt_Read","MDM_AppMgmt_Write","MDM_AppMgmt_Admin"));
        	modulesRoleDetailsMap.put("MDM Content Mgmt",Arrays.asList("MDM_ContentMgmt_Read","MDM_ContentMgmt_Write","MDM_ContentMgmt_Admin"));
        	modulesRoleDetailsMap.put("MDM Group Mgmt",Arrays.asList("MDM_GroupMgmt_Read","MDM_GroupMgmt_Write","MDM_GroupMgmt_Admin"));
        	modulesRoleDetailsMap.put("MDM Inventory",Arrays.asList("MDM_Inventory_Read","MDM_Inventory_Write","MDM_Inventory_Admin"));
        	modulesRoleDetailsMap.put("MDM OSUpdate Mgmt",Arrays.asList("MDM_OSUpdateMgmt_Read","MDM_OSUpdateMgmt_Write","MDM_OSUpdateMgmt_Admin"));
        	modulesRoleDetailsMap.put("MDM Remote Control",Arrays.asList("MDM_RemoteControl_Read","MDM_RemoteControl_Write","MDM_RemoteControl_Admin"));
        	modulesRoleDetailsMap.put("MDM Announcement",Arrays.asList("MDM_Announcement_Read","MDM_Announcement_Write","MDM_Announcement_Admin"));
        	modulesRoleDetailsMap.put("MDM Report",Arrays.asList("MDM_Report_Read","MDM_Report_Write","MDM_Report_Admin"));

        	modulesRoleDetailsMap.put("OSD Imaging",Arrays.asList("OSD_Imaging_Read","OSD_Imaging_Write","OSD_Imaging_Admin"));
        	modulesRoleDetailsMap.put("OSD Deployment",Arrays.asList("OSD_Deployment_Read","OSD_Deployment_Write","OSD_Deployment_Admin"));

        	modulesRoleDetailsMap.put("BSP Inventory",Arrays.asList("BSPInventory_Read","BSPInventory_Write","BSPInventory_Admin"));
        	modulesRoleDetailsMap.put("BSP Configurations",Arrays.asList("BSPConfigurations_Read","BSPConfigurations_Write","BSPConfigurations_Admin"));
        	modulesRoleDetailsMap.put("BSP AddOn Management",Arrays.asList("BSPAddOnMgmt_Read","BSPAddOnMgmt_Write","BSPAddOnMgmt_Admin"));
        	modulesRoleDetailsMap.put("BSP Compliance",Arrays.asList("BSPCompliance_Read","BSPCompliance_Write","BSPCompliance_Admin"));

        	modulesRoleDetailsMap.put("Application Control",Arrays.asList("AppCtrl_Read","AppCtrl_Write","AppCtrl_Admin"));
        	modulesRoleDetailsMap.put("Device Control Mgmt",Arrays.asList("DeviceControlMgmt_Read","DeviceControlMgmt_Write","DeviceControlMgmt_Admin"));
        	modulesRoleDetailsMap.put("Device Control TA",Arrays.asList("DeviceControlTempAccess_Read","DeviceControlTempAccess_Write","DeviceControlTempAccess_Admin"));
        	modulesRoleDetailsMap.put("BitLocker Mgmt",Arrays.asList("DataEncryption_Read","DataEncryption_Write","DataEncryption_Admin"));
        	// This entry has the same admin-only shape as Query Reports: only index 2 names a
        	// role.
        	modulesRoleDetailsMap.put("BitLocker Mgmt Recovery Key",Arrays.asList(null,null,"DataEncryptionRecoveryKey_Admin"));
        	modulesRoleDetailsMap.put("EDR Mgmt",Arrays.asList("EDR_Read","EDR_Write","EDR_Admin"));
        	modulesRoleDetailsMap.put("Endpoint DLP",Arrays.asList("DLP_Read","DLP_Write","DLP_Admin"));

        	// Both maps are created before either is filled, and each put below is paired with a
        	// put under the same key in the other, which keeps their key sets equal.
        	moduleNameFeatureClassMap = new LinkedHashMap<>();
        	modulesFeatureRoleMap = new LinkedHashMap<>();
        	moduleNameFeatureClassMap.put("Configurations", "com.me.dc.configuration.api.v1.service.ConfigFeatureRoles");
        	modulesFeatureRoleMap.put("Configurations", Arrays.asList("ConfigFeaturesCommon_Read","ConfigFeaturesCommon_Write","ConfigFeaturesCommon_Admin"));
        	
        	moduleNameFeatureClassMap.put("Tools", "com.me.dc.tools.common.api.v1.util.ToolsFeatureRoles");
        	modulesFeatureRoleMap.put("Tools", Arrays.asList("Tools_Common_Read","Tools_Common_Write","Tools_Common_Admin"));
        	
        	//BSP ,SOM role Handling
        	bspDependentRolesMap.put("SOM_Admin", "BSPSOM_Admin");
        	// Maps each SOM and Report role name, at all three levels, to a BSP-prefixed role
        	// name. The keys are the same strings listed for "SOM" and "Reports" in
        	// modulesRoleDetailsMap.
        	bspDependentRolesMap.put("SOM_Write", "BSPSOM_Write");
        	bspDependentRolesMap.put("SOM_Read", "BSPSOM_Read");
        	bspDependentRolesMap.put("Report_Admin", "BSPReports_Admin");
        	bspDependentRolesMap.put("Report_Write", "BSPReports_Write");
        	bspDependentRolesMap.put("Report_Read", "BSPReports_Read");
        }
        catch(Exception ex){		
        	// Logs at SEVERE with the exception's stack trace, after which the class stays
        	// initialized with whatever was filled.
        	logger.log(Level.SEVERE,"Exception ",ex);
        }
    }
    /**
     * Role-name string constants. The three MDM_Deprovision values equal the entries for "MDM
     * Deprovision" in modulesRoleDetailsMap, and MDM_ENROLLMENT_READ equals index 0 of "MDM
     * Enrollment".
     */
    public  static class MdmRoleConstants{
        public static final String MDM_ENROLLMENT_READ = "MDM_Enrollment_Read";  
        public static final String MODERNMGMT_ENROLLMENT_READ = "ModernMgmt_Enrollment_Read";  
        public static final String MDM_DEPROVISION_READ = "MDM_Deprovision_Read";  
        public static final String MDM_DEPROVISION_WRITE = "MDM_Deprovision_Write";  
        public static final String MDM_DEPROVISION_ADMIN = "MDM_Deprovision_Admin";  
    	/**
    	 * The ModernMgmt names mirror the MDM ones with a different prefix and appear in none of
    	 * the maps above.
    	 */
    	public static final String MODERNMGMT_DEPROVISION_READ = "ModernMgmt_Deprovision_Read";  
    	public static final String MODERNMGMT_DEPROVISION_WRITE = "ModernMgmt_Deprovision_Write";  
    	public static final String MODERNMGMT_DEPROVISION_ADMIN = "ModernMgmt_Deprovision_Admin";  
    }
}
