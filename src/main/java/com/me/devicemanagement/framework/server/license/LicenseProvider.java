package com.me.devicemanagement.framework.server.license;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.FactoryConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installed licence, as the product reads it: its type ("R" registered, "T" trial, "F" free), edition, category,
 * expiry and licensed modules, from {@link License}. Counts of managed machines come from the product's
 * {@link DCLicenseAPI}; the product's own checks from its {@link LicenseAPI}. Without a licence that the licence
 * library reads, there is no licence type, edition or expiry, no module is licensed and every limit counts as reached.
 */
public class LicenseProvider {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    public static final String LICENSE_TYPE_REGISTERED = "R";
    public static final String LICENSE_TYPE_TRIAL = "T";
    public static final String LICENSE_TYPE_FREE = "F";
    public static final String UNLIMITED = "unlimited";

    private static final String EXPIRY_DATE_FORMAT = "yyyy MM dd";

    private static LicenseProvider licenseProvider;

    protected License license;

    public LicenseProvider() {
        license = License.getNewLicenseObject();
    }

    public static synchronized LicenseProvider getInstance() {
        if (licenseProvider == null) {
            licenseProvider = new LicenseProvider();
        }
        return licenseProvider;
    }

    /** Drops the instance, so the next getInstance() reads the licence now installed. */
    public static synchronized LicenseProvider reGenerateLicenseHandler() {
        licenseProvider = new LicenseProvider();
        return licenseProvider;
    }

    /** The product's licence checks (DM_GENERAL_LICENSE_API_CLASS). */
    public static LicenseAPI getGeneralLicenseAPI() {
        return (LicenseAPI) ApiFactoryProvider.getImplClassInstance(FactoryConstants.DM_GENERAL_LICENSE_API_CLASS);
    }

    /** The product's counts of licensed and managed computers (DM_DC_LICENSE_API_CLASS). */
    public DCLicenseAPI getDCLicenseAPI() {
        return (DCLicenseAPI) ApiFactoryProvider.getImplClassInstance(FactoryConstants.DM_DC_LICENSE_API_CLASS);
    }

    /** The product's counts of licensed and managed mobile devices (DM_MDM_LICENSE_API_CLASS). */
    public MDMLicenseAPI getMDMLicenseAPI() {
        return (MDMLicenseAPI) ApiFactoryProvider.getImplClassInstance(FactoryConstants.DM_MDM_LICENSE_API_CLASS);
    }

    /** The product's counts of licensed and deployed OS images (DM_OSD_LICENSE_API_CLASS). */
    public OSDLicenseAPI getOSDLicenseAPI() {
        return (OSDLicenseAPI) ApiFactoryProvider.getImplClassInstance(FactoryConstants.DM_OSD_LICENSE_API_CLASS);
    }

    /** Reads the licensed modules again, after a licence upgrade. */
    public void setmoduleProMap() {
        license = License.getNewLicenseObject();
    }

    public String getLicenseType() {
        return license.getLicenseType();
    }

    public String getProductType() {
        return license.getProductType();
    }

    public String getProductName() {
        return license.getProductName();
    }

    public String getProductCategoryString() {
        return license.getProductCategoryString();
    }

    public String getEMSLicenseVersion() {
        return license.getEmsLicenseversion();
    }

    public String getLicenseVersion() {
        return license.getEmsLicenseversion();
    }

    public String getUserName() {
        return license.getUserName();
    }

    public String getCompanyName() {
        return license.getCompanyName();
    }

    /** The expiry as "yyyy MM dd", "never", or null without a licence. */
    public String getProductExpiryDate() {
        return license.getProductExpiryDate();
    }

    public String getProductAMSExpiryDate() {
        return license.getAMSExpiryDate();
    }

    /** The properties of a licensed module, or null when the licence has no such module. */
    public Properties getModuleProperties(String moduleName) {
        return license.getModuleProperties(moduleName);
    }

    /** Days left until the licence expires: negative once expired, and without a licence; none end "never". */
    public long getEvaluationDays() {
        String expiry = getProductExpiryDate();
        if (expiry == null) {
            return -1;
        }
        if (expiry.equalsIgnoreCase("never")) {
            return Long.MAX_VALUE;
        }
        try {
            Date expiryDate = new SimpleDateFormat(EXPIRY_DATE_FORMAT).parse(expiry);
            long left = expiryDate.getTime() - System.currentTimeMillis();
            return left < 0 ? -1 - TimeUnit.MILLISECONDS.toDays(-left) : TimeUnit.MILLISECONDS.toDays(left);
        } catch (ParseException ex) {
            LOGGER.log(Level.WARNING, "Unreadable licence expiry date {0}", expiry);
            return -1;
        }
    }

    private boolean isEdition(String edition) {
        return edition.equalsIgnoreCase(getProductType());
    }

