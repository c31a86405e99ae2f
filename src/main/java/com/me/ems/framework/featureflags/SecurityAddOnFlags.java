/*
 * Answers license and trial questions for the security add-on. It combines EMSServiceUtil module
 * flags, LicenseProvider module properties, SyM parameters and a stored trial expiry time. The
 * expiry time is read from the org cache key "<name>TrialStarted"; if that is empty, it is
 * decrypted from the same key in addonsTrial.conf and then cached, and -1 means no trial was
 * found. getLicenseType yields "R" when security is licensed, "T" while trial days remain, and "F"
 * otherwise, and several checks build on it. Instances hold no state, and getInstance returns a
 * new one on each call.
 */
package com.me.ems.framework.featureflags;

import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAddOnFlags {

    public static final String MANAGED_PREFERENCE =  "managedPreference";
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    /**
     * The path is fixed once, when the class loads, from the server.home system property; if that
     * property is unset, the path begins with "null".
     */
    private static final String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "AddOns" + File.separator + "addonsTrial.conf";

    public static SecurityAddOnFlags getInstance(){
        return new SecurityAddOnFlags();
    }
    /*Generic metods across all add-ons*/
    public boolean isSecurityAddonModulesLicensed() {
    	// Returns false only when overall security is disabled and none of the six individual
    	// modules is enabled.
    	if(!EMSServiceUtil.isSecurityEnabled() && !isSecurityModulesLicensed()) {
    		return false;
    	}
    	return true;
    }

    public Properties getSecurityModuleProp() {
      return LicenseProvider.getInstance().getModuleProperties("Security");
    }

    public boolean isSecurityModulesLicensed() {
      return EMSServiceUtil.isVulnerabilityEnabled() || EMSServiceUtil.isBrowserSecurityEnabled() || EMSServiceUtil.isApplicationControlEnabled() || EMSServiceUtil.isDeviceControlEnabled() || EMSServiceUtil.isBitLockerEnabled() || EMSServiceUtil.isDataLossPreventionEnabled();
    }

    public static boolean isEnabled(Properties props){
    	// Counts as enabled only when the properties exist and hold at least one entry.
    	return (props!=null && !props.isEmpty());
    }

    public int getTrialEditionEvaluationDays() throws NumberFormatException{
    	try {
    		String isFreeEditionDefined = SyMUtil.getSyMParameter("security_free_edition_computer_defined");
    		boolean isFreeEdition = (isFreeEditionDefined!=null && isFreeEditionDefined.equals("true"))?true:false;
    		Long  expirytime = getOrSetAddonTrialExpiryTime("Security");
			// A free-edition flag or an expiry of -1 gives 0 trial days, whatever the stored time
			// says.
			if(expirytime==-1L || isFreeEdition) { // If expiry time is -1 means add-on not initialised or Free edition
				return 0;
			}
			Long currentTime = System.currentTimeMillis();
			// Whole days left, truncated. Example: an expiry 36 hours ahead gives 1, and one 12
			// hours ahead gives 0, which the check below returns as 0. A day count outside the int
			// range makes parseInt throw, and that is caught and returns 0.
			int trialDaysLeft = Integer.parseInt(String.valueOf(getDateDiff(currentTime, expirytime)));
	    	if (trialDaysLeft<=0){
	    		return 0;
	    	}
	    	return trialDaysLeft;
		} catch (NumberFormatException n) {
			logger.log(Level.SEVERE, "NumberFormatException in getTrialEditionEvaluationDays()", n);
			return 0;
		}
    }
    public boolean isLimitedComputerFeatureEnabled(){
    	boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
    	boolean isDCFree = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F");
    	// With both security and the product licence free, the result is false; with a registered
    	// product and free security it is true. All other cases fall through to the
    	// managedPreference parameter, which must equal "Limit", ignoring case.
    	if(isDCRegistered && isSecurityFreeEdition()){
    		return true;
    	}else if(isDCFree && isSecurityFreeEdition()){
    		return false;
    	}
    	String state = SyMUtil.getSyMParameter(MANAGED_PREFERENCE);
        return state!=null && state.equalsIgnoreCase("Limit");
    }

    public boolean isSecurityFreeEdition() {
    	return getLicenseType().equalsIgnoreCase("F");
    }

	public boolean isSecurityRegisteredEdition(){
		return getLicenseType().equalsIgnoreCase("R");
	}

	public String getLicenseType() {
		String retVal = "F";
		// A licensed add-on wins over any trial, so "T" is possible only while the add-on is
		// unlicensed and trial days remain.
		if (isSecurityAddonModulesLicensed()) {
			return "R";
		}
		try {
			if (getTrialEditionEvaluationDays() > 0) {
				retVal = "T";
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting addon trial period difference", e);
		}
		return retVal;
	}

	public long getEvaluationDays() {
		if (isSecurityAddonModulesLicensed()) {
			// Licensed add-ons report the product licence's evaluation days; otherwise the count
			// left in the add-on trial is returned.
			return LicenseProvider.getInstance().getEvaluationDays();
		}
		return getTrialEditionEvaluationDays();
	}

    /*Generic methods for Limited edition enable*/
    public boolean isAddonLicensed(String addonName) {
    	String methodName = "isAddonLicensed";
    	boolean addonLicensed = Boolean.FALSE;
        try {
            Properties moduleProps = LicenseProvider.getInstance().getModuleProperties(addonName);
            // If the lookup with the caller's casing of "vulnerability" finds nothing, it is
            // retried with the all-lowercase name.
            if(addonName.equalsIgnoreCase("vulnerability") && moduleProps == null){
            	moduleProps = LicenseProvider.getInstance().getModuleProperties("vulnerability");
            }
            addonLicensed = (moduleProps != null && !moduleProps.isEmpty());
        } catch (Exception exp) {
        	logger.log(Level.SEVERE,"Exception occurred in Class :: "+" Method : "+methodName+".  Exception is :: "+exp.getMessage());
		}
        return addonLicensed;
    }

    public boolean isAddonApplicable(String addonName) {
    	String methodName = "isAddonApplicable";
    	logger.log(Level.INFO,"Entered isAddonApplicable");
    	boolean addonApplicable = false;
        try {
        	boolean securityAddonLicensed = EMSServiceUtil.isSecurityEnabled();
        	boolean isAddonModuleLicensed = LicenseProvider.getInstance().getModuleProperties(addonName) != null;
        	// For the exact name "Vulnerability", the module-property check is replaced by the
        	// EMSServiceUtil vulnerability flag.
        	if(addonName.equals("Vulnerability")){
        		isAddonModuleLicensed = EMSServiceUtil.isVulnerabilityEnabled();
        	}
        	boolean isSecurityAddonTrialApplicable = getTrialEditionEvaluationDays() > 0;
        	// The free-edition case needs a stored trial expiry that has run out (0 days left) and
        	// no individual security module enabled. Any one of the four conditions makes the
        	// add-on applicable.
        	boolean isSecurityAddonFreeEditionApplicable = isAddOnTrialEnabled("Security") && (getTrialEditionEvaluationDays()==0) && !isSecurityModulesLicensed();
        	if(securityAddonLicensed || isAddonModuleLicensed || isSecurityAddonTrialApplicable || isSecurityAddonFreeEditionApplicable){
        		addonApplicable = true;
        	}
        } catch (Exception exp) {
        	logger.log(Level.SEVERE,"Exception occurred in Class :: "+" Method : "+methodName+".  Exception is :: "+exp.getMessage());
		}
        return addonApplicable;
    }

	@Deprecated
    public boolean isSecurityAddonUIApplicable(){
    	boolean uiApplicable = false;
    	boolean isSecurityRegistered = getLicenseType().equalsIgnoreCase("R");
    	boolean isDCRegistered = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R");
    	String secAddonCurrentStatus = SyMUtil.getSyMParameter("SECURITY_ADDON_CURRENT_STATUS");
    	boolean disabled = (secAddonCurrentStatus!=null && secAddonCurrentStatus.equalsIgnoreCase("DISABLED"))?true:false;
		// The parameter is written as "No" when the product is a security edition. It is also "No"
		// when security is neither registered nor disabled, unless the product is registered while
		// security is free. Otherwise it is "Yes".
		if((!isSecurityRegistered && !disabled && (!isDCRegistered || !isSecurityFreeEdition())) || LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()){
			SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE", "No");
		}
		else{
			SyMUtil.updateSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE", "Yes");
		}
    	String securityAddonUIApplicable =  SyMUtil.getSyMParameter("SECURITY_ADDON_UI_PAGE_APPLICABLE");
    	// The value is read back after the write; a null value counts as applicable, just like
    	// "Yes".
    	if(securityAddonUIApplicable==null || securityAddonUIApplicable.equalsIgnoreCase("Yes")){
    		uiApplicable = true;
    	}
    	return uiApplicable;
    }


    public boolean isSecurityAddonTrialEditionAvailable() {
    	 return (getTrialEditionEvaluationDays()>0);
    }

    @Deprecated
    public boolean isProfessionalEdition() {
     	String licenseType = null;
    	// Both edition checks read the "Edition" property of the "Security" module properties, and
    	// a missing property set counts as neither edition.
    	licenseType = getSecurityModuleProp()!=null?getSecurityModuleProp().getProperty("Edition"):null;
		if("Professional".equals(licenseType)) {
			return true;
		}
     	return false;
    }

    @Deprecated
    public boolean isEnterpriseEdition() {
    	String licenseType = null;
    	licenseType = getSecurityModuleProp()!=null?getSecurityModuleProp().getProperty("Edition"):null;
		if("Enterprise".equals(licenseType)) {
			return true;
		}
     	return false;
    }

    private static Properties loadProperties(String confFile) {
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            // A missing file yields an empty Properties object. A load error is logged and
            // whatever entries were read before it are returned.
            if(new File(confFile).exists()){
                fis = new FileInputStream(confFile);
                properties.load(fis);
                fis.close();
            }
        } catch (Exception loadException) {
            logger.log(Level.SEVERE, "Caught exception: ", loadException);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception closeException) {
                logger.log(Level.SEVERE, "Caught exception while closing the file reader: ", closeException);
            }
        }
        return properties;
    }

    public boolean isAddOnTrialEnabled(String name) {
        Long time = getOrSetAddonTrialExpiryTime(name);
        // A trial counts as enabled whenever an expiry time was found, even one already in the
        // past.
        return (time!=-1);
    }

    public static long getDateDiff(long startTimeInMS, long endTimeInMS) {
        long diffInMillis = endTimeInMS - startTimeInMS;
        // Divides by 86,400,000 ms per day; integer division truncates toward zero, so a negative
        // difference of under one day gives 0.
        return diffInMillis / (1000 * 60 * 60 * 24);
    }

    public Long getOrSetAddonTrialExpiryTime(String addonName) {
        try {
            String expiryDate = null;
            // The cache is checked first, and a cached value is returned without touching the
            // file.
            Long value = CacheAccess.getLongImpl().OrgCache.key(addonName + "TrialStarted").get();
            if (value != null) {
                return value;
            }
            logger.log(Level.INFO,"getOrSetAddonTrialExpiryTime Cache is null. Hence reading from file");
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFile)) {
                Properties addonProps = loadProperties(confFile);
                if (addonProps != null && addonProps.get(addonName + "TrialStarted") != null){
                    String addOnTrialValidity = addonProps.getProperty(addonName + "TrialStarted");
                    if (addOnTrialValidity != null){
						expiryDate = ApiFactoryProvider.getCryptoAPI().decrypt(addOnTrialValidity,9);
					}
                    if (expiryDate != null) {
                        // The decrypted text must be a number of milliseconds. A parse failure is
                        // caught below, so -1 is returned and nothing is cached.
                        Long expiryTime = Long.parseLong(expiryDate);
                        CacheAccess.getLongImpl().OrgCache.key(addonName + "TrialStarted").set(expiryTime);
                        return expiryTime;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in getOrSetAddonTrialExpiryTime() method {0}",e);
        }
        return -1L;
    }
}
