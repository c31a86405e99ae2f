/*
 * Checks an uploaded license file against the running license, builds purchased-versus-managed
 * counts, and applies the file along with the server work that follows. Callers pass one mutable
 * map, licenseUpgradeDetails, through these methods. Inputs such as licensePath, product,
 * isDowngradeConfirmed and excludeSDPComputers are read from it, and results such as
 * countDetailsMap, isDowngrade, addonDetails and upgradeStatus are written back. Count methods put
 * entries into a countDetailsMap the caller must already have stored; addShortfallDetails then
 * marks shortfalls and generateCountsResponse turns the map into a list. A count of -1 means
 * unlimited and is reported as the string Unlimited.
 */
package com.me.dcop.license.api.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeConf;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.WebLicenseUpgrade;
import com.adventnet.tools.prevalent.Wield;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.license.UEMTrailHandler;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.server.license.DCGeneralLicenseImpl;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.ProductCodeMapping;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.server.license.handler.CommonOnpremiseServicehandler;
import com.me.ems.onpremise.license.LicenseMigration;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.server.util.FailoverServerUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.me.osd.server.license.OSDExtendedTrial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Apart from the two loggers, the only state is the UNLIMITED_CODE constant, so instances can be
 * created freely. Every license fact comes from the handler and provider singletons or from the
 * Details object passed in.
 */
public class LicenseOpUtil {

    private static Logger logger = Logger.getLogger("LicenseLogger");
    /**
     * Used only in licenseUpgradeHandling, just before agents are regenerated, so that step also
     * appears in the agent-creation log and not only in the license log.
     */
    protected static Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");

