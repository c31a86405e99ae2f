/*
 * Serves the license operations behind the REST layer: moving to the free edition, applying an
 * uploaded license file, and reporting the current license with its purchased and managed counts
 * and limit flags. An upgrade enters through upgradeLicense, which parses the uploaded file into
 * the newLicenseFileDetails field. It then passes one shared mutable map through the expiry, build
 * and scalability checks, the MSP or enterprise path and the response builder, and later steps
 * read keys that earlier ones put. Read-only calls branch on whether the license is registered,
 * free or evaluation and fill purchased/managed entries from LicenseProvider, FreeEditionHandler
 * and LicenseOpUtil. Failures reach the caller as DCAPIException carrying an HTTP status, an error
 * code and an i18n key.
 */
package com.me.dcop.license.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Component;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.galderel.server.license.DCGeneralLicenseImpl;
import com.me.dcop.license.api.core.LicenseOpUtil;
import com.me.dcop.license.api.core.LicensePluginsHandler;
import com.me.dcop.license.factory.LicenseOpService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.DCLicenseAPI;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.ProductCodeMapping;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.license.factory.thresholdvalidator.LicenseThresholdValidatorFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.xml.sax.SAXParseException;

/**
 * Holds per-instance state. newLicenseFileDetails is set by getUploadedLicenseDetails and then
 * read by the expiry, build, scalability and edition-specific steps, by addProductDetails and by
 * getUpgradeNotes, so those must run after it on the same instance.
 */
public class LicenseOpServiceImpl implements LicenseOpService {

    /**
     * Named logger shared by every instance; failures are logged here before being turned into a
     * DCAPIException or swallowed.
     */
    protected static Logger logger = Logger.getLogger("LicenseLogger");

    /**
     * Parsed "ID" details of the most recently uploaded license file; null until
     * getUploadedLicenseDetails succeeds, and addProductDetails checks for that null.
     */
    protected Details newLicenseFileDetails;
    FileAccess fileAccess = new FileAccess();
    LicenseProvider licenseProvider = LicenseProvider.getInstance();
    LicenseOpUtil util = new LicenseOpUtil();
    DCGeneralLicenseImpl dcLicenseUtil = new DCGeneralLicenseImpl();

    /**
     * Read once when the instance is built, from the comma-separated
     * SeamlessMigrationAllowedProducts parameter; entries are not trimmed, so a product code only
     * matches when written without surrounding spaces.
     */
    List<String> seamlessMigrationAllowedProducts = Arrays.asList(SyMUtil.getSyMParameter("SeamlessMigrationAllowedProducts").split(","));

    /**
     * Free edition Migration.
     */
    @Override
    public Map migrateToFreeEdition(long loginId, Map<String, Object> freeEdnMigrationDetailsMap) throws DCAPIException {

        // conversionStatus starts false, so every reply that goes through the counts branch
        // reports that no conversion happened.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("conversionStatus", false);

        try {
            // A missing isDowngradeConfirmed is treated as false, which always leads to the
            // counts-only reply.
            Boolean isDowngradeConfirmed = (Boolean) freeEdnMigrationDetailsMap.getOrDefault("isDowngradeConfirmed", false);

            // Add the purchased and managed count details
            Map<String, Object> countDetailsMap = new HashMap<>();

            freeEdnMigrationDetailsMap.put("excludeSDPComputers", true);

            // Fills users and, unless the product is OSD-only, endpoints and servers, with
            // free-edition limits as purchased and live counts as managed; these are the numbers
            // the shortfall checks below compare.
            addPropsForFreeEditionMigration(countDetailsMap, freeEdnMigrationDetailsMap);

            // Add module shortfall props
            util.addGeneralShortfallDetails((Map) countDetailsMap);
            // Unlike the upgrade paths, no uploaded-file details go into this map: only the type
            // key freeMigration is passed to getProductAndEditionDiffs.
            Map<String, Object> licenseDetails = new HashMap<>();
            licenseDetails.put("type", "freeMigration");
            Map<String, Object> productDiffMap = util.getProductAndEditionDiffs(licenseDetails);
            util.addModuleSpecificShortfallDetails((Map) countDetailsMap, productDiffMap);

            // Conversion needs both the caller's confirmation and no shortfall. For example, 30
            // managed endpoints against a free limit of 25 blocks it even when confirmed, and the
            // count details are returned instead so the client can show what exceeds the limit.
            if (isDowngradeConfirmed && !util.isShortfallPresent((Map) countDetailsMap)) {
                util.convertToFreeEdition(loginId);
                responseMap.put("conversionStatus", true);

            } else {
                responseMap.put("countDetailsMap", countDetailsMap);
                util.generateCountsResponse(responseMap);
            }
        } catch (DCAPIException dce) {
            // DCAPIExceptions from the helpers keep their own status and code; any other exception
            // becomes a 500 internal error.
            throw dce;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "LicenseException: Exception while migrating to free edition", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

        // Runs after the try block, so both the converted reply and the counts-only reply carry
        // the product from/to block.
        addProductDetails(responseMap);
        return responseMap;
    }

    /**
     * First step of an upgrade. It resolves the uploaded file ID to the customer's stored path and
     * records the product license location under licensePath for validateLicenseExpiry. It then
     * parses that file so its ID details land in newLicenseFileDetails.
     */
    protected void getUploadedLicenseDetails(Map licenseUpgradeDetails, Long customerID) throws DCAPIException {
        try {
            // String.valueOf followed by parseLong accepts either a number or a numeric string; a
            // missing fileID becomes the text "null", and its parse failure ends in the generic
            // upgrade-failure 400 below.
            String fileIDString = String.valueOf(licenseUpgradeDetails.get("fileID"));
            Long fileID = Long.parseLong(fileIDString);
            String filePath = fileAccess.getFilePath(fileID, customerID, "License");
            // An ID that resolves to no stored file is rejected as a bad request before any
            // parsing is tried.
            if (filePath == null) {
                logger.log(Level.SEVERE, "LicenseException: getUploadedLicenseDetails: FilePath is null");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "Invalid file ID");

            }
            // The converted product license location, not the raw stored path, is both parsed here
            // and handed on under licensePath.
            filePath = util.getProductLicenseLocation(filePath);
            licenseUpgradeDetails.put("licensePath", filePath);
            InputFileParser input = new InputFileParser(filePath);
            DataClass fileData = input.getDataClass();
            // Later steps read all new-license data from this field rather than re-parsing the
            // file.
            newLicenseFileDetails = fileData.getDetails("ID");
            logger.log(Level.FINE, "License file stored path {0} ", filePath);

        } catch (DCAPIException dce) {
            throw dce;
        } catch (SAXParseException saxe) {
            logger.log(Level.SEVERE, "LicenseException: Exception in retrieving uploaded license file details - invalid license file: ", saxe);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Invalid license file");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception in retrieving uploaded license file details: ", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
        }
    }

