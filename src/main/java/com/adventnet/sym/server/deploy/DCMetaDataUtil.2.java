package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps client meta data keys to their directories under client-data and records them in
 * ClientMetaData, along with the per-domain master repository entries.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

	private static final Logger METADATA_LOGGER = Logger.getLogger("MetaDataLogger");

	/**
	 * Adds or updates the client meta data entry of the given key for one domain, and the domain's master repository entry.
	 * 
	 * NOTE: Please use addOrUpdateMetaData(final String metaDataKey, final long customerID, final Set<String> domainNetBIOSNameSet) to update for multiple domain at once rather than for all one by one
	 * 
	 */
	@Override
	@Deprecated
	public void addOrUpdateMetaData(final String metaDataKey, final long customerID, final String domainNetBIOSName) throws SyMException {
		// Any failure inside the locked block, including a null metaDataKey or domain name, is
		// caught below and only logged, so callers never receive an exception from this body.
		METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: STARTED UPDATING META DATA", new Object[] {domainNetBIOSName, customerID, metaDataKey});
		try{
			// The whole lookup, write and master repository refresh runs as one unit handed to
			// FairLockInvocationHandler.execute on this instance.
			FairLockImpAPI fairLockImpAPI = object -> {
				String metaDataFilePath = "";

				// Paths are relative and built with File.separator; with customerID 5 on a '/'
				// system this becomes "client-data/5/inventory/prohibited-sw".
				String prohibitedSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw";
				String uninstallSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "uninstall-sw";
				String uninstallSWNotifyPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
				String swMeteringPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "swmetering";
				String usbReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String usbAlertReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String patchPath="client-data" + File.separator + customerID + File.separator + "patch";
				String approvedPatchPath="client-data" + File.separator + customerID;
				String agentComSettingsPath="client-data" + File.separator + customerID + File.separator + "agent";
				String fileScanRulesPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "fileScanRules";
				// These paths carry no customer ID and end in a separator, so every customer's row
				// for these keys points at the same top-level client-data directory.
				String OSVersionXmlPath = "client-data" + File.separator;
				String antiVirusListJSONPath = "client-data" + File.separator;
				String OSDetectionJsonPath = "client-data" + File.separator;
				String uploadPatchesJsonPath = "client-data" + File.separator;
				String invScanSetting = "client-data" + File.separator + customerID + File.separator + DCMetaDataConstants.INV_WMI_CLASSES_PATH;
				String RDSConnectDataPath = "client-data" + File.separator + customerID + File.separator + "tools";
				String agentProductModulePath="client-data" + File.separator + customerID + File.separator + "agent";
				String deletedCGXMLPath = "client-data" + File.separator + customerID;
				String bitlockerPolicyMetaPath = "client-data" + File.separator + customerID + File.separator + "bitlocker-policy";
				String bitlockerChangeRecoveryKeyPath = "client-data" + File.separator + customerID;
				String acpGlobalSettingsPath = "client-data" + File.separator + customerID + File.separator + "acp-settings";
				String agentDependenciesPath = "client-data" + File.separator + "agent-resources";
				String directivePath= "";
				// Keys match case-insensitively and the first match wins; several keys share one
				// directory, such as both notification keys using uninstallSWNotifyPath.
				if(metaDataKey.equalsIgnoreCase("AutoUninstallSWData")){
					metaDataFilePath=prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")){
					metaDataFilePath = prohibitedSWPath;
				}else if(metaDataKey.equalsIgnoreCase("ProhibitedSWData")){
					metaDataFilePath=prohibitedSWPath + File.separator + "psw-resources" ;
				}
				else if(metaDataKey.equalsIgnoreCase("InvScanData")){
					metaDataFilePath = invScanSetting;
				}else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
					metaDataFilePath = swMeteringPath;
				} else if(metaDataKey.equalsIgnoreCase("SilentUninstallSWData")){
					metaDataFilePath=uninstallSWPath;
				}
				else if(metaDataKey.equalsIgnoreCase("SoftwareNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				}
				else if(metaDataKey.equalsIgnoreCase("usb-settings")){
					metaDataFilePath=usbReportPath;
				}
				else if(metaDataKey.equalsIgnoreCase("usb-alert-settings")){
					metaDataFilePath=usbAlertReportPath;
				}
				else if(metaDataKey.equalsIgnoreCase("DiffNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				}
				else if(metaDataKey.equalsIgnoreCase("AgentComponentSettings")){
					metaDataFilePath=agentComSettingsPath;
				}
				else if(metaDataKey.equalsIgnoreCase("InvFileScanRules")){
					metaDataFilePath=fileScanRulesPath;
				}
				else if(metaDataKey.equalsIgnoreCase("OS-Version")){
					metaDataFilePath=OSVersionXmlPath;
				}else if(metaDataKey.equalsIgnoreCase("InvAntivirusList")){
					metaDataFilePath=antiVirusListJSONPath;
				} else if(metaDataKey.equalsIgnoreCase("agent-product-modules")){
					metaDataFilePath=agentProductModulePath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Detection")){
					metaDataFilePath=OSDetectionJsonPath;
				} else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
					metaDataFilePath = deletedCGXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
					metaDataFilePath = bitlockerPolicyMetaPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
				 	metaDataFilePath = bitlockerChangeRecoveryKeyPath;
				} else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
					directivePath=File.separator+"device-whitelists";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
					directivePath = File.separator+"devicecontrol-policy";
					metaDataFilePath= getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-audit-settings") ||
						metaDataKey.equalsIgnoreCase("file-audit-settings") ||
						metaDataKey.equalsIgnoreCase("fileshadow-audit-settings"))  {
					directivePath=File.separator+"dcm-settings";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("acp-global-settings")) {
					metaDataFilePath = acpGlobalSettingsPath;
				} else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
					metaDataFilePath = "client-data";
				} else if (metaDataKey.equalsIgnoreCase("edr-policy")) {
					metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "edr";
				} else if(metaDataKey.equalsIgnoreCase("RDSConnectData")){
					metaDataFilePath = RDSConnectDataPath;
				} else {
					metaDataFilePath = getDomainsPath(customerID, domainNetBIOSName);
				}

				DataObject resultDO = getMetaData(metaDataKey, domainNetBIOSName, customerID);
				String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);

				logger.log(Level.INFO, "Final MetaData File Name : {0}", new Object[]{metaDataFileName});
				// At most one row is expected per key, domain and customer: a new row is added
				// when none exists, otherwise the first matching row is overwritten in place.
				if (resultDO.isEmpty()) {
					Row metaDataRow = new Row("ClientMetaData");
					metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
					metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName); //NO I18N
					metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
					metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
					// Stored in whole seconds, so 123456789 ms becomes 123456.
					metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
					resultDO.addRow(metaDataRow);
					SyMUtil.getPersistence().add(resultDO);
				} else {
					Row metaDataRow = resultDO.getRow("ClientMetaData"); //NO I18N
					metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
					metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
					metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName); //NO I18N
					metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
					metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
					metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
					resultDO.updateRow(metaDataRow);
					SyMUtil.getPersistence().update(resultDO);
				}
				// To insert/update the domain's master repository record.
				String domainsDir = "domains" + File.separator + domainNetBIOSName.toLowerCase(Locale.ROOT);
				// The ClientMetaData row is already persisted before this call, so a failure here
				// is logged after that write.
				addOrUpdateMasterRepository(domainNetBIOSName, domainsDir, getMetaDataFileNameForKey("metaData"), new Integer(300), customerID);
				METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: META DATA UPDATED SUCCESSFULLY", new Object[] {domainNetBIOSName, customerID, metaDataKey});
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		}
		catch(Exception ex) {
			METADATA_LOGGER.log(Level.SEVERE, "Caught exception while add/updating meta data for given Domain NetBIOS Name: {0} customerID: {1} | exception: {2}", new Object[] {domainNetBIOSName, customerID, ex});
		}
	}

	/**
	 * Batch form of the single-domain overload: one fetch, one persistence update and one master
	 * repository call for all domains in the set. An empty set performs no row changes and passes
	 * an empty list to the master repository.
	 */
	public void addOrUpdateMetaData(final String metaDataKey, final long customerID, final Set<String> domainNetBIOSNameSet) throws SyMException {
		METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: STARTED UPDATING META DATA", new Object[] {domainNetBIOSNameSet, customerID, metaDataKey});
		// Copying the set into a list fixes one iteration order, which both loops and the failure
		// log below share.
		List<String> domainNetBIOSNameList = new ArrayList<String>(domainNetBIOSNameSet);
		try{
			FairLockImpAPI fairLockImpAPI = obj -> {
				// Stays null when the key maps to one shared directory; it is filled only for keys
				// that need a path per domain.
				Map<String, String> metaDataFilePathMap = null;
				String metaDataFilePath = "";

				String prohibitedSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw";
				String uninstallSWPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "uninstall-sw";
				String uninstallSWNotifyPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
				String swMeteringPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "swmetering";
				String usbReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String usbAlertReportPath="client-data" + File.separator + customerID + File.separator + "report-settings";
				String agentComSettingsPath="client-data" + File.separator + customerID + File.separator + "agent";
				String fileScanRulesPath="client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "fileScanRules";
				String osVersionXMLPath = "client-data" + File.separator;
				String antiVirusListJSONPath = "client-data" + File.separator;
				String osDetectionJSONPath = "client-data" + File.separator;
				String invScanSetting = "client-data" + File.separator + customerID + File.separator + DCMetaDataConstants.INV_WMI_CLASSES_PATH;
				String agentProductModulePath="client-data" + File.separator + customerID + File.separator + "agent";
				String deletedCGXMLPath = "client-data" + File.separator + customerID;
				String bitlockerPolicyMetaPath = "client-data" + File.separator + customerID + File.separator + "bitlocker-policy";
				String bitlockerChangeRecoveryKeyPath = "client-data" + File.separator + customerID;
				String acpGlobalSettingsPath = "client-data" + File.separator + customerID + File.separator + "acp-settings";
				String directivePath= "";
				if(metaDataKey.equalsIgnoreCase("AutoUninstallSWData")){
					metaDataFilePath=prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")){
					metaDataFilePath = prohibitedSWPath;
				} else if(metaDataKey.equalsIgnoreCase("ProhibitedSWData")){
					metaDataFilePath=prohibitedSWPath + File.separator + "psw-resources" ;
				} else if(metaDataKey.equalsIgnoreCase("InvScanData")){
					metaDataFilePath = invScanSetting;
				}else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
					metaDataFilePath = swMeteringPath;
				} else if(metaDataKey.equalsIgnoreCase("SilentUninstallSWData")){
					metaDataFilePath=uninstallSWPath;
				} else if(metaDataKey.equalsIgnoreCase("SoftwareNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				} else if(metaDataKey.equalsIgnoreCase("DiffNotificationData")){
					metaDataFilePath=uninstallSWNotifyPath;
				} else if(metaDataKey.equalsIgnoreCase("usb-settings")){
					metaDataFilePath=usbReportPath;
				} else if(metaDataKey.equalsIgnoreCase("usb-alert-settings")){
					metaDataFilePath=usbAlertReportPath;
				} else if(metaDataKey.equalsIgnoreCase("InvFileScanRules")){
					metaDataFilePath=fileScanRulesPath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Version")){
					metaDataFilePath=osVersionXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("InvAntivirusList")){
					metaDataFilePath=antiVirusListJSONPath;
				} else if(metaDataKey.equalsIgnoreCase("agent-product-modules")){
					metaDataFilePath=agentProductModulePath;
				} else if(metaDataKey.equalsIgnoreCase("OS-Detection")){
					metaDataFilePath=osDetectionJSONPath;
				} else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
					metaDataFilePath = deletedCGXMLPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
					metaDataFilePath = bitlockerPolicyMetaPath;
				} else if(metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
					metaDataFilePath = bitlockerChangeRecoveryKeyPath;
				} else if(metaDataKey.equalsIgnoreCase("whitelist-details")) {
					directivePath=File.separator+"device-whitelists";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
					directivePath = File.separator+"devicecontrol-policy";
					metaDataFilePath= getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("device-audit-settings") ||
						metaDataKey.equalsIgnoreCase("file-audit-settings") ||
						metaDataKey.equalsIgnoreCase("fileshadow-audit-settings"))  {
					directivePath=File.separator+"dcm-settings";
					metaDataFilePath=getClientDataDirRelative(customerID) + directivePath;
				} else if(metaDataKey.equalsIgnoreCase("acp-global-settings")) {
					metaDataFilePath = acpGlobalSettingsPath;
				} else {
					metaDataFilePathMap = getDomainsPath(customerID, domainNetBIOSNameList);
				}


				// Existing rows for all domains come back in one DataObject and are filtered per
				// domain in memory below, not queried one at a time.
				DataObject resultDO = getMetaData(metaDataKey, domainNetBIOSNameList, customerID);
				String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
				logger.log(Level.INFO, "Final MetaData File Name : {0}", new Object[]{metaDataFileName});
				for (String domainNBName : domainNetBIOSNameList) {
					// Key, domain and customer together pick out this domain's row from the
					// combined result.
					Criteria crit = new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, 0, false);
					Criteria criteria = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), metaDataKey, 0, false);
					Criteria custCri = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID, 0, false);
					criteria = criteria.and(crit).and(custCri);
					DataObject tempDo = resultDO.getDataObject("ClientMetaData", criteria);
					if (tempDo.isEmpty()) {
						Row metaDataRow = new Row("ClientMetaData");
						metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
						metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
						metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNBName); //NO I18N
						metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
						// A domain missing from the map gets a null path, since Map.get returns
						// null for an absent key.
						if(metaDataFilePathMap != null){
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePathMap.get(domainNBName)); //NO I18N
						}else{
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
						}
						metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
						// Rows are only staged here; nothing is written until the single update
						// after the loop.
						resultDO.addRow(metaDataRow);
					} else {
						Row metaDataRow = tempDo.getRow("ClientMetaData", criteria); //NO I18N
						metaDataRow.set("META_DATA_KEY", metaDataKey); //NO I18N
						metaDataRow.set("CUSTOMER_ID", customerID); //NO I18N
						metaDataRow.set("DOMAIN_NETBIOS_NAME", domainNBName); //NO I18N
						metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName); //NO I18N
						if(metaDataFilePathMap != null){
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePathMap.get(domainNBName)); //NO I18N
						}else{
							metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath); //NO I18N
						}
						metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000); //NO I18N
						resultDO.updateRow(metaDataRow);
					}
				}
				// New and changed rows for every domain are written in this one call, so a failure
				// here leaves none of this batch's staged changes written.
				SyMUtil.getPersistenceLite().update(resultDO);

				// To insert/update the domains' master repository records.
				List<List<Object>> domainsDetailsList = new ArrayList<List<Object>>();
				for (String domainNetBIOSName : domainNetBIOSNameList) {
					// Entries are positional: domain name, domain directory, meta data file name,
					// then 300, matching the arguments of the single-domain
					// addOrUpdateMasterRepository call.
					List<Object> list = new ArrayList<Object>();
					list.add(domainNetBIOSName);
					// With a '/' separator, a domain named "CORP" gives "domains/corp".
					list.add("domains" + File.separator + domainNetBIOSName.toLowerCase(Locale.ROOT));
					list.add(getMetaDataFileNameForKey("metaData"));
					list.add(new Integer(300));
					domainsDetailsList.add(list);
				}
				addOrUpdateMasterRepository(domainsDetailsList, customerID);
				METADATA_LOGGER.log(Level.INFO, "DOMAIN: {0} | CUSTOMER_ID: {1} | METADATA_KEY: {2} | MESSAGE: META DATA UPDATED SUCCESSFULLY", new Object[] {domainNetBIOSNameSet, customerID, metaDataKey});
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		}
		catch(Exception ex) {
			METADATA_LOGGER.log(Level.SEVERE, "Caught exception while add/updating meta data for given Domain NetBIOS Name: {0} customerID: {1} | exception: {2}", new Object[] {domainNetBIOSNameList, customerID, ex});
		}
	}

	private void updateMetaDataParams(String paramName, String paramValue, boolean managedDomainsOnly) throws SyMException {
		updateMetaDataParams(paramName, paramValue, null, managedDomainsOnly);
	}
	
}
