package com.me.devicemanagement.framework.server.license;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Component;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.User;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installed licence, as the licence library reads it from the product's licence file
 * (server home/lib/AdventNetLicense.xml). Where the library reads no licence, every value stays unset: no licence
 * type, edition, category or expiry, and no licensed modules.
 */
public class License {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    public static final String LICENSE_FILE_NAME = "AdventNetLicense.xml";

    private static License newLicenseObject;
    private static License oldLicenseObject;

    private String licenseType;
    private String productType;
    private String productCategoryString;
    private String productName;
    private String productCode;
    private String emsLicenseversion;
    private String productExpiryDate;
    private String userName;
    private String companyName;
    private String licenseId;
    private final Map<String, Properties> modulePropertiesMap = new HashMap<>();

    /** The licence now installed, read on first use. */
    public static synchronized License getNewLicenseObject() {
        if (newLicenseObject == null) {
            newLicenseObject = readLicense(getLicenseFilePath());
        }
        return newLicenseObject;
    }

    /** The licence that was installed before the last upgrade, or the installed one where none was stored. */
    public static synchronized License getOldLicenseObject() {
        return oldLicenseObject != null ? oldLicenseObject : getNewLicenseObject();
    }

    /** Keeps the installed licence as the old one and reads the licence file again, for an upgrade. */
    public static synchronized void storeOldLicenseObject() {
        oldLicenseObject = getNewLicenseObject();
        newLicenseObject = null;
    }

    static String getLicenseFilePath() {
        return System.getProperty("server.home", ".") + File.separator + "lib" + File.separator + LICENSE_FILE_NAME;
    }

    /** Reads the licence file through the licence library; a licence it does not read leaves everything unset. */
    static License readLicense(String licensePath) {
        License license = new License();
        try {
            String user = (String) new CMDClass().getUserList(licensePath).elementAt(0);
            DataClass data = new InputFileParser(licensePath).getDataClass();
            Details details = data.getDetails("ID");
            User licenseUser = data.getUserObject(user);
            license.userName = user;
            license.productName = details.getProductName();
            license.emsLicenseversion = details.getProductVersion();
            license.productCategoryString = details.getProductCategory();
            license.productType = details.getProductLicenseType();
            license.productExpiryDate = licenseUser.getExpiryDate();
            for (Component component : details.getComponents()) {
                license.modulePropertiesMap.put(component.getName(), details.getComponentProperties(component.getName()));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "No licence could be read from {0}: {1}", new Object[]{licensePath, LUtil.getErrorMessage()});
        }
        return license;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductCategoryString() {
        return productCategoryString;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getEmsLicenseversion() {
        return emsLicenseversion;
    }

    public String getProductExpiryDate() {
        return productExpiryDate;
    }

    /** The expiry of the annual maintenance (the "AMS" module's "Expiry"), or null without one. */
    public String getAMSExpiryDate() {
        Properties ams = modulePropertiesMap.get("AMS");
        return ams == null ? null : ams.getProperty("Expiry");
    }

    public String getUserName() {
        return userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public Map<String, Properties> getModulePropertiesMap() {
        return Collections.unmodifiableMap(modulePropertiesMap);
    }

    public Properties getModuleProperties(String moduleName) {
        return modulePropertiesMap.get(moduleName);
    }

    private String getModuleCount(String moduleName, String key) {
        Properties props = modulePropertiesMap.get(moduleName);
        return props == null ? null : props.getProperty(key);
    }

    public String getEndpointCount() {
        return getModuleCount("Endpoint", "NumberOfEndpointMachines");
    }

    public String getServerCount() {
        return getModuleCount("Computers", "NumberOfServerMachines");
    }

    public String getComputerCount() {
        return getModuleCount("Computers", "NumberOfWorkstationMachines");
    }

    public String getMobileCount() {
        return getModuleCount("MobileDevices", "NumberOfMobileDevices");
    }
}