    /**
     * Reads the running license through a fresh DCGeneralLicenseImpl and compares it with the new
     * type and category. Example: running UEM edition, new category Enterprise gives
     * isDowngradeFromUEM true, so true is returned. Running Enterprise, new category Security is
     * not caught by any rule, so false is returned. A free running license always yields false. An
     * evaluation license can only return true through the tools add-on rule on the first branch.
     */
    public boolean isLicenseEditionDowngrade( String newLicenseType, String newLicenseCategory ) {
        DCGeneralLicenseImpl dcLicenseUtil = new DCGeneralLicenseImpl();
        // Moving to the tools add-on category counts as a downgrade from any non-free license,
        // evaluation included, unless the running category is already that one. The new category
        // is matched case-sensitively here but case-insensitively everywhere else.
        if ( ( !dcLicenseUtil.isFreeLicense() ) && ( newLicenseCategory.equals("TOOLSADDON")) && ( !dcLicenseUtil.getProductCategoryString().equalsIgnoreCase("TOOLSADDON") )  ) {
            return true;
        }
        else if( ( !dcLicenseUtil.isFreeLicense() ) && ( !dcLicenseUtil.isEvaluationLicense() ) ){
            // A Standard license in the OEM category is never treated as a downgrade, whatever
            // edition is running.
            if (newLicenseType.equalsIgnoreCase("Standard") && newLicenseCategory.equalsIgnoreCase("OEM")) {
                return false;
            }
            // Security is treated as the highest edition, since any other category is a downgrade
            // from it. UEM accepts UEM or Security, while Enterprise only counts a move to
            // Professional as a downgrade.
            boolean isDowngradeFromSec = dcLicenseUtil.isSecurityEdition() && !newLicenseCategory.equalsIgnoreCase("Security");
            boolean isDowngradeFromUEM = dcLicenseUtil.isUEMEdition() && !newLicenseCategory.equalsIgnoreCase("Security") && !newLicenseCategory.equalsIgnoreCase("UEM");
            boolean isDowngradeFromEnt = dcLicenseUtil.isEnterpriseEdition() && newLicenseCategory.equalsIgnoreCase("Professional");
            if( isDowngradeFromSec || isDowngradeFromUEM || isDowngradeFromEnt ){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the Technicians component's NumberOfTechnicians as an int, or -1 for unlimited. A
     * missing or non-numeric value raises a BAD_REQUEST DCAPIException through parseCountToInt.
     */
    private int getPurchasedUsers(Details newLicenseFileDetails) throws DCAPIException {
        Hashtable licenseUsersProps = newLicenseFileDetails.getComponentProperties("Technicians");
        int purchasedUsers = parseCountToInt((String) licenseUsersProps.get("NumberOfTechnicians"));
        return purchasedUsers;
    }

    public void addPurchasedTechniciansCount(Map<String, Object> purchasedTechiniciansMap, Details newLicenseFileDetails)
            throws DCAPIException{
        // Stores the raw int, so an unlimited licence appears here as -1, not as the string
        // Unlimited used by the count maps.
        purchasedTechiniciansMap.put("NumberOfTechnicians", getPurchasedUsers(newLicenseFileDetails));
    }

    /**
     * Builds the counts used for MSP: users, systems, mobile devices and their endpoint total. The
     * systems, devices and endpoints maps are the maps returned by CustomerUtil, reused after
     * removing its bookkeeping keys. Example: 50 systems plus 25 devices purchased gives 75
     * endpoints, and 60 plus 10 managed gives 70. Any failure, including a bad count in the file,
     * is logged and rethrown as a 500 INTERNAL_ERROR.
     */
    public void addCountDetailsForMSP(Map<String, Object> licenseUpgradeDetails, Details newLicenseFileDetails)
            throws DCAPIException{
        try{
            Map<String, Map<String, Object>> countDetailsMap = new HashMap<>();
            List<Map<String, Object>> countDetails = new ArrayList<>();

            Map<String, Object> usersCountMap = new HashMap<>();
            int purchasedUsers = getPurchasedUsers(newLicenseFileDetails);
            int managedUsers = DCUserHandler.getUsersCountWithLogin();
            logger.log(Level.INFO, "Managed Users : {0} Purchased Users : {1}", new Object[]{managedUsers, purchasedUsers});
            CustomerUtil customerUtil = new CustomerUtil();
            int purchasedSystems = getPurchasedComputers(newLicenseFileDetails);
            int purchasedDevices = getMDMPurchasedCount(newLicenseFileDetails);;
            int purchasedEndpoints = purchasedSystems + purchasedDevices;
            Map<String, Object> systemsCountMap = customerUtil.isComputerLimitExceeded(purchasedSystems);
            Map<String, Object> devicesCountMap = customerUtil.isMobileLimitExceeded(purchasedDevices);
            Map<String, Object> endpointsCountMap = customerUtil.isEndpointLimitExceeded(purchasedEndpoints);
            // remove both reads the allocated count and drops it from the map, so it does not leak
            // into the response. A missing key fails the unboxing and ends in the generic 500
            // error.
            int managedSystems = (int) systemsCountMap.remove("allocatedComputerCount");
            int managedDevices = (int) devicesCountMap.remove("allocatedDeviceCount");
            int managedEndpoints = managedDevices + managedSystems;

            // An unlimited (-1) purchase never has a shortfall. For users the counts are compared
            // here; for the other types the isLicenseLimitExceeded flag from CustomerUtil decides.
            boolean isUsersShortfallPresent = purchasedUsers != -1 && managedUsers > purchasedUsers;
            boolean isSystemsShortfallPresent = purchasedSystems != -1 && (boolean) systemsCountMap.get("isLicenseLimitExceeded");
            boolean isDevicesShortfallPresent = purchasedDevices != -1 && (boolean) devicesCountMap.get("isLicenseLimitExceeded");;
            boolean isEndpointShortfallPresent = purchasedEndpoints != -1 && (boolean) endpointsCountMap.get("isLicenseLimitExceeded");;

            // The purchased value is an Integer unless unlimited, when it becomes the string
            // Unlimited. Later readers must check for that string before casting to int.
            usersCountMap.put("purchased", purchasedUsers == -1 ? "Unlimited" : purchasedUsers);
            usersCountMap.put("managed", managedUsers);
            usersCountMap.put("type", "users");
            if(isUsersShortfallPresent){
                // Example: 12 technicians with login against 10 purchased stores a shortfall of 2.
                usersCountMap.put("shortfall", managedUsers - purchasedUsers);
            }

            systemsCountMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedSystems);
            systemsCountMap.put("managed", managedSystems);
            systemsCountMap.put("type", "systems");
            // The flag was only needed to compute the shortfall above, so it is removed to keep it
            // out of the response.
            systemsCountMap.remove("isLicenseLimitExceeded");
            if(isSystemsShortfallPresent){
                systemsCountMap.put("shortfall", managedSystems - purchasedSystems);
            }

            devicesCountMap.put("purchased", purchasedDevices == -1 ? "Unlimited" : purchasedDevices);
            devicesCountMap.put("managed", managedDevices);
            devicesCountMap.put("type", "mdmDevices");
            devicesCountMap.remove("isLicenseLimitExceeded");
            if(isEndpointShortfallPresent){
                devicesCountMap.put("shortfall", managedDevices - purchasedDevices);
            }

            endpointsCountMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedEndpoints);
            endpointsCountMap.put("managed", managedEndpoints);
            endpointsCountMap.put("type", "endpoints");
            endpointsCountMap.remove("isLicenseLimitExceeded");
            if(isEndpointShortfallPresent){
                endpointsCountMap.put("shortfall", managedEndpoints - purchasedEndpoints);
            }

            // The list holds only the users and endpoints entries. The map holds users, systems
            // and mdmDevices, so code reading countDetailsMap, such as isShortfallPresent, never
            // sees the endpoints entry.
            countDetails.add(usersCountMap);
            countDetails.add(endpointsCountMap);

            countDetailsMap.put("users",usersCountMap);
            countDetailsMap.put("systems", systemsCountMap);
            countDetailsMap.put("mdmDevices", devicesCountMap);

            licenseUpgradeDetails.put("countDetails", countDetails);
            licenseUpgradeDetails.put("countDetailsMap", countDetailsMap);
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "LicenseException: Exception in MSP shortfall count", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
        }

    }

    /**
     * Get the License Location for each of the product in CD
     */
    public String getProductLicenseLocation(String licensePath) {
        // Returned unchanged when the file is not a bundled license or cannot be read, so the
        // caller always gets a usable path string.
        String registered_license_dir = licensePath.trim();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Rejects any document that has a DOCTYPE. If the parser refuses the feature, or a
            // file with a DOCTYPE is given, the outer catch logs it and the original path is
            // returned.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(registered_license_dir));
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            // A bundle root holds several AdventNetLicense elements. The matching one is written
            // out as a standalone file, and its path replaces the one returned.
            if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {
                logger.log(Level.FINE, "Updated license is a Bundled license.");
                String serverHome = System.getProperty("server.home");
                NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
                String dcLicenseDir = serverHome + File.separator + "logs" + File.separator + "temp_license";
                File dcLicenseDirFile = new File(dcLicenseDir);
                // mkdir creates only the last directory level. If it fails, createNewFile below
                // throws, which the inner catch logs for that element.
                if (!dcLicenseDirFile.isDirectory()) {
                    dcLicenseDirFile.mkdir();
                }
                logger.log(Level.FINE, "Product Name Tag : " + productTag.toString());
                Transformer tf = XMLUtils.getTransformerInstance();
                // Each element is handled in its own try, so one bad element does not stop the
                // rest. If several match, each overwrites the same file and the path stays the
                // same.
                for (int j = 0; j < productTag.getLength(); j++) {
                    try {
                        // A new document per element is needed because a DOM node can be the root
                        // of only one document. importNode with deep set to true copies the
                        // element with all its children.
                        Document doc1 = db.newDocument();
                        Element productN = (Element) productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        logger.log(Level.FINE, "product name is:" + productName1);
                        if (productName1.equalsIgnoreCase("ManageEngine Desktop Central") || productName1.equalsIgnoreCase("ManageEngine RMM Central")) {
                            String dcLicensePath = dcLicenseDir + File.separator + "desktopcentral.xml";
                            File licFile = new File(dcLicensePath);
                            // createNewFile does nothing if the file already exists; the transform
                            // below overwrites its contents either way.
                            licFile.createNewFile();
                            Element componentTag = (Element) doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile);
                            tf.transform(new DOMSource(doc1), stResult);
                            registered_license_dir = dcLicensePath;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting License Location - inner block ", ex);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting License Location ", e);
        }
        return registered_license_dir;
    }

    protected void handleServerLicensingConversion() {
        // All three conditions must hold: the parameter exists, the license type is R, and the
        // license has the server property.
        DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
        if ((SoMUtil.getSoMParameter("nonServerBased") != null) && (dcLicenseHandler.getLicenseType().equals("R") && dcLicenseHandler.isServerPropertyPresent())) {
            //As no need to maintain Nonserverbased machine,delete the somparameter if license has been applied
            SoMUtil.deleteSoMParameter("nonServerBased");
        }
    }

    /**
     * Backs up lib/AdventNetLicense.xml, validates the new file with Wield.doValidation for the
     * first user listed in it, and on success copies it into place, regenerates the license
     * handler and clears the migration and VMInstanceID server parameters. A failed validation
     * throws a BAD_REQUEST with the INVALID_LICENSE code. Every other failure becomes a 500, so a
     * normal return always carries true.
     */
    private boolean upgrade(Map licenseUpgradeDetails, String licensePath) throws Exception {
        String upgradestatus = I18N.getMsg("dc.license.upgraded_successfully");// Desktop Central License upgraded successfully.
        String productHomeDir = System.getProperty("server.home");
        String oldLicensePath = productHomeDir + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
        String backupLicensePath = productHomeDir + File.separator + "lib" + File.separator + "AdventNetLicense_old.xml";
        boolean status = false;
        try {
            // The backup must be taken before validation and copyLicenseFile, because those steps
            // act on the license under lib. The failure path hands this backup path to
            // WebLicenseUpgrade.
            copyfile(oldLicensePath, backupLicensePath);
            CMDClass cmd = new CMDClass();
            Wield w = Wield.getInstance();
            Validation valid = Validation.getInstance();
            // If the license file lists no user, elementAt(0) throws; the generic catch turns that
            // into a 500.
            String user = (String) cmd.getUserList(licensePath).elementAt(0);
            status = w.doValidation(productHomeDir, user, licensePath, false, true);
            if (!status) {
                w.validateInvoke("Desktop central");
                WebLicenseUpgrade lt1 = new WebLicenseUpgrade(productHomeDir, "lib", backupLicensePath);
                DCLicenseHandler.reGenerateDcLicenseHandler();
                status = lt1.isValidLicense();
                logger.log(Level.SEVERE, "LicenseUpgrade Error Message {0} ", new Object[]{LUtil.getErrorMessage()});
                // The message is an I18N key, not display text, so the client resolves it.
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "dc.license.enter_valid_license");//No I18N
            } else {
                valid.copyLicenseFile(productHomeDir, licensePath);
                DCLicenseHandler.reGenerateDcLicenseHandler();
                w.validateInvoke("Desktop central");
                licenseUpgradeDetails.put("upgradeStatus", upgradestatus);
                SyMUtil.deleteServerParameter("migration");
                SyMUtil.deleteServerParameter("VMInstanceID");
            }
        } catch (DCAPIException dce) {
            logger.log(Level.SEVERE, "LicenseException: Exception in License upgrade", dce);
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Exception in License upgrade", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            LicenseProvider.getInstance().setFreeEditionConfiguredStatus();
            deleteBackupLicenseFile(backupLicensePath);
        }
        return status;
    }

    /**
     * Puts a localized corrupted-license message, filled in with the configured support mail id,
     * under licenseCorrupted. If building the message fails, the error is logged and the map is
     * left unchanged.
     */
    public void setCorruptedLicenseMsg(Map licenseUpgradeDetails) {
        String upgradestatus = null;
        try {
            upgradestatus = I18N.getMsg("desktopcentral.admin.dcLicenseCorrupted.license_corruped_message",
                    I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")));
            licenseUpgradeDetails.put("licenseCorrupted", upgradestatus);
            logger.log(Level.FINE, "LicenseUpgrade upgradestatus {0} ", new Object[]{upgradestatus});
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Caught an exception while setting Corrupted License Message:", exception);
        }
    }

    /**
     * It delete the Backup License path once the LicenseUpgrade is Done.
     * @param filePath
     */
    private void deleteBackupLicenseFile(String filePath) {
        File f1 = new File(filePath);//Backup License Path
        // File.delete returns false and throws nothing when the file is absent, so a missing
        // backup is ignored.
        f1.delete(); //Delete the Backup License XML.
    }

    /**
     * It used to copy the old license file to the backup path so that
     * it is available whenever the license upgrade fails.
     * @param srFile
     * @param dtFile
     */
    private void copyfile(String srFile, String dtFile) {
        try {
            File f1 = new File(srFile); //old License path
            File f2 = new File(dtFile); //Backup License path
            InputStream in = new FileInputStream(f1);
            OutputStream out = new FileOutputStream(f2);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file, writing only the len
            // bytes actually read in each pass.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            logger.log(Level.FINE, "File copied.");
        } catch (FileNotFoundException ex) {
            logger.log(Level.SEVERE, ex.getMessage() + " in  the specified directory.");
            System.exit(0);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Runs the follow-up work once the new file has been validated and copied. It applies
     * license-dependent changes, builds a LicenseEvent from the new and old license objects,
     * regenerates the handler and fires listeners, then regenerates agent metadata and settings
     * per edition. After that it updates banners and SyM parameters and logs an event. Any
     * exception is logged and swallowed, so keys written before the failure, possibly including
     * upgradeSuccess, stay in the caller's map.
     */
    private void licenseUpgradeHandling(Map licenseUpgradeDetails, Long customerId, String username) {
        try {
            handleServerLicensingConversion();
            SolutionUtil.getInstance().postDCLicenseToSDP();
            DCLicenseHandler.getInstance().licenseOrientedChanges();
            DCLicenseHandler.getInstance().licenseChanges(null);
            LicenseUtil.addOrUpdateLicenseExpiryMsgDetails();
            // UPDATE THE COMPUTER VIEW
            if (!DCLicenseHandler.getInstance().getLicenseType().equalsIgnoreCase("F")) {
                // Every license type other than F triggers the managed-status update for installed
                // computers.
                SoMUtil.getInstance().updateManagedStatusForInstalledComputers();
            }

            MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_MSG");
            MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_LIMIT_REACHED");
            OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
            OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
            com.me.devicemanagement.onpremise.server.util.SyMUtil.writeLicenseTypeInFile();

            // Captured before the reGenerateDcLicenseHandler call below. They are later compared
            // with the product and license types read from the regenerated handler to pick the
            // event-log remark and the comparison-matrix flag.
            DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
            String oldProductType = dcLicenseHandler.getProductType();
            String oldLicenseType = dcLicenseHandler.getLicenseType();
            // Relies on License.storeOldLicenseObject having been called in
            // preLicenseUpgradeHandling; otherwise the old object would not describe the previous
            // license. isAMSRenewal defaults to false when the caller did not set it.
            LicenseEvent licEvent = new LicenseEvent(License.getNewLicenseObject(), License.getOldLicenseObject());
            licEvent.setAMSRenewal((boolean) licenseUpgradeDetails.getOrDefault("isAMSRenewal",false));
            licEvent.oldLicenseDetails = License.getOldLicenseObject().getModulePropertiesMap();
            dcLicenseHandler = DCLicenseHandler.reGenerateDcLicenseHandler();
            String upgradestatus = I18N.getMsg("dc.license.upgraded_successfully");// Desktop Central License upgraded successfully.
            logger.log(Level.FINE, "License upgraded successfully.");
            logger.log(Level.FINE, "flash message check (check for updates) done - updated");
            // Listener failures are isolated in their own try, so a failing listener cannot stop
            // the metadata, agent-settings and message updates that follow.
            try {
                LicenseProvider.getInstance().setmoduleProMap();
                CommonOnpremiseServicehandler.getInstance().migrationHandling();
                LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licEvent);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in invoking license listeners", ex);
            }
            String restartFws = com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("fws_restart_required");
            // When a restart is pending, the success text returned to the caller becomes the
            // restart-needed message and the matching banner is shown.
            if (restartFws != null && restartFws.equalsIgnoreCase("true")) {
                upgradestatus = I18N.getMsg("dc.license.upgrade_restart_needed");
                MessageProvider.getInstance().unhideMessage("FWS_RESTART_REQUIRED");
            }

            // License info
            DCLicenseHandler.getInstance().setmoduleProMap();
            DCMetaDataUtil dcmetadatautil = DCMetaDataUtil.getInstance();
            dcmetadatautil.updateMasterAgentVersionInfo(); // In case the edition has been changed.
            // A metadata failure is logged and the remaining steps still run, so the upgrade is
            // still reported as done.
            try {
                dcmetadatautil.generateMasterMetaDataForAllCustomers();
            } catch (SyMException sye) {
                logger.log(Level.SEVERE, "Error in generateMasterMetaDataForAllCustomers", sye);
            }
            logger.log(Level.FINE, "All master-meta-data.xml regenerated with respect to license change.");
            postLicenseUpgradeActions();
            com.me.devicemanagement.onpremise.server.util.SyMUtil.logLicenseDetails();
            // Updating license type as a System property
            System.setProperty("licenseType", DCLicenseHandler.getInstance().getLicenseType());
            licenseUpgradeDetails.put("licenseType", DCLicenseHandler.getInstance().getLicenseType());
            licenseUpgradeDetails.put("upgradeSuccess", "true");
            //Update the delete option
            CustomGroupingHandler.updateDeleteOptionForEvaluvationCG(Boolean.TRUE);
            MessageProvider.getInstance().hideMessage("ADD_COMPUTERS_EVALUATION_CG");
            String productType = dcLicenseHandler.getProductType();
            String licenseVersion = dcLicenseHandler.getLicenseVersion();
            // props starts empty and is filled per edition, then written for all customers after
            // the branches. Standard and tools add-on editions hide three notices and take the
            // tray-icon settings. Patch edition turns off inventory scanning in the post-install
            // settings for the given customer. Professional and tools standard editions hide the
            // SSP and prohibited-software menus. Every other edition re-enables menus based on the
            // current agent settings.
            Properties props = new Properties();
            if (LicenseProvider.getGeneralLicenseAPI().isStandardEdition()) {
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
                MessageProvider.getInstance().hideMessage("NO_EMAIL_VUL_DB");
                MessageProvider.getInstance().hideMessage("NO_EMAIL_PATCH_DEPLOY");
                props = AgentSettingsUtil.getAgentTrayIconSettings(productType, props);
            } else if (LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition()) {
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
                MessageProvider.getInstance().hideMessage("NO_EMAIL_VUL_DB");
                MessageProvider.getInstance().hideMessage("NO_EMAIL_PATCH_DEPLOY");
                props = AgentSettingsUtil.getAgentTrayIconSettings(productType, props);
            } else if (LicenseProvider.getGeneralLicenseAPI().isPatchEdition()) {
                Properties postInstallProps = new Properties();
                postInstallProps.setProperty("INVENTORY_SCAN", "false");
                // CUSTOMER_ID is stored as the Long object via put, not as a string, because
                // setProperty accepts only strings.
                postInstallProps.put("CUSTOMER_ID", customerId);
                try {
                    AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
                } catch (SyMException sye) {
                    logger.log(Level.SEVERE, "Error in addOrUpdateAgentPostInstSettings", sye);
                }
                props = AgentSettingsUtil.getAgentTrayIconSettings(productType, props);
            } else if (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getGeneralLicenseAPI().isToolsStandardEdition()) {
                props.setProperty("SHOW_SSP_MENU", "false");
                SWPackageUtil util = SWPackageUtil.getInstance();
                // Both SSP setting sets are cleared and the UEM trial is switched off before the
                // menu flags are saved, so agents lose these features in this edition.
                util.clearSSPSettings();
                util.clearSWSSPSettings();
                UEMTrailHandler.disableUemTrail();
                props.setProperty("SHOW_PROHIBITED_SW_MENU", "false");
                try {
                    AgentSettingsUtil.addOrUpdateAgentSettings(props);
                } catch (SyMException sye) {
                    logger.log(Level.SEVERE, "Error in addOrUpdateAgentPostInstSettings", sye);
                }
            } else {
                try {
                    Properties agentProps = AgentSettingsUtil.getAgentSettings(customerId);
                    Boolean showConfigMenu = (Boolean) agentProps.get("SHOW_CONFIG_MENU");
                    Boolean showPatchMenu = (Boolean) agentProps.get("SHOW_PATCH_MENU");
                    Boolean showInvMenu = (Boolean) agentProps.get("SHOW_INV_MENU");
                    props.setProperty("SHOW_PROHIBITED_SW_MENU", "true");
                    props.setProperty("SHOW_SSP_MENU", "true");
                    // The SSP menu is turned back off for the two product families checked here;
                    // every other edition in this branch shows it.
                    if (CustomerInfoUtil.isACPProduct() || CustomerInfoUtil.isDCPProduct()) {
                        props.setProperty("SHOW_SSP_MENU", "false");
                    } else {
                        props.setProperty("SHOW_SSP_MENU", "true");
                    }
                    String newProductCode = License.getNewLicenseObject().getProductCode();
                    // For these two product codes the inventory menu is hidden while the config
                    // and patch menus are shown. Otherwise all three are shown if any one of them
                    // was already shown, and left untouched if none was.
                    if (newProductCode.equals("VMP") || newProductCode.equals("PMP")) {
                        props.setProperty("SHOW_CONFIG_MENU", "true");
                        props.setProperty("SHOW_PATCH_MENU", "true");
                        props.setProperty("SHOW_INV_MENU", "false");
                    } else if (showConfigMenu || showPatchMenu || showInvMenu) {
                        props.setProperty("SHOW_CONFIG_MENU", "true");
                        props.setProperty("SHOW_PATCH_MENU", "true");
                        props.setProperty("SHOW_INV_MENU", "true");
                    }
                } catch (SyMException sye) {
                    logger.log(Level.SEVERE, "Error in addOrUpdateAgentPostInstSettings", sye);
                }
            }
            try {
                AgentSettingsUtil.addOrUpdateAgentSettingsForAllCustomers(props);
                // Agents are rebuilt only for the standard, tools add-on and patch editions, after
                // the new settings are saved, so the regenerated agents carry them.
                if ((LicenseProvider.getGeneralLicenseAPI().isStandardEdition()) || (LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition()) || (LicenseProvider.getGeneralLicenseAPI().isPatchEdition())) {
                    mstCreationLogger.log(Level.FINE, " %%%%%%%%%%%% Upgrading License File calling for Regenerate Agents  %%%%%%%%%%%% ");
                    MSTLogHandler.getInstance().setSource("License File Upgraded");
                    new AgentUtil().regenerateAgents(customerId);
                }
            } catch (SyMException sye) {
                logger.log(Level.FINE, "Error in updating Symparams for usertype", sye);
            }
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("IS_RESTART_TRIGGERED", "false");
            clearHomePageSummaryDisplayOrder(oldProductType,productType);
            String licenseType = dcLicenseHandler.getLicenseType();
            //displays the MessageProvider displaying the diff in editions between Professional/Standard and trial/free edition
            boolean isComparisonMatrixShown = (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getGeneralLicenseAPI().isStandardEdition()) && (oldLicenseType.equalsIgnoreCase(
                    "T") || oldLicenseType.equalsIgnoreCase("F"));
            licenseUpgradeDetails.put("isComparisonMatrixShown", isComparisonMatrixShown);

            // The incompatible-license banner is hidden for the higher editions and for a non-free
            // evaluation license, and shown for all others.
            if (LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition() || LicenseProvider.getGeneralLicenseAPI().isToolsProfessionalEdition() ||
                    LicenseProvider.getGeneralLicenseAPI().isUEMEdition() || LicenseProvider.getGeneralLicenseAPI().isSecurityEdition() ||
                    (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense()))) {
                MessageProvider.getInstance().hideMessage("INCOMPATIBLE_DS_LICENSE");
            } else {
                MessageProvider.getInstance().unhideMessage("INCOMPATIBLE_DS_LICENSE");
            }
            if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                MessageProvider.getInstance().unhideMessage("UPGRADE_TO_PATCH_EDITION", null);
            }

            // Kept in its own try so a failure to read the user type does not skip the result keys
            // and the event log below.
            try {
                String usertype = DCLicenseHandler.getInstance().getLicenseUserType();
                com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseusertype", usertype);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in updating Symparams for usertype", e);
            }

            licenseUpgradeDetails.put("licenseType", licenseType);
            licenseUpgradeDetails.put("productType", productType);
            licenseUpgradeDetails.put("licenseVersion", licenseVersion);
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseType", licenseType);
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("productType", productType);
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseVersion", licenseVersion);
            licenseUpgradeDetails.put("upgradeStatus", upgradestatus);
            SoMHandler.getInstance().hideShowLicenseMessage(false);
            SoMHandler.getInstance().hideShowServerLicenseMessage(false);
            com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstance();
            com.me.devicemanagement.onpremise.server.util.SyMUtil.deleteSyMParameter("DC_LICENSE_FIRST_TIME_SHOWNED");
            // for add / change license event
            String eventRemarks = "dc.admin.license.event.upgraded"; //$NON-NLS-1$
            String remarksArg = null;
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (oldLicenseType.equalsIgnoreCase("F")) {
                eventRemarks = "dc.admin.license.event.change"; //changed to %s to %s //$NON-NLS-1$
                remarksArg = I18N.getMsg(getKeyForLicense(licenseType, productType, isMSP)); //$NON-NLS-1$
            } else if (!oldLicenseType.equals(licenseType) || !oldProductType.equals(productType)) {
                eventRemarks = "dc.admin.license.event.changeto"; //changed to %s to %s //$NON-NLS-1$
                remarksArg = I18N.getMsg(getKeyForLicense(oldLicenseType, oldProductType, isMSP))+"@@@"+I18N.getMsg(getKeyForLicense(licenseType, productType, isMSP)); //$NON-NLS-1$
            }
            DCEventLogUtil.getInstance().addEvent(121, username, null, eventRemarks, remarksArg, true, null); //$NON-NLS-1$
            NSUtil.getInstance().licenseModified();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in license upgrade", e);

        }
    }