    /**
     * MSP edition path. It checks edition change, counts, module shortfall and add-on downgrades,
     * and returns without upgrading when any of them blocks. Otherwise it runs plugin validations
     * and util.upgrade.
     */
    private void upgradeLicenseForMSP(Map<String, Object> licenseUpgradeDetails, Long customerID, String userName) throws DCAPIException {
        try {

            // AMS renewal files skip the edition, count and add-on checks and go straight to
            // plugin validation and the upgrade.
            boolean isAMSRenewalLicense = (boolean) licenseUpgradeDetails.getOrDefault("isAMSRenewal", false);
            if (!isAMSRenewalLicense) {
                util.checkForEditionOrProductChange(newLicenseFileDetails, licenseUpgradeDetails);

                // Add the purchased and managed count details
                util.addCountDetailsForMSP(licenseUpgradeDetails, newLicenseFileDetails);

                // The count helper above is expected to have put countDetailsMap into the shared
                // map; it is read back here for the shortfall checks.
                Map<String, Map<String, Object>> countDetailsMap = (Map<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");

                // Add the shortfall details
                Map<String, Object> productDiffMap = util.getProductAndEditionDiffs(licenseUpgradeDetails);
                util.addModuleSpecificShortfallDetails(countDetailsMap, productDiffMap);

                //Checking for addon downgrades
                List<Map<String, String>> addOnDowngradeDetails = (List<Map<String, String>>) licenseUpgradeDetails.get("addonDetails");
                // A null or empty addonDetails list means no add-on downgrade. The list can only
                // be present when upgradeLicense called addAddOnDowngradeDetails, which it skips
                // once the downgrade is confirmed.
                boolean isAddOnDowngradePresent = addOnDowngradeDetails != null && addOnDowngradeDetails.size() > 0;

                //If there is a shortfall or an add-on downgrade, skip further processing
                if (util.isShortfallPresent(countDetailsMap) || isAddOnDowngradePresent) {
                    // Returning here skips the upgrade, so licenseUpgradeStatus stays at the false
                    // that upgradeLicense seeded, and addonDetails stays in the map for
                    // constructLicenseUpgradeResponse to copy.
                    return;
                }
                // These keys are removed only on the passing path, so
                // constructLicenseUpgradeResponse does not copy them into a successful reply.
                licenseUpgradeDetails.remove("countDetails");
                licenseUpgradeDetails.remove("addonDetails");

            }

            // Plugin validations run only after every shortfall and downgrade check has passed,
            // and directly before util.upgrade applies the license.
            LicensePluginsHandler.getInstance().performLicenseValidations(licenseUpgradeDetails);
            util.upgrade(licenseUpgradeDetails, customerID, userName);

        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception in MSP license upgrade", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
        }
    }

    /**
     * Reads the new license's expiry date and rejects a date already in the past with
     * INVALID_LICENSE_EXPIRED. Otherwise it stores the raw date string under licenseExpiryDate,
     * which upgradeLicense later turns into the Expiry Date component.
     */
    protected void validateLicenseExpiry(Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        try {
            String expiryDate = null;
            String licensePath = (String) licenseUpgradeDetails.get("licensePath");
            // Without licensePath there is no file to read, so the method returns without a check
            // and stores no date.
            if (licensePath == null) {
                return;
            }
            // AMS renewal files keep their date on the AMS component; other files keep it on the
            // first user listed in the license file.
            if (licenseUpgradeDetails.containsKey("isAMSRenewal") && (boolean) licenseUpgradeDetails.get("isAMSRenewal")) {
                Properties expiryProps = newLicenseFileDetails.getComponentProperties("AMS");
                expiryDate = expiryProps.getProperty("Expiry");
            } else {

                CMDClass cmd = new CMDClass();
                String userName = (String) cmd.getUserList(licensePath).elementAt(0);
                InputFileParser parser = new InputFileParser(licensePath);
                expiryDate = parser.getDataClass().getUserObject(userName).getExpiryDate();

            }

            Calendar expCal = new GregorianCalendar();
            ArrayList kDate = new ArrayList();
            // The date is split on '-' into year, month and day tokens. Calendar months are
            // zero-based, so a month token of 12 is set as index 11.
            StringTokenizer stoken = new StringTokenizer(expiryDate, "-");
            while (stoken.hasMoreTokens()) {
                kDate.add(stoken.nextElement());
            }
            int y = new Integer((String) kDate.get(0));
            int m = new Integer((String) kDate.get(1));
            int d = new Integer((String) kDate.get(2));
            expCal.set(y, m - 1, d);

            // Both dates go through the same LUtil.getCurrentDate conversion before their
            // millisecond values are compared, and only an expiry strictly earlier than the
            // current date fails.
            Date evalExpiryDate = LUtil.getCurrentDate(expCal);
            Date lastAccessedDate = LUtil.getCurrentDate(Calendar.getInstance());

            if (evalExpiryDate.getTime() < lastAccessedDate.getTime()) {
                // In this message, the first value logged is the current date and the second is
                // the new license's expiry.
                logger.log(Level.SEVERE, "LicenseException: License has already expired; old expiry: {0}, new expiry: {1}", new Object[]{lastAccessedDate, evalExpiryDate});
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE_EXPIRED, "dc.rest.license_invalid_expired");
            }
            licenseUpgradeDetails.put("licenseExpiryDate", expiryDate);
            logger.log(Level.INFO, "Uploaded license expiry date : {0}", expiryDate);

        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            // Any other failure, such as a file with no date to parse, is only logged. The upgrade
            // continues with no licenseExpiryDate, and upgradeLicense later records the expiry as
            // Perpetual.
            logger.log(Level.WARNING, "LicenseException: Exception while checking license expiry (Might be perpetual license) ", e);
        }
    }

