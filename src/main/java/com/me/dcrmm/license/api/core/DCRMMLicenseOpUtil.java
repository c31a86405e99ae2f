/*
 * Validates a new license file, works out how its purchased counts compare with what the server
 * manages, and then installs it and applies the edition's settings. Callers pass one
 * licenseUpgradeDetails map between the steps, and each step reads its inputs from it and writes
 * its results back. The count methods put entries into the "countDetailsMap" already stored in
 * that map, the shortfall methods add a "shortfall" value wherever managed is above purchased, and
 * generateCountsResponse turns the result into a "countDetails" list. The public upgrade runs
 * preLicenseUpgradeHandling, then the file-level private upgrade, then licenseUpgradeHandling, in
 * that order. A purchased count of -1 means unlimited and is shown as the string "Unlimited".
 */
package com.me.dcrmm.license.api.core;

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
import com.me.dcop.license.api.core.LicenseOpUtil;
import com.me.dcop.license.api.core.LicensePluginsHandler;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.server.util.ProductCodeMapping;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.server.license.handler.CommonOnpremiseServicehandler;
import com.me.ems.onpremise.license.LicenseMigration;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.server.util.FailoverServerUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.rmm.util.RMMFwUtil;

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
 * Implements the LicenseOpUtil hooks for this product. Apart from the loggers and one constant,
 * the class keeps no state of its own. Every result comes from the license file Details, the
 * license handlers, or the caller's licenseUpgradeDetails map, which the methods change in place.
 */
public class DCRMMLicenseOpUtil extends LicenseOpUtil{
	
	/**
	 * Shared by all methods for license messages. It is static so that the static helpers
	 * postLicenseUpgradeActions and getKeyForLicense can log too.
	 */
	private static Logger logger = Logger.getLogger("LicenseLogger");
	/**
	 * A separate logger that only records the agent-regeneration step started from
	 * licenseUpgradeHandling.
	 */
	protected static Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");

