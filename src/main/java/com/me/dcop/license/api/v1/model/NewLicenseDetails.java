/*
 * Builds a summary of a newly supplied license file from its parsed Details and the upgrade
 * request map. The constructor reads the product version first, because the name and add-on steps
 * branch on it: version "11" licenses keep add-on flags in one AddOnModules component and take the
 * name from the product category, while other versions spread add-ons over separate components and
 * use the product name. It then sets the add-on flags and raises the endpoint-security flag when
 * any security-related component exists. Last, it reads the expiry date and marks ARW as purchased
 * when that component is present.
 */
package com.me.dcop.license.api.v1.model;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;

import java.util.Map;
import java.util.Properties;

public class NewLicenseDetails {

    private boolean isSgsAvail = false;
    private boolean isFosAvail = false;
    private boolean isMultiLangPackAvail = false;
    private boolean isSecEndpointAvail = false;
    private boolean isRAPAvail = false;
    private String licenseVersion;
    private String expiryDate = null;
    private String productName;
    private boolean isARWPurchased;

    /**
     * The version must be set first: setProductName and setAddOnsDetails call equalsIgnoreCase on
     * it, so a null product version makes them throw NullPointerException.
     */
    public NewLicenseDetails(final Details newLicenseFileDetails, final Map<String, Object> licenseUpgradeDetails) {
        setLicenseVersion(newLicenseFileDetails.getProductVersion());
        this.setProductName(newLicenseFileDetails);
        this.setAddOnsDetails(newLicenseFileDetails);
        // Runs after setAddOnsDetails and can only set the endpoint-security flag to true, so it
        // may raise a false result from the VULN_ENABLED check but never clears it.
        this.setModuleAddonDetails(newLicenseFileDetails);
        this.setExpiryDate(newLicenseFileDetails, licenseUpgradeDetails);
        this.setARWPurchasedStatus(newLicenseFileDetails);
    }

    private void setAddOnsDetails(final Details newLicenseFileDetails) {

        // The comparison ignores case, so "11" is the only value that selects this branch; any
        // other version string takes the else branch.
        if (this.getLicenseVersion().equalsIgnoreCase("11")) {
            final Properties addOnProp = newLicenseFileDetails.getComponentProperties("AddOnModules");
            if (addOnProp != null) {
                setSgsAvail(Boolean.valueOf((String) addOnProp.getOrDefault("FwsEnabled", "false")));
                setFosAvail(Boolean.valueOf((String) addOnProp.getOrDefault("FOSEnabled", "false")));
                setMultiLangPackAvail(Boolean.valueOf((String) addOnProp.getOrDefault("Multi-lang-Pack", "false")));
                final String productName = newLicenseFileDetails.getProductCategory();
                // The RAP flag is read only when the product category matches; for any other
                // product it keeps its false default.
                if (productName.equals("ManageEngine Patch Manager Plus")) {
                    setRAPAvail(Boolean.valueOf((String) addOnProp.getOrDefault("RAPAddonEnabled", "false")));
                }
            }

            if (newLicenseFileDetails.getProductName() != null && newLicenseFileDetails.getProductName().equals("ManageEngine Patch Manager Plus")) {
                // For version 11, endpoint security comes from the VULN_ENABLED key of the
                // lowercase "vulnerability" component.
                setSecEndpointAvail(Boolean.valueOf((String) newLicenseFileDetails.getComponentProperties("vulnerability").getOrDefault("VULN_ENABLED", "false")));
            }
        }
       else{
            // A component missing from the file leaves its flag false because the null check
            // short-circuits before getOrDefault.
            final Properties sgsProp = newLicenseFileDetails.getComponentProperties("ForwardingServer");
            // Boolean.valueOf ignores case, so a value of "TRUE" gives true, while "yes" or any
            // other string gives false.
            setSgsAvail(sgsProp != null && Boolean.valueOf((String) sgsProp.getOrDefault("FwsEnabled", "false")));
            final Properties fosProp = newLicenseFileDetails.getComponentProperties("FailOverService");
            setFosAvail(fosProp != null && Boolean.valueOf((String) fosProp.getOrDefault("FOSEnabled", "false")));
            final Properties multiLangProp = newLicenseFileDetails.getComponentProperties("Multilangpack"); // Mulilang pack
            setMultiLangPackAvail(multiLangProp != null && Boolean.valueOf((String) multiLangProp.getOrDefault("Multi-lang-Pack", "false")));
            final String productName = newLicenseFileDetails.getProductName();
            if (productName.equals("ManageEngine Patch Manager Plus")) {
                final Properties rapProp = newLicenseFileDetails.getComponentProperties("RemoteAccess");
                setRAPAvail(rapProp != null && Boolean.valueOf((String) rapProp.getOrDefault("RAPAddonEnabled", "false")));
            }
        }
      
    }

