/*
 * Holds string names of modules and scopes. ScopeModuleRelImpl uses them both as map keys and as
 * scope names inside each set. Most modules carry a scope with the same string. The four MDM
 * sub-scope names appear only inside the MDM set.
 */
package com.me.galderel.server.apikeymgmt;

public class ScopeModuleConstants {
	public static final String ADMIN = "Admin";
	public static final String COMMON = "Common";
	public static final String CONFIGURATIONS = "Configurations";
	public static final String INVENTORY = "Inventory";
	public static final String PATCHMGMT = "PatchMgmt";
	public static final String REMOTECONTROL = "RemoteControl";
	public static final String SOM = "SOM";
	public static final String SWDEPLOYMENT = "SWDeployment";
	public static final String TOOLS = "Tools";
	public static final String CUSTOMER = "Customer";
	public static final String DATAENCRYPTION = "DataEncryption";
	public static final String DEVICECONTROL = "DeviceControl";
	public static final String APPCONTROL = "AppControl";
	public static final String MDM = "MDM";
	/**
	 * These four names are members of the MDM set in ScopeModuleRelImpl, not keys of that map, so
	 * a lookup of any of them returns MDM.
	 */
	public static final String MDMINVENTORY = "MDMInventory";
	public static final String MDMUSER = "MDMUser";
	public static final String MDMDEVICEMGMT = "MDMDeviceMgmt";
	public static final String MDMADMIN = "MDMAdmin";
	public static final String VulnerabilityMgmt = "VulnerabilityMgmt";
	public static final String EDR = "EDR";
	public static final String SPLUNKINTEGRATION = "SplunkIntegration";
	public static final String ENDPOINT_DLP = "EndpointDLP";
	public static final String REPORT = "Report";
	public static final String CUSTOMFILED = "CustomField";
	public static final String QUERYREPORT = "QueryReport";
}