	/**
	 * The checks run in a fixed order, and the first one that matches decides the result. A paid
	 * license whose current category is not TOOLSADDON counts as downgraded by a TOOLSADDON
	 * category; this comparison on the new value is case-sensitive. A free or evaluation license
	 * is never treated as downgraded. A Standard/OEM pair is let through. Otherwise the edition
	 * rules below apply. Example: on an Enterprise license, category "Professional" returns true
	 * and "UEM" returns false, because the Enterprise rule only rejects Professional.
	 * newLicenseCategory is dereferenced, so it must not be null.
	 */
	@Override
	public boolean isLicenseEditionDowngrade(String newLicenseType, String newLicenseCategory) {
		DCGeneralLicenseImpl dcLicenseUtil = new DCGeneralLicenseImpl();
		if(!dcLicenseUtil.isFreeLicense() && newLicenseCategory.equals("TOOLSADDON") && !dcLicenseUtil.getProductCategoryString().equalsIgnoreCase("TOOLSADDON")) {
			return true;
		}
		if(dcLicenseUtil.isFreeLicense() || dcLicenseUtil.isEvaluationLicense()) {
			return false;
		}
		else {
			if(newLicenseType.equalsIgnoreCase("Standard") && newLicenseCategory.equalsIgnoreCase("OEM")) {
				return false;
			}
			// Security only accepts Security. UEM accepts Security or UEM. These comparisons
			// ignore case, so "security" is the same as "Security".
			boolean isDowngradeFromSec = dcLicenseUtil.isSecurityEdition() && !newLicenseCategory.equalsIgnoreCase("Security");
			boolean isDowngradeFromUEM = dcLicenseUtil.isUEMEdition() && !newLicenseCategory.equalsIgnoreCase("Security") && !newLicenseCategory.equalsIgnoreCase("UEM");
			boolean isDowngradeFromEnt = dcLicenseUtil.isEnterpriseEdition() && newLicenseCategory.equalsIgnoreCase("Professional");
			if(isDowngradeFromSec || isDowngradeFromUEM || isDowngradeFromEnt) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Reads NumberOfTechnicians from the Technicians component through parseCountToInt.
	 * "unlimited" in any case becomes -1, and text that is not a number throws a BAD_REQUEST
	 * DCAPIException.
	 */
	private int getPurchasedUsers(Details newLicenseFileDetails) throws DCAPIException {
		Hashtable licenseUsersProps = newLicenseFileDetails.getComponentProperties("Technicians");
		int purchasedUsers = parseCountToInt((String) licenseUsersProps.get("NumberOfTechnicians"));
		return purchasedUsers;
	}

	/**
	 * The value is stored as an int under the license key name, with -1 kept for unlimited rather
	 * than converted to "Unlimited".
	 */
	@Override
	public void addPurchasedTechniciansCount(Map<String, Object> purchasedTechiniciansMap, Details newLicenseFileDetails) throws DCAPIException {
		purchasedTechiniciansMap.put("NumberOfTechnicians",getPurchasedUsers(newLicenseFileDetails));

	}

	/**
	 * Builds the users, systems and mobile-device rows for a multi-customer setup and stores them
	 * both as a list and as a map keyed by row name. For systems and devices, the managed count
	 * and the limit verdict come from the maps that CustomerUtil returns, not from a separate
	 * comparison. Any failure, including a bad count that would normally be BAD_REQUEST, is logged
	 * and rethrown as INTERNAL_SERVER_ERROR.
	 */
	@Override
	public void addCountDetailsForMSP(Map<String, Object> licenseUpgradeDetails, Details newLicenseFileDetails) throws DCAPIException {
		try {
			Map<String, Map<String, Object>> countDetailsMap = new HashMap<>();
			List<Map<String, Object>> countDetails = new ArrayList<>();
			Map<String, Object> usersCountMap = new HashMap<>();
			int purchasedUsers = getPurchasedUsers(newLicenseFileDetails);
			int managedUsers = DCUserHandler.getUsersCountWithLogin();
			logger.log(Level.INFO, "Managed Users : {0} Purchased Users : {1}", new Object[]{managedUsers, purchasedUsers});
			CustomerUtil customerUtil = new CustomerUtil();
			int purchasedSystems = getPurchasedComputers(newLicenseFileDetails);
			int purchasedDevices = getMDMPurchasedCount(newLicenseFileDetails);
			int purchasedEndpoints = purchasedSystems + purchasedDevices;
			
			Map<String, Object> systemsCountMap =  customerUtil.isComputerLimitExceeded(purchasedSystems);
			Map<String, Object> devicesCountMap =  customerUtil.isMobileLimitExceeded(purchasedDevices);
			Map<String, Object> endpointsCountMap =  customerUtil.isEndpointLimitExceeded(purchasedEndpoints);
			
			// remove both reads the allocated count and keeps it out of the returned row. The cast
			// unboxes the value, so a missing key throws and ends in the catch below.
			int managedSystems = (int) systemsCountMap.remove("allocatedComputerCount");
			int managedDevices = (int) devicesCountMap.remove("allocatedDeviceCount");
			int managedEndpoints = managedDevices + managedSystems;


			// A shortfall is only possible when the purchased count is limited. Users are compared
			// here directly, and the other rows rely on the isLicenseLimitExceeded verdict.
			// Example: 50 purchased systems, 55 allocated and exceeded true gives a shortfall of
			// 5.
			boolean isUsersShortfallPresent = purchasedUsers != -1 && managedUsers > purchasedUsers;
			boolean isSystemsShortfallPresent = purchasedSystems != -1  && (boolean) systemsCountMap.get("isLicenseLimitExceeded");
			boolean isDevicesShortfallPresent = purchasedDevices != -1 && (boolean) devicesCountMap.get("isLicenseLimitExceeded");
			boolean isEndpointShortfallPresent = purchasedEndpoints != -1 && (boolean) endpointsCountMap.get("isLicenseLimitExceeded");

			usersCountMap.put("purchased", purchasedUsers == -1 ? "Unlimited" : purchasedUsers);
			usersCountMap.put("managed", managedUsers);
			usersCountMap.put("type", "users");
			if (isUsersShortfallPresent) {
				usersCountMap.put("shortfall", managedUsers - purchasedUsers);
			}

			systemsCountMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedSystems);
			systemsCountMap.put("managed", managedSystems);
			systemsCountMap.put("type", "systems");
			// The verdict flag is internal, so it is removed after it has been read and before the
			// row goes into the response.
			systemsCountMap.remove("isLicenseLimitExceeded");
			if (isSystemsShortfallPresent) {
				systemsCountMap.put("shortfall",  managedSystems - purchasedSystems);
			}
			
			devicesCountMap.put("purchased", purchasedDevices == -1 ? "Unlimited" : purchasedDevices);
			devicesCountMap.put("managed", managedDevices);
			devicesCountMap.put("type", "mdmDevices");
			devicesCountMap.remove("isLicenseLimitExceeded");
			if (isDevicesShortfallPresent) {
				devicesCountMap.put("shortfall",  managedDevices - purchasedDevices);
			}
			
			endpointsCountMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedEndpoints);
			endpointsCountMap.put("managed", managedEndpoints);
			endpointsCountMap.put("type", "endpoints");
			endpointsCountMap.remove("isLicenseLimitExceeded");
			if (isEndpointShortfallPresent) {
				endpointsCountMap.put("shortfall",  managedEndpoints - purchasedEndpoints);
			}
			
			countDetails.add(usersCountMap);
			countDetails.add(systemsCountMap);
			countDetails.add(devicesCountMap);
			
			countDetailsMap.put("users", usersCountMap);
			countDetailsMap.put("systems", systemsCountMap);
			countDetailsMap.put("mdmDevices", devicesCountMap);
			
			licenseUpgradeDetails.put("countDetails", countDetails);
			licenseUpgradeDetails.put("countDetailsMap", countDetailsMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LicenseException: Exception in MSP shortfall count" , e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
		}
		
	}

	/**
	 * Returns the path of the license file to validate. A plain license returns its own trimmed
	 * path. A file whose root element is MELicense is a bundle: the AdventNetLicense block whose
	 * name attribute is one of the two accepted product names is copied as the root of a new
	 * document into logs/temp_license/desktopcentral.xml under server.home, and that path is
	 * returned. If parsing fails, the error is logged and the trimmed input path comes back.
	 */
	@Override
	public String getProductLicenseLocation(String licensePath) {
		String registered_license_dir = licensePath.trim();
		try {
			DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
			// With this feature on, a file that contains a DOCTYPE declaration fails to parse and
			// ends up in the outer catch.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(registered_license_dir)); 
			Element rootNode = doc.getDocumentElement();
			String rootElement = rootNode.getTagName();
			if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {
				logger.log(Level.FINE, "Updated license is a Bundled license.");
				String serverHome = System.getProperty("server.home");
				NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
				String dcLicenseDir = serverHome+File.separator+"logs"+File.separator+"temp_license";
				File dcLicenseDirFile = new File(dcLicenseDir);
				if(!dcLicenseDirFile.isDirectory()) {
					dcLicenseDirFile.mkdir();
				}
				logger.log(Level.FINE, "Product Name Tag : {0}", productTag.toString());
				Transformer tf =  XMLUtils.getTransformerInstance();
				// Each matching block is written to the same target file, so when several blocks
				// match, the last one written is what stays on disk and is returned. An error in
				// one block is logged and the loop carries on.
				for(int j=0; j < productTag.getLength(); j++){
					try{
						Document doc1 = db.newDocument();
						Element productN = (Element)productTag.item(j);
						String productName1 = productN.getAttribute("name");
						logger.log(Level.FINE, "product name is:{0}", productName1);
						// Checking whether the product is DC or RMM Central.
						if (productName1.equalsIgnoreCase("ManageEngine Desktop Central") || productName1.equalsIgnoreCase("ManageEngine RMM Central")) {
							String dcLicensePath = dcLicenseDir+File.separator+"desktopcentral.xml";
							File licFile = new File(dcLicensePath);
							licFile.createNewFile();
							Element componentTag = (Element) doc1.importNode(productN, true);
							doc1.appendChild(componentTag);
							StreamResult stResult = new StreamResult(licFile);
							// The imported copy of the block becomes the document root, so the
							// output holds a single license in the plain layout the validator
							// expects.
							tf.transform(new DOMSource(doc1), stResult);
							registered_license_dir = dcLicensePath;
						}
					}catch(Exception ex){
						logger.log(Level.SEVERE,"Exception in getting License Location - inner block ",ex);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in getting License Location ",e);
		}
		return registered_license_dir ;
	}
	
	
	/**
	 * Clears the nonServerBased SoM parameter only when all three hold: the parameter exists, the
	 * license type is "R", and the license has a server property. Otherwise the parameter is left
	 * as it is.
	 */
	@Override
	protected void handleServerLicensingConversion(){
		DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance(); 
		if((SoMUtil.getSoMParameter("nonServerBased") != null) && ((dcLicenseHandler.getLicenseType()).equals("R"))
				&& (dcLicenseHandler.isServerPropertyPresent())){
			SoMUtil.deleteSoMParameter("nonServerBased");
		}
	}
	
	
	/**
	 * Installs the license file. It first backs up lib/AdventNetLicense.xml, then validates the
	 * new file for the first user listed in it. On failure it re-runs validation, rebuilds the
	 * handler from the backup and throws BAD_REQUEST INVALID_LICENSE. On success it copies the
	 * file into place, regenerates the handler and drops the migration and VMInstanceID server
	 * parameters. Because failure always throws, a normal return is only ever true. Other
	 * exceptions become INTERNAL_SERVER_ERROR.
	 */
	private boolean upgrade(Map licenseUpgradeDetails,String licensePath) throws Exception {
		String upgradestatus = I18N.getMsg("dc.license.upgraded_successfully",new Object[0]);
		String productHomeDir = System.getProperty("server.home");
		String oldLicensePath = productHomeDir + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
		String backupLicensePath = productHomeDir+ File.separator + "lib"+ File.separator+ "AdventNetLicense_old.xml";
		boolean status = false;
		try{
			// The backup has to exist before validation, because the failure branch rebuilds the
			// license from this path.
			copyfile(oldLicensePath,backupLicensePath);
			CMDClass cmd = new CMDClass();
			Wield w = Wield.getInstance();
			Validation valid = Validation.getInstance();
			String user = (String)cmd.getUserList(licensePath).elementAt(0);
			status = w.doValidation(productHomeDir,user,licensePath,false,true);
			if(!status){
				w.validateInvoke("Desktop central");
				WebLicenseUpgrade lt1 = new WebLicenseUpgrade (productHomeDir,"lib",backupLicensePath);
				DCLicenseHandler.reGenerateDcLicenseHandler();
				status = lt1.isValidLicense();
				logger.log(Level.SEVERE, "LicenseUpgrade Error Message {0} ", new Object[] {LUtil.getErrorMessage()});
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "dc.license.enter_valid_license");
			}else{
				// The copy has to come before regeneration, so that the regenerated handler reads
				// the new file rather than the old one.
				valid.copyLicenseFile(productHomeDir,licensePath);
				DCLicenseHandler.reGenerateDcLicenseHandler();
				w.validateInvoke("Desktop central");
				licenseUpgradeDetails.put("upgradeStatus", upgradestatus);
				SyMUtil.deleteServerParameter("migration");
				SyMUtil.deleteServerParameter("VMInstanceID");
			}
		}catch(DCAPIException dce){
			logger.log(Level.SEVERE, "LicenseException: Exception in License upgrade" , dce);
			throw dce;
		}catch(Exception e){
			logger.log(Level.SEVERE, "LicenseException: Exception in License upgrade" , e);	
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}finally {
			LicenseProvider.getInstance().setFreeEditionConfiguredStatus();
			deleteBackupLicenseFile(backupLicensePath);
		}
		return status;
	}
	
	/**
	 * Puts the localized corrupted-license text, with the support mail address filled in, under
	 * licenseCorrupted. If the lookup fails, the error is only logged and the key stays absent.
	 */
	@Override
	public void setCorruptedLicenseMsg(Map licenseUpgradeDetails) {
		String upgradestatus = null;
		try {
			upgradestatus = I18N.getMsg("desktopcentral.admin.dcLicenseCorrupted.license_corruped_message",new Object[]{I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid"))});
			licenseUpgradeDetails.put("licenseCorrupted", upgradestatus);
			logger.log(Level.FINE, "LicenseUpgrade upgradestatus {0} ", upgradestatus);
		} catch (Exception exception) {
			logger.log(Level.SEVERE,"Caught an exception while setting Corrupted License Message:",exception);
		}
	}
	
	/**
	 * File.delete returns false when nothing is there, and that result is ignored, so a missing
	 * backup is not an error.
	 */
	private void deleteBackupLicenseFile(String filePath){
		File f1 = new File(filePath);
		f1.delete();
	}
	
	/**
	 * Copies the file in 1024-byte chunks until read returns zero or less. An IOException other
	 * than a missing file is only logged, and the caller goes on.
	 */
	private void copyfile(String srFile, String dtFile){
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			logger.log(Level.FINE, "File copied.");
		}
		catch(FileNotFoundException ex){
			logger.log(Level.SEVERE,"{0} in  the specified directory.",(ex.getMessage()));
			System.exit(0);
		}
		catch(IOException e){
			logger.log(Level.SEVERE,e.getMessage());      
		}
	}
	
	/**
	 * Runs every post-install step once the new file is in place: license-driven settings,
	 * messages, agent settings, the event log entry and the fields of the result map. The whole
	 * body sits in one try, so a failure part-way is logged and the remaining steps, including
	 * setting upgradeSuccess, do not run. The caller's map is still returned.
	 */
	private void licenseUpgradeHandling(Map licenseUpgradeDetails,Long customerId, String username) {
		try {
			handleServerLicensingConversion();
			SolutionUtil.getInstance().postDCLicenseToSDP();
 			DCLicenseHandler.getInstance().licenseOrientedChanges();
			DCLicenseHandler.getInstance().licenseChanges(null);
			LicenseUtil.addOrUpdateLicenseExpiryMsgDetails();
			if (!(DCLicenseHandler.getInstance().getLicenseType()).equalsIgnoreCase("F")) {
				SoMUtil.getInstance().updateManagedStatusForInstalledComputers();
			}
			MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_MSG");
			MessageProvider.getInstance().hideMessage("DC_FREE_EDITION_LIMIT_REACHED");
			OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
			OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
			com.me.devicemanagement.onpremise.server.util.SyMUtil.writeLicenseTypeInFile();
			DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
			// The old product and license types are read here, before the handler is regenerated
			// below. They are compared later with the values from the regenerated handler to pick
			// the event remark and the home-page cleanup.
			String oldProductType = dcLicenseHandler.getProductType();
			String oldLicenseType = dcLicenseHandler.getLicenseType();
			// The old license object comes from License.storeOldLicenseObject, called in
			// preLicenseUpgradeHandling. That call therefore has to run before this point, so that
			// listeners see the earlier license.
			LicenseEvent licEvent=new LicenseEvent(License.getNewLicenseObject(),License.getOldLicenseObject());//getting the old and new license object and passing it to the listeners.
			licEvent.setAMSRenewal((boolean)licenseUpgradeDetails.getOrDefault("isAMSRenewal", false)); //check whether this is an AMS renewal of the existing license
			licEvent.oldLicenseDetails = License.getOldLicenseObject().getModulePropertiesMap();
			dcLicenseHandler = DCLicenseHandler.reGenerateDcLicenseHandler();
			String upgradestatus = I18N.getMsg("dc.license.upgraded_successfully",new Object[0]);
			logger.log(Level.FINE,"License upgraded successfully.");
			logger.log(Level.FINE,"flash message check (check for updates) done - updated");	
			// Listener errors are caught here, so one failing listener does not stop the agent and
			// message steps that follow.
			try{
					LicenseProvider.getInstance().setmoduleProMap();
					CommonOnpremiseServicehandler.getInstance().migrationHandling();
					LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licEvent);
			}catch(Exception ex){
				logger.log(Level.SEVERE, "Exception in invoking license listeners",ex);
			}	
			
			// When the fws_restart_required parameter is "true", the success text is replaced by
			// the restart-needed text and the restart message is shown.
			String restartFws =com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("fws_restart_required");
			if(restartFws!=null && restartFws.equalsIgnoreCase("true")){
				upgradestatus = I18N.getMsg("dc.license.upgrade_restart_needed",new Object[0]);
				MessageProvider.getInstance().unhideMessage("FWS_RESTART_REQUIRED");
			}
			DCLicenseHandler.getInstance().setmoduleProMap();	
			DCMetaDataUtil dcmetadatautil = DCMetaDataUtil.getInstance();
			dcmetadatautil.updateMasterAgentVersionInfo();
			
		      // A failure to rebuild the metadata for some customer is logged and does not end the
		      // upgrade.
		      try {
		        dcmetadatautil.generateMasterMetaDataForAllCustomers();
		      }
		      catch (SyMException sye) {
		        logger.log(Level.SEVERE, "Error in generateMasterMetaDataForAllCustomers", (Throwable)sye);
		      }
		      logger.log(Level.FINE, "All master-meta-data.xml regenerated with respect to license change.");
		      
			postLicenseUpgradeActions();			
			com.me.devicemanagement.onpremise.server.util.SyMUtil.logLicenseDetails();
			
			System.setProperty("licenseType", DCLicenseHandler.getInstance().getLicenseType());
			
			licenseUpgradeDetails.put("licenseType", DCLicenseHandler.getInstance().getLicenseType());
			licenseUpgradeDetails.put("upgradeSuccess", "true");
			CustomGroupingHandler.updateDeleteOptionForEvaluvationCG(Boolean.TRUE);
			MessageProvider.getInstance().hideMessage("ADD_COMPUTERS_EVALUATION_CG");
			
			String productType = dcLicenseHandler.getProductType();
			String licenseVersion = dcLicenseHandler.getLicenseVersion();
			Properties props = new Properties();
			// When upgrade from trial to standard, for VUL db this need to be hidden
			if(LicenseProvider.getGeneralLicenseAPI().isStandardEdition()){
				MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
				MessageProvider.getInstance().hideMessage("NO_EMAIL_VUL_DB");
				MessageProvider.getInstance().hideMessage("NO_EMAIL_PATCH_DEPLOY");
				props = AgentSettingsUtil.getAgentTrayIconSettings(productType,props);
			} 
			else if(LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition()) {
				MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
				MessageProvider.getInstance().hideMessage("NO_EMAIL_VUL_DB");
				MessageProvider.getInstance().hideMessage("NO_EMAIL_PATCH_DEPLOY");
				props = AgentSettingsUtil.getAgentTrayIconSettings(productType,props);
			}else if(LicenseProvider.getGeneralLicenseAPI().isPatchEdition()){// No I18N
				
				Properties postInstallProps = new Properties(); // No I18N
				postInstallProps.setProperty("INVENTORY_SCAN", "false"); // No I18N
				postInstallProps.put("CUSTOMER_ID",customerId);
				try { 
					AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
				} catch (SyMException sye) {
					logger.log(Level.SEVERE,"Error in addOrUpdateAgentPostInstSettings",sye);
				}
				props = AgentSettingsUtil.getAgentTrayIconSettings(productType,props);
			}
			else if(LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getGeneralLicenseAPI().isToolsStandardEdition()) {
				props.setProperty("SHOW_SSP_MENU", "false");
				SWPackageUtil util = SWPackageUtil.getInstance();
				// Both SSP setting sets are cleared, so the lower edition keeps no self-service
				// portal configuration. The edition's own agent settings are saved at once as well
				// as in the all-customer update.
				util.clearSSPSettings();
				util.clearSWSSPSettings();
				UEMTrailHandler.disableUemTrail();
				props.setProperty("SHOW_PROHIBITED_SW_MENU", "false");
				try {
					AgentSettingsUtil.addOrUpdateAgentSettings(props);
				} catch (SyMException sye) {
					logger.log(Level.SEVERE,"Error in addOrUpdateAgentPostInstSettings",sye);
				}			
			}else {
				try
				{
					Properties agentProps = AgentSettingsUtil.getAgentSettings(customerId);
					Boolean showConfigMenu = (Boolean) agentProps.get("SHOW_CONFIG_MENU");
					Boolean showPatchMenu  = (Boolean) agentProps.get("SHOW_PATCH_MENU");
					Boolean showInvMenu    = (Boolean) agentProps.get("SHOW_INV_MENU");
					
					props.setProperty("SHOW_PROHIBITED_SW_MENU", "true");
					// SSP menu is hidden for ACP and DCP
					props.setProperty("SHOW_SSP_MENU", "true");		
					if((CustomerInfoUtil.isACPProduct()) || (CustomerInfoUtil.isDCPProduct())){
						props.setProperty("SHOW_SSP_MENU", "false");
					}
					else{
						props.setProperty("SHOW_SSP_MENU", "true");
					}
					// VMP and PMP agents always show the config and patch menus, but not the inventory menu
					String newProductCode = License.getNewLicenseObject().getProductCode();
					if (newProductCode.equals("VMP") || newProductCode.equals("PMP")) {
					  props.setProperty("SHOW_CONFIG_MENU", "true");
					  props.setProperty("SHOW_PATCH_MENU", "true");
					  props.setProperty("SHOW_INV_MENU", "false");
					}
					else {
					  if (showConfigMenu || showPatchMenu || showInvMenu) {
					    props.setProperty("SHOW_CONFIG_MENU", "true");
				          props.setProperty("SHOW_PATCH_MENU", "true");
					      props.setProperty("SHOW_INV_MENU", "true");
					  }
					}
				} catch (SyMException sye) {
					logger.log(Level.SEVERE,"Error in addOrUpdateAgentPostInstSettings",sye);
				}
			}
			// Agents are rebuilt only for the standard, tools add-on and patch editions, whose
			// installer contents depend on the edition. A SyMException here is logged at FINE and
			// the upgrade continues.
			try {
				AgentSettingsUtil.addOrUpdateAgentSettingsForAllCustomers(props);
				if(LicenseProvider.getGeneralLicenseAPI().isStandardEdition() || LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition() ||
						LicenseProvider.getGeneralLicenseAPI().isPatchEdition()){
					mstCreationLogger.log(Level.FINE, " %%%%%%%%%%%% Upgrading License File calling for Regenerate Agents  %%%%%%%%%%%% "); //$NON-NLS-1$
					MSTLogHandler.getInstance().setSource("License File Upgraded");
					new AgentUtil().regenerateAgents(customerId);
				}
			} catch (SyMException sye) {
				logger.log(Level.FINE,"Error in updating Symparams for usertype",sye);
			}
		
			com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("IS_RESTART_TRIGGERED", "false");
			clearHomePageSummaryDisplayOrder(oldProductType, productType);
			String licenseType = dcLicenseHandler.getLicenseType();
			// The comparison matrix is flagged only when the new edition is Professional or
			// Standard and the old license type was "T" or "F".
			boolean isComparisonMatrixShown = (LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getGeneralLicenseAPI().isStandardEdition()) && 
					(oldLicenseType.equalsIgnoreCase("T") || oldLicenseType.equalsIgnoreCase("F"));
			licenseUpgradeDetails.put("isComparisonMatrixShown",isComparisonMatrixShown);
			// The incompatible-DS message is hidden for Enterprise, tools professional, UEM and
			// Security, and for evaluation licenses that are not free. Every other edition shows
			// it.
			if (LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition() || LicenseProvider.getGeneralLicenseAPI().isToolsProfessionalEdition()
					|| LicenseProvider.getGeneralLicenseAPI().isUEMEdition() || LicenseProvider.getGeneralLicenseAPI().isSecurityEdition() 
					|| ((LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && !LicenseProvider.getGeneralLicenseAPI().isFreeLicense()))){
				MessageProvider.getInstance().hideMessage("INCOMPATIBLE_DS_LICENSE");
			}
			else{
				MessageProvider.getInstance().unhideMessage("INCOMPATIBLE_DS_LICENSE");
			}
			if(LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
				MessageProvider.getInstance().unhideMessage("UPGRADE_TO_PATCH_EDITION",null);
			}
			try {
				String usertype = DCLicenseHandler.getInstance().getLicenseUserType();
				com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseusertype", usertype);
			} catch (Exception e) {				
				logger.log(Level.SEVERE,"Error in updating Symparams for usertype",e);
			}
			licenseUpgradeDetails.put("licenseType",licenseType);
			licenseUpgradeDetails.put("productType",productType);
			licenseUpgradeDetails.put("licenseVersion",licenseVersion);
			
			// The license type, product type and version are saved as SyM parameters as well as
			// returned in the map, so later readers of those parameters see the new license.
			com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseType", licenseType);
			com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("productType", productType);
			com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("licenseVersion", licenseVersion);		
			
			licenseUpgradeDetails.put("upgradeStatus",upgradestatus);
			
			SoMHandler.getInstance().hideShowLicenseMessage(false);
			SoMHandler.getInstance().hideShowServerLicenseMessage(false);
			com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstance();
			com.me.devicemanagement.onpremise.server.util.SyMUtil.deleteSyMParameter("DC_LICENSE_FIRST_TIME_SHOWNED");
			// The event remark depends on the old license. If the old type was "F", the remark is
			// a change with the new license name. If the type or product differs, it is a change
			// from old to new, with the two names joined by "@@@". Otherwise it is the plain
			// upgraded remark with no argument. Example: R/Professional to R/Enterprise, not
			// multi-customer, gives the professional text, then "@@@", then the enterprise text.
			String eventRemarks="dc.admin.license.event.upgraded";
			String remarksArg=null;
			boolean isMSP = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP();
			if(oldLicenseType.equalsIgnoreCase("F"))
			{
				eventRemarks="dc.admin.license.event.change";
				remarksArg = I18N.getMsg(getKeyForLicense(licenseType,productType,isMSP),new Object[0]);
			}
			else if(!oldLicenseType.equals(licenseType) || !oldProductType.equals(productType)){
				eventRemarks="dc.admin.license.event.changeto";
				remarksArg =    I18N.getMsg(getKeyForLicense(oldLicenseType,oldProductType,isMSP),new Object[0])+ "@@@" 
								+ I18N.getMsg(getKeyForLicense(licenseType,productType,isMSP),new Object[0]);
			}
			DCEventLogUtil.getInstance().addEvent(121, username, null, eventRemarks, remarksArg, true, null);
			NSUtil.getInstance().licenseModified();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error in license upgrade",e);	
		}
	}

	/**
	 * Deletes every HomePageSummaryDisplayOrder row (the query has no criteria) when either
	 * product type is in the list and the two differ, ignoring case. Example: "Patch" to
	 * "Enterprise" clears the table, and "Enterprise" to "Professional" does not. The list lookup
	 * is case-sensitive, while the inequality test is not.
	 */
	@Override
	protected void clearHomePageSummaryDisplayOrder(String oldProductType, String currentProductType) throws Exception {
		List<String> applicableProductTypes = Arrays.asList(new String[] {"UEM","TOOLSADDON","Tools_Professional","Tools_Standard","Patch"});
		if (  (applicableProductTypes.contains(oldProductType) || applicableProductTypes.contains(currentProductType)) && !oldProductType.equalsIgnoreCase(currentProductType)){
			DeleteQuery query=new DeleteQueryImpl("HomePageSummaryDisplayOrder");
			com.me.devicemanagement.onpremise.server.util.SyMUtil.getPersistence().delete(query);
		}
	}
	
	/**
	 * Saves the current license object so that licenseUpgradeHandling can later build the
	 * old-versus-new LicenseEvent. Migration handling is skipped only when isAMSRenewal is true; a
	 * missing flag counts as false.
	 */
	private void preLicenseUpgradeHandling(Map<String, Object>licenseUpgradeDetails,String licensePath) {
		License.storeOldLicenseObject();
		if(!((boolean)licenseUpgradeDetails.getOrDefault("isAMSRenewal", false))) {
			LicenseMigration.handleMigration(licensePath);	
		}
	}
	/**
	 * Entry point for applying a license. If licensePath is null, the map is returned without any
	 * change. licenseUpgradeStatus records the file-level result. Trial end time, post-install
	 * handling and the password flag run only after a successful install.
	 * postLicenseUpgradeActions, reached through licenseUpgradeHandling, removes the
	 * free_edition_computer_defined parameter that is set here.
	 */
	@Override
	public Map upgrade(Map<String, Object> licenseUpgradeDetails, Long customerID, String username) throws Exception {
		String licensePath = (String) licenseUpgradeDetails.get("licensePath");
		if(licensePath!=null)
		{
			preLicenseUpgradeHandling(licenseUpgradeDetails,licensePath);
			boolean status = this.upgrade(licenseUpgradeDetails,licensePath);
			licenseUpgradeDetails.put("licenseUpgradeStatus", status);
			if(status)
			{
				com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("free_edition_computer_defined", "true");
				UserManagementUtil.checkAndUpdateTrialEndedTime();
				licenseUpgradeHandling(licenseUpgradeDetails,customerID,username);
				if(passChangeReqStsForDefaultAdmin()) {
					licenseUpgradeDetails.put("isPasswordChangeRequired",true);
				}
			}
		}
		return licenseUpgradeDetails;
	}
	
	@Override
	public List getManagedComputerList() throws Exception {
		// Filters DeviceResource on a fixed RESOURCE_TYPE value and comparator, and leaves the
		// lookup to ManagedDeviceHandler.
		Criteria resCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DeviceResource", "RESOURCE_TYPE"), 120, 0);
		return ManagedDeviceHandler.getInstance().getManagedDeviceList(resCriteria);
	}

	/**
	 * Returns true as soon as any row has a shortfall key, and false for a null or empty map. A
	 * null row throws inside the loop and is reported as INTERNAL_SERVER_ERROR.
	 */
	@Override
	public boolean isShortfallPresent(Map<String, Map<String, Object>> countDetailsMap) throws DCAPIException {
		try {
			if (countDetailsMap != null && countDetailsMap.size() > 0) {
				for (String key : countDetailsMap.keySet()) {
					if(countDetailsMap.get(key).containsKey("shortfall")) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LicenseException: Exception in isShortfallPresent" , e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error");
		}
		
	}

	/**
	 * First marks each plain shortfall. Then, when there is a computers or endpoints row next to a
	 * servers row, it checks whether unused server seats can cover the computer shortfall. If they
	 * can, the two rows are merged into one systems or endpoints row and the separate rows are
	 * dropped. Example: computers 100 purchased, 110 managed (shortfall 10); servers 20 purchased,
	 * 5 managed (15 spare). Since 10 ≤ 15, the merged row is managed 115, purchased 120. It has no
	 * shortfall key, and none is needed because a covered shortfall leaves total managed at or
	 * below total purchased.
	 */
	@Override
	public void addShortfallDetails(Map<String, Object> licenseUpgradeDetails) {
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		if(countDetailsMap == null || countDetailsMap.isEmpty()) {
			return;
		}
		addGeneralShortfallDetails(countDetailsMap);
		if((countDetailsMap.containsKey("computers") || countDetailsMap.containsKey("endpoints")) && countDetailsMap.containsKey("servers")) {
			boolean isEndpointServiceEnabled = countDetailsMap.containsKey("endpoints");
			Map<String, Object> computersCountMap = isEndpointServiceEnabled ? countDetailsMap.get("endpoints") : countDetailsMap.get("computers");
			Map<String, Object> serversCountMap = countDetailsMap.get("servers");
			
			boolean isComputerShortfallPresent = computersCountMap.get("shortfall") != null;
			boolean isExtraServersPresent = serversCountMap.get("shortfall") == null;
			// Any limited purchased value is stored as an Integer, which never equals the string,
			// so only a real "Unlimited" entry sets this flag.
			boolean isPurchasedCountUnlimited = computersCountMap.get("purchased").equals("Unlimited") || serversCountMap.get("purchased").equals("Unlimited");
		
			if(!isPurchasedCountUnlimited && isComputerShortfallPresent && isExtraServersPresent) {
				int computerShortfall = (int) computersCountMap.get("shortfall");
				
				int managedServers = (int) serversCountMap.get("managed");
				int purchasedServers = (int) serversCountMap.get("purchased");
				
				if(computerShortfall <= purchasedServers-managedServers) {
					Map<String, Object> systemsCountMap = new HashMap<>(3);
					systemsCountMap.put("managed", managedServers + (int)computersCountMap.get("managed"));
					systemsCountMap.put("purchased", purchasedServers + (int)computersCountMap.get("purchased"));
					
					if(isEndpointServiceEnabled) {
						countDetailsMap.put("endpoints", systemsCountMap);
					} else {
						countDetailsMap.put("systems", systemsCountMap);
					}
					countDetailsMap.remove("servers");
					countDetailsMap.remove("computers");
				}
			}
		}
		
	}


	/**
	 * Lists the add-ons in use that the new license would drop, from core checks and from plugins.
	 * If there is at least one, the upgrade is marked as not done (licenseUpgradeStatus false) and
	 * the list goes under addonDetails. Errors are logged and rethrown unchanged.
	 */
	@Override
	public void addAddOnDowngradeDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws Exception{
		
		try {

			NewLicenseDetails newLicenseDetails = new NewLicenseDetails(newLicenseFileDetails, licenseUpgradeDetails);
			List<Map<String, Object>> addOnDowngradeDetails = getCoreAddOnDowngradeDetails(newLicenseDetails);
			List<Map<String, Object>> moduleAddonDowngradeDetails = LicensePluginsHandler.getInstance().getModuleAddonDowngradeDetails(newLicenseDetails);
			// addAll relies on the core method returning its own ArrayList, which can be extended.
			addOnDowngradeDetails.addAll(moduleAddonDowngradeDetails);
	
			if (addOnDowngradeDetails.size() > 0) {
				licenseUpgradeDetails.put("licenseUpgradeStatus", false);
				licenseUpgradeDetails.put("addonDetails", addOnDowngradeDetails);
			} 
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "addAddOnDowngradeDetails() : Exception while adding the add-Ons downgrade details",exception);
			throw exception;
		}
	}
	
	/**
	 * An add-on counts as in use when its status flag is set or, for the gateway and failover
	 * servers, when one is configured. Each one in use that the new license lacks adds a row
	 * marked not purchased, with a localized name and impact text. A missing flag, such as the
	 * failover flag that OSD products omit, counts as false.
	 */
	private List<Map<String, Object>> getCoreAddOnDowngradeDetails(NewLicenseDetails newLicenseDetails) throws Exception{
		
		try {
			List<Map<String, Object>> coreAddOnDowngradeDetails = new ArrayList<>();
			Map<String, Boolean> coreAddOnDetails = getFeatureAddonsStatus();

			boolean isSgsEnabled = coreAddOnDetails.getOrDefault("isSgsEnabled", false) || SecureGatewayServerUtils.isSecureGatewayServerConfigured();
			boolean isFosEnabled = coreAddOnDetails.getOrDefault("isFosEnabled", false) || FailoverServerUtil.isFosConfigured();
			boolean isMultiLangPackEnabled = coreAddOnDetails.getOrDefault("isMultiLangEnabled", false);
			
			if(isSgsEnabled && !newLicenseDetails.isSgsAvail()) {
				coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.admin.fwServer.title"), false, I18N.getMsg("dc.license.sgs_downgrade_impact")));
			}
			if(isFosEnabled && !newLicenseDetails.isFosAvail()) {
				coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.admin.fos.failover_server"), false, I18N.getMsg("dc.license.fos_downgrade_impact")));
			}
			if(isMultiLangPackEnabled && !newLicenseDetails.isMultiLangPackAvail()) {
				coreAddOnDowngradeDetails.add(getCoreAddOnDowngradeInfo(I18N.getMsg("dc.license.multi_lang_downgrade_name"), false, I18N.getMsg("dc.license.multi_lang_downgrade_impact")));
			}
			return coreAddOnDowngradeDetails;
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "getCoreAddOnDowngradeDetails() : Exception while finding the add-Ons downgrade details",exception);
			throw exception;
		}
	}
	
	/**
	 * Builds one downgrade row with the fixed keys type, purchased and impact, which the response
	 * reads.
	 */
	private Map<String, Object> getCoreAddOnDowngradeInfo(String addOnType, boolean addOnStatus, String addOnImpact){
		
		Map<String,Object> coreAddOnInfo = new HashMap<String,Object>();

		coreAddOnInfo.put("type", addOnType);
		coreAddOnInfo.put("purchased", addOnStatus);
		coreAddOnInfo.put("impact", addOnImpact);
		
		return coreAddOnInfo;
	}
	
	/**
	 * For each row with a limited purchased count, adds shortfall as managed minus purchased when
	 * managed is larger. Example: purchased 50, managed 62 gives a shortfall of 12. Rows with no
	 * purchased key are skipped, and a shortfall already present is never removed.
	 */
	@Override
	public void addGeneralShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {
		for (String key : countDetailsMap.keySet()) {
			Map<String, Object> countMap = countDetailsMap.get(key);
			if (countMap.containsKey("purchased") && !countMap.get("purchased").equals("Unlimited")) {
				int purchased = (int) countMap.get("purchased");
				int managed = (int) countMap.get("managed");
				if (purchased < managed) {
					countMap.put("shortfall", managed - purchased);
				}
			}
		}
	}

	/**
	 * Copies each row from every plugin into countDetailsMap. If two sources share a key, the one
	 * copied last wins. A null map means nothing is merged.
	 */
	@Override
	public void addModuleSpecificShortfallDetails(Map<String, Map<String, Object>> countDetailsMap, Map<String, Object> productDiffMap) {
		if(countDetailsMap != null) {
			List<Map<String,Map<String,Object>>> extraDetailsList = LicensePluginsHandler.getInstance().getAllShortfallDetails(productDiffMap);
			for(Map<String,Map<String,Object>> extraDetail: extraDetailsList) {
				Set<String> keys = extraDetail.keySet();
				for(String key: keys) {
					countDetailsMap.put(key, extraDetail.get(key));
				}
			}
		}
		
	}

	/**
	 * Gives each row a type equal to its key, then replaces countDetailsMap with a countDetails
	 * list. The list follows HashMap iteration order, so row order is not fixed. countDetailsMap
	 * must already be present.
	 */
	@Override
	public void generateCountsResponse(Map<String, Object> licenseUpgradeDetails) {
		
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		List<Map<String, Object>> countDetails = new ArrayList<>();
		for (String key : countDetailsMap.keySet()) {
			Map<String, Object> countMap = countDetailsMap.get(key);
			countMap.put("type", key);
			countDetails.add(countMap);
		}
		licenseUpgradeDetails.remove("countDetailsMap");
		licenseUpgradeDetails.put("countDetails", countDetails);
	}

	/**
	 * Adds the users row from the same Technicians count as getPurchasedUsers, with -1 shown as
	 * "Unlimited". countDetailsMap must already be present in the map.
	 */
	@Override
	public void addUsersCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		Hashtable licenseUsersProps = newLicenseFileDetails.getComponentProperties("Technicians");
		int purchasedUsers = parseCountToInt((String)licenseUsersProps.get("NumberOfTechnicians"));
		int managedUsers = DCUserHandler.getUsersCountWithLogin();
		
		Map<String, Object> usersCountMap = new HashMap<>();
		usersCountMap.put("managed", managedUsers);
		usersCountMap.put("purchased", purchasedUsers == -1 ? "Unlimited" : purchasedUsers);
		
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		countDetailsMap.put("users", usersCountMap);
		logger.log(Level.INFO, "Managed Users count :{0} Purchased Users count :{1}", new Object[]{managedUsers, purchasedUsers});
	}

	/**
	 * Picks the count rows from the license layout. With a server count, it adds endpoints or
	 * computers plus servers, then lets handleOnlyServersCase fold a servers-only license into one
	 * row. Without a server count, it adds either endpoints or the combined computer-and-mobile
	 * total.
	 */
	@Override
	public void addMachinesCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		if(isServerPropertyPresent(newLicenseFileDetails)) {
			
			if(isEndpointServiceEnabled(newLicenseFileDetails)) {
				addEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
				addServersCount(newLicenseFileDetails, licenseUpgradeDetails);
			} else {
				addNonUEMEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
				addServersCount(newLicenseFileDetails, licenseUpgradeDetails);
			}
			handleOnlyServersCase(newLicenseFileDetails, licenseUpgradeDetails);
			
		} else {
			if(isEndpointServiceEnabled(newLicenseFileDetails)) {
				addEndpointsCount(newLicenseFileDetails, licenseUpgradeDetails);
			} else {
				addTotalEndpointCount(newLicenseFileDetails, licenseUpgradeDetails);
			}
		}
		
	}
	/**
	 * Runs after each successful install. It syncs the multi-language flag into
	 * AgentCommonSettings and then regenerates the agent settings XML for all customers. When the
	 * language pack is off, every user profile is reset to the default locale and each user's
	 * cached locale is replaced. Any failure is logged and ends the remaining steps of this method
	 * only.
	 */
	@SuppressWarnings("rawtypes")
	protected static void postLicenseUpgradeActions() {
	    try {
	    	DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
	    	com.me.devicemanagement.onpremise.server.util.SyMUtil.deleteSyMParameter("free_edition_computer_defined");
	      UpdateQuery updateQuery = new UpdateQueryImpl("AgentCommonSettings");
	      updateQuery.setUpdateColumn("IS_MULTI_LANG_ENABLED", Boolean.valueOf(dcLicenseHandler.isLanguagePackEnabled()));
	      com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
	      if (!LicenseProvider.getInstance().isLanguagePackEnabled()) {
	        updateQuery = new UpdateQueryImpl("AaaUserProfile");
	        String defaultLocale = RMMFwUtil.getDefaultLocale();
	        // The default locale must contain "_": "en_US" gives language "en" and country "US". A
	        // value without it throws on the second index and falls into the catch, skipping the
	        // rest of this method.
	        String[] langCountry = defaultLocale.split("_");
	        String languageCode = langCountry[0];
	        String countryCode = langCountry[1];
	        updateQuery.setUpdateColumn("COUNTRY_CODE", countryCode);
	        updateQuery.setUpdateColumn("LANGUAGE_CODE", languageCode);
	        com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateQuery);
	        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUserProfile"));
	        selectQuery.addSelectColumn(Column.getColumn("AaaUserProfile", "USER_ID"));
	        DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
	        if ((dataObject != null) && (!dataObject.isEmpty())) {
	          Iterator userIdItr = dataObject.getRows("AaaUserProfile");
	          while (userIdItr.hasNext()) {
	            Row userIdRow = (Row)userIdItr.next();
	            Long userId = (Long)userIdRow.get("USER_ID");
	            Locale locale = new Locale(languageCode, countryCode);
	            // The cache key is the user id followed by "_USERLOCALE", so sessions pick up the
	            // reset locale without reading the table again.
	            DMUserHandler.updateUserDataInCache(new StringBuilder().append(userId).append("_").append("USERLOCALE").toString(), locale);
	          }
	        }
	      }
	      CustomerInfoUtil.getInstance().getCustomerId();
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

	  /**
	   * Maps a license type and product type to the message key used in event remarks. "T" gives
	   * the trial key, or a generic trial key for multi-customer setups. "F" gives the free key.
	   * "R" is split by product: Standard (case-sensitive), TOOLSADDON, Patch, and otherwise
	   * professional, overridden by Enterprise, UEM or Security. Example: ("R", "uem", false)
	   * gives the UEM key. A null or unknown input returns an empty string and is logged at FINE.
	   */
	  protected static String getKeyForLicense(String licenseType, String productType, boolean isMSP) {
	    String result = "";
	    if (licenseType != null) {

	      if (licenseType.equals("T")) {
	        result = "dc.license.enterprise_trial_version";
	        if (isMSP) {
	          result = "dc.license.trial_version";
	        }
	      }
	      else if (licenseType.equals("F")) {
	        result = "dc.license.edtion.free_edition";
	      }
	      else if (licenseType.equals("R")) {

	        if (productType != null) {

	          if (productType.equals("Standard")) {
	            result = "dc.license.standard_registered_version";
	          }
	          else
	            if(productType.equalsIgnoreCase("TOOLSADDON")) {
	            result = "dc.license.tools_registered_version";
	          }
	          else if(productType.equalsIgnoreCase("Patch")) {
  				result = "dc.license.patch_registered_version";
  			  }
	          else {
	            result = "dc.license.professional_registered_version";
	            if (productType.equalsIgnoreCase("Enterprise")) {
	              result = "dc.license.enterprise_registered_version";
	              if (isMSP) {
	                result = "dc.license.registered_version";
	              }
	            }
	            if (productType.equalsIgnoreCase("UEM")) {
	              result = "dc.license.uem_registered_version";
	            }
	            else if (productType.equalsIgnoreCase("Security")) {
	              result = "dc.license.security_registered_version";
	            }
	          }
	        }
	        else {
	          logger.log(Level.FINE, "productType is null while getting key for license");
	        }
	      }
	      else {
	        logger.log(Level.FINE, "unknown license type {0}", new Object[] {licenseType});
	      }
	    } else {
	      logger.log(Level.FINE, "licenseType is null while getting key for license");
	    }
	    return result;
	  }
	  

	/**
	 * Handles a license that sells servers but zero computers or endpoints. The computer and
	 * server rows are replaced by one row whose purchased count is the server count and whose
	 * managed count is the computer or endpoint count, plus integration computers unless they are
	 * excluded. Example: servers 25 purchased, computers 0 purchased, 18 managed, 2 integration
	 * computers gives managed 20, purchased 25. Nothing changes when the server count is unlimited
	 * or missing, or when the computer count is unlimited or greater than zero.
	 */
	private void handleOnlyServersCase(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) {
		
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		Map<String, Object> computerDetails = countDetailsMap.get("computers");
		Map<String, Object> endpointDetails = countDetailsMap.get("endpoints");
		Map<String, Object> serverDetails = countDetailsMap.get("servers");
		// purchased servers
		Object purchasedServersObj = serverDetails.get("purchased");
		boolean isEndpointServiceEnabled = isEndpointServiceEnabled(newLicenseFileDetails);
		
		if(serverDetails == null || purchasedServersObj == null || purchasedServersObj.equals("Unlimited")) {
			return;
		}
		
		boolean isHandlingRequired = false;
		Object purchasedComputersObj = isEndpointServiceEnabled ? endpointDetails.get("purchased") : computerDetails.get("purchased");
		
		if(purchasedComputersObj.equals("Unlimited")) { //unlimited computers
			isHandlingRequired = false;
		} else if((int)purchasedComputersObj == 0) { // zero computer
			isHandlingRequired = true;
		} else {
			isHandlingRequired = false;
		}
		
		if(isHandlingRequired) {
			
			serverDetails.put("managed", LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false));
			
			countDetailsMap.remove("computers");
			countDetailsMap.remove("endpoints");
			
			Map<String, Object> endpointDetailsMap = new HashMap<>(3);
			int managedComputers = isEndpointServiceEnabled ? getManagedEndpoints(false) : LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false);
			boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
			int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);
			if(!excludeSDPcomputers && sdpComputersCount>0){
				managedComputers += sdpComputersCount;
			}
			
			
			endpointDetailsMap.put("managed", managedComputers);
			endpointDetailsMap.put("purchased", serverDetails.get("purchased"));
			
