/*
 * Maps patch metadata keys to a relative folder and a file name, then registers them per customer
 * with DCMetaDataUtil. Both addOrUpdateCustomerMeta overloads build a customer-to-folder map from
 * getCustomerMetaDataFilePathForKey and pass it on with the name from getMetaDataFileNameForKey.
 * The all-managed-customers wrapper feeds the array overload. Both lookup methods are chains of
 * string tests on the key, so the order of the branches decides which rule wins.
 */
package com.me.uems.patch_mgmt.common.util;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PatchMetaUtil {

	private static final Logger logger = Logger.getLogger("PatchPPMHandler");

	/**
	 * addOrUpdateCustomerMeta for patch module based on location
	 * @param metaDataKey
	 * @throws SyMException
	 */
	public void addOrUpdateCustomerMetaDataForAllMangedCustomers(String metaDataKey) throws SyMException {
		// Every managed customer ID returned here is registered under the same key in one
		// DCMetaDataUtil call.
		Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
		addOrUpdateCustomerMeta(metaDataKey, customerIds);
	}

	/**
	 * addOrUpdateCustomerMeta for patch module based on location
	 * @param metaDataKey
	 * @param customerIds
	 * @throws SyMException
	 */
	public void addOrUpdateCustomerMeta(String metaDataKey,Long[] customerIds) throws SyMException {
		Map<Long,String> customerIdWithMetaFolderPath = new HashMap<Long, String>();
		// A null array throws NullPointerException, an empty one passes an empty map on, and
		// duplicate IDs collapse into one map entry.
		for(Long customerId : customerIds) {
			customerIdWithMetaFolderPath.put(customerId, getCustomerMetaDataFilePathForKey(metaDataKey,customerId));
		}
		DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta(metaDataKey,getMetaDataFileNameForKey(metaDataKey),customerIdWithMetaFolderPath);
	}

	/**
	 * addOrUpdateCustomerMeta for patch module based on location
	 * @param metaDataKey
	 * @param customerId
	 * @throws SyMException
	 */
	public void addOrUpdateCustomerMeta(String metaDataKey,Long customerId) throws SyMException {
		Map<Long,String> customerIdWithMetaFolderPath = new HashMap<Long, String>();
		customerIdWithMetaFolderPath.put(customerId, getCustomerMetaDataFilePathForKey(metaDataKey,customerId));
		DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta(metaDataKey,getMetaDataFileNameForKey(metaDataKey),customerIdWithMetaFolderPath);
	}

	/**
	 * Get MetaData File Path for a particular Key
	 * @param metaDataKey
	 * @param customerID
	 * @return
	 */
	public  String getCustomerMetaDataFilePathForKey(String metaDataKey,Long customerID)
	{
		String metaDataFilePath = null;
		// Tests run from top to bottom, and contains tests also match keys with extra text. For
		// example, 42-uploaded-patches-zip maps to the shared patch-resources folder. Branches
		// that call getClientDataDirRelative() without the customer ID give every customer the
		// same folder. A null key throws NullPointerException.
		if(metaDataKey.contains("-uploaded-patches-zip")) {
			metaDataFilePath= DCMetaDataUtil.getInstance().getClientDataDirRelative()+File.separator + "patch-resources";
		}
		else if(metaDataKey.equalsIgnoreCase("deployment-policies")) {
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID)+File.separator+"deployment-policies";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-patches")||metaDataKey.equalsIgnoreCase("declined-applications")
				||metaDataKey.equalsIgnoreCase("customer-declined-patches")||metaDataKey.equalsIgnoreCase("declined-family")) {
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID)+File.separator+"patch"+File.separator+"declined-patches";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-vulnerabilities")||metaDataKey.equalsIgnoreCase("declined-hardening")
				||metaDataKey.equalsIgnoreCase("declined-risk-sw")||metaDataKey.equalsIgnoreCase("declined-misconfiguration"))
		{
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID)+File.separator+"patch"+File.separator+"declined-threats";
		}
		else if(metaDataKey.equalsIgnoreCase("office-ctr-settings")||metaDataKey.contains("OS-Detection")||metaDataKey.contains("upload-patches")) {
			// Unlike the other branches, this folder path ends with a separator.
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative()+File.separator;
		}
		else if(metaDataKey.contains("SuseTokenCheck")||metaDataKey.contains("RHYumCacheDetails")) {
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID)+File.separator+"patch";
		}
		else if(metaDataKey.contains("agent-dependencies")){
			metaDataFilePath = DCMetaDataUtil.getInstance().getClientDataDirRelative()+File.separator+"agent-resources";
		}
		else{			
			// An unmatched key, such as patchdbsettings or approved-patches, falls back to the
			// customer's own client data folder with no subfolder.
			metaDataFilePath=DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID);
		}
		return metaDataFilePath;
	}

	/**
	 * Get MetaData File Name for a particular Key
	 * @param metaDataKey
	 * @return
	 */
	public  String getMetaDataFileNameForKey( String metaDataKey)
	{
		// A key without a rule keeps the key itself as its file name.
		String fileName=metaDataKey;
		if(metaDataKey.equalsIgnoreCase("deployment-policies")) {
			fileName ="deployment-policies.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-family")) {
			fileName ="declined-family.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-applications")) {
			fileName ="declined-applications.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-patches")) {
			fileName ="declined-patches.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-vulnerabilities")) {
			fileName ="declined-vulnerabilities.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-misconfiguration")) {
			fileName ="declined-misconfiguration.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-hardening")) {
			fileName ="declined-hardening.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("declined-risk-sw")) {
			// This file name does not follow the key: declined-risk-sw is stored as
			// declined-vm-applications.xml.
			fileName ="declined-vm-applications.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("approved-patches")) {
			fileName = "approved-patches.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("OS-Detection")) {
			fileName = "OSDetection.json.gz";
		} 
		else if(metaDataKey.equalsIgnoreCase("upload-patches")) {
			fileName = "upload-patches.json";
		}
		else if(metaDataKey.equalsIgnoreCase("patchdbsettings")) {
			fileName = "patch-database-settings.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("office-ctr-settings")) {
			fileName = "office-ctr-settings.xml";
		}
		else if(metaDataKey.equalsIgnoreCase("patch-diff-scan-settings")){
			fileName = "patch-diff-scan-settings.xml";
		}
		else if(metaDataKey.contains("-uploaded-patches-zip")) {
			fileName = "uploaded-patches.zip";
		}
		else if(metaDataKey.equals("RHYumCacheDetails")){
			fileName = "rh-yum-cache-details.xml";
		}
		else if(metaDataKey.equals("SuseTokenCheck")){
			fileName = "suse-token-check.xml";
		}
		return fileName;
	}

}