    public boolean isProfessionalEdition() {
        return isEdition("Professional");
    }

    public boolean isEnterpriseEdition() {
        return isEdition("Enterprise");
    }

    public boolean isStandardEdition() {
        return isEdition("Standard");
    }

    public boolean isUEMEdition() {
        return isEdition("UEM");
    }

    public boolean isSecurityEdition() {
        return isEdition("Security");
    }

    public boolean isFreeLicense() {
        return LICENSE_TYPE_FREE.equals(getLicenseType());
    }

    public boolean isEvaluationLicense() {
        return LICENSE_TYPE_TRIAL.equals(getLicenseType());
    }

    public boolean isRegisteredLicense() {
        return LICENSE_TYPE_REGISTERED.equals(getLicenseType());
    }

    private boolean isModuleEnabled(String moduleName, String key) {
        Properties props = getModuleProperties(moduleName);
        return props != null && Boolean.parseBoolean(props.getProperty(key, "false"));
    }

    public boolean isLanguagePackEnabled() {
        return isModuleEnabled("Multilangpack", "Multi-lang-Pack");
    }

    public boolean isFosEnabled() {
        return isModuleEnabled("FailOverService", "FOSEnabled");
    }

    public boolean isFwsEnabled() {
        return isModuleEnabled("ForwardingServer", "FwsEnabled");
    }

    /** The number of technicians the licence allows, "unlimited", or null without a licence. */
    public String getNoOfTechnicians() {
        Properties props = getModuleProperties("Technicians");
        return props == null ? null : props.getProperty("NumberOfTechnicians");
    }

    /** Whether the users who can sign in already fill the technicians the licence allows; always so without a licence. */
    public boolean isUserLimitReached() {
        String allowed = getNoOfTechnicians();
        if (allowed == null) {
            return true;
        }
        if (allowed.equalsIgnoreCase(UNLIMITED)) {
            return false;
        }
        try {
            return DMUserHandler.getUsersCountWithLogin() >= Integer.parseInt(allowed.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Unreadable technician count {0} in the licence", allowed);
            return true;
        }
    }

    public String getNoOfComutersManaged() {
        return getDCLicenseAPI().getNoOfComutersManaged();
    }

    public String getNoOfWorkstationEndpointLicense() {
        return getDCLicenseAPI().getNoOfWorkstationEndpointLicense();
    }

    public String getNoOfServersLicense() {
        return getDCLicenseAPI().getNoOfServersLicense();
    }

    public boolean isServerPropertyPresent() {
        return getDCLicenseAPI().isServerPropertyPresent();
    }

    public boolean isComputerLicenseReached(int managedCompCount) {
        return getDCLicenseAPI().isComputerLicenseReached(managedCompCount);
    }

    public boolean isComputerLicenseLimitExceed(int managedCompCount) {
        return getDCLicenseAPI().isComputerLicenseLimitExceed(managedCompCount);
    }

    public boolean isServerLicenseLimitExceed(int managedServerCount) {
        return getDCLicenseAPI().isServerLicenseLimitExceed(managedServerCount);
    }

    /** Whether the licence sets no limit on computers; not so without a licence. */
    public boolean isUnlimitedLicenseForComputers() {
        String computers = getNoOfComutersManaged();
        return computers != null && computers.equalsIgnoreCase(UNLIMITED);
    }

    public String getNoOfMobileDevicesManaged() {
        return getMDMLicenseAPI().getNoOfMobileDevicesManaged();
    }

    public boolean isEndpointServiceEnabled() {
        return Boolean.TRUE.equals(getGeneralLicenseAPI().isEndpointServiceEnabled());
    }

    public boolean isFreeEditionForwardRequired() {
        return getGeneralLicenseAPI().isFreeEditionForwardRequired();
    }

    public boolean isLicenseExpiryMsgRequired() {
        return getGeneralLicenseAPI().isLicenseExpiryMsgRequired();
    }

    public void setFreeEditionConfiguredStatus() {
        getGeneralLicenseAPI().setFreeEditionConfiguredStatus();
    }

    /** The Security add-on module's property; null without the module or the property. */
    private String securityProperty(String key) {
        Properties security = getModuleProperties("Security");
        return security == null ? null : security.getProperty(key);
    }

    /** The workstations the Security add-on is licensed for (Security: NumberOfWorkstationMachines); null when not set. */
    public String securityWorkstationComponent() {
        return securityProperty("NumberOfWorkstationMachines");
    }

    /** The servers the Security add-on is licensed for (Security: NumberOfServerMachines); null when not set. */
    public String securityServerComponent() {
        return securityProperty("NumberOfServerMachines");
    }

    /** The endpoints the Security add-on is licensed for as one count (Security: NumberOfEndpoints); null when not set. */
    public String getSecurityEndpointsCount() {
        return securityProperty("NumberOfEndpoints");
    }
}