    /**
     * Enterprise edition path. It checks edition change, user and machine counts, general and
     * module shortfall and downgrades. It returns through generateCountsResponse when any of them
     * blocks, and otherwise runs plugin validations and util.upgrade.
     */
    private void upgradeLicenseForEnterprise(Map<String, Object> licenseUpgradeDetails, long customerID, String userName) throws DCAPIException {
        try {

            boolean isAMSRenewalLicense = (boolean) licenseUpgradeDetails.getOrDefault("isAMSRenewal", false);
            // The new file's version is recorded and countDetailsMap starts empty; the same map is
            // read back after the count helpers below have run.
            licenseUpgradeDetails.put("licenseVersion", newLicenseFileDetails.getProductVersion());
            licenseUpgradeDetails.put("countDetailsMap", new HashMap());
            if (!isAMSRenewalLicense) {

                //Checking if it's a valid upgrade
                util.checkForEditionOrProductChange(newLicenseFileDetails, licenseUpgradeDetails);

                // Adding module specific purchased and managed count details
                util.addUsersCountDetails(newLicenseFileDetails, licenseUpgradeDetails);
                util.addMachinesCountDetails(newLicenseFileDetails, licenseUpgradeDetails);
                util.addShortfallDetails(licenseUpgradeDetails);
                Map<String, Map<String, Object>> countDetailsMap = (Map<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");

                // Add the shortfall details
                Map<String, Object> productDiffMap = util.getProductAndEditionDiffs(licenseUpgradeDetails);
                // Adds the new file's component list to the diff map that is handed to
                // addModuleSpecificShortfallDetails.
                productDiffMap.put("components", newLicenseFileDetails.getComponents());

                //Checking for addon downgrades
                List<Map<String, String>> addOnDowngradeDetails = (List<Map<String, String>>) licenseUpgradeDetails.get("addonDetails");
                // A downgrade is either flagged in the map as isDowngrade or implied by any add-on
                // downgrade entry. For example, an empty add-on list with isDowngrade absent
                // counts as no downgrade.
                boolean isDowngrade = (boolean) licenseUpgradeDetails.getOrDefault("isDowngrade", false) || (addOnDowngradeDetails != null && addOnDowngradeDetails.size() > 0);

                // Licenses of type Security (case-insensitive) skip the module-specific shortfall,
                // so only the shortfall added by addShortfallDetails can block them.
                if (!newLicenseFileDetails.getProductLicenseType().equalsIgnoreCase("Security")) {
                    util.addModuleSpecificShortfallDetails(countDetailsMap, productDiffMap);
                }

                // Stops before plugin validation and upgrade. generateCountsResponse works on the
                // shared map, and licenseUpgradeStatus stays false for the response builder.
                if (isDowngrade || util.isShortfallPresent(countDetailsMap)) {
                    util.generateCountsResponse(licenseUpgradeDetails);
                    return;
                }
                // Removed only on the passing path so these keys are not copied into a successful
                // reply.
                licenseUpgradeDetails.remove("isDowngrade");
                licenseUpgradeDetails.remove("countDetailsMap");
                licenseUpgradeDetails.remove("addonDetails");
            }
            LicensePluginsHandler.getInstance().performLicenseValidations(licenseUpgradeDetails);
            util.upgrade(licenseUpgradeDetails, customerID, userName);

        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception in validating license upgrade - retrieving details", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
        }
    }

    /**
     * A file counts as an AMS renewal only when its license type is Standard and its category is
     * OEM, both compared case-insensitively; either one alone is not enough.
     */
    protected boolean isAMSRenewalLicense(Details newLicenseFileDetails) {
        return newLicenseFileDetails.getProductLicenseType().equalsIgnoreCase("Standard")
                && newLicenseFileDetails.getProductCategory().equalsIgnoreCase("OEM");
    }

    /**
     * Gathers the new file's product name, module names, technician count and total endpoint count
     * into one map and passes it to the configured threshold validator.
     */
    private void validateLicenseScalability(Details newLicenseFileDetails) throws DCAPIException {
        Map<String, Object> licenseScalabilityMap = new HashMap<>();
        try {
            int osdServersCount = 0;
            int osdWorkstationsCount = 0;
            int mobileDevicesCount = 0;
            int networkDevicesCount = 0;

            String productName = util.getNewProductName(newLicenseFileDetails);
            licenseScalabilityMap.put("productName", productName);

            Set<String> moduleSet = new HashSet<>();
            // Duplicate component names collapse in the set, so each module is listed once.
            for (Component moduleComponent : newLicenseFileDetails.getComponents()) {
                moduleSet.add(moduleComponent.getName());
            }

            // The Computers module is passed to the threshold validator under the name SOM.
            if (moduleSet.contains("Computers")) {
                moduleSet.remove("Computers");
                moduleSet.add("SOM");
            }
            licenseScalabilityMap.put("moduleComponents", moduleSet);

            // SOM devices are always counted; the OSD, mobile and network counts stay 0 unless
            // their module is licensed.
            int somCount = util.getNumberOfSomDevices(newLicenseFileDetails);
            if (moduleSet.contains("OSDeployer")) {
                // Both OSD properties must be present and numeric; a missing or non-numeric value
                // throws into the catch below and ends the check.
                osdServersCount = Integer.parseInt(newLicenseFileDetails.getComponentProperties("OSDeployer").getProperty("NumberOfServerMachines"));
                osdWorkstationsCount = Integer.parseInt(newLicenseFileDetails.getComponentProperties("OSDeployer").getProperty("NumberOfWorkstationMachines"));
            }
            if (moduleSet.contains("MobileDevices")) {
                mobileDevicesCount = util.getMDMPurchasedCount(newLicenseFileDetails);
            }
            if (moduleSet.contains("NetworkDevice")) {
                networkDevicesCount = Integer.parseInt(newLicenseFileDetails.getComponentProperties("NetworkDevice").getProperty("NumberOfNetworkDevices"));
            }

            util.addPurchasedTechniciansCount(licenseScalabilityMap, newLicenseFileDetails);

            // For example, 100 SOM devices, 5 OSD servers, 20 OSD workstations, 30 mobile devices
            // and no network devices give 155 endpoints.
            int noOfEndpoints = somCount + osdServersCount + osdWorkstationsCount + mobileDevicesCount + networkDevicesCount;
            licenseScalabilityMap.put("noOfEndPoints", noOfEndpoints);

            LicenseThresholdValidatorFactoryProvider.getLicenseThresholdValidatorImpl().isLicenseThresholdExceeded(licenseScalabilityMap);

        } catch (Exception e) {
            // Any exception in this method is logged and not rethrown, so the upgrade goes on
            // after it.
            logger.log(Level.SEVERE, "LicenseException: Exception in validating license scalability", e);
        }
    }

    /**
     * Returns an empty map for null props. Otherwise it returns MinimumBuild plus a display value,
     * which falls back to the MinimumBuild text when MinimumBuildDisplayValue is absent.
     */
    private Map<String, Object> getMinimumBuildDetails(Properties metaProps) {
        Map<String, Object> minimumBuildDetails = new HashMap<>();
        try {
            if (metaProps != null) {
                String minimumBuild = metaProps.getProperty("MinimumBuild");
                String minimumBuildDisplayValue = metaProps.getProperty("MinimumBuildDisplayValue");
                if (minimumBuildDisplayValue == null) {
                    minimumBuildDisplayValue = String.valueOf(minimumBuild);
                }
                minimumBuildDetails.put("MinimumBuild", minimumBuild);
                minimumBuildDetails.put("MinimumBuildDisplayValue", minimumBuildDisplayValue);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Error getting minimum supported build details", e);
        }
        return minimumBuildDetails;
    }

    /**
     * Rejects a license whose Metadata requires a newer build than the running one with
     * BUILD_NOT_ALLOWED. NL series metadata may still allow it for a matching product version.
     */
    private void validateLicenseAllowedBuild(Details newLicenseFileDetails) throws DCAPIException {
        try {
            boolean allowIncompatibleLicenseUpgrade = false;
            // Setting the allow_incompatible_license_upgrade parameter to true bypasses every
            // build check below.
            allowIncompatibleLicenseUpgrade = Boolean.valueOf(SyMUtil.getSyMParameter("allow_incompatible_license_upgrade"));
            if (allowIncompatibleLicenseUpgrade) {
                logger.log(Level.INFO, "LicenseException: allow_incompatible_license_upgrade is true, allowing upgrade. ");
                return;
            }

            long currentBuild = SyMUtil.getCurrentBuildNumber();
            // A value of -1 means the current build could not be read, and the license is then
            // accepted without a build check.
            if (currentBuild == -1) {
                logger.log(Level.SEVERE, "LicenseException: Unable to get current build number, skipping check");
                return;
            }

            // Files without a Metadata component carry no build requirement and are accepted.
            Properties metaProps = newLicenseFileDetails.getComponentProperties("Metadata");
            if (metaProps == null) {
                logger.log(Level.SEVERE, "LicenseException: Metadata is not present in license file, skipping check");
                return;
            }

            Map<String, Object> minimumBuildDetails = getMinimumBuildDetails(metaProps);
            if (!minimumBuildDetails.containsKey("MinimumBuild")) {
                logger.log(Level.INFO, "LicenseException: Unable to get current build number, skipping check");
                return;
            }

            // MinimumBuild must parse as a whole number; a parse failure is caught below, logged,
            // and lets the upgrade continue.
            long minimumBuild = Long.parseLong(minimumBuildDetails.get("MinimumBuild").toString());
            String minimumBuildDisplayValue = (String) minimumBuildDetails.get("MinimumBuildDisplayValue");

            // Only a build below the license minimum is looked at further. NL series metadata can
            // still accept it for a matching product version before the generic rejection below.
            if (currentBuild < minimumBuild) {
                String productVersion = SyMUtil.getProductProperty("productversion");
                Properties nlBuildVersionMetaProps = newLicenseFileDetails.getComponentProperties("NLSeriesMetadata");
                if (nlBuildVersionMetaProps != null) {
                    Map<String, Object> minimumBuildDetailsForNLs = getMinimumBuildDetails(nlBuildVersionMetaProps);
                    if (isLicenseAllowedBuildForNL(minimumBuildDetailsForNLs, productVersion, currentBuild)) {
                        return;
                    }
                }
                logger.log(Level.SEVERE, "LicenseException: Product build {0} not allowed. Allowed minimum build: {1}, str - {2}", new Object[]{currentBuild, minimumBuild, minimumBuildDisplayValue});
                // The rejection message shows the display value rather than the raw build number.
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BUILD_NOT_ALLOWED, I18N.getMsg("dc.rest.api_license_version_not_allowed_build", minimumBuildDisplayValue));
            }
        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while validating versions", e);
        }
    }

    /**
     * Checks the running product version against each NL series entry. It returns true when an
     * entry matches and the build meets that entry's minimum, throws when an entry matches but the
     * build is lower, and returns false when no entry matches.
     */
    private boolean isLicenseAllowedBuildForNL(Map<String, Object> minimumBuildDetails, String productVersion, long currentBuild) throws Exception {

        try {

            /*
            BuildMetaData for NL series holds comma-separated lists in
            MinimumBuild and MinimumBuildDisplayValue, paired by index.
             */
            String[] licAllowedProductVersionArr = minimumBuildDetails.get("MinimumBuildDisplayValue").toString().split(",");
            // Only the first three dot-separated parts of the product version are compared with
            // each allowed version, so any fourth part is ignored.
            String[] productVersionArr = productVersion.split("\\.");
            long[] minBuildLongArray = Arrays.stream(minimumBuildDetails.get("MinimumBuild").toString().split(",")).mapToLong(Long::parseLong).toArray();

            // For example, with display values "a.b.c,a.b.d" and builds "100,200": a product on
            // a.b.d matches index 1, so build 150 throws and build 250 returns true, while a.b.c
            // only needs build 100.
            for (int i = 0; i < licAllowedProductVersionArr.length; i++) {
                String allowedVersion = licAllowedProductVersionArr[i];
                String[] licProductVersionArr = allowedVersion.split("\\.");
                if (licProductVersionArr[0].equals(productVersionArr[0]) && licProductVersionArr[1].equals(productVersionArr[1])
                        && licProductVersionArr[2].equals(productVersionArr[2])) {

                    // The index pairs each display value with the build at the same position in
                    // MinimumBuild, so both lists need the same order and length.
                    if (currentBuild < minBuildLongArray[i]) {
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BUILD_NOT_ALLOWED, I18N.getMsg("dc.rest.api_license_version_not_allowed_build", allowedVersion));
                    }

                    return true;
                }
            }
        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while validating versions", e);
        }
        // false covers both no matching entry and a parsing failure, and in either case the caller
        // rejects against the overall minimum.
        return false;
    }