    private void setModuleAddonDetails(final Details newLicenseFileDetails) {
        // A component only has to exist, whatever its properties, and both capitalisations of the
        // vulnerability component are accepted.
        if (newLicenseFileDetails.getComponentProperties("Security") != null
                || newLicenseFileDetails.getComponentProperties("ApplicationControl") != null
                || newLicenseFileDetails.getComponentProperties("DeviceControl") != null
                || newLicenseFileDetails.getComponentProperties("BrowserSecurity") != null
                || newLicenseFileDetails.getComponentProperties("BitLocker") != null
                || newLicenseFileDetails.getComponentProperties("Vulnerability") != null
                || newLicenseFileDetails.getComponentProperties("vulnerability") != null) {
            setSecEndpointAvail(true);
        }
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(final String licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public boolean isSgsAvail() {
        return isSgsAvail;
    }

    private void setSgsAvail(final boolean sgsAvail) {
        isSgsAvail = sgsAvail;
    }

    public boolean isFosAvail() {
        return isFosAvail;
    }

    private void setFosAvail(final boolean fosAvail) {
        isFosAvail = fosAvail;
    }

    public boolean isMultiLangPackAvail() {
        return isMultiLangPackAvail;
    }

    private void setMultiLangPackAvail(final boolean multiLangPackAvail) {
        isMultiLangPackAvail = multiLangPackAvail;
    }

    public boolean isSecEndpointAvail() {
        return isSecEndpointAvail;
    }

    public void setSecEndpointAvail(final boolean secEndpointAvail) {
        isSecEndpointAvail = secEndpointAvail;
    }

    public boolean isRAPAvail() {
        return isRAPAvail;
    }

    private void setRAPAvail(final boolean RAPAvail) {
        isRAPAvail = RAPAvail;
    }

    public String getProductName() {
        return productName;
    }

    private void setProductName(final Details newLicenseFileDetails) {
        // Uses the same version test as setAddOnsDetails, so the name and the add-on keys always
        // come from the same license layout.
        if (this.getLicenseVersion().equalsIgnoreCase("11")) {
            productName = newLicenseFileDetails.getProductCategory();
        }
        else{
        productName = newLicenseFileDetails.getProductName();
        }
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    private void setExpiryDate(final Details newLicenseFileDetails, final Map<String, Object> licenseUpgradeDetails) {
        // With no licensePath in the request, the expiry date stays null.
        final String licensePath = (String) licenseUpgradeDetails.get("licensePath");
        if (licensePath == null) {
            return;
        }
        // When present, isAMSRenewal must be a Boolean, because the cast unboxes it; with true,
        // the expiry comes from the AMS component's Expiry property.
        if (licenseUpgradeDetails.containsKey("isAMSRenewal") && (boolean) licenseUpgradeDetails.get("isAMSRenewal")) {
            final Properties expiryProps = newLicenseFileDetails.getComponentProperties("AMS");
            expiryDate = expiryProps.getProperty("Expiry");
        } else {
            final CMDClass cmd = new CMDClass();
            // The expiry is taken from the first user listed in the license file at licensePath.
            final String userName = (String) (String) cmd.getUserList(licensePath).elementAt(0);
            InputFileParser parser = null;
            try {
                parser = new InputFileParser(licensePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            expiryDate = parser.getDataClass().getUserObject(userName).getExpiryDate();
        }

    }

    public boolean isARWPurchased() {
        return isARWPurchased;
    }

    public void setARWPurchased(boolean ARWPurchased) {
        isARWPurchased = ARWPurchased;
    }

    private void setARWPurchasedStatus(Details newLicenseFileDetails){
        // The ARW component only has to exist; if it is absent, isARWPurchased keeps its false
        // default.
        Properties ARWProps = newLicenseFileDetails.getComponentProperties("ARW");
        if(ARWProps!=null){
            setARWPurchased(true);
        }
    }
}
