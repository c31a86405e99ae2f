/*
 * Turns one wireless-profile entry of a configuration request, given as a LinkedHashMap of form
 * keys, into the public fields of a WifiProfile. setConfigProps first reads the detail ids and the
 * apply-always and default flags, then maps the action text to one of five action codes, and that
 * code decides which other keys are read. Import reads a profile file id, add and import read
 * overwrite, every action but delete-all needs a profile name, and add and modify read the
 * connection and security settings. Within add and modify, the security type chooses between
 * reading a password and reading a certificate. Fields that are never read keep their initial
 * values.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WifiProfile {
	
	/**
	 * Action codes held in wifiSettingAction; setConfigProps derives them from the
	 * wirelessSettingAction text.
	 */
	public static final int ADD_PROFILE = 1;
	public static final int IMPORT_PROFILE = 2;
	public static final int MODIFY_PROFILE = 3;
	public static final int DELETE_PROFILE = 4;
	public static final int DELETE_ALL_PROFILES = 5;
	
	/**
	 * Security type texts, compared with case-sensitive equals, so only an exact spelling selects
	 * the password or certificate branch; OPEN matches neither branch.
	 */
	public static final String OPEN = "Open";
	public static final String WEP = "WEP";
	public static final String WPA2_PERSONAL = "WPA2 - Personal";
	public static final String WPA_PERSONAL = "WPA - Personal";
	public static final String WPA2_ENTERPRISE = "WPA2 - Enterprise";
	public static final String WPA_ENTERPRISE = "WPA - Enterprise";
	public static final String WIFI_802_1X = "802.1x"; //NO I18N
	
	/**
	 * Keys of the request map; the file id and file name keys are looked up inside the nested file
	 * maps, not the top-level map.
	 */
	public static final String WIRELESS_IS_DEFAULT = "isDefault";
	public static final String WIRELESS_SETTING_ACTION = "wirelessSettingAction";
	public static final String WIFI_PROFILE_NAME = "wifiProfileName";
	public static final String PROFILE_IMPORT_FILES = "profileFile";
	public static final String PROFILE_IMPORT_FILE_ID = "fileID";
	public static final String PROFILE_IMPORT_FILENAME = "fileName";
	public static final String PROFILE_PASSWORD = "profilePassword";
	public static final String PASSWORD_AVAIL = "isPasswordAvail";
	public static final String SECURITY_TYPE = "securityType";
	public static final String ENCRYPTION_TYPE = "encryptionType";
	public static final String SECURITY_CERTIFICATE_FILES = "securityCertificateFile";
	public static final String SECURITY_CERTIFICATE_FILE_ID = "fileID";
	public static final String SECURITY_CERTIFICATE_FILENAME = "fileName";
	public static final String CERTIFICATE_PASSWORD = "certificatePassword";
	public static final String OVERWRITE = "overwrite";
	public static final String AUTO_CONNECT = "autoConnect";
	public static final String CONNECT_HIDDEN = "connectHidden";
	public static final String WIFI_APPLY_ALWAYS = "applyAlways";
	public static final String RETAIN_OLD_PASSWORD = "retainOldPassword";
	
	public Boolean isDefault;
	public int wifiSettingAction;
	public String wifiSettingActionStr;
	public String wifiProfileName;
	/**
	 * Ids start at -1 and passwords at empty text, and keep those values whenever the action or
	 * security type does not read them.
	 */
	public Long profFileId = -1L;
	public String profilePassword = "";
	public String securityType;
	public String encryptType;
	public Long certificateFileId = -1L;
	public String certificatePassword = "";
	public boolean overwrite = Boolean.FALSE;
	public boolean autoConnect = Boolean.FALSE;
	public boolean connectHidden = Boolean.FALSE;
	public boolean applyAlways;
	public Long detailId = -1L;
	public Long oldDetailId = -1L;
	public Boolean retainOldPassword = false;
	
	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	
	/**
	 * Fills this object from configHash; props is only passed on to SingleConfigUtil for the
	 * detail ids. Each Boolean entry is cast, so a value of another type throws
	 * ClassCastException, while a missing key gives the default.
	 */
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
		
		this.detailId = configUtil.setDetailIdForConfig(configHash, props);
		this.oldDetailId = configUtil.setOldDetailIdForConfig(configHash, props);
		this.applyAlways = configHash.get(WIFI_APPLY_ALWAYS) == null ? Boolean.FALSE : (Boolean) configHash.get(WIFI_APPLY_ALWAYS);
		this.isDefault = configHash.get(WIRELESS_IS_DEFAULT) == null ? false : (Boolean) configHash.get(WIRELESS_IS_DEFAULT);
		// A missing action counts as new. Matching ignores case, and any unmatched text, such as
		// remove, falls to DELETE_ALL_PROFILES; for example Modify gives 3.
		this.wifiSettingActionStr = configHash.get(WIRELESS_SETTING_ACTION) == null ? "new" : configHash.get(WIRELESS_SETTING_ACTION).toString();
		
		if(this.wifiSettingActionStr.equalsIgnoreCase("new")) {
			this.wifiSettingAction = ADD_PROFILE;
		}else if(this.wifiSettingActionStr.equalsIgnoreCase("import")) {
			this.wifiSettingAction = IMPORT_PROFILE;
		}else if(this.wifiSettingActionStr.equalsIgnoreCase("modify")) {
			this.wifiSettingAction = MODIFY_PROFILE;
		}else if(this.wifiSettingActionStr.equalsIgnoreCase("delete")) {
			this.wifiSettingAction = DELETE_PROFILE;
		}else {
			this.wifiSettingAction = DELETE_ALL_PROFILES;
		}
		
		// Overwrite is read only for add and import. Import expects a profileFile map holding
		// fileID, whose text is parsed with Long.valueOf, so text that is not a whole number
		// throws NumberFormatException.
		if(this.wifiSettingAction == IMPORT_PROFILE || this.wifiSettingAction == ADD_PROFILE) {
			if(this.wifiSettingAction == IMPORT_PROFILE) {
				LinkedHashMap profileFileMap = (LinkedHashMap) configHash.get(PROFILE_IMPORT_FILES);
				this.profFileId = Long.valueOf(profileFileMap.get(PROFILE_IMPORT_FILE_ID).toString());
			}
			this.overwrite = configHash.get(OVERWRITE) == null ? Boolean.FALSE : (Boolean) configHash.get(OVERWRITE);
		}
		
		// Every action but delete-all needs a profile name; without one a warning is logged and
		// the call fails with CONFIG_FORM_INPUT_MISSING before any later field is set.
		if(this.wifiSettingAction != DELETE_ALL_PROFILES) {
			if(configHash.get(WIFI_PROFILE_NAME) == null){
				configActionlog.log(Level.WARNING, "Input fields missing in Wifi Config...");
      			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});
			}
			
			this.wifiProfileName = configHash.get(WIFI_PROFILE_NAME) == null ? "" : configHash.get(WIFI_PROFILE_NAME).toString();
		}
		
		// Connection and security settings are read only for add and modify; a missing security
		// type becomes empty text, which selects neither branch below.
		if(this.wifiSettingAction == ADD_PROFILE || this.wifiSettingAction == MODIFY_PROFILE) {
			this.autoConnect = configHash.get(AUTO_CONNECT) == null ? Boolean.FALSE : (Boolean) configHash.get(AUTO_CONNECT);
			this.connectHidden = configHash.get(CONNECT_HIDDEN) == null ? Boolean.FALSE : (Boolean) configHash.get(CONNECT_HIDDEN);
			this.securityType = configHash.get(SECURITY_TYPE) == null ? "": configHash.get(SECURITY_TYPE).toString();
			this.encryptType = configHash.get(ENCRYPTION_TYPE) == null ? "" : configHash.get(ENCRYPTION_TYPE).toString();
			this.retainOldPassword = configHash.get(RETAIN_OLD_PASSWORD)== null ? false : (Boolean)configHash.get(RETAIN_OLD_PASSWORD);
			
			// WEP and the personal types take the profile password; for example WPA2 - Personal
			// sets profilePassword and leaves certificateFileId at -1.
			if(this.securityType.equals(WEP) || this.securityType.equals(WPA_PERSONAL) || this.securityType.equals(WPA2_PERSONAL)) {
				this.profilePassword = configHash.get(PROFILE_PASSWORD) == null ? "" : configHash.get(PROFILE_PASSWORD).toString();
			}
			
			// Enterprise and 802.1x types expect a securityCertificateFile map with a fileID
			// entry, parsed like the import file id, and read an optional certificate password.
			if(this.securityType.equals(WPA2_ENTERPRISE) || this.securityType.equals(WPA_ENTERPRISE) || this.securityType.equals(WIFI_802_1X)) {
				LinkedHashMap securityFileMap = (LinkedHashMap) configHash.get(SECURITY_CERTIFICATE_FILES);
				this.certificateFileId = Long.valueOf(securityFileMap.get(PROFILE_IMPORT_FILE_ID).toString());
				this.certificatePassword = configHash.get(CERTIFICATE_PASSWORD) == null ? "" : configHash.get(CERTIFICATE_PASSWORD).toString();					
			}
		}
	}
}