    /**
     * Upgrade license to Enterprise/MSP edition
     */
    @Override
    public Map<String, Object> upgradeLicense(Map<String, Object> licenseUpgradeDetails, Long customerID, DCUser dcUser, HttpServletRequest httpServletRequest) throws DCAPIException {

        // Demo mode is checked before the file is even read, so no license data is touched in it.
        boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();

        if (isDemoMode) {
            logger.log(Level.SEVERE, "LicenseException: Product is in demo mode, so aborting license upgrade");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IN_DEMO_MODE, "dc.admin.smtp.demo_mode");
        }

        try {
            // Get the details of uploaded file
            getUploadedLicenseDetails(licenseUpgradeDetails, customerID);

            // The AMS flag must be in the map before validateLicenseExpiry, which reads the AMS
            // component's expiry only when the flag is set.
            boolean isAMSRenewalLicense = isAMSRenewalLicense(newLicenseFileDetails);
            if (isAMSRenewalLicense) {
                licenseUpgradeDetails.put("isAMSRenewal", true);
            }

            //Checking for license expiry
            validateLicenseExpiry(licenseUpgradeDetails);

            //Checking For Allowed Build
            validateLicenseAllowedBuild(newLicenseFileDetails);

            // Seeded false so that the unboxing cast below and constructLicenseUpgradeResponse
            // find a value even when the MSP or enterprise path returns early.
            licenseUpgradeDetails.put("licenseUpgradeStatus", false);
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // AMS renewals skip the scalability check because they do not change counts or modules
            // here.
            if (!isAMSRenewalLicense) {
                //Validating license scalability
                validateLicenseScalability(newLicenseFileDetails);
            }

            // An AMS renewal is accepted only when the currently applied license is already an AMS
            // license, and otherwise it is rejected with 409 CONFLICT.
            if (!dcLicenseUtil.isAMSLicense() && isAMSRenewalLicense) {
                logger.log(Level.SEVERE, "LicenseException: AMS license can only be applied on Perpetual/AMS license");
                throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.AMS_BEFORE_PERPETUAL, "dc.rest.api_ams_perpetual_error");
            }

            // Runs now that newLicenseFileDetails is set, so the "to" side describes the uploaded
            // file.
            addProductDetails(licenseUpgradeDetails);

            // Once the caller has confirmed the downgrade, add-on downgrade details are not
            // gathered, so addonDetails stays absent and cannot stop either edition path.
            boolean isDowngradeConfirmed = (boolean) licenseUpgradeDetails.getOrDefault("isDowngradeConfirmed", false);
            if (!isDowngradeConfirmed) {
                // check if there is an add-on downgrade
                util.addAddOnDowngradeDetails(newLicenseFileDetails, licenseUpgradeDetails);
            }

            licenseUpgradeDetails.put("excludeSDPComputers", true);
              
            // Customer type, not the file, picks the path: MSP installs always take the MSP path
            // and all others the enterprise path.
            if (isMSP) {
                //validations for MSP Enterprise edition upgrade
                upgradeLicenseForMSP(licenseUpgradeDetails, customerID, dcUser.getName());
            } else {
                //validations for Enterprise edition upgrade
                upgradeLicenseForEnterprise(licenseUpgradeDetails, customerID, dcUser.getName());
            }

            // isAMSRenewal is removed once the edition path has used it.
            licenseUpgradeDetails.remove("isAMSRenewal");

            // Still false when either path stopped on a shortfall or downgrade, in which case the
            // post-upgrade steps below are skipped.
            boolean licenseUpgradeStatus = (boolean) licenseUpgradeDetails.get("licenseUpgradeStatus");
            if (licenseUpgradeStatus) {
                UserManagementUtil userManagementUtil = new UserManagementUtil();
                // Only local users still on the default password get isPasswordChangeRequired,
                // which defaults to false in the response.
                if (userManagementUtil.isLocalUser(dcUser.getLoginID())) {
                    if (userManagementUtil.isDefaultPasswordUsed(dcUser.getLoginID())) {
                        licenseUpgradeDetails.put("isPasswordChangeRequired", true);
                    }
                }
                // All other user sessions are closed after a successful upgrade, while the current
                // session is kept.
                userManagementUtil.closeAllUserSessionsExceptCurrent();
                // The applied license's expiry is added as a component named Expiry Date, with
                // Perpetual when validateLicenseExpiry stored no date, so the history log records
                // it. The key is then removed so it does not reach the response.
                Component expiryDate = new Component();
                expiryDate.setName("Expiry Date");
                expiryDate.setProperty("licenseExpiryDate", licenseUpgradeDetails.get("licenseExpiryDate") != null ? licenseUpgradeDetails.get("licenseExpiryDate").toString() : "Perpetual");
                newLicenseFileDetails.addComponent(expiryDate);
                licenseUpgradeDetails.remove("licenseExpiryDate");
                logLicenseChange(newLicenseFileDetails);
            }