			// The merged row is keyed endpoints for this product family and systems otherwise,
			// matching the keys used by addTotalEndpointCount.
			if(CustomerInfoUtil.isDC()) {
				countDetailsMap.put("endpoints", endpointDetailsMap);
			} else {
				countDetailsMap.put("systems", endpointDetailsMap);
			}
			countDetailsMap.remove("servers");
		}
		
	}

	/**
	 * Returns true only when none of the seven product or edition checks matches.
	 */
	@Override
	public boolean doesProductSupportOSD() {
		CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
		return (!customerInfoUtil.isToolsAddon()) && (!CustomerInfoUtil.isPMPOrPatchEdition()) && (!customerInfoUtil.isRAP()) && (!CustomerInfoUtil.isVMPProduct()) && (!CustomerInfoUtil.isACPProduct()) && (!CustomerInfoUtil.isDCPProduct()) && (!CustomerInfoUtil.isDLPProduct());
	}
	
	/**
	 * Reads the target product from product.to. It returns true only when productName equals one
	 * fixed product code and the edition is not TOOLSADDON. If anything fails, such as a missing
	 * product map, it returns true, so the mobile row is still added.
	 */
	private boolean doesProductSupportMDM(Map<String, Object> licenseUpgradeDetails) {
		try {
			Map<String, Object> productDetails = (Map<String,Object>) licenseUpgradeDetails.get("product");
			Map<String,String> newProductDetails = (Map<String,String>) productDetails.get("to");
			
			boolean isDC = newProductDetails.get("productName").equals(new String("DCEE"));
			boolean isToolsAddon = newProductDetails.get("edition").equals(new String("TOOLSADDON"));
			
			logger.log(Level.FINE, "doesProductSupportMDM: Product is {0}, Edition is {1}; supports MDM = {2}", new Object[]{newProductDetails.get("productName"), newProductDetails.get("edition"), isDC && !isToolsAddon});
			if(isDC && !isToolsAddon) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking if new product supports MDM ", e);
			
			return true;
		}
	}

	/**
	 * The -1 sentinel for an unlimited count, the same value parseCountToInt returns for
	 * "unlimited".
	 */
	private final int unlimitedCode = -1;
	
	@Override
	public int getMDMManagedCount() {
		return LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
	}
	
	/**
	 * Adds the mdmDevices row when the target product supports mobile management, with -1 shown as
	 * "Unlimited". Any failure becomes INTERNAL_SERVER_ERROR.
	 */
	private void addMDMCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		try {
			if (!doesProductSupportMDM(licenseUpgradeDetails)) {
				return;
			}

			int managedDevices = getMDMManagedCount();
			int purchasedDevices = getMDMPurchasedCount(newLicenseFileDetails);
			
			Map<String, Object> mdmDevicesCountMap = new HashMap<>();
			mdmDevicesCountMap.put("managed", managedDevices);
			mdmDevicesCountMap.put("purchased", purchasedDevices == unlimitedCode ? "Unlimited" : purchasedDevices);
			
			HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
			countDetailsMap.put("mdmDevices", mdmDevicesCountMap);
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
		}
	}

	/**
	 * Returns 0 when the license has no MobileDevices component and -1 for "unlimited". A count
	 * equal to the free-edition allowance also returns 0, so only devices bought beyond the free
	 * allowance are counted. Example: with a free allowance of 25, a license of 25 gives 0 and one
	 * of 100 gives 100. If parsing fails, the exception is swallowed and the free-edition count is
	 * returned.
	 */
	@Override
	public int getMDMPurchasedCount(Details newLicenseFileDetails) {
		int mdmDevicesFreeEdnCount = FreeEditionHandler.getInstance().getFreeEditionMobileDevices();
		int mdmDevicesCount = mdmDevicesFreeEdnCount;
		try{
			String propertyKey = "NumberOfMobileDevices";
			
			
			Properties mdmDevicesProps = newLicenseFileDetails.getComponentProperties("MobileDevices");
			if (mdmDevicesProps == null) {
				return 0;
			}
			
			String mdmDevicesCountStr = mdmDevicesProps.getProperty(propertyKey);

			if(mdmDevicesCountStr.equalsIgnoreCase("unlimited")) {
				return -1;
			}
			
			mdmDevicesCount = parseCountToInt(mdmDevicesCountStr);
			if(mdmDevicesCount != mdmDevicesFreeEdnCount) {
				return mdmDevicesCount;
			} else {
				return 0;
			}
		}catch(DCAPIException e)
		{
		}
		return mdmDevicesCount;
	}
	
	/**
	 * License version "11" keeps servers in SOM, falling back to EndpointManagement; other
	 * versions use Computers, falling back to Endpoint. NumberOfServerMachines takes precedence
	 * over NumberOfServers.
	 */
	private int getPurchasedServers(Details newLicenseFileDetails) throws DCAPIException {
		String propertyKey = "NumberOfServers";
		
		Properties newServersProps;
		if (!((newLicenseFileDetails.getProductVersion()).equals("11"))){
			newServersProps = newLicenseFileDetails.getComponentProperties("Computers");
			if (newServersProps == null) {
				newServersProps = newLicenseFileDetails.getComponentProperties("Endpoint");
			}
		} else {
			newServersProps = newLicenseFileDetails.getComponentProperties("SOM");
			if (newServersProps == null) {
				newServersProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");
			}
		}

		int purchasedServers = ((newServersProps.getProperty("NumberOfServerMachines")) == null) ? parseCountToInt(newServersProps.getProperty(propertyKey))
				: parseCountToInt(newServersProps.getProperty("NumberOfServerMachines"));
		return purchasedServers;
	}

	/**
	 * Managed servers start from the license API. With the endpoint service on, they gain deployed
	 * server images minus the count shared with managed computers, and a -1 deployment count is
	 * read as 0. Integration servers are added in inventory integration mode unless the customer
	 * is multi-customer or integration computers are excluded. Example: 10 managed, 4 deployed, 1
	 * shared gives 13, and 2 integration servers make 15. Any failure becomes
	 * INTERNAL_SERVER_ERROR.
	 */
	private void addServersCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		try {
			
			int purchasedServers = getPurchasedServers(newLicenseFileDetails);
			int managedServers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedServersCount(null);
			
			if(isEndpointServiceEnabled(newLicenseFileDetails)) {
				int deployedServerMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(1);
				deployedServerMachinesCount = (deployedServerMachinesCount == -1) ? 0 : deployedServerMachinesCount;
				int osdCommonCount = LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, true);
				managedServers += deployedServerMachinesCount - osdCommonCount;
			}
			
			Map<String, Object> serversCountMap = new HashMap<>();
			boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
			if(!excludeSDPcomputers && (SolutionUtil.getInstance().isInvIntegrationMode() && !CustomerInfoUtil.getInstance().isMSP())) {  // not handled for MSP
				int sdpServersCount = SoMUtil.getInstance().getSDPServersCount();
				if(sdpServersCount > 0) {
					managedServers += sdpServersCount;
				}
			}
			serversCountMap.put("managed", managedServers);
			serversCountMap.put("purchased", purchasedServers == -1 ? "Unlimited" : purchasedServers);
			
			HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
			countDetailsMap.put("servers", serversCountMap);
			
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error");
		}
	}
	

	/**
	 * For licenses with a server count but no endpoint service. Managed is computers (counted with
	 * servers separate) plus integration computers plus managed mobiles. Purchased is computers
	 * plus mobiles. Example: 100 computers and 50 mobiles purchased gives 150. An unlimited
	 * computer count makes the row "Unlimited".
	 */
	private void addNonUEMEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		int managedComputers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(true);
		int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
		int purchasedMobiles = getMDMPurchasedCount(newLicenseFileDetails);
		
		Map<String, Object> endpointDetailsMap = new HashMap<>();
		
		boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
		if(!excludeSDPcomputers && (SolutionUtil.getInstance().isInvIntegrationMode() && !CustomerInfoUtil.getInstance().isMSP())) {
			int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(true);
			if(sdpComputersCount > 0) {
				managedComputers += sdpComputersCount;
			}
		}
		
		endpointDetailsMap.put("managed", managedComputers + getMDMManagedCount());
		endpointDetailsMap.put("purchased", purchasedComputers == -1 ? "Unlimited" : purchasedComputers + purchasedMobiles);
		
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		if(CustomerInfoUtil.isDC()) {
			countDetailsMap.put("endpoints", endpointDetailsMap);
		} else {
			countDetailsMap.put("computers", endpointDetailsMap);
		}
	}

	/**
	 * For licenses with no server count and no endpoint service. OSD products get no row.
	 * Integration computers are added whenever there are any and they are not excluded, without
	 * the integration-mode check used in addNonUEMEndpointsCount.
	 */
	private void addTotalEndpointCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		if (CustomerInfoUtil.isOSDProduct()) {
			return;
		}
		int purchasedSystems = getPurchasedComputers(newLicenseFileDetails);
		int purchasedMobiles = getMDMPurchasedCount(newLicenseFileDetails);
		
		Map<String, Object> endpointDetailsMap = new HashMap<>();
		
		int managedComputers = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(false);
		
		boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
		int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(false);
		if(!excludeSDPcomputers && (sdpComputersCount > 0)) {
			managedComputers += sdpComputersCount;
		}
		
		endpointDetailsMap.put("managed", managedComputers + getMDMManagedCount());
		endpointDetailsMap.put("purchased", purchasedSystems == -1 ? "Unlimited" : purchasedSystems + purchasedMobiles);
		
		HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
		if(CustomerInfoUtil.isDC()) {
			countDetailsMap.put("endpoints", endpointDetailsMap);
		} else {
			countDetailsMap.put("systems", endpointDetailsMap);
		}
	}
	
	/**
	 * OSD products always report 0. Version "11" reads SOM, and other versions read Computers. A
	 * missing component or NumberOfComputers key is BAD_REQUEST INVALID_LICENSE, even when
	 * NumberOfWorkstationMachines is present and takes precedence for the value.
	 */
	private int getPurchasedComputers(Details newLicenseFileDetails) throws DCAPIException {
		if(CustomerInfoUtil.isOSDProduct()) {
			return 0;
		}
		String propertyKey = "NumberOfComputers";
		
		Properties purchasedSystemsProps;
		if (!(newLicenseFileDetails.getProductVersion()).equals("11")) {
			purchasedSystemsProps = newLicenseFileDetails.getComponentProperties("Computers");
		} else {
			purchasedSystemsProps = newLicenseFileDetails.getComponentProperties("SOM");
		}
		if (purchasedSystemsProps == null) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Computers props is null");
		}
		if (purchasedSystemsProps.getProperty(propertyKey) == null) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Computers count is null");
		}
		//purchased machines count
		int purchasedSystems = (purchasedSystemsProps.getProperty("NumberOfWorkstationMachines")) == null ? parseCountToInt(purchasedSystemsProps.getProperty(propertyKey))
				: parseCountToInt(purchasedSystemsProps.getProperty("NumberOfWorkstationMachines"));
		
		return purchasedSystems;
	}
	
	/**
	 * Adds up the purchased managed-machine seats for the license layout: endpoints or computers,
	 * plus servers when the license has a server count. Example: 200 endpoints and 20 servers give
	 * 220.
	 */
	@Override
	public int getNumberOfSomDevices(Details newLicenseFileDetails) throws DCAPIException {
		int totalNoOfEndpoints = 0;
		if(isServerPropertyPresent(newLicenseFileDetails)) {
			
			if(isEndpointServiceEnabled(newLicenseFileDetails)) {
				//purchased machines count
				int purchasedNoOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);
				int purchasedServers = getPurchasedServers(newLicenseFileDetails);
				totalNoOfEndpoints += (purchasedNoOfEndpoints + purchasedServers);
			}else {
				int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
				int purchasedServers = getPurchasedServers(newLicenseFileDetails);
				totalNoOfEndpoints += (purchasedComputers + purchasedServers);
			}
		}else {
			if(isEndpointServiceEnabled(newLicenseFileDetails)) {
				//purchased machines count
				int purchasedNoOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);
				totalNoOfEndpoints += (purchasedNoOfEndpoints);
			}else {
				int purchasedComputers = getPurchasedComputers(newLicenseFileDetails);
				totalNoOfEndpoints += (purchasedComputers);
			}
		}
		
		return totalNoOfEndpoints;
	}
	
	/**
	 * "unlimited" in any case returns -1, and any other text goes through Integer.valueOf. A null
	 * or non-numeric value is reported as BAD_REQUEST INVALID_LICENSE, with the bad text in the
	 * message.
	 */
	private int parseCountToInt(String countStr) throws DCAPIException {
		try {
			if(countStr.equalsIgnoreCase("unlimited")) {
				return -1;
			}
			return Integer.valueOf( countStr );
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Count (" + countStr +") not valid");
		}
	}
	
	/**
	 * Version "11" reads EndpointManagement, and other versions read Endpoint. The
	 * NumberOfEndpoint key must exist, but NumberOfEndpointMachines takes precedence when present.
	 */
	private int getPurchasedNumberOfEndpoints(Details newLicenseFileDetails) throws DCAPIException {
		String propertyKey = "NumberOfEndpoint";
		
		Properties endPointManagementProps;
		if (!((newLicenseFileDetails.getProductVersion()).equals("11"))){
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
		int numberOfEndpoints = (endPointManagementProps.getProperty("NumberOfEndpointMachines")) == null ? parseCountToInt(endPointManagementProps.getProperty(propertyKey))
				: parseCountToInt(endPointManagementProps.getProperty("NumberOfEndpointMachines"));
		return numberOfEndpoints;
	}
	/**
	 * Adds the endpoints row. Purchased comes from the endpoint component. Managed comes from
	 * getManagedEndpoints with the license's server flag, so servers are counted separately only
	 * when the license prices them. Integration computers are added unless they are excluded.
	 */
	private void addEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		
			int numberOfEndpoints = getPurchasedNumberOfEndpoints(newLicenseFileDetails);	//purchased machines count
			
			boolean isServerPropertyPresent = isServerPropertyPresent(newLicenseFileDetails);
			
			int managedComputers = getManagedEndpoints(isServerPropertyPresent);
			
			Map<String, Object> endpointsCountMap = new HashMap<>();
			
			int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(isServerPropertyPresent);
			
			boolean excludeSDPcomputers = (boolean) licenseUpgradeDetails.getOrDefault("excludeSDPComputers", false);
			if(!excludeSDPcomputers && (sdpComputersCount > 0)) {
				managedComputers += sdpComputersCount;
			}
			
			endpointsCountMap.put("managed", managedComputers);
			endpointsCountMap.put("purchased", numberOfEndpoints == -1 ? "Unlimited" : numberOfEndpoints);
			
			HashMap<String, Map<String, Object>> countDetailsMap = (HashMap<String, Map<String, Object>>) licenseUpgradeDetails.get("countDetailsMap");
			countDetailsMap.put("endpoints", endpointsCountMap);
			
	}
	
	/**
	 * Version "11" treats the service as enabled whenever the EndpointManagement component exists.
	 * Other versions read EndpointEnabled from the service component, trying the alternate
	 * component name when the first is missing or lacks the key. Boolean.valueOf yields true only
	 * for "true" in any case.
	 */
	private boolean isEndpointServiceEnabled(Details newLicenseFileDetails) {

		Boolean isEndpointEnabled = false;
		if (!((newLicenseFileDetails.getProductVersion()).equals("11"))) {
			Properties endpointProp = newLicenseFileDetails.getComponentProperties("EndpointService");
			if(endpointProp == null || endpointProp.getProperty("EndpointEnabled") == null) {
				endpointProp = newLicenseFileDetails.getComponentProperties("EnpointService"); // fallback to the misspelled component name
			}
			if(endpointProp == null || endpointProp.getProperty("EndpointEnabled") == null) {
				return false;
			}
			isEndpointEnabled = Boolean.valueOf(endpointProp.getProperty("EndpointEnabled"));
		} else {
			Properties endpointProp = newLicenseFileDetails.getComponentProperties("EndpointManagement");
			if(endpointProp != null) {
				isEndpointEnabled = true;
			}
		}
		
		
		return isEndpointEnabled;
	}
	
	/**
	 * Uses the same component lookup as getPurchasedServers. It returns true only when the server
	 * count parses as an int. A count of "unlimited" fails to parse, is logged, and gives false,
	 * just as a missing count does.
	 */
	private boolean isServerPropertyPresent(Details newLicenseFileDetails) {

		boolean isServerPropertyPresent = false;
		Hashtable computersProps = null;

		if (!((newLicenseFileDetails.getProductVersion()).equals("11"))) {
			computersProps = newLicenseFileDetails.getComponentProperties("Computers");
			if(computersProps == null) { 
				computersProps = newLicenseFileDetails.getComponentProperties("Endpoint"); 
			}
		} else {
			computersProps = newLicenseFileDetails.getComponentProperties("SOM");
			if(computersProps == null) {
				computersProps = newLicenseFileDetails.getComponentProperties("EndpointManagement");	
			}
		}

		if(computersProps != null ) {
			String serversCountStr = (String) (computersProps.get("NumberOfServerMachines") == null ? (String) computersProps.get("NumberOfServers")
					: (String) computersProps.get("NumberOfServerMachines") );
			if(serversCountStr != null && !serversCountStr.isEmpty()) {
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
	 * Counts managed endpoints across agents, mobiles and deployed images, with a -1 deployment
	 * count read as 0. With a server count in the license, deployed servers are left out and a
	 * separate shared count is subtracted. Otherwise both deployment types are added and the
	 * unified shared count is subtracted, so machines counted twice appear only once. Example: 100
	 * computers, 20 mobiles, 5 server and 10 workstation deployments, 3 shared gives 132.
	 */
	@Override
	public int getManagedEndpoints(boolean isServerPropertyPresent) {
			LicenseProvider licenseProvider = LicenseProvider.getInstance();
			
			int deployedServerMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(1);
			int deployedWorkStationMachinesCount = licenseProvider.getOSDLicenseAPI().getDeployedMachinesCount(2);
			
			deployedServerMachinesCount = (deployedServerMachinesCount == -1) ? 0 : deployedServerMachinesCount;
			deployedWorkStationMachinesCount = (deployedWorkStationMachinesCount == -1) ? 0 : deployedWorkStationMachinesCount;
			
			int mdmEndpointsManaged = getMDMManagedCount();
			//common in servermachines & workstation both (user partition). Need to subract from the sum as workstation count is added again
			int osdCommonCount = licenseProvider.getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();
			int computersManaged = licenseProvider.getDCLicenseAPI().getManagedComputersCount(isServerPropertyPresent);
			logger.log(Level.INFO, "Managed computers: {0}, mdm endpoints: {1}, deployedServerMachinesCount: {2}, deployedWorkStationMachinesCount: {3}, osdCommonCount: {4}", 
									new Object[]{computersManaged, mdmEndpointsManaged, deployedServerMachinesCount, deployedWorkStationMachinesCount, osdCommonCount});
			if(isServerPropertyPresent) {
				//osdCommonCount is excluded so that it is not added again.
				return computersManaged + mdmEndpointsManaged + deployedWorkStationMachinesCount -  (licenseProvider.getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null,false));
			} else {
				logger.log(Level.INFO, "computersManaged: {0} , mdmEndpointsManaged: {1} ,deployedServerMachinesCount: {2} , deployedWorkStationMachinesCount: {3} , osdCommonCount: {4}", 
										new Object[]{computersManaged, mdmEndpointsManaged, deployedServerMachinesCount, deployedWorkStationMachinesCount, osdCommonCount});
				return computersManaged + mdmEndpointsManaged + deployedServerMachinesCount + deployedWorkStationMachinesCount - osdCommonCount;
			}
	}
	@Override
	public String getInstallationDate() {
		try {
			// The stored value is parsed as a long and formatted by Utils.getDate. A missing or
			// empty value, or any failure, returns "--".
			String installationDate=com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstallationProperty("it");
			if(installationDate==null||installationDate.equals("")){
				return "--";
			}else{
				return Utils.getDate(Long.parseLong(installationDate));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while processing installation date",e);
			return "--";
		}

	}
	/**
	 * Moves the server to the free edition. Other users are deleted except the caller, unless
	 * their accounts come from an integration. For a single-customer server, users are kept only
	 * when inventory integration is on along with integration or AE integration mode. For a
	 * multi-customer server, they are kept only under bundled integration. Listeners receive an
	 * event with no license data. Any failure becomes INTERNAL_SERVER_ERROR.
	 */
	@Override
	public void convertToFreeEdition(long loginId) throws DCAPIException {
		LicenseEvent licenseEvent=new LicenseEvent();
		try {
			boolean bSDPInvEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
			boolean isMSP = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP();
			// users coming from an integrated or bundled setup are kept
			if((isMSP || !bSDPInvEnabled || (!SolutionUtil.getInstance().isIntegrationMode() && !SolutionUtil.getInstance().isAEIntegrationMode()))
					&& (!isMSP || !SolutionUtil.getInstance().isBundledIntegration()))
			{
				DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(loginId);
			}
			Boolean hasDS=new BranchOfficeConf().isManagedRomoteOffices();
			if(hasDS){
				MessageProvider.getInstance().unhideMessage("INCOMPATIBLE_DS_LICENSE");
			}
			LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);//invoking the listeners
			com.me.devicemanagement.onpremise.server.util.SyMUtil.updateSyMParameter("free_edition_computer_defined", "true");
			LicenseProvider.getInstance().setFreeEditionConfiguredStatus();
			String eventRemarks="dc.admin.license.event.change";
			String remarksArg = I18N.getMsg("dc.license.edtion.free_edition",new Object[0]);
			DCEventLogUtil.getInstance().addEvent(121, DCCoreUserHandler.getUserName(loginId), null, eventRemarks, remarksArg, true, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LicenseException: Exception in convertToFreeEdition " , e);	
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error");
		}
		
	}
	
		
	/**
	 * Collects the add-on flags read by getCoreAddOnDowngradeDetails. The failover flag is left
	 * out for OSD products, and plugins add their own keys to the same map.
	 */
	@Override
	public Map<String, Boolean> getFeatureAddonsStatus() {
		LicenseProvider licenseProvider = new LicenseProvider();
		Map<String, Boolean> addonStatusMap = new HashMap<>();
		addonStatusMap.put("isMultiLangEnabled", licenseProvider.isLanguagePackEnabled());
		
		if(!CustomerInfoUtil.isOSDProduct()) {
			addonStatusMap.put("isFosEnabled", licenseProvider.isFosEnabled());
		}
		addonStatusMap.put("isSgsEnabled", licenseProvider.isFwsEnabled());
		//other plugin addons
		LicensePluginsHandler.getInstance().getFeatureAddonsStatus(addonStatusMap);

		return addonStatusMap;
	}
	
	/**
	 * Splits date on any of the characters in token. Only exactly three tokens are read, as year,
	 * month and day, and the result is returned as "MMM dd, yyyy" in the default locale. The month
	 * is reduced by one because Calendar months start at zero, and lenient Calendar rolls an
	 * out-of-range day into the next month. A non-numeric token throws out of this method, and any
	 * other token count returns the input unchanged.
	 */
	@Override
	public String formatDate(String date, String token){
		Calendar cal = Calendar.getInstance();
		StringTokenizer stt = new StringTokenizer(date,token);
		if(stt.countTokens() == 3){
			int yyyy = Integer.parseInt(stt.nextToken());
			int mm = Integer.parseInt(stt.nextToken());
			int dd = Integer.parseInt(stt.nextToken());
			try{
				cal.set(yyyy,mm-1,dd);
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
				date = sdf.format(cal.getTime());
			}catch(Exception ex){
				logger.log(Level.SEVERE, "Exception while changing the product expiry date to simple date format; input was "+date ,ex);
			}
		}
		return date;
	}
	
	@Override
	public boolean isProductChanged(String oldProductName, String newProductName) {
		if(oldProductName.equals(newProductName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Version "11" licenses use their category as the product name. Otherwise one product name is
	 * reported as its vulnerability variant when the vulnerability component has VULN_ENABLED set
	 * to true. getOldProductName applies the same mapping to the installed product, so the two
	 * names can be compared.
	 */
	@Override
	public String getNewProductName(Details newLicenseFileDetails) {
		String newProductName = newLicenseFileDetails.getProductName();
		String newProductVersion = newLicenseFileDetails.getProductVersion();
		if(newProductVersion.equals("11")) {
			newProductName = newLicenseFileDetails.getProductCategory();
			return newProductName;
		}
		Properties props = newLicenseFileDetails.getComponentProperties("vulnerability");
		if (newProductName.equals("ManageEngine Patch Manager Plus")
				&& props != null
				&& Boolean.valueOf(props.getProperty("VULN_ENABLED",
						"false"))) {
			newProductName = "ManageEngine Vulnerability Manager Plus";
		}
		return newProductName;
	}
	
	/**
	 * Applies the same renaming to the installed product when the vulnerability service is
	 * enabled, so old and new names are compared in the same form.
	 */
	@Override
	public String getOldProductName() {
		String oldProductName = LicenseProvider.getInstance().getProductName();
		 if(oldProductName.equals("ManageEngine Patch Manager Plus") && EMSServiceUtil.isVulnerabilityEnabled()){
  			oldProductName = "ManageEngine Vulnerability Manager Plus";
  		}
		 return oldProductName;
	}
	
	/**
	 * Sorts the new license into confirmed downgrade, product change, edition downgrade or plain
	 * upgrade. A confirmed downgrade only sets excludeSDPComputers and returns, so no other check
	 * runs. A product change must pass validateProductChangeCompatibility, which can throw
	 * CONFLICT, and is then marked as a downgrade. An edition downgrade always sets the type on
	 * the shared product map, but isDowngrade is set only for the listed product families. Other
	 * errors become BAD_REQUEST.
	 */
	@Override
	public void checkForEditionOrProductChange(Details newLicenseFileDetails, Map<String, Object>licenseUpgradeDetails) throws DCAPIException {
		
		try {
			Boolean isDowngradeConfirmed = (Boolean) licenseUpgradeDetails.get("isDowngradeConfirmed");
			if(isDowngradeConfirmed != null && isDowngradeConfirmed.booleanValue() == true) {
				licenseUpgradeDetails.put("excludeSDPComputers", true);
				return;
			}
			Map<String, Object> productMap = (Map<String, Object>) licenseUpgradeDetails.get("product");
			
			String newProductName = getNewProductName(newLicenseFileDetails);
			String oldProductName = getOldProductName();
			String newLicenseType = newLicenseFileDetails.getProductLicenseType();
			String newLicenseCategory = getLicenseCategory(newLicenseFileDetails);
			if(isProductChanged(oldProductName, newProductName)) {
				validateProductChangeCompatibility(oldProductName, newProductName);
				productMap.put("type", "productMigration");
				licenseUpgradeDetails.put("product", productMap);
				licenseUpgradeDetails.put("isDowngrade", Boolean.TRUE);
				licenseUpgradeDetails.put("excludeSDPComputers", true);
				return;
			}
			
			if(!isLicenseEditionDowngrade(newLicenseType, newLicenseCategory)) {
				return;
			}
			productMap.put("type", "editionDowngrade");
			
			if(CustomerInfoUtil.isDC() || CustomerInfoUtil.isPMPOrPatchEdition() 
					|| CustomerInfoUtil.isVMPProduct() || CustomerInfoUtil.isOSDProduct()) {
				licenseUpgradeDetails.put("product", productMap);
				licenseUpgradeDetails.put("isDowngrade", Boolean.TRUE);
			}
		} catch (DCAPIException dce) {
			throw dce;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LicenseException: Error while checking for downgrade" , e);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure");
		}
		
	}
	
	/**
	 * Version "11" uses the license type as the category. For other versions, an Enterprise
	 * category is replaced by the license type unless the type is "Vulnerability". Example:
	 * Enterprise with type "UEM" gives "UEM".
	 */
	@Override
	public String getLicenseCategory(Details newLicenseFileDetails) {
		String category = newLicenseFileDetails.getProductCategory();
		if (!(newLicenseFileDetails.getProductVersion()).equals("11")) {
			if(category.equalsIgnoreCase("Enterprise")) {
				String type = newLicenseFileDetails.getProductLicenseType();
				category = type.equals("Vulnerability") ? category : type;
			}
		} else {
			category = newLicenseFileDetails.getProductLicenseType();
		}
		return category;
	}
	
	/**
	 * For a free migration, builds a from/to pair with the same product code: from holds the
	 * current edition and to holds none. In every other case it returns the caller's existing
	 * product map itself, so changes to the result also change licenseUpgradeDetails.
	 */
	@Override
	public Map<String, Object> getProductAndEditionDiffs(Map<String, Object> licenseUpgradeDetails) {
		Map<String, Object> prodDiffMap = new HashMap<>();
		String type = (String) licenseUpgradeDetails.get("type");
		
		if(type != null && type.equals("freeMigration")) {
			String productName = getOldProductName();
			
			prodDiffMap.put("type", "freeMigration");
			Map<String, String> fromMap = new HashMap<>();
			fromMap.put("product", ProductCodeMapping.getSingleProductCode(productName));
			fromMap.put("edition", LicenseProvider.getInstance().getProductCategoryString());
			
			Map<String, String> toMap = new HashMap<>();
			toMap.put("product", ProductCodeMapping.getSingleProductCode(productName));
			
			prodDiffMap.put("from", fromMap);
			prodDiffMap.put("to", toMap);
		} else {
			prodDiffMap = (Map<String, Object>) licenseUpgradeDetails.get("product");
		}
		return prodDiffMap;
	}

	/**
	 * Both product codes must be in the EMS flow list. Beyond that, the change must be one of: the
	 * same code, one of two fixed source-to-target pairs, or an old code in the allowed list with
	 * a new code that is also allowed or contains one fixed code. Otherwise CONFLICT is thrown. A
	 * change away from the main product code also needs the isDowngrade SyM parameter set to
	 * "true"; this also applies when the codes are equal, and a missing parameter counts as false.
	 */
	@Override
	public void validateProductChangeCompatibility(String oldProductName, String newProductName) throws DCAPIException {
		
		String oldProductCode = ProductCodeMapping.getSingleProductCode(oldProductName);
		String newProductCode = ProductCodeMapping.getSingleProductCode(newProductName);
		List<String> seamlessProductCodes = new ArrayList<>(EMSProductUtil.getProductsInEMSFlow());
	    boolean isProductCodeValid = seamlessProductCodes.contains(newProductCode) && seamlessProductCodes.contains(oldProductCode);
	    logger.log(Level.INFO, "Old Product code {0}. New Product code {1}. isProductCodeValid : {2}", new Object[]{oldProductCode, newProductCode, isProductCodeValid});
	    
	    // The allowed list is a comma-separated SyM parameter. Entries are not trimmed, so a space
	    // after a comma becomes part of the next code.
	    List<String> seamlessMigrationAllowedProducts = Arrays.asList(com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("SeamlessMigrationAllowedProducts").split(","));
	    boolean isSameProductMigration = oldProductCode.equals(newProductCode);
	    boolean isPMPtoDC = oldProductCode.equals("PMP") && newProductCode.equals("DCEE");
	    boolean isRAPtoDC = oldProductCode.equals("RAP") && newProductCode.equals("DCEE");
	    // VMP licenses are accepted from any allowed product
		boolean isSeamlessApplicable = isSameProductMigration ||
											isPMPtoDC ||
											isRAPtoDC ||((newProductCode.contains("VMP") || seamlessMigrationAllowedProducts.contains(newProductCode)) &&
											seamlessMigrationAllowedProducts.contains(oldProductCode));
	    logger.log(Level.INFO, "Seamless applicable products {0} isSeamlessApplicable : {1}", new Object[]{seamlessMigrationAllowedProducts, isSeamlessApplicable});
	    if(!(isProductCodeValid && isSeamlessApplicable)) {
	    	logger.log(Level.SEVERE, "License upgrade failure - Applied {0} license is not compatible with the {1} server", new Object[] { newProductName, oldProductName });
	    	throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INCOMPATIBLE_PRODUCT_LICENSE, "dc.rest.api_incompatible_product_license", new String[] {newProductName, oldProductName});
	    } else {
	    	boolean isDowngradeFromDC = oldProductCode.equals("DCEE") && seamlessProductCodes.contains(newProductCode);
			if(isDowngradeFromDC) {
				boolean allowDowngrade = Boolean.valueOf(com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("isDowngrade"));
				if(!allowDowngrade) {
					logger.log(Level.SEVERE, "License upgrade failure - Attempted downgrade to {0} license from the {1} server and downgrade is not confirmed.", new Object[] {newProductName, oldProductName});
					throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INCOMPATIBLE_PRODUCT_LICENSE, "dc.rest.api_incompatible_product_license", new String[] {newProductName, oldProductName});
				}
	    	}
	    }
	}
	private void executeLicenseListenersAsynchronously(LicenseEvent licEvent) {
	    HashMap<String,Object> taskInfoMap = new HashMap<String,Object>();
	    taskInfoMap.put("taskName", "LicenseUpgrade");
	    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
	    Properties taskProps = new Properties();
	    taskProps.put("taskName", "LicenseUpgrade");
	    taskProps.put("licenseEvent", licEvent);
	    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.ems.onpremise.uac.core.UMAsyncTaskHandler", taskInfoMap, taskProps, "adminPool");
	}
	
	// Whether the enabled default admin still uses the default password
	public static boolean passChangeReqStsForDefaultAdmin() {
		// Returns true only when the default admin account is enabled and still uses the default
		// password. Any exception is logged and returns false, so the caller just leaves
		// isPasswordChangeRequired unset.
		try {
			UserManagementUtil userManagementUtil = new UserManagementUtil();
			Long defaultAdminLoginID = (Long) DBUtil.getUVHValue("AaaLogin:login_id:0");
			if(!DMOnPremiseUserUtil.isDefaultAdminDisabled(defaultAdminLoginID) &&
			(userManagementUtil.isDefaultPasswordUsed(defaultAdminLoginID))) {
				return true;
			}
			return false;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Unable to set Password Change Required status for Def admin after applying Password - {0}", e.getLocalizedMessage());
			return false;
		}
	}
}
