/*
 * Checks a license upgrade on a summary server before it is applied. It first rejects the upgrade
 * when an active probe shares this machine's host name or IP. It then checks the upgrade map: the
 * version must be "11", the product must not change, there must be no ARW component, and a
 * SummaryServer component is required. Each security add-on must also cover exactly the licensed
 * computers or endpoints plus mobile devices. Component properties are flat lists of keys, each
 * followed by its value. Failed map checks throw DCAPIException with BAD_REQUEST; the probe check
 * throws RuntimeException.
 */
package com.me.dcop.license.summaryserver.common.util;

import com.adventnet.tools.prevalent.Component;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.license.api.core.LicenseOpUtil;
import com.me.dcop.license.api.core.LicensePluginsInterface;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class SummaryLicensePluginImpl implements LicensePluginsInterface {

    static Logger logger = Logger.getLogger("LicenseLogger");
    /**
     * The second loop matches these names exactly and case-sensitively, unlike the
     * equalsIgnoreCase checks in the first loop.
     */
    private static final List<String> SECURITY_ADDON_COMPONENTS = new ArrayList<>();

    static {
        SECURITY_ADDON_COMPONENTS.add("ApplicationControl");
        SECURITY_ADDON_COMPONENTS.add("BrowserSecurity");
        SECURITY_ADDON_COMPONENTS.add("BitLocker");
        SECURITY_ADDON_COMPONENTS.add("DeviceControl");
        SECURITY_ADDON_COMPONENTS.add("Vulnerability");
        SECURITY_ADDON_COMPONENTS.add("EndpointDLP");
        SECURITY_ADDON_COMPONENTS.add("Security");
    }

    @Override
    public void validateLicenseDetails(Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        // The probe check runs before the map is read, so it can reject an upgrade even when the
        // license itself is valid.
        this.isValidUpgradation();

        // Each count stays 0 when its component or key is absent, which affects the security-count
        // sum below.
        int endpointCount = 0;

        int deviceCount = 0;
        boolean isSummaryServerLicense = false;
        String licenseVersion = (String) licenseUpgradeDetails.get("licenseVersion");

        // The map must be shaped as product.from.productName, product.to.productName and
        // product.components.
        Map<String, Object> productMap = (Map<String, Object>) licenseUpgradeDetails.get("product");
        Map<String, String> currentLicenseDetails = (Map<String, String>) productMap.get("from");
        Map<String, String> newLicenseDetails = (Map<String, String>) productMap.get("to");

        String oldProductName = currentLicenseDetails.get("productName");
        String newProductName = newLicenseDetails.get("productName");
        LicenseOpUtil opUtil = new LicenseOpUtil();
        // Check for version
        if (!licenseVersion.equals("11")) {
            logger.log(Level.SEVERE, "LicenseUpgrade Error : Invalid License version : {0}", licenseVersion);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE,
                    "dc.ss.license.invalid_license_version");
        }

        //Check if new product is a Upgradable version of existing
        if(opUtil.isProductChanged(oldProductName, newProductName)){
            logger.log(Level.SEVERE, "LicenseUpgrade Error Message - Invalid Product Name ");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE,
                    "dc.license.enter_valid_license");
        }

        logger.log(Level.INFO, "Summary License Product Name Check Passed.");


        List<Component> licenseComponents = (List<Component>) ((Map<String, Object>) licenseUpgradeDetails.get("product")).get("components");

        // Component properties are a flat list of alternating keys and values
        for (Component component : licenseComponents) {
            String componentName = component.getName();
            // ARW is rejected as soon as it is met, before the SummaryServer check after the loop.
            if(componentName.equalsIgnoreCase("ARW")){
                logger.log(Level.SEVERE, "LicenseUpgrade Error : Not a Summary Server License Contains ARW component");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE,
                        "dc.ss.license.invalid_product_license");
            }
            if (!isSummaryServerLicense && componentName.equalsIgnoreCase("SummaryServer")) {
                isSummaryServerLicense = true;
            } else if (componentName.equalsIgnoreCase("SOM")) {
                ArrayList props = component.getProperties();
                for (int i = 0; i < props.size(); i++) {
                    String key = (String) props.get(i);
                    if (key.equalsIgnoreCase("NumberOfComputers")) {
                        // The index moves from the key to its value; for example,
                        // ["NumberOfComputers", "250"] gives endpointCount 250, and a non-numeric
                        // value makes parseInt throw NumberFormatException.
                        i++;
                        int value = Integer.parseInt(props.get(i).toString());
                        endpointCount = value;
                        break;
                    }
                }
            } else if (componentName.equalsIgnoreCase("EndpointManagement")) {
                ArrayList props = component.getProperties();
                for (int i = 0; i < props.size(); i++) {
                    String key = (String) props.get(i);
                    if (key.equalsIgnoreCase("NumberOfEndpoint")) {
                        i++;
                        int value = Integer.parseInt(props.get(i).toString());
                        endpointCount = value;
                        break;
                    }
                }
            } else if (componentName.equalsIgnoreCase("MobileDevices")) {
                ArrayList props = component.getProperties();
                for (int i = 0; i < props.size(); i++) {
                    String key = (String) props.get(i);
                    if (key.equalsIgnoreCase("NumberOfMobileDevices")) {
                        i++;
                        int value = Integer.parseInt(props.get(i).toString());
                        deviceCount = value;
                        break;
                    }
                }
            }
        }
        // Checked after the loop, so the SummaryServer component may appear anywhere in the list.
        if (!isSummaryServerLicense) {
            logger.log(Level.SEVERE, "LicenseUpgrade Error : Not a Summary Server License");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE,
                    "dc.ss.license.invalid_product_license");
        }

        for (Component component : licenseComponents) {
            if (SECURITY_ADDON_COMPONENTS.contains(component.getName())) {
                ArrayList props = component.getProperties();
                for (int i = 0; i < props.size(); i++) {
                    String key = (String) props.get(i);
                    if (key.equalsIgnoreCase("security-computer-count")) {
                        i++;
                        int value = Integer.parseInt(props.get(i).toString());
                        // For example, 100 endpoints plus 20 mobile devices requires a count of
                        // 120, so a value of 100 is rejected; there is no break, so every matching
                        // key is checked.
                        if (endpointCount + deviceCount != value) {
                            logger.log(Level.SEVERE, "LicenseUpgrade Error : Selective Endpoint Security not supported - module : {0}", component.getName());
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE,
                                    "Selective Endpoint Security Not Supported");
                        }
                    }
                }
            }
        }

    }

    /**
     * Not wrapped in DCAPIException, so a conflict reaches the caller as a RuntimeException.
     */
    private void isValidUpgradation(){

        try {

            HashMap probeDetails = ProbeMgmtFactoryProvider.getProbeDetailsAPI().getAllProbeDetails();
            List installedProbes = ProbeMgmtFactoryProvider.getProbeDetailsAPI().getActiveProbeIds();

            String summaryHostName = InetAddress.getLocalHost().getHostName();
            String summaryIP = InetAddress.getLocalHost().getHostAddress();

            String probeHostName = null;
            String probeIP = null;
            String probeName = null;

            for(int i =0; i< installedProbes.size(); i++){
                // String.valueOf turns a missing HOST or IPADDRESS into the text "null" instead of
                // throwing.
                probeHostName =  String.valueOf(((HashMap) probeDetails.get(installedProbes.get(i))).get("HOST"));
                probeIP = String.valueOf(((HashMap) probeDetails.get(installedProbes.get(i))).get("IPADDRESS"));
                // Matching either the host name or the IP is enough, and only the first matching
                // probe is named in the message.
                if(summaryHostName.equalsIgnoreCase(probeHostName) || summaryIP.equalsIgnoreCase(probeIP) ){
                    probeName = String.valueOf(((HashMap) probeDetails.get(installedProbes.get(i))).get("PROBE_NAME"));
                    throw new RuntimeException("Cannot upgrade from Trial version as Probe - "+ probeName  +" is installed in the same machine where Summary is installed. Kindly delete the probe and install in a different machine to proceed.");
                }
            }

        } catch (UnknownHostException e) {
            // A failure to resolve the local host is rethrown unchecked, which also stops
            // validation.
            throw new RuntimeException(e);
        }
    }

}