    protected void clearHomePageSummaryDisplayOrder(String oldProductType, String currentProductType) throws Exception {
        // contains is case-sensitive while the inequality below ignores case. Example:
        // Professional to UEM clears the table, but UEM to uem does not, because the types are
        // equal ignoring case.
        List<String> applicableProductTypes = Arrays.asList("UEM", "TOOLSADDON", "Tools_Professional", "Tools_Standard", "Patch");
        if ((applicableProductTypes.contains(oldProductType) || applicableProductTypes.contains(currentProductType)) && !oldProductType.equalsIgnoreCase(currentProductType)) {
            // The DeleteQuery has no criteria, so every row of HomePageSummaryDisplayOrder is
            // removed and the layout is rebuilt for the new product.
            DeleteQuery query = new DeleteQueryImpl("HomePageSummaryDisplayOrder"); //No I18N
            com.me.devicemanagement.onpremise.server.util.SyMUtil.getPersistence().delete(query);
        }
    }

    /**
     * Must run before the file is replaced. It snapshots the current license object that
     * licenseUpgradeHandling later uses as the old side of the LicenseEvent. Migration handling is
     * skipped for AMS renewals, with the flag defaulting to false.
     */
    private void preLicenseUpgradeHandling(Map<String,Object> licenseUpgradeDetails, String licensePath) {
        License.storeOldLicenseObject();
        if (!(boolean) licenseUpgradeDetails.getOrDefault("isAMSRenewal", false)) {
            LicenseMigration.handleMigration(licensePath);
        }
    }