            return constructLicenseUpgradeResponse(licenseUpgradeDetails);

        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception in license upgrade", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
        }

    }

    /**
     * Writes one history entry for an applied license: a timestamp header, then the product name,
     * category, type and version, then one line per component, with email addresses masked.
     */
    private void logLicenseChange(Details newLicenseFileDetails) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String message = "\n\n\n---------- " + dtf.format(now) + " ----------\n";
        message += newLicenseFileDetails.getProductName() + " | Category: " + newLicenseFileDetails.getProductCategory() + " | Type: " + newLicenseFileDetails.getProductLicenseType() + " | v" + newLicenseFileDetails.getProductVersion() + "\n";
        try {
            List<Component> components = newLicenseFileDetails.getComponents();

            for (Component component : components) {
                // Each component's text is cut at "Component Groups", so only its name and
                // properties are logged.
                message = message + component.toString().split("Component Groups")[0] + "\n";
            }
            // Labels are shortened so each component reads as "Component: name | properties".
            message = message.replace("Component Name:", "Component:").replace("Component Properties:", " | ");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while trying to log license change", e);
        }
        // Strings that look like an email address (a local part, @, and a domain ending in 2 to 6
        // letters) are replaced by a fixed mask before writing.
        String emailRegex = "([a-zA-Z0-9._%+-]+)@([a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6})";
        message = message.replaceAll(emailRegex, "****@****.****");
        // History goes to its own named logger, separate from LicenseLogger.
        Logger licenseHistoryLogger = Logger.getLogger("LicenseHistoryLogger");
        licenseHistoryLogger.log(Level.INFO, message);
    }

    /**
     * Builds the reply from a fixed set of keys in the shared map, so internal working keys such
     * as licensePath or countDetailsMap never reach the client.
     */
    protected Map<String, Object> constructLicenseUpgradeResponse(Map<String, Object> licenseUpgradeDetails) {

        Map<String, Object> responseMap = new HashMap();
        // The unboxing cast needs licenseUpgradeStatus to be present, and upgradeLicense makes
        // sure of that by seeding false.
        responseMap.put("licenseUpgradeStatus", (boolean) licenseUpgradeDetails.get("licenseUpgradeStatus"));

        // countDetails, isDowngrade and addonDetails are copied only while still present; the
        // passing paths remove them, so they mostly appear when an upgrade stopped.
        if (licenseUpgradeDetails.containsKey("countDetails")) {
            responseMap.put("countDetails", licenseUpgradeDetails.get("countDetails"));
        }
        if (licenseUpgradeDetails.containsKey("isDowngrade")) {
            responseMap.put("isDowngrade", licenseUpgradeDetails.get("isDowngrade"));
        }
        if (licenseUpgradeDetails.containsKey("addonDetails")) {
            responseMap.put("addonDetails", licenseUpgradeDetails.get("addonDetails"));
        }

        responseMap.put("product", licenseUpgradeDetails.get("product"));
        responseMap.put("isPasswordChangeRequired", licenseUpgradeDetails.getOrDefault("isPasswordChangeRequired", false));
        
        // upgradeNotes is added only when there is at least one note, so clients see no empty
        // list.
        ArrayList<String> upgradeNotes = getUpgradeNotes();
        if (!upgradeNotes.isEmpty()) {
            responseMap.put("upgradeNotes", upgradeNotes);
        }

        return responseMap;
    }

    /**
     * Returns notes only for a migration from a product in seamlessMigrationAllowedProducts to the
     * single product code tested below; any other pair gives an empty list.
     */
    private ArrayList<String> getUpgradeNotes() {
        // Both names are reduced to single product codes before they are compared.
        String oldProductCode = ProductCodeMapping.getSingleProductCode(util.getOldProductName());
        String newProductCode = ProductCodeMapping.getSingleProductCode(util.getNewProductName(newLicenseFileDetails));

        ArrayList<String> upgradeNotes = new ArrayList<>();

        // Both conditions must hold; when the old code is listed but the new file maps to any
        // other code, no notes are added.
        if (seamlessMigrationAllowedProducts.contains(oldProductCode) && newProductCode.equals("DCEE")) {
            upgradeNotes.add(I18N.getMsg("dc.common.license_purchased_devices_users", "ManageEngine Desktop Central"));
            upgradeNotes.add(I18N.getMsg("dc.license.migration_detected.cannot_revoke"));
        }

        return upgradeNotes;
    }

    /**
     * Get the string to be displayed under License details.
     */
    public String getLicenseEditionMsg() {
        String productType = licenseProvider.getProductType();
        String licenseCategory = licenseProvider.getProductCategoryString();

        String licenseCategoryMsg = licenseCategory;

        // Registered licenses are checked in priority order: Standard or Tools_Standard type
        // first, then the tools add-on, then the old patch edition. Otherwise professional is used
        // unless the enterprise, UEM or security check matches, and the first match wins.
        if (dcLicenseUtil.isRegisteredLicense()) {
            if (productType.equals("Standard") || productType.equals("Tools_Standard")) {
                licenseCategoryMsg = "dc.license.standard_registered_version";
            } else if (CustomerInfoUtil.getInstance().isToolsAddon()) {
                licenseCategoryMsg = "dc.license.tools_registered_version";
            } else if (dcLicenseUtil.isOldPatchEdition()) {
                licenseCategoryMsg = "dc.license.patch_registered_version";
            } else {
                licenseCategoryMsg = "dc.license.professional_registered_version";
                if (dcLicenseUtil.isEnterpriseEdition()) {
                    licenseCategoryMsg = "dc.license.enterprise_registered_version";
                } else if (dcLicenseUtil.isUEMEdition()) {
                    licenseCategoryMsg = "dc.license.uem_registered_version";
                } else if (dcLicenseUtil.isSecurityEdition()) {
                    licenseCategoryMsg = "dc.license.security_registered_version";
                }
            }
        } else if (dcLicenseUtil.isFreeLicense()) {
            licenseCategoryMsg = "dc.license.free_edition";
        } else if (dcLicenseUtil.isEvaluationLicense()) {
            licenseCategoryMsg = "dc.license.trial_version";
        }

        // For any other license state the key stays the raw category string and is still looked
        // up. If the lookup throws, the raw category is returned instead.
        try {
            licenseCategoryMsg = I18N.getMsg(licenseCategoryMsg);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while getting i18n key", e);
            return licenseCategory;
        }
        return licenseCategoryMsg;
    }

    /**
     * Free licenses get no expiry keys and evaluation licenses get only evaluationDaysLeft as a
     * string; only other licenses get licenseExpiryDate and possibly amsExpiryDate.
     */
    private void addProductExpiryDate(Map<String, Object> licenseDetails) throws Exception {
        if (dcLicenseUtil.isFreeLicense()) {
            return;
        }
        if (dcLicenseUtil.isEvaluationLicense()) {
            licenseDetails.put("evaluationDaysLeft", String.valueOf(licenseProvider.getEvaluationDays()));
            return;
        }

        String licenseExpiryDate = licenseProvider.getProductExpiryDate();
        licenseExpiryDate = util.formatDate(licenseExpiryDate, " ");
        // A formatted value of "never" (in any case) is replaced by the localized word.
        licenseExpiryDate = licenseExpiryDate.equalsIgnoreCase("never") ? I18N.getMsg("dc.common.NEVER") : licenseExpiryDate;
        licenseDetails.put("licenseExpiryDate", licenseExpiryDate);

        // The AMS expiry is added only when the provider returns one, and it is formatted with '-'
        // as the separator instead of a space.
        if (licenseProvider.getProductAMSExpiryDate() != null) {
            String amsExpiryDate = licenseProvider.getProductAMSExpiryDate();
            amsExpiryDate = util.formatDate(amsExpiryDate, "-");
            licenseDetails.put("amsExpiryDate", amsExpiryDate);
        }

    }

    /**
     * Adds nothing when isAWSSetup is true. Free and evaluation licenses show the user name, while
     * registered licenses show the company name.
     */
    private void addLicensedToName(Map<String, Object> licenseDetails) {

        if (dcLicenseUtil.isAWSSetup()) {
            return;
        }

        if (dcLicenseUtil.isFreeLicense() || dcLicenseUtil.isEvaluationLicense()) {
            licenseDetails.put("licensedTo", licenseProvider.getUserName());
        } else {
            licenseDetails.put("licensedTo", licenseProvider.getCompanyName());
        }
    }

    /**
     * Builds the isLicenseLimitReached map for the current license. Its keys depend on the branch:
     * endpoints and servers, servers and computers, or systems. An evaluation license gets an
     * empty map.
     */
    private void addLicenseLimitReachedProps(Map<String, Object> licenseMeta) throws DCAPIException {
        try {

            Map<String, Boolean> limitReachedMap = new HashMap();
            FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
            DCLicenseAPI dcLicenseAPI = licenseProvider.getDCLicenseAPI();
            if (dcLicenseUtil.isRegisteredLicense()) {
                if (licenseProvider.isEndpointServiceEnabled()) {
                    int purchasedEndpoints = (int) formatCount(licenseProvider.getNoOfComutersManaged());
                    int managedEndpoints = util.getManagedEndpoints(licenseProvider.isServerPropertyPresent());

                    // A limit counts as reached when managed is equal to or above purchased; for
                    // example, 50 managed of 50 purchased is reached.
                    boolean isEndpointLimitReached = managedEndpoints >= purchasedEndpoints;
                    limitReachedMap.put("endpoints", isEndpointLimitReached);

                    if (licenseProvider.isServerPropertyPresent()) {
                        int purchasedServers = (int) formatCount(licenseProvider.getNoOfServersLicense());
                        int managedServers = dcLicenseAPI.getManagedServersCount(null);

                        boolean isServerLimitReached = managedServers >= purchasedServers;
                        limitReachedMap.put("servers", isServerLimitReached);
                        // The endpoint flag becomes true only when both limits are reached. For
                        // example, endpoints at 50 of 50 but servers at 3 of 5 leave endpoints
                        // false and servers false.
                        isEndpointLimitReached = isEndpointLimitReached && isServerLimitReached; // To check if minimum count reached
                        limitReachedMap.put("endpoints", isEndpointLimitReached);
                    }
                } else {
                    if (licenseProvider.isServerPropertyPresent()) {
                        int purchasedServers = (int) formatCount(licenseProvider.getNoOfServersLicense());
                        int managedServers = dcLicenseAPI.getManagedServersCount(null);
                        boolean isServerLimitReached = managedServers >= purchasedServers;
                        limitReachedMap.put("servers", isServerLimitReached);

                        int purchasedEndpoints = (int) formatCount(licenseProvider.getNoOfComutersManaged());
                        int managedComputers = dcLicenseAPI.getManagedComputersCount(true);
                        int managedMobileDevices = util.getMDMManagedCount();
                        // Without the endpoint service, the managed endpoint count is server-based
                        // computers plus MDM-managed devices.
                        int managedEndpoints = managedComputers + managedMobileDevices;
                        boolean isEndpointLimitReached = managedEndpoints >= purchasedEndpoints;

                        // In this branch the combined flag is stored under computers rather than
                        // endpoints.
                        isEndpointLimitReached = isEndpointLimitReached && isServerLimitReached; // To check if minimum count reached
                        limitReachedMap.put("computers", isEndpointLimitReached);
                    } else {
                        int purchasedSystems = (int) formatCount(licenseProvider.getNoOfComutersManaged());
                        int managedSystems = dcLicenseAPI.getManagedComputersCount(false);
                        int managedMobileDevices = util.getMDMManagedCount();
                        int managedEndpoints = managedSystems + managedMobileDevices;
                        boolean isEndpointLimitReached = managedEndpoints >= purchasedSystems;
                        limitReachedMap.put("systems", isEndpointLimitReached);
                    }
                }
            } else if (dcLicenseUtil.isFreeLicense()) {
                // Free-edition limits come from FreeEditionHandler instead of the license, with a
                // server-based computer limit when servers are licensed separately.
                if (licenseProvider.isServerPropertyPresent()) {
                    int purchasedServers = freeEditionHandler.getFreeEditionServers();
                    int managedServers = dcLicenseAPI.getManagedServersCount(null);
                    boolean isServerLimitReached = managedServers >= purchasedServers;
                    limitReachedMap.put("servers", isServerLimitReached);

                    int purchasedEndpoints = FreeEditionHandler.getInstance().getFreeEditionComputersServerBased();
                    int managedComputers = dcLicenseAPI.getManagedComputersCount(true);
                    int managedMobilesDevices = util.getMDMManagedCount();
                    int managedEndpoints = managedComputers + managedMobilesDevices;
                    boolean isEndpointLimitReached = managedEndpoints >= purchasedEndpoints;

                    limitReachedMap.put("computers", isEndpointLimitReached);
                } else {
                    int managedComputers = dcLicenseAPI.getManagedComputersCount(false);
                    int managedMobileDevices = util.getMDMManagedCount();
                    int purchasedEndpoints = freeEditionHandler.getFreeEditionComputers();
                    int managedEndpoints = managedComputers + managedMobileDevices;

                    boolean isEndpointLimitReached = managedEndpoints >= purchasedEndpoints;
                    limitReachedMap.put("systems", isEndpointLimitReached);
                }
            }
            // Any failure above becomes a 500 internal error rather than a partial map.
            licenseMeta.put("isLicenseLimitReached", limitReachedMap);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while getting license limit reached details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Provides general data about the license applied to the product
     */
    @Override
    public Map<String, Object> getLicenseMeta() throws DCAPIException {
        // Holds only the limit-reached flags; the other license data comes from getLicenseDetails.
        Map<String, Object> licenseMeta = new HashMap<>();
        addLicenseLimitReachedProps(licenseMeta);
        return licenseMeta;

    }

    /**
     * This method is to get the details of license applied to the product
     */
    @Override
    public Map getLicenseDetails() throws DCAPIException {
        // LinkedHashMap keeps the insertion order below, so the reply lists its keys in a fixed
        // order.
        Map<String, Object> licenseDetails = new LinkedHashMap<>();
        try {

            // The two legacy product-name strings are replaced by their current display names, and
            // any other name passes through unchanged.
            String productName = util.getOldProductName();
            if (productName.equals("ManageEngine Desktop Central")) {
                productName = "ManageEngine Endpoint Central";
            } else if (productName.equals("ManageEngine Desktop Central MSP")) {
                productName = "ManageEngine Endpoint Central MSP";
            }

            // On OEM-migrated builds the configured display name overrides the mapping above.
            if (com.me.devicemanagement.framework.server.util.SyMUtil.isOEMMigratedBuild()) {
                productName = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("displayname");
            }

            licenseDetails.put("licenseEdition", getLicenseEditionMsg());
            licenseDetails.put("productName", productName);
            licenseDetails.put("buildNumber", SyMUtil.getProductProperty("productversion"));
            licenseDetails.put("installationDate", util.getInstallationDate());
            addLicensedToName(licenseDetails);
            addProductExpiryDate(licenseDetails);
            licenseDetails.put("addonDetails", util.getFeatureAddonsStatus());

            // The branch decides the shape of the users and machine entries: registered has
            // purchased counts, free has free limits, and evaluation has only managed counts.
            if (dcLicenseUtil.isRegisteredLicense()) {
                addPropsForRegistered(licenseDetails);
            } else if (dcLicenseUtil.isFreeLicense()) {
                addPropsForFreeEdition(licenseDetails);
            } else {
                addPropsForEvaluation(licenseDetails);
            }

            // Plugin entries are merged last, so a plugin key overrides any same-named key set
            // above.
            addModuleSpecificProps(licenseDetails);
            return licenseDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while getting license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    
    /**
     * This method is to get the licensed/purchased endpoints details
     */
    @Override
    public Map getLicenseEndpointsDetails() throws DCAPIException {
        Map<String, Object> licenseEndpointsDetails = new LinkedHashMap<>();
        try {
            // Same three-way branch as getLicenseDetails, but it fills only the machine entries
            // and leaves users out.
            if (dcLicenseUtil.isRegisteredLicense()) {
                addMachinePropsForRegistered(licenseEndpointsDetails);
            } else if (dcLicenseUtil.isFreeLicense()) {
                addMachinePropsForFreeEdition(licenseEndpointsDetails);
            } else {
                addMachinePropsForEvaluation(licenseEndpointsDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception while getting license endpoints details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }        
        return licenseEndpointsDetails;
    }

    private void addModuleSpecificProps(Map<String, Object> licenseDetails) {

        // Plugins are merged in list order, so when two plugins share a key the later one wins.
        List<Map<String, Object>> extraDetailsList = LicensePluginsHandler.getInstance().getAllLicenseDetails();
        for (Map<String, Object> extraDetail : extraDetailsList) {
            Set<String> keys = extraDetail.keySet();
            for (String key : keys) {
                licenseDetails.put(key, extraDetail.get(key));
            }
        }

    }

    private void addProductDisplayName(Map<String, Object> licenseDetails, String productName) {

        // Matching here ignores case, while getLicenseDetails compares the same names with exact
        // equals.
        if (productName.equalsIgnoreCase("ManageEngine Desktop Central")) {
            licenseDetails.put("productDisplayName", "ManageEngine Endpoint Central");
        } else if (productName.equalsIgnoreCase("ManageEngine Desktop Central MSP")) {
            licenseDetails.put("productDisplayName", "ManageEngine Endpoint Central MSP");
        } else {
            licenseDetails.put("productDisplayName", productName);
        }
    }

    /**
     * Free edition: the purchased user count is the free-edition user limit, and managed is the
     * number of users with a login.
     */
    private void addPropsForFreeEdition(Map<String, Object> licenseDetails) throws SyMException {
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();

        Map<String, Object> userDetailsMap = new HashMap<>();
        userDetailsMap.put("purchased", freeEditionHandler.getFreeEditionUsers());
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        addMachinePropsForFreeEdition(licenseDetails);
    }

    private void addMachinePropsForFreeEdition(Map<String, Object> licenseDetails) throws SyMException {
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
        DCLicenseAPI dcLicenseAPI = licenseProvider.getDCLicenseAPI();

        // OSD-only products get no endpoint or server entries here, only the OSD block further
        // down.
        if (!CustomerInfoUtil.isOSDProduct()) {
            if (licenseProvider.isServerPropertyPresent()) {
                Map<String, Object> endpointDetailsMap = new HashMap<>();
                endpointDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputersServerBased());
                // Managed endpoints add MDM-managed devices to computers; the true flag is used
                // when servers are licensed separately and false otherwise.
                endpointDetailsMap.put("managed", dcLicenseAPI.getManagedComputersCount(true) + util.getMDMManagedCount());
                // The endpoint map is keyed endpoints when CustomerInfoUtil.isDC() is true and
                // computers otherwise.
                if (CustomerInfoUtil.isDC()) {
                    licenseDetails.put("endpoints", endpointDetailsMap);
                } else {
                    licenseDetails.put("computers", endpointDetailsMap);
                }

                Map<String, Object> serverDetailsMap = new HashMap<>();
                serverDetailsMap.put("purchased", freeEditionHandler.getFreeEditionServers());
                serverDetailsMap.put("managed", dcLicenseAPI.getManagedServersCount(null));
                licenseDetails.put("servers", serverDetailsMap);
            } else {
                Map<String, Object> endpointDetailsMap = new HashMap<>();
                endpointDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
                endpointDetailsMap.put("managed", dcLicenseAPI.getManagedComputersCount(false) + util.getMDMManagedCount());
                licenseDetails.put("endpoints", endpointDetailsMap);
            }
        }

        // A deployed count of -1 is shown as 0. Argument 1 fills the server entry and argument 2
        // the workstation entry, and purchased values are the free-edition OSD limits.
        if (util.doesProductSupportOSD() && DMModuleHandler.isOSDEnabled()) {
            int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
            int deployedWorkStationMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(2);
            deployedServerMachinesCount = deployedServerMachinesCount == -1 ? 0 : deployedServerMachinesCount;
            deployedWorkStationMachinesCount = deployedWorkStationMachinesCount == -1 ? 0 : deployedWorkStationMachinesCount;

            Map<String, Object> osdDetailsMap = new HashMap<>();
            Map<String, Object> osdComputersMap = new HashMap<>();
            osdComputersMap.put("purchased", freeEditionHandler.getFreeEditionOSDeployments("NumberOfWorkstationMachines"));
            osdComputersMap.put("managed", deployedWorkStationMachinesCount);
            osdDetailsMap.put("osdComputers", osdComputersMap);
            
            Map<String, Object> osdServersMap = new HashMap<>();
            osdServersMap.put("purchased", freeEditionHandler.getFreeEditionOSDeployments("NumberOfServerMachines"));
            osdServersMap.put("managed", deployedServerMachinesCount);
            osdDetailsMap.put("osdServers", osdServersMap);
            
            licenseDetails.put("osdSystems", osdDetailsMap);
        }
    }

    /**
     * Builds the same purchased/managed shape as addPropsForFreeEdition, but into countDetailsMap
     * for the migration shortfall checks. Endpoints keep that key on every product, and no OSD
     * block is added.
     */
    private void addPropsForFreeEditionMigration(Map<String, Object> countDetailsMap, Map<String, Object> freeEdnMigrationDetailsMap) throws SyMException {

        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
        DCLicenseAPI dcLicenseAPI = licenseProvider.getDCLicenseAPI();

        Map<String, Object> userDetailsMap = new HashMap<>();
        userDetailsMap.put("purchased", freeEditionHandler.getFreeEditionUsers());
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        countDetailsMap.put("users", userDetailsMap);

        boolean excludeSDPcomputers = true;
        if (!CustomerInfoUtil.isOSDProduct()) {
            if (licenseProvider.isServerPropertyPresent()) {
                int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(true);
                int managedComputers = dcLicenseAPI.getManagedComputersCount(true);
                int managedServers = dcLicenseAPI.getManagedServersCount(null);
                int sdpServersCount = SoMUtil.getInstance().getSDPServersCount();
                if (!excludeSDPcomputers) {
                    if (sdpComputersCount > 0) {
                        managedComputers = managedComputers + sdpComputersCount;
                    }
                    if (sdpServersCount > 0) {
                        managedServers = managedServers + sdpServersCount;
                    }
                }

                Map<String, Object> endpointDetailsMap = new HashMap<>();
                endpointDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputersServerBased());
                endpointDetailsMap.put("managed", managedComputers + util.getMDMManagedCount());
                countDetailsMap.put("endpoints", endpointDetailsMap);

                Map<String, Object> serverDetailsMap = new HashMap<>();
                serverDetailsMap.put("purchased", freeEditionHandler.getFreeEditionServers());
                serverDetailsMap.put("managed", managedServers);
                countDetailsMap.put("servers", serverDetailsMap);
            } else {
                Map<String, Object> endpointDetailsMap = new HashMap<>();
                int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);

                int managedComputers = dcLicenseAPI.getManagedComputersCount(false);
                if (!excludeSDPcomputers) {
                    if (sdpComputersCount > 0) {
                        managedComputers = managedComputers + sdpComputersCount;
                    }
                }
                endpointDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
                endpointDetailsMap.put("managed", managedComputers + util.getMDMManagedCount());
                countDetailsMap.put("endpoints", endpointDetailsMap);
            }
        }
    }

    /**
     * Adds a product block with type internal, from (the current product) and to (the target).
     * Each side holds a single product code, a display name and an edition.
     */
    protected void addProductDetails(Map<String, Object> licenseUpgradeDetails) {

        Map<String, Object> currentLicenseDetailsMap = new HashMap<>(2);
        Map<String, Object> newLicenseDetailsMap = new HashMap<>(2);
        Map<String, Object> productMap = new HashMap<>(3);
        productMap.put("type", "internal");
        String oldProductName = util.getOldProductName();
        String newProductName = oldProductName;
        String newLicenseCategory = licenseProvider.getProductCategoryString();
        // Before any file has been parsed, from and to both describe the current product; the to
        // edition falls back to the current category string.
        if (newLicenseFileDetails != null) {
            newProductName = util.getNewProductName(newLicenseFileDetails);
            newLicenseCategory = util.getLicenseCategory(newLicenseFileDetails);
        }

        // productName carries the single product code, while the readable name goes under
        // productDisplayName.
        currentLicenseDetailsMap.put("productName", ProductCodeMapping.getSingleProductCode(oldProductName));
        addProductDisplayName(currentLicenseDetailsMap, oldProductName);
        currentLicenseDetailsMap.put("edition", licenseProvider.getProductCategoryString());

        newLicenseDetailsMap.put("productName", ProductCodeMapping.getSingleProductCode(newProductName));
        addProductDisplayName(newLicenseDetailsMap, newProductName);
        newLicenseDetailsMap.put("edition", newLicenseCategory);

        productMap.put("from", currentLicenseDetailsMap);
        productMap.put("to", newLicenseDetailsMap);
        licenseUpgradeDetails.put("product", productMap);
    }

    /**
     * Evaluation: users get only a managed count, because no purchased limit is reported for this
     * license state.
     */
    private void addPropsForEvaluation(Map<String, Object> licenseDetails) throws SyMException {
        Map<String, Object> userDetailsMap = new HashMap<>();
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        addMachinePropsForEvaluation(licenseDetails);
    }

    private void addMachinePropsForEvaluation(Map<String, Object> licenseDetails) throws SyMException {
        FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
        DCLicenseAPI dcLicenseAPI = licenseProvider.getDCLicenseAPI();
        
        if (!CustomerInfoUtil.isOSDProduct()) {
            Map<String, Object> systemDetailsMap = new HashMap<>();
            // This count comes straight from the MDM license API, not from util.getMDMManagedCount
            // as in the other branches.
            Integer deviceCount = LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
            systemDetailsMap.put("managed", dcLicenseAPI.getManagedComputersCount(false) + deviceCount);


            // The key is endpoints when CustomerInfoUtil.isDC() is true and systems otherwise, and
            // no purchased value is given.
            if (CustomerInfoUtil.isDC()) {
                licenseDetails.put("endpoints", systemDetailsMap);
            } else {
                licenseDetails.put("systems", systemDetailsMap);
            }
        }

        // Purchased OSD values are the free-edition OSD limits, the same as in the free branch,
        // and a deployed count of -1 is shown as 0.
        if (util.doesProductSupportOSD() && DMModuleHandler.isOSDEnabled()) {
            int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
            int deployedWorkStationMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(2);
            deployedServerMachinesCount = deployedServerMachinesCount == -1 ? 0 : deployedServerMachinesCount;
            deployedWorkStationMachinesCount = deployedWorkStationMachinesCount == -1 ? 0 : deployedWorkStationMachinesCount;

            Map<String, Object> osdDetailsMap = new HashMap<>();
            Map<String, Object> osdComputersMap = new HashMap<>();
            osdComputersMap.put("purchased", freeEditionHandler.getFreeEditionOSDeployments("NumberOfWorkstationMachines"));
            osdComputersMap.put("managed", deployedWorkStationMachinesCount);
            osdDetailsMap.put("osdComputers", osdComputersMap);
            
            Map<String, Object> osdServersMap = new HashMap<>();
            osdServersMap.put("purchased", freeEditionHandler.getFreeEditionOSDeployments("NumberOfServerMachines"));
            osdServersMap.put("managed", deployedServerMachinesCount);
            osdDetailsMap.put("osdServers", osdServersMap);
            
            licenseDetails.put("osdSystems", osdDetailsMap);
        }
    }

    /**
     * "unlimited" in any case becomes the string Unlimited, and any other text must parse as an
     * int. For example, "25" gives 25, while a non-numeric string throws NumberFormatException.
     */
    private Object formatCount(String count) {
        return count.equalsIgnoreCase("unlimited") ? "Unlimited" : Integer.parseInt(count);
    }

    private void addPropsForRegistered(Map<String, Object> licenseDetails) throws SyMException {
        Map<String, Object> userDetailsMap = new HashMap<>();
        // The purchased technician count may be the string Unlimited rather than a number.
        userDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfTechnicians()));
        userDetailsMap.put("managed", DMUserHandler.getUsersCountWithLogin());
        licenseDetails.put("users", userDetailsMap);

        addMachinePropsForRegistered(licenseDetails);

    }

    private void addMachinePropsForRegistered(Map<String, Object> licenseDetails) throws SyMException {
        DCLicenseAPI dcLicenseAPI = licenseProvider.getDCLicenseAPI();
        
        // With the endpoint service enabled, endpoints come from util.getManagedEndpoints, and
        // servers are added only when servers are licensed separately.
        if (licenseProvider.isEndpointServiceEnabled()) {
            Map<String, Object> endpointDetailsMap = new HashMap<>();
            endpointDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfComutersManaged()));
            endpointDetailsMap.put("managed", util.getManagedEndpoints(licenseProvider.isServerPropertyPresent()));
            licenseDetails.put("endpoints", endpointDetailsMap);

            if (licenseProvider.isServerPropertyPresent()) {
                int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
                deployedServerMachinesCount = deployedServerMachinesCount == -1 ? 0 : deployedServerMachinesCount;
                Map<String, Object> serverDetailsMap = new HashMap<>();
                serverDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfServersLicense()));
                // Managed servers are managed servers plus deployed OSD servers, minus the unified
                // count; for example, 10 + 2 - 3 gives 9.
                serverDetailsMap.put("managed", (dcLicenseAPI.getManagedServersCount(null) + deployedServerMachinesCount) - dcLicenseAPI.getUnifiedMCAndImgDeploymentCount(null, null, true));
                licenseDetails.put("servers", serverDetailsMap);
            }
        } else {
            // Without the endpoint service this follows the free-edition layout, but purchased
            // values come from the license through formatCount.
            if (!CustomerInfoUtil.isOSDProduct()) {
                if (licenseProvider.isServerPropertyPresent()) {
                    Map<String, Object> endpointDetailsMap = new HashMap<>();
                    endpointDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfComutersManaged()));
                    endpointDetailsMap.put("managed", dcLicenseAPI.getManagedComputersCount(true) + util.getMDMManagedCount());
                    
                    if (CustomerInfoUtil.isDC()) {
                        licenseDetails.put("endpoints", endpointDetailsMap);
                    } else {
                        licenseDetails.put("computers", endpointDetailsMap);
                    }

                    Map<String, Object> serverDetailsMap = new HashMap<>();
                    serverDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfServersLicense()));
                    serverDetailsMap.put("managed", dcLicenseAPI.getManagedServersCount(null));
                    licenseDetails.put("servers", serverDetailsMap);
                } else {
                    Map<String, Object> endpointDetailsMap = new HashMap<>();
                    endpointDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfComutersManaged()));
                    endpointDetailsMap.put("managed", dcLicenseAPI.getManagedComputersCount(false) + util.getMDMManagedCount());
                    
                    if (CustomerInfoUtil.isDC()) {
                        licenseDetails.put("endpoints", endpointDetailsMap);
                    } else {
                        licenseDetails.put("systems", endpointDetailsMap);
                    }
                }
            }

            if (util.doesProductSupportOSD() && DMModuleHandler.isOSDEnabled()) {
                int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
                int deployedWorkStationMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(2);
                deployedServerMachinesCount = deployedServerMachinesCount == -1 ? 0 : deployedServerMachinesCount;
                deployedWorkStationMachinesCount = deployedWorkStationMachinesCount == -1 ? 0 : deployedWorkStationMachinesCount;

                Map<String, Object> osdDetailsMap = new HashMap<>();
                Map<String, Object> osdComputersMap = new HashMap<>();
                // Purchased OSD values come from the licensed machine counts, with argument 2 for
                // workstations and 1 for servers, and are formatted so Unlimited is passed
                // through.
                osdComputersMap.put("purchased", formatCount(licenseProvider.getOSDLicenseAPI().getLicensedMachineCount(2)));
                osdComputersMap.put("managed", deployedWorkStationMachinesCount);
                osdDetailsMap.put("osdComputers", osdComputersMap);
                
                Map<String, Object> osdServersMap = new HashMap<>();
                osdServersMap.put("purchased", formatCount(licenseProvider.getOSDLicenseAPI().getLicensedMachineCount(1)));
                osdServersMap.put("managed", deployedServerMachinesCount);
                osdDetailsMap.put("osdServers", osdServersMap);
                
                licenseDetails.put("osdSystems", osdDetailsMap);
            }
        }
    }
}
