/*
 * Answers user-management questions from four separate sources: the license, the user-management
 * parameter store, the web server settings and the product parameter table. Each method reads its
 * source on each call and shares no state with the others.
 */
package com.me.ems.onpremise.featureflags;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMFlags {

  private static Logger logger = Logger.getLogger("UserManagementLogger");

  public boolean isUsernameChangeAllowed() {

    boolean isSingleUserLicense = false;
    String noOfTechnicians = LicenseProvider.getInstance().getNoOfTechnicians();
    if(noOfTechnicians != null && noOfTechnicians.equals("1")) {
      isSingleUserLicense = LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense();
    }
    // Example: a registered license with technician count "1" allows the change, while with count
    // "5" only a free license does. Every other combination returns false.
    if(!isSingleUserLicense && !LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
      return false;
    }
    return true;
  }
  
  public static boolean isUserWithoutSmtp(){
	// parseBoolean gives true only for the text true, ignoring case, so an unset (null) parameter
	// yields false.
	return Boolean.parseBoolean(UserMgmtUtil.getUserMgmtParameter("user_without_smtp"));  
  }
  
  public boolean isLDAPAuthentication(){
		String adAuthClass = null;
		try {
			Properties webServerSettings = WebServerUtil.getWebServerSettings();
			String adAuthClassFromConf = webServerSettings.getProperty("ad.auth.class");
			// A blank or missing value is ignored. A failure reading the settings is logged and
			// handled the same way, so the method then returns false.
			if (adAuthClassFromConf != null && !adAuthClassFromConf.trim().isEmpty()) {
				adAuthClass = adAuthClassFromConf;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching Auth class from websettings.conf:", e);
		}
		// The match ignores case, so "ldapauthenticator" also counts as LDAP.
		if(adAuthClass != null && adAuthClass.equalsIgnoreCase("LDAPAuthenticator")){
			return true;
		}
		return false;
	}
  	
	public static String getScopeUsersCount(){
		return SyMUtil.getSyMParameterFromDB("MAX_SCOPE_USERS_COUNT");
	}
	/**
	 * Overwrites the parameter with a fixed 10 whatever was stored before, and returns that same
	 * string.
	 */
	public static String setScopeUsersCount(){
		SyMUtil.updateSyMParameter("MAX_SCOPE_USERS_COUNT", "10");
		return "10";
	}
	
}