    /**
     * Entry point for applying a license file. Without a licensePath the map comes back unchanged.
     * Otherwise the old license is snapshotted, the file is validated and copied, and
     * licenseUpgradeStatus is recorded. The follow-up steps run only when that status is true. A
     * DCAPIException from the file step propagates before any follow-up work. The returned map is
     * the same instance that was passed in.
     */
    public Map upgrade(Map<String,Object> licenseUpgradeDetails, Long customerID, String username) throws Exception {
        String licensePath = (String) licenseUpgradeDetails.get("licensePath");
        if (licensePath != null) {
            preLicenseUpgradeHandling(licenseUpgradeDetails, licensePath);
            boolean status = upgrade(licenseUpgradeDetails, licensePath);
            licenseUpgradeDetails.put("licenseUpgradeStatus", status);
            if(status){
                com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("free_edition_computer_defined", "true");
                //Update the trial ended time
                UserManagementUtil.checkAndUpdateTrialEndedTime();
                //Rest of the upgrade operations
                licenseUpgradeHandling(licenseUpgradeDetails, customerID, username);
            }
        }
        return licenseUpgradeDetails;
    }

    public List getManagedComputerList() throws Exception {
        // Filters DeviceResource by RESOURCE_TYPE using the literal values shown and leaves the
        // list building to ManagedDeviceHandler.
        Criteria resourceTypeCriteria = new Criteria(Column.getColumn("DeviceResource","RESOURCE_TYPE"), 120, 0);
        return ManagedDeviceHandler.getInstance().getManagedDeviceList(resourceTypeCriteria);
    }

    /**
     * Returns true at the first entry that has a shortfall key, whatever its value. A null or
     * empty map gives false. An unexpected error, such as a null inner map, is logged and rethrown
     * as a 500.
     */
    public boolean isShortfallPresent(Map<String, Map<String, Object>> countDetailsMap) throws DCAPIException {
        try{
            if(countDetailsMap != null && countDetailsMap.size() > 0){
                for (String key: countDetailsMap.keySet() ) {
                    if(countDetailsMap.get(key).containsKey("shortfall")){
                        return true;
                    }
                }
            }
            return false;
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "LicenseException: Exception in isShortfallPresent", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error");
        }
    }

    /**
     * Needs countDetailsMap under licenseUpgradeDetails; without it nothing happens. Once general
     * shortfalls are marked, spare purchased server licenses may cover a computer or endpoint
     * shortfall. Example: computers purchased 100 and managed 110 give a shortfall of 10, and
     * servers purchased 20 and managed 5 leave 15 spare. Since 10 is at most 15, both merge into
     * one entry with managed 115 and purchased 120, and that entry has no shortfall.
     */
    public void addShortfallDetails(Map<String, Object> licenseUpgradeDetails){

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");

        if(countDetailsMap == null || countDetailsMap.isEmpty()){
            return;
        }

        addGeneralShortfallDetails(countDetailsMap);

        if ((countDetailsMap.containsKey("computers") || countDetailsMap.containsKey("endpoints")) && countDetailsMap.containsKey("servers") ) {
            boolean isEndpointServiceEnabled = countDetailsMap.containsKey("endpoints");

            // When both keys exist, the endpoints entry takes precedence over computers.
            Map<String, Object> computersCountMap =  isEndpointServiceEnabled ? countDetailsMap.get("endpoints") : countDetailsMap.get("computers");
            Map<String, Object> serversCountMap = countDetailsMap.get("servers");

            boolean isComputerShortfallPresent = computersCountMap.get("shortfall") != null;
            // Named for what it checks: true when the servers entry has no shortfall, so spare
            // server licenses may exist.
            boolean isExtraServersPresent = serversCountMap.get("shortfall") == null;
            boolean isPurchasedCountUnlimited = computersCountMap.get("purchased").equals("Unlimited") || serversCountMap.get("purchased").equals("Unlimited");

            // Both purchased values must be numbers for the int casts below, which is why the
            // Unlimited string case is excluded first.
            if(! isPurchasedCountUnlimited && isComputerShortfallPresent && isExtraServersPresent ){
                int computerShortfall = (int)computersCountMap.get("shortfall");

                int managedServers = (int)serversCountMap.get("managed");
                int purchasedServers = (int)serversCountMap.get("purchased");

                if(computerShortfall <= (purchasedServers - managedServers))
                {
                    Map<String, Object> systemsCountMap = new HashMap<>(3);
                    systemsCountMap.put("managed", managedServers + (int)computersCountMap.get("managed"));
                    systemsCountMap.put("purchased", purchasedServers +(int)computersCountMap.get("purchased"));
                    // The merged entry replaces endpoints when the endpoint service is enabled and
                    // is added as systems otherwise. Removing both source keys afterwards stops
                    // the same machines from being counted twice.
                    if(isEndpointServiceEnabled){
                        countDetailsMap.put("endpoints", systemsCountMap);
                    }
                    else {
                        countDetailsMap.put("systems", systemsCountMap);
                    }
                    countDetailsMap.remove("servers");
                    countDetailsMap.remove("computers");
                 }
             }
        }
    }

    /**
     * Combines core add-on losses with those reported by module plugins. Any loss blocks the
     * upgrade by setting licenseUpgradeStatus to false and listing the losses under addonDetails.
     * Exceptions are logged and rethrown unchanged.
     */
    public void addAddOnDowngradeDetails(Details newLicenseFileDetails, Map<String,Object> licenseUpgradeDetails) throws Exception {
        try {
            NewLicenseDetails newLicenseDetails = new NewLicenseDetails(newLicenseFileDetails,licenseUpgradeDetails);
            List<Map<String, Object>> addOnDowngradeDetails = getCoreAddOnDowngradeDetails(newLicenseDetails);
            List<Map<String, Object>> moduleAddonDowngradeDetails = LicensePluginsHandler.getInstance().getModuleAddonDowngradeDetails(newLicenseDetails);
            addOnDowngradeDetails.addAll(moduleAddonDowngradeDetails);
            if (addOnDowngradeDetails.size() > 0) {
                licenseUpgradeDetails.put("licenseUpgradeStatus", false);
                licenseUpgradeDetails.put("addonDetails", addOnDowngradeDetails);
            }
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE,"addAddOnDowngradeDetails() : Exception while adding the add-Ons downgrade details", exception);
            throw exception;
        }
    }

    /**
     * An add-on counts as in use when the feature status says so or, for SGS and FOS, when the
     * server is configured. A loss is recorded only when it is in use and the new license does not
     * include it. getOrDefault covers isFosEnabled, which getFeatureAddonsStatus leaves out for
     * OSD products.
     */
    private List<Map<String, Object>> getCoreAddOnDowngradeDetails(NewLicenseDetails newLicenseDetails) throws Exception {
        try {
            List<Map<String, Object>> coreAddOnDowngradeDetails = new ArrayList<>();
            Map<String, Boolean> coreAddOnDetails = getFeatureAddonsStatus();
            boolean isSgsEnabled = coreAddOnDetails.getOrDefault("isSgsEnabled", false) || SecureGatewayServerUtils.isSecureGatewayServerConfigured();
            boolean isFosEnabled = coreAddOnDetails.getOrDefault("isFosEnabled", false) || FailoverServerUtil.isFosConfigured();
            boolean isMultiLangPackEnabled = coreAddOnDetails.getOrDefault("isMultiLangEnabled", false);
            if (isSgsEnabled && !newLicenseDetails.isSgsAvail()) {
                coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.admin.fwServer.title"), false, I18N.getMsg("dc.license.sgs_downgrade_impact")));
            }
            if (isFosEnabled && !newLicenseDetails.isFosAvail()) {
                coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.admin.fos.failover_server"), false, I18N.getMsg("dc.license.fos_downgrade_impact")));
            }
            if (isMultiLangPackEnabled && !newLicenseDetails.isMultiLangPackAvail()) {
                coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.license.multi_lang_downgrade_name"), false, I18N.getMsg("dc.license.multi_lang_downgrade_impact")));
            }
            return coreAddOnDowngradeDetails;
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE,"getCoreAddOnDowngradeDetails() : Exception while finding the add-Ons downgrade details", exception);
            throw exception;
        }
    }

    /**
     * Every core entry is built with purchased set to false, since it only describes an add-on the
     * new license lacks.
     */
    private Map<String,Object> getCoreAddOnDowngradeInfo(String addOnType, boolean addOnStatus, String addOnImpact) {
        Map<String, Object> coreAddOnInfo = new HashMap<>();
        coreAddOnInfo.put("type", addOnType);
        coreAddOnInfo.put("purchased", addOnStatus);
        coreAddOnInfo.put("impact", addOnImpact);
        return coreAddOnInfo;
    }

    /**
     * Entries without a purchased value, or with Unlimited, are skipped. Example: purchased 50 and
     * managed 53 store a shortfall of 3; purchased 50 and managed 50 store none. An existing
     * shortfall key is overwritten only when a new one is computed; otherwise it is left as it
     * was.
     */
    public void addGeneralShortfallDetails(Map<String, Map<String, Object>> countDetailsMap){

        for (String key: countDetailsMap.keySet()) {
            Map<String, Object> countMap = countDetailsMap.get(key);
            if(! countMap.containsKey("purchased") || countMap.get("purchased").equals("Unlimited")) {
                continue;
            }
            int purchased = (int) countMap.get("purchased");
            int managed = (int) countMap.get("managed");
            if(purchased < managed){
                countMap.put("shortfall", managed - purchased);
            }
        }

    }

    public void addModuleSpecificShortfallDetails(Map<String, Map<String, Object>> countDetailsMap,
                                                  Map<String, Object> productDiffMap) {
        // With a null map nothing is merged and the plugins are not asked. Entries are copied in
        // list order, so a later plugin entry replaces an earlier one with the same key, including
        // core keys such as users.
        if(countDetailsMap != null){
            List<Map<String, Map<String, Object>>> extraDetailsList = LicensePluginsHandler.getInstance().getAllShortfallDetails(productDiffMap);
            for ( Map<String, Map<String, Object>> extraDetail : extraDetailsList) {
                Set<String> keys = extraDetail.keySet();
                for (String key : keys) {
                    countDetailsMap.put(key, extraDetail.get(key));
                }
            }
        }
    }

    /**
     * Requires countDetailsMap to be present. Each entry gets a type field equal to its key and is
     * moved into a countDetails list, which replaces the map in the response. The list follows
     * HashMap iteration order, so clients must not depend on its order.
     */
    public void generateCountsResponse(Map<String, Object> licenseUpgradeDetails) {

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        List<Map<String, Object>> countDetails = new ArrayList<>();
        for (String key: countDetailsMap.keySet()) {
            Map<String, Object> countMap = countDetailsMap.get(key);
            countMap.put("type",key);
            countDetails.add(countMap);
        }
        licenseUpgradeDetails.remove("countDetailsMap");
        licenseUpgradeDetails.put("countDetails", countDetails);
    }

    /**
     * Uses the same technician parsing as getPurchasedUsers but stores no shortfall;
     * addShortfallDetails adds it later. The count map is written into the caller's
     * countDetailsMap, which must already exist.
     */
    public void addUsersCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {

        Hashtable licenseUsersProps = newLicenseFileDetails.getComponentProperties("Technicians");
        int purchasedUsers = parseCountToInt((String) licenseUsersProps.get("NumberOfTechnicians"));
        int managedUsers = DCUserHandler.getUsersCountWithLogin();
        Map<String, Object> usersCountMap = new HashMap<>();
        usersCountMap.put("managed", managedUsers);
        usersCountMap.put("purchased", purchasedUsers == -1 ? "Unlimited" : purchasedUsers);

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        countDetailsMap.put("users",usersCountMap);
        logger.log(Level.INFO, "Managed Users count :{0} Purchased Users count :{1}", new Object[]{managedUsers, purchasedUsers});
    }

    /**
     * With a numeric server count in the license, servers are counted separately next to either
     * UEM-style endpoints or computers plus mobiles, and handleOnlyServersCase may then fold them
     * together. Without it, one combined entry is produced. The endpoint-service check chooses
     * between the two endpoint formulas.
     */
    public void addMachinesCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {

        if(isServerPropertyPresent(newLicenseFileDetails)) {

            if(isEndpointServiceEnabled(newLicenseFileDetails)){
                addEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
                addServersCount(newLicenseFileDetails, licenseUpgradeDetails);
            }
            else {
                addNonUEMEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
                addServersCount(newLicenseFileDetails, licenseUpgradeDetails);
            }
            handleOnlyServersCase(newLicenseFileDetails, licenseUpgradeDetails);
        }
        else {
            if(isEndpointServiceEnabled(newLicenseFileDetails)) {
                addEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
            }
            else {
                addTotalEndpointCount(newLicenseFileDetails, licenseUpgradeDetails);
            }
        }
    }

    //To perform the actions needed post license upgrade
    protected static void postLicenseUpgradeActions() {
        try {

            DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
            // Cleared here, whereas upgrade(Map, Long, String) set it to true just before the
            // follow-up steps.
            com.me.devicemanagement.onpremise.server.util.SyMUtil.deleteSyMParameter("free_edition_computer_defined");

            UpdateQuery updateQuery = new UpdateQueryImpl("AgentCommonSettings");
            // The UpdateQuery has no criteria, so every AgentCommonSettings row gets the
            // language-pack flag of the new license.
            updateQuery.setUpdateColumn("IS_MULTI_LANG_ENABLED", dcLicenseHandler.isLanguagePackEnabled());
            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
            // Without the language pack, every user profile is reset to en/US in the database.
            // Each user's cached locale is then overwritten so the cache matches.
            if (!LicenseProvider.getInstance().isLanguagePackEnabled()) {
                updateQuery = new UpdateQueryImpl("AaaUserProfile");
                updateQuery.setUpdateColumn("COUNTRY_CODE", "US");
                updateQuery.setUpdateColumn("LANGUAGE_CODE", "en");
                com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
                //need to do this to refresh the cache for the users
                SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUserProfile"));
                selectQuery.addSelectColumn(Column.getColumn("AaaUserProfile", "USER_ID"));
                DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator userIdItr = dataObject.getRows("AaaUserProfile");
                    while (userIdItr.hasNext()) {
                        Row userIdRow = (Row) userIdItr.next();
                        Long userId = (Long) userIdRow.get("USER_ID");
                        Locale locale = new Locale("en", "US");
                        // The cache key is the user id followed by _USERLOCALE, for example
                        // 5_USERLOCALE for user id 5.
                        DMUserHandler.updateUserDataInCache(userId + "_" + "USERLOCALE", (Object) locale);
                    }
                }
            }

            CustomerInfoUtil.getInstance().getCustomerId();
            // Agent settings XML is regenerated for every customer so agents pick up the language
            // and edition changes made above.
            AgentSettingsUtil.generateAgentSettingsXMLsForAllCustomers();

            String productType = dcLicenseHandler.getProductType();
            String oldProductType = dcLicenseHandler.getProductType();
            if (!oldProductType.equalsIgnoreCase(productType)) {
                DataAccess.delete("HomePageSummaryDisplayOrder", (Criteria) null);
                DataAccess.delete("UserSoMSummaryMapping", (Criteria) null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in postLicenseUpgradeActions", e);
        }
    }

    //To get the key for diff types of license type and product type combination
    protected static String getKeyForLicense(String licenseType, String productType, boolean isMSP) {
        String result = "";
        if (licenseType != null) {
            if (licenseType.equals("T")) {
                result = "dc.license.enterprise_trial_version"; // NO I18N
                if (isMSP) {
                    result = "dc.license.trial_version"; // NO I18N
                }
            } else if (licenseType.equals("F")) {
                result = "dc.license.edtion.free_edition"; // NO I18N
            } else if (licenseType.equals("R")) {
                if (productType != null) {
                    // Standard is matched case-sensitively, unlike the other product types, which
                    // ignore case.
                    if (productType.equals("Standard")) {
                        result = "dc.license.standard_registered_version"; // NO I18N
                    } else if (productType.equalsIgnoreCase("TOOLSADDON")) {
                        result = "dc.license.tools_registered_version"; // NO I18N
                    } else if (productType.equalsIgnoreCase("Patch")) //NO I18N
                    {
                        result = "dc.license.patch_registered_version";
                    } else {
                        result = "dc.license.professional_registered_version"; // NO I18N
                        if (productType.equalsIgnoreCase("Enterprise")) {
                            result = "dc.license.enterprise_registered_version";
                            if (isMSP) //MSP
                            {
                                result = "dc.license.registered_version";
                            }
                        }
                        if (productType.equalsIgnoreCase("UEM")) {
                            result = "dc.license.uem_registered_version";
                        } else if (productType.equalsIgnoreCase("Security")) {
                            result = "dc.license.security_registered_version";
                        }
                    }
                } else {
                    logger.log(Level.FINE, "productType is null while getting key for license");
                }
            } else {
                logger.log(Level.FINE, "unknown license type " + licenseType);
            }
        } else {
            logger.log(Level.FINE, "licenseType is null while getting key for license");
        }
        return result;
    }

    /**
     * Handles a license that buys servers but zero computers or endpoints. The servers count then
     * becomes the single purchased total, and it is compared with all managed machines. Example:
     * servers purchased 30 and computers purchased 0 give one entry with purchased 30 and managed
     * equal to the managed computer count, plus SDP computers unless excluded. The endpoint
     * service switches managed to getManagedEndpoints(false). The entry is stored as endpoints or
     * systems depending on CustomerInfoUtil.isDC().
     */
    private void handleOnlyServersCase(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) {

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        Map<String, Object> computerDetails = countDetailsMap.get("computers");
        Map<String, Object> endpointDetails = countDetailsMap.get("endpoints");
        Map<String, Object> serverDetails = countDetailsMap.get("servers");
        Object purchasedServersObj = serverDetails.get("purchased");
        boolean isEndpointServiceEnabled = isEndpointServiceEnabled(newLicenseFileDetails);
        if(serverDetails != null && purchasedServersObj != null && !purchasedServersObj.equals("Unlimited")){
            boolean isHandlingRequired = false;
            // The endpoints entry is preferred; the computers entry is used only when there is no
            // endpoints entry.
            Object purchasedComputersObj = endpointDetails != null ? endpointDetails.get("purchased") : computerDetails.get("purchased");
            if (!purchasedComputersObj.equals("Unlimited") && ((int) purchasedComputersObj == 0)) {
                isHandlingRequired = true;
            }

            if(isHandlingRequired){
                serverDetails.put("managed", LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false));
                countDetailsMap.remove("computers");
                countDetailsMap.remove("endpoints");
                Map<String, Object> endpointDetailsMap = new HashMap<>(3);
                int managedComputers =  isEndpointServiceEnabled ? getManagedEndpoints(false) : LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false);

                boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
                int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);
                if(! excludeSDPcomputers && sdpComputersCount > 0){
                    managedComputers+=sdpComputersCount;
                }

                endpointDetailsMap.put("managed", managedComputers);
                endpointDetailsMap.put("purchased", serverDetails.get("purchased"));
                if(CustomerInfoUtil.isDC()) {
                    countDetailsMap.put("endpoints", endpointDetailsMap);
                }
                else{
                    countDetailsMap.put("systems", endpointDetailsMap);
                }
                countDetailsMap.remove("servers");
            }
        }
    }

    /**
     * True only when none of the seven product or edition checks match.
     */
    public boolean doesProductSupportOSD(){
        CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        return (!customerInfoUtil.isToolsAddon()) && !CustomerInfoUtil.isPMPOrPatchEdition() &&
                (!customerInfoUtil.isRAP()) && (!CustomerInfoUtil.isVMPProduct()) &&
                (!CustomerInfoUtil.isACPProduct()) && (!CustomerInfoUtil.isDCPProduct()) && (!CustomerInfoUtil.isDLPProduct());
    }

    /**
     * Reads product.to.productName and product.to.edition from the request map and returns true
     * only for the one product code checked, outside the tools add-on edition. If the map is
     * missing or malformed, the exception is logged and true is returned.
     */
    private boolean doesProductSupportMDM(Map<String,Object> licenseUpgradeDetails) {
        try {
            Map<String, Object> productDetails = (Map<String, Object>) licenseUpgradeDetails.get("product");
            Map<String, String> newProductDetails = (Map<String, String>) productDetails.get("to");
            boolean isDC = newProductDetails.get("productName").equals("DCEE"); // NO I18N
            boolean isToolsAddon =  newProductDetails.get("edition").equals("TOOLSADDON"); // NO I18N
            logger.log(Level.FINE,"doesProductSupportMDM: Product is {0}, Edition is {1}; supports MDM = {2}",
                    new Object[]{newProductDetails.get("productName"), newProductDetails.get("edition"), ( isDC && !isToolsAddon)}); // NO I18N
            return isDC && !isToolsAddon;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if new product supports MDM ", e);
            return true;
        }
    }

    /**
     * Same -1 value that parseCountToInt returns for unlimited.
     */
    private final int UNLIMITED_CODE = -1;

    public int getMDMManagedCount (){
        return LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
    }

    private void addMDMCount(Details newLicenseFileDetails, Map<String,Object> licenseUpgradeDetails) throws DCAPIException{
        try {
            if (!doesProductSupportMDM(licenseUpgradeDetails)) {
                return;
            }
            int managedDevices = getMDMManagedCount();
            int purchasedDevices = getMDMPurchasedCount(newLicenseFileDetails);

            Map<String, Object> mdmDevicesCountMap = new HashMap<>();
            mdmDevicesCountMap.put("managed", managedDevices);
            mdmDevicesCountMap.put("purchased", purchasedDevices == -1 ? "Unlimited" : purchasedDevices);

            HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
            countDetailsMap.put("mdmDevices", mdmDevicesCountMap);

        }catch(Exception e){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
        }
    }

    /**
     * Starts from the free-edition mobile allowance. Returns -1 for unlimited and 0 when the
     * license has no MobileDevices component. A count equal to the free allowance also returns 0,
     * so it counts as purchasing none. Example: free allowance 25, license 25 gives 0, and license
     * 50 gives 50. If parsing fails, the free allowance itself is returned, because the assignment
     * never happened.
     */
    public int getMDMPurchasedCount(Details newLicenseFileDetails) {
        int mdmDevicesFreeEdnCount = FreeEditionHandler.getInstance().getFreeEditionMobileDevices();
        int mdmDevicesCount = mdmDevicesFreeEdnCount;
        try {
            String propertyKey = "NumberOfMobileDevices"; // NO I18N
            Properties mdmDevicesProps = newLicenseFileDetails.getComponentProperties("MobileDevices"); // NO I18N
            if(mdmDevicesProps != null) {
                String mdmDevicesCountStr = mdmDevicesProps.getProperty(propertyKey);
                if (mdmDevicesCountStr.equalsIgnoreCase("unlimited")) {
                    return UNLIMITED_CODE;
                }
                mdmDevicesCount = parseCountToInt(mdmDevicesCountStr);
                return (mdmDevicesCount != mdmDevicesFreeEdnCount) ? mdmDevicesCount: 0;
            }
            else {
                return 0;
            }
        }
        catch (DCAPIException e) {
            return mdmDevicesCount;
        }
    }

    private int getPurchasedServers(Details newLicenseFileDetails) throws DCAPIException {
        Properties newServersProps = null;
        String propertyKey = "NumberOfServers";
        // Product version 11 keeps counts in the SOM or EndpointManagement components; other
        // versions use Computers or Endpoint. The second name in each pair is tried only when the
        // first is absent.
        if (!newLicenseFileDetails.getProductVersion().equals("11")) {
            newServersProps = newLicenseFileDetails.getComponentProperties("Computers");
            if (newServersProps == null) {
                newServersProps = newLicenseFileDetails.getComponentProperties("Endpoint");
            }
        }
        else {
            newServersProps = newLicenseFileDetails.getComponentProperties("SOM");
            if (newServersProps == null) {
                newServersProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");
            }
        }
        // NumberOfServerMachines takes precedence over NumberOfServers when both are present;
        // unlimited gives -1.
        int purchasedServers = newServersProps.getProperty("NumberOfServerMachines") == null ? parseCountToInt(newServersProps.getProperty(propertyKey)) : parseCountToInt(newServersProps.getProperty("NumberOfServerMachines"));
        return purchasedServers;
    }

    private void addServersCount(Details newLicenseFileDetails, Map<String,Object> licenseUpgradeDetails) throws DCAPIException{
        try {
            int purchasedServers = getPurchasedServers(newLicenseFileDetails);
            int managedServers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedServersCount(null);
            // With the endpoint service, OSD-deployed server machines are added, with -1 treated
            // as 0, and the unified count is subtracted. Example: 40 managed, 5 deployed and 3 in
            // the unified count give 42.
            if(isEndpointServiceEnabled(newLicenseFileDetails)){
                int deployedServerMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(1);
                deployedServerMachinesCount = (deployedServerMachinesCount == -1) ? 0 : deployedServerMachinesCount;
                int osdCommonCount = LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null,null, true);
                managedServers += deployedServerMachinesCount - osdCommonCount;
            }

            Map<String, Object> serversCountMap = new HashMap<>();

            boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
            // SDP servers are added only when the caller has not asked to exclude them, inventory
            // integration mode is on, and the server is not MSP.
            if(! excludeSDPcomputers && SolutionUtil.getInstance().isInvIntegrationMode() && !CustomerInfoUtil.getInstance().isMSP()) {
                int sdpServersCount = SoMUtil.getInstance().getSDPServersCount();
                if(sdpServersCount > 0){
                    managedServers+=sdpServersCount;
                };
            }

            serversCountMap.put("managed", managedServers);
            serversCountMap.put("purchased", purchasedServers == -1 ? "Unlimited" : purchasedServers);

            HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
            countDetailsMap.put("servers", serversCountMap);

        }catch(Exception e){
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error");
        }
    }

    /**
     * Counts computers with the true argument, plus SDP computers under the same conditions as for
     * servers, plus managed mobile devices. Purchased is computers plus mobiles unless computers
     * are unlimited. Example: 100 computers and 50 mobiles give 150. The entry key is endpoints
     * when CustomerInfoUtil.isDC() is true and computers otherwise.
     */
    private void addNonUEMEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        int managedComputers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(true);
        int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
        int purchasedMobiles = getMDMPurchasedCount(newLicenseFileDetails);

        Map<String, Object> endpointDetailsMap = new HashMap<>();

        boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
        if(! excludeSDPcomputers && SolutionUtil.getInstance().isInvIntegrationMode() && !CustomerInfoUtil.getInstance().isMSP()){
            int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(true);
            if(sdpComputersCount > 0){
                managedComputers+=sdpComputersCount;
            }
        }
        endpointDetailsMap.put("managed", managedComputers + getMDMManagedCount());
        endpointDetailsMap.put("purchased", purchasedComputers == -1 ? "Unlimited" : purchasedComputers + purchasedMobiles);

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        if(CustomerInfoUtil.isDC()) {
            countDetailsMap.put("endpoints", endpointDetailsMap);
        }
        else{
            countDetailsMap.put("computers", endpointDetailsMap);
        }
    }

    /**
     * Writes nothing for OSD products. SDP computers are added whenever present and not excluded,
     * without the integration-mode and MSP checks used in addNonUEMEndpointsCount. The entry key
     * is endpoints or systems depending on CustomerInfoUtil.isDC().
     */
    private void addTotalEndpointCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        if(CustomerInfoUtil.isOSDProduct()) {
            return;
        }
        int purchasedSystems = getPurchasedComputers(newLicenseFileDetails);
        int purchasedMobiles = getMDMPurchasedCount(newLicenseFileDetails);

        Map<String, Object> endpointDetailsMap = new HashMap<>();

        int managedComputers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false);

        boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
        int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);
        if(! excludeSDPcomputers && sdpComputersCount > 0){
            managedComputers+=sdpComputersCount;
        }

        endpointDetailsMap.put("managed", managedComputers + getMDMManagedCount());
        endpointDetailsMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedSystems + purchasedMobiles);

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        if(CustomerInfoUtil.isDC()) {
            countDetailsMap.put("endpoints", endpointDetailsMap);
        }
        else{
            countDetailsMap.put("systems", endpointDetailsMap);
        }
    }

    private int getPurchasedComputers(Details newLicenseFileDetails) throws DCAPIException {
        // OSD products buy no computers, so 0 is returned before the license components are read.
        if (CustomerInfoUtil.isOSDProduct()) {
            return 0;
        }
        Properties purchasedSystemsProps = null;
        String propertyKey = "NumberOfComputers";
        if (!newLicenseFileDetails.getProductVersion().equals("11")) {
            purchasedSystemsProps = newLicenseFileDetails.getComponentProperties("Computers");
        } else {
            purchasedSystemsProps = newLicenseFileDetails.getComponentProperties("SOM");
        }
        // Both checks raise BAD_REQUEST with INVALID_LICENSE. NumberOfComputers must exist even
        // when NumberOfWorkstationMachines, which takes precedence, supplies the count.
        if (purchasedSystemsProps == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Computers props is null");
        }
        if (purchasedSystemsProps.getProperty(propertyKey) == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Computers count is null");
        }

        int numberOfSystems = purchasedSystemsProps.getProperty("NumberOfWorkstationMachines") == null ? parseCountToInt(purchasedSystemsProps.getProperty(propertyKey)) : parseCountToInt(purchasedSystemsProps.getProperty("NumberOfWorkstationMachines"));
        return numberOfSystems;
    }

    /**
     * Adds purchased totals following the same decision tree as addMachinesCountDetails. Example:
     * endpoint service with servers, 200 endpoints and 20 servers give 220. Without servers or the
     * endpoint service, only the computer count is returned.
     */
    public int getNumberOfSomDevices(Details newLicenseFileDetails) throws DCAPIException {
        int totalNoOfEndpoints = 0;
        if(isServerPropertyPresent(newLicenseFileDetails)) {
            if(isEndpointServiceEnabled(newLicenseFileDetails)) {
                int purchasedNoOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);
                int purchasedServers = getPurchasedServers(newLicenseFileDetails);
                totalNoOfEndpoints += purchasedNoOfEndpoints + purchasedServers;
            } else {
                int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
                int purchasedServers = getPurchasedServers(newLicenseFileDetails);
                totalNoOfEndpoints += purchasedComputers + purchasedServers;
            }
        } else {
            if(isEndpointServiceEnabled(newLicenseFileDetails)) {
                int purchasedNoOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);
                totalNoOfEndpoints += purchasedNoOfEndpoints;
            } else {
                int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
                totalNoOfEndpoints += purchasedComputers;
            }
        }
        return totalNoOfEndpoints;
    }

    /**
     * Any capitalization of unlimited gives -1; otherwise the text must be a plain integer.
     * Example: 250 gives 250. Text such as abc, or null, which fails the equalsIgnoreCase call,
     * raises BAD_REQUEST with the text in the message.
     */
    private int parseCountToInt(String countStr) throws DCAPIException {
        try {
            if (countStr.equalsIgnoreCase("unlimited")) {
                return -1;
            } else {
                return Integer.valueOf(countStr);
            }
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Count (" + countStr + ") not valid");
        }
    }

    /**
     * Reads from Endpoint, or EndpointManagement for version 11, with no fallback between them.
     * NumberOfEndpointMachines takes precedence over NumberOfEndpoint, but the latter must be
     * present or BAD_REQUEST is raised.
     */
    private int getPurchasedNumberOfEndpoints(Details newLicenseFileDetails) throws DCAPIException {
        int numberOfEndpoints;
        Properties endPointManagementProps = null;
        String propertyKey = "NumberOfEndpoint";
        if (!newLicenseFileDetails.getProductVersion().equals("11")) {
            endPointManagementProps = newLicenseFileDetails.getComponentProperties("Endpoint");
        } else {
            endPointManagementProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");
        }
        if (endPointManagementProps == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "EndPointManagementProps is null");
        }
        if (endPointManagementProps.getProperty(propertyKey) == null) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Endpoints count is null");
        }

        numberOfEndpoints = endPointManagementProps.getProperty("NumberOfEndpointMachines") == null ? parseCountToInt(endPointManagementProps.getProperty(propertyKey)) : parseCountToInt(endPointManagementProps.getProperty("NumberOfEndpointMachines"));
        return numberOfEndpoints;
    }

    private void addEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {

        int numberOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);
        boolean isServerPropertyPresent = isServerPropertyPresent(newLicenseFileDetails);
        // The managed figure depends on whether servers are licensed separately;
        // getManagedEndpoints then drops deployed server machines from the sum.
        int managedComputers = getManagedEndpoints(isServerPropertyPresent);

        Map<String, Object> endpointsCountMap = new HashMap<>();

        int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(isServerPropertyPresent);
        boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
        // Unlike addServersCount, SDP computers are added whenever present and not excluded, with
        // no integration-mode or MSP check.
        if(! excludeSDPcomputers && sdpComputersCount > 0){
            managedComputers+=sdpComputersCount;
        }

        endpointsCountMap.put("managed", managedComputers);
        endpointsCountMap.put("purchased", numberOfEndpoints == -1 ? "Unlimited" : numberOfEndpoints);

        HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
        countDetailsMap.put("endpoints", endpointsCountMap);
    }

    private boolean isEndpointServiceEnabled(Details newLicenseFileDetails) {
        Properties endpointProp = null;
        Boolean isEndpointEnabled = false;
        // For versions other than 11, the EndpointEnabled property decides, looked up first under
        // EndpointService and then under EnpointService. Boolean.valueOf gives true only for the
        // text true in any case. For version 11, the mere presence of the EndpointManagement
        // component enables it.
        if (!newLicenseFileDetails.getProductVersion().equals("11")) {
            endpointProp = newLicenseFileDetails.getComponentProperties("EndpointService");
            if (endpointProp == null || endpointProp.getProperty("EndpointEnabled") == null) {
                endpointProp = newLicenseFileDetails.getComponentProperties("EnpointService");
            }
            if (endpointProp == null || endpointProp.getProperty("EndpointEnabled") == null) {
                return false;
            }
            isEndpointEnabled = Boolean.valueOf(endpointProp.getProperty("EndpointEnabled"));
        } else {
            endpointProp = newLicenseFileDetails.getComponentProperties("EndpointManagement");
            if (endpointProp != null) {
                isEndpointEnabled = true;
            }
        }
        return isEndpointEnabled;
    }

    /**
     * True only when the servers count, taken from NumberOfServerMachines or else NumberOfServers,
     * parses as an int. A value such as unlimited fails parseInt, is logged, and counts as absent,
     * as does an empty or missing value.
     */
    private boolean isServerPropertyPresent(Details newLicenseFileDetails) {
        boolean isServerPropertyPresent = false;
        Hashtable computersProps = null;
        if (!newLicenseFileDetails.getProductVersion().equals("11")) {
            computersProps = newLicenseFileDetails.getComponentProperties("Computers");
            if (computersProps == null) {
                computersProps = newLicenseFileDetails.getComponentProperties("Endpoint");
            }
        } else {
            computersProps = newLicenseFileDetails.getComponentProperties("SOM");
            if (computersProps == null) {
                computersProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");
            }
        }

        if (computersProps != null) {
            String serversCountStr = computersProps.get("NumberOfServerMachines") == null ? (String) computersProps.get("NumberOfServers") : (String) computersProps.get("NumberOfServerMachines");

            if ((serversCountStr != null) && !(serversCountStr.isEmpty())) {
                try {
                    Integer.parseInt(serversCountStr);
                    isServerPropertyPresent = true;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to parse Servers count into int " + serversCountStr, e);
                }
            }
        }
        return isServerPropertyPresent;
    }

    /**
     * Adds managed computers, managed mobiles and OSD-deployed machines, with -1 from the OSD API
     * treated as 0, then subtracts the unified deployment count. With separate server licensing,
     * deployed server machines are left out and a different unified count is subtracted. Example
     * without servers: 100 + 20 + 5 + 10 - 3 = 132.
     */
    public int getManagedEndpoints(boolean isServerPropertyPresent) {
        LicenseProvider licenseProvider = LicenseProvider.getInstance();
        int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
        int deployedWorkStationMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(2);
        deployedServerMachinesCount = (deployedServerMachinesCount == -1) ? 0 : deployedServerMachinesCount;
        deployedWorkStationMachinesCount = (deployedWorkStationMachinesCount == -1) ? 0 : deployedWorkStationMachinesCount;

        int mdmEndpointsManaged = getMDMManagedCount();
        int osdCommonCount = licenseProvider.getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();
        int computersManaged = licenseProvider.getDCLicenseAPI().getManagedComputersCount(isServerPropertyPresent);
        if(isServerPropertyPresent) {
            logger.log(Level.INFO, "Managed computers: "+ computersManaged + ", mdm endpoints: " + mdmEndpointsManaged + ", deployedServerMachinesCount:" + deployedServerMachinesCount +
                                                                                                ", deployedWorkStationMachinesCount:" + deployedWorkStationMachinesCount +
                                                                                                ", osdCommonCount: " + osdCommonCount);

            return computersManaged + mdmEndpointsManaged
                    + deployedWorkStationMachinesCount - licenseProvider.getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, false);

        }
        logger.log(Level.INFO, "computersManaged: {0} , mdmEndpointsManaged: {1} ,deployedServerMachinesCount: {2} , " + "deployedWorkStationMachinesCount: {3} , osdCommonCount: {4}", new Object[]{computersManaged, mdmEndpointsManaged, deployedServerMachinesCount,  deployedWorkStationMachinesCount, osdCommonCount});
        return computersManaged + mdmEndpointsManaged
                + deployedServerMachinesCount + deployedWorkStationMachinesCount - osdCommonCount;
    }

    /**
     * The installation property holds epoch milliseconds as text. A missing or empty value, or a
     * non-numeric one that fails parsing, yields the placeholder --.
     */
    public String getInstallationDate() {
        try {
            String installationDate = com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstallationProperty("it");
            if ((installationDate == null) || (installationDate.equals(""))) {
                return "--";
            }
            return Utils.getDate(Long.parseLong(installationDate));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while processing installation date", e);
        }
        return "--";
    }

    /**
     * Switches the server to the free edition. Unless an inventory integration setup applies,
     * deleteDCUsersExceptCurrent is called with the given login id. The incompatible-license
     * banner is shown when remote offices are managed. Listeners get an empty LicenseEvent, the
     * free-edition flags are set, and a change event naming the free edition is logged. Every
     * failure is logged and rethrown as a 500.
     */
    public void convertToFreeEdition(long loginId) throws DCAPIException {
        LicenseEvent licenseEvent = new LicenseEvent();
		try{
            boolean bSDPInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
            boolean isMSP = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP();
            if( (!isMSP && bSDPInvEnabled) && ((SolutionUtil.getInstance().isIntegrationMode() || SolutionUtil.getInstance().isAEIntegrationMode())) || (isMSP && SolutionUtil.getInstance().isBundledIntegration())) {
            }
            else{
                DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(loginId);
            }
            Boolean hasDS = new BranchOfficeConf().isManagedRomoteOffices();
            if (hasDS) {
                MessageProvider.getInstance().unhideMessage("INCOMPATIBLE_DS_LICENSE");
            }
            LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("free_edition_computer_defined", "true");
            LicenseProvider.getInstance().setFreeEditionConfiguredStatus();
            // log event
        String eventRemarks = "dc.admin.license.event.change"; //changed to %s to %s //$NON-NLS-1$
        String remarksArg = I18N.getMsg("dc.license.edtion.free_edition");  //No I18N
        DCEventLogUtil.getInstance().addEvent(121, DCCoreUserHandler.getUserName(Long.valueOf(loginId)), null, eventRemarks, remarksArg, true, null);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "LicenseException: Exception in convertToFreeEdition ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
        }
    }

    /**
     * Reports the multi-language, FOS and SGS add-ons from a new LicenseProvider; FOS is left out
     * for OSD products. Plugins then add their own keys to the same map, possibly overwriting
     * these.
     */
    public Map<String, Boolean> getFeatureAddonsStatus() {
        LicenseProvider licenseProvider = new LicenseProvider();
        Map<String, Boolean> addonStatusMap = new HashMap<>();
        addonStatusMap.put("isMultiLangEnabled", licenseProvider.isLanguagePackEnabled());
        if(! CustomerInfoUtil.isOSDProduct()) {
            addonStatusMap.put("isFosEnabled", licenseProvider.isFosEnabled());
        }
        addonStatusMap.put("isSgsEnabled", licenseProvider.isFwsEnabled());
        LicensePluginsHandler.getInstance().getFeatureAddonsStatus(addonStatusMap);
        return addonStatusMap;
    }

    /**
     * Expects three numeric tokens in year, month, day order, split on any character in token. The
     * month is 1-based in the input, so 1 is subtracted for Calendar. The result uses the MMM dd,
     * yyyy pattern in the default locale. Any other token count returns the input unchanged. A
     * non-numeric token throws NumberFormatException out of this method, because the parsing sits
     * outside the try.
     */
    public String formatDate(String date,String token) {
        Calendar cal = Calendar.getInstance();
        StringTokenizer stt = new StringTokenizer(date, token); 
        if(stt.countTokens() == 3) {
            int yyyy = Integer.parseInt(stt.nextToken());
            int mm = Integer.parseInt(stt.nextToken());
            int dd = Integer.parseInt(stt.nextToken());
            try {
                cal.set(yyyy, mm - 1, dd);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                date = sdf.format(cal.getTime());                
            } catch (Exception ex) {
                logger.log(Level.SEVERE,
                        "Exception while changing the product expiry date to simple date format; input was " + date, ex);
            }
        }  
        return date;
        
    }

    public boolean isProductChanged(String oldProductName, String newProductName){
        // Exact, case-sensitive comparison of the two names.
        if(oldProductName.equals(newProductName)) return false;
        return true;
    }

    /**
     * For version 11 the product category is returned in place of the product name. Otherwise one
     * specific product name is reported as another when the vulnerability component has
     * VULN_ENABLED set to true, mirroring getOldProductName so both sides compare consistently.
     */
    public String getNewProductName(Details newLicenseFileDetails){
        String newProductName = newLicenseFileDetails.getProductName();
        String newProductVersion = newLicenseFileDetails.getProductVersion();
        if (newProductVersion.equals("11")) {
            newProductName = newLicenseFileDetails.getProductCategory();
            return newProductName;
        }
        Properties props = newLicenseFileDetails.getComponentProperties("vulnerability");
        if (newProductName.equals("ManageEngine Patch Manager Plus") && (props != null) && Boolean.valueOf(props.getProperty("VULN_ENABLED", "false"))) {
            newProductName = "ManageEngine Vulnerability Manager Plus"; //no I18N
        }
        return newProductName;
    }

    public String getOldProductName() {
        String oldProductName = LicenseProvider.getInstance().getProductName();
        // Applies the same renaming rule as getNewProductName, using the server's vulnerability
        // setting in place of the license file.
        if (oldProductName.equals("ManageEngine Patch Manager Plus") && EMSServiceUtil.isVulnerabilityEnabled()) {
            oldProductName = "ManageEngine Vulnerability Manager Plus"; //no I18N
        }
        return oldProductName;
    }

    /**
     * Once the client has confirmed the downgrade, SDP computers are excluded and the method
     * returns at once. A product change is validated, which may raise CONFLICT, and then marked as
     * productMigration and a downgrade. An edition downgrade is marked editionDowngrade. The
     * product map must already be in the request, or the failure surfaces as BAD_REQUEST with
     * LICENSE_UPGRADE_ERROR.
     */
    public void checkForEditionOrProductChange(Details newLicenseFileDetails, Map<String,Object> licenseUpgradeDetails) throws DCAPIException {
        try {
            Boolean isDowngradeConfirmed = (Boolean) licenseUpgradeDetails.get("isDowngradeConfirmed");
            if(isDowngradeConfirmed != null && isDowngradeConfirmed){
                licenseUpgradeDetails.put("excludeSDPComputers",true);
                return;
            }
            Map<String, Object> productMap = (Map<String, Object>)licenseUpgradeDetails.get("product");
            String newProductName = getNewProductName(newLicenseFileDetails);
            String oldProductName = getOldProductName();
            String newLicenseType = newLicenseFileDetails.getProductLicenseType();
            String newLicenseCategory = getLicenseCategory(newLicenseFileDetails);
            if(isProductChanged(oldProductName, newProductName)){
                validateProductChangeCompatibility(oldProductName, newProductName);
                productMap.put("type", "productMigration");
                licenseUpgradeDetails.put("product", productMap);
                licenseUpgradeDetails.put("isDowngrade",Boolean.TRUE);
                licenseUpgradeDetails.put("excludeSDPComputers",true);
                return;
            }
            if(! isLicenseEditionDowngrade(newLicenseType, newLicenseCategory)){
                // It is not a downgrade.
                return;
            }

            // The type is written into the caller's product map in place, so it is visible even
            // when isDowngrade is not set below.
            productMap.put("type", "editionDowngrade");
            if(!CustomerInfoUtil.isDC() && !CustomerInfoUtil.isPMPOrPatchEdition() && !CustomerInfoUtil.isVMPProduct() && !CustomerInfoUtil.isOSDProduct()){
                // Module level downgrade checks also to be done for corresponding products here.
            }
            else {
                licenseUpgradeDetails.put("product", productMap);
                licenseUpgradeDetails.put("isDowngrade", Boolean.TRUE);
            }
        } catch (DCAPIException dce) {
            throw dce;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicenseException: Error while checking for downgrade", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
        }
    }

    /**
     * For versions other than 11, an Enterprise category is replaced by the license type unless
     * that type is Vulnerability; version 11 always uses the license type. Example: Enterprise
     * with type UEM gives UEM, Enterprise with type Vulnerability stays Enterprise, and
     * Professional stays Professional.
     */
    public String getLicenseCategory(Details newLicenseFileDetails){
        String category = newLicenseFileDetails.getProductCategory();
        if(!newLicenseFileDetails.getProductVersion().equals("11")){
            if (category.equalsIgnoreCase("Enterprise")) {
                String type = newLicenseFileDetails.getProductLicenseType();
                category = type.equals("Vulnerability") ? category : type;
            }
        }
        else{
            category = newLicenseFileDetails.getProductLicenseType();
        }
        return category;
    }

    public Map<String, Object> getProductAndEditionDiffs(Map<String, Object> licenseUpgradeDetails) {
        Map<String, Object> prodDiffMap = new HashMap<>();
        String type = (String) licenseUpgradeDetails.get("type");
        // For a free migration the from and to entries carry the same product code, and to has no
        // edition. Any other type returns the request's own product map, the same instance, which
        // may be null.
        if(type!=null && type.equals("freeMigration")){
            String productName = getOldProductName();
            prodDiffMap.put("type", "freeMigration");
            Map<String, String> fromMap = new HashMap<>();
            fromMap.put("product", ProductCodeMapping.getSingleProductCode(productName));
            fromMap.put("edition", LicenseProvider.getInstance().getProductCategoryString());
            Map<String, String> toMap = new HashMap<>();
            toMap.put("product", ProductCodeMapping.getSingleProductCode(productName));
            prodDiffMap.put("from", fromMap);
            prodDiffMap.put("to", toMap);
        }
        else {
            prodDiffMap = (Map<String, Object>) licenseUpgradeDetails.get("product");
        }
        return prodDiffMap;
    }

    /**
     * Passes only when both codes are in the EMS flow list and the move is allowed. An allowed
     * move keeps the same code, is one of the two fixed old-to-new code pairs, or goes to a code
     * containing VMP or in the SeamlessMigrationAllowedProducts list from one in that list.
     * Example: with that list set to A,B and both codes in the flow list, moving from A to B
     * passes. Leaving DCEE, even for the same code, also requires the isDowngrade SyM parameter to
     * be true. Every rejection is CONFLICT.
     */
    public void validateProductChangeCompatibility(String oldProductName, String newProductName) throws DCAPIException {
        //Compatibility check based on product code
        String oldProductCode = ProductCodeMapping.getSingleProductCode(oldProductName);
        String newProductCode = ProductCodeMapping.getSingleProductCode(newProductName);

        List<String> seamlessProductCodes = new ArrayList<>(EMSProductUtil.getProductsInEMSFlow());
        boolean isProductCodeValid = seamlessProductCodes.contains(newProductCode) && seamlessProductCodes.contains(oldProductCode);
        logger.log(Level.INFO, "Old Product code {" + oldProductCode + "} New Product code {" + newProductCode + "} isProductCodeValid : " + isProductCodeValid);

        // split needs the SeamlessMigrationAllowedProducts parameter to be set. The list entries
        // are not trimmed, so a value like A, B holds the entry " B" with its leading space.
        List<String> seamlessMigrationAllowedProducts = Arrays.asList(com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("SeamlessMigrationAllowedProducts").split(","));
        boolean isSameProductMigration = oldProductCode.equals(newProductCode);
        boolean isPMPtoDC = oldProductCode.equals("PMP") && newProductCode.equals("DCEE");
        boolean isRAPtoDC = oldProductCode.equals("RAP") && newProductCode.equals("DCEE");
        boolean isSeamlessApplicable = isSameProductMigration || isPMPtoDC || isRAPtoDC || ( (newProductCode.contains("VMP") || seamlessMigrationAllowedProducts.contains(newProductCode)) && seamlessMigrationAllowedProducts.contains(oldProductCode) );
        logger.log(Level.INFO, "Seamless applicable products " + seamlessMigrationAllowedProducts + " isSeamlessApplicable : " + isSeamlessApplicable);

        if ( isProductCodeValid && isSeamlessApplicable) {
            boolean isDowngradeFromDC = oldProductCode.equals("DCEE") && seamlessProductCodes.contains(newProductCode);
            if(isDowngradeFromDC){
                boolean allowDowngrade = Boolean.valueOf(com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("isDowngrade"));
                if(! allowDowngrade){
                    logger.log(Level.SEVERE, "License upgrade failure - Attempted downgrade to {0} license from the {1} server and downgrade is not confirmed.", new Object[]{newProductName, oldProductName});
                    throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INCOMPATIBLE_PRODUCT_LICENSE, "dc.rest.api_incompatible_product_license", new String[]{newProductName, oldProductName});
                }
            }
        }
        else {
            logger.log(Level.SEVERE, "License upgrade failure - Applied {0} license is not compatible with the {1} server", new Object[]{newProductName, oldProductName});
            throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INCOMPATIBLE_PRODUCT_LICENSE, "dc.rest.api_incompatible_product_license", new String[]{newProductName, oldProductName});
        }
    }

    private void executeLicenseListenersAsynchronously(LicenseEvent licEvent) {
        HashMap<String, Object> taskInfoMap = new HashMap<>();
        taskInfoMap.put("taskName", "LicenseUpgrade"); //no I18N
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties taskProps = new Properties();
        taskProps.put("taskName", "LicenseUpgrade"); //no I18N
        taskProps.put("licenseEvent", licEvent);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.ems.onpremise.uac.core.UMAsyncTaskHandler", taskInfoMap, taskProps, "adminPool"); //no I18N
    }
}
