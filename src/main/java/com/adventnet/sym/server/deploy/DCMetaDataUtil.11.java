package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MeAgentServerConstants;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.addons.AddOnConstants;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.File;
import java.util.List;
import java.util.logging.Level;

/**
 * Adds to the core metadata handling: customer-scoped deletes and lookups, per-customer metadata
 * JSON generation, server build version caching, and the mapping from metadata keys to agent-side
 * file names.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi
{
    /**
     * Deletes the MasterMetaDataParams rows with this parameter name, restricted to the given
     * customers. Failures are logged and not rethrown, so callers cannot tell a failed delete from
     * a successful one.
     */
    public void deleteMasterMetaDataParam(String paramName, List<Long> customerIds) {
        try {
            Column pnCol = Column.getColumn("MasterMetaDataParams", "MMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, 0, false);
            // The customer filter is what limits the delete. An empty list skips the delete rather
            // than matching the parameter name for every customer.
            if (customerIds.size() > 0) {
                final Criteria customerCrit = new Criteria(Column.getColumn("MasterMetaDataParams", "CUSTOMER_ID"), customerIds.toArray(), 8);
                criteria = criteria.and(customerCrit);
                SyMUtil.getPersistence().delete(criteria);
            }
            else {
                DCMetaDataUtil.logger.log(Level.SEVERE, "Skipping deleting Master Meta data with paramName:{0} , since customer list is empty:: {1}", new Object[] { paramName, customerIds });
            }
        }
        catch (final Exception ex) {
            // A null customer list also ends up here, through the size() call, and is only logged.
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while deleting master meta data params with paramName: " + paramName + "\t customerIds: " + customerIds, ex);
        }
    }
    
    /**
     * Same rule as the params delete, applied to MasterRepository by REPOSITORY_NAME. Although
     * SyMException is declared, every exception is caught and logged here, so none propagates to
     * the caller.
     */
    public void deleteMasterRepositoryData(String paramName, List<Long> customerIds) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, 0, false);
            if (customerIds.size() > 0) {
                final Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerIds.toArray(), 8);
                criteria = criteria.and(customerCrit);
                SyMUtil.getPersistence().delete(criteria);
            }
            else {
                DCMetaDataUtil.logger.log(Level.SEVERE, "Skipping deleting Master Repository data with paramName:{0} , since customer list is empty:: {1}", new Object[] { paramName, customerIds });
            }
        }
        catch (final Exception ex) {
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerIds: " + customerIds, ex);
        }
    }
    
    /**
     * Returns the CustomerMetaData rows for one key across the given customers.
     */
    public DataObject getCustomerMetaData(final String metaDataKey, List<Long> customerIds) {
        // This empty object is what is returned if the query fails, so an error looks the same as
        // "no rows".
        DataObject CustomerMetaDataDO = new WritableDataObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, 0, false);
            // Unlike the delete methods, there is no guard for an empty customer list here.
            final Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerIds.toArray(), 8);        
            criteria = criteria.and(custCri);
                        
            CustomerMetaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", criteria);
        }
        catch (final Exception ex) {
            DCMetaDataUtil.logger.log(Level.SEVERE, "Caught exception while retrieving Customer meta data for given metaDataKey: " + metaDataKey, ex);
        }
        return CustomerMetaDataDO;
    }
        
    /**
     * Defaults to also regenerating the master metadata for each customer.
     */
    public void generateCustomerMetaData(List<Long> customerIdList) throws SyMException{
        generateCustomerMetaData(customerIdList, true);
    }

    /**
     * Writes customer-meta-data.json into each customer's client data directory and, when
     * genMasterMD is set, refreshes that customer's master repository entry and master metadata.
     */
    public void generateCustomerMetaData(List<Long> customerIdList, boolean genMasterMD) throws SyMException {
        try {
			// Customers are handled in batches of 50, with two queries per batch. For 120
			// customers the batches are [0,50), [50,100) and [100,120).
			int count = 50;
			for (int i = 0; i < customerIdList.size(); i += count) {
				int end = Math.min(i + count, customerIdList.size());
				// subList is a view over customerIdList, so the caller's list must not be
				// structurally changed while this loop runs.
				List<Long> currentCustomerList = customerIdList.subList(i, end);

				Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), currentCustomerList.toArray(), 8);
				DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);

				custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), currentCustomerList.toArray(), 8);
				DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);

				// Both tables for the batch are combined into one object, so the per-customer
				// slices below are filtered in memory instead of queried one customer at a time.
				metaDataDO.merge(metaDataParamsDO);

				for (Long customerId : currentCustomerList) {
					// Generate CustomerMetaDataJSON for each CustomerId
					Criteria custMetaCriteria = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, 0);
					// A customer with no rows yields an empty slice. That slice is still written
					// out as a JSON file.
					DataObject metaDO = metaDataDO.getDataObject("CustomerMetaData", custMetaCriteria);

					custMetaCriteria = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerId, 0);
					DataObject metaParamDO = metaDataDO.getDataObject("CustomerMetaDataParams", custMetaCriteria);

					// Recombines this customer's metadata and params so a single JSON file holds
					// both tables.
					metaDO.merge(metaParamDO);

					String metaDataJsonFile = getClientDataDir(customerId) + File.separator + "customer-meta-data.json";
					generateJSONFromDataObject(metaDO, metaDataJsonFile);
					/*
					 * regenerate MasterMetaData
					 * Based on the above json file and the parsed data
					 */
					if (genMasterMD) {
						// The repository entry and master metadata are built from the JSON just
						// written. If the file is missing, both steps are skipped for this
						// customer and only logged.
						if (ApiFactory.getFileAccessAPI().isFileExists(metaDataJsonFile)) {
							// The repository entry is registered before the master metadata is
							// regenerated for the same customer.
							addOrUpdateMasterRepository("customer-meta-data", null, "customer-meta-data.json", DS_CUSTOMER_WISE_DATA, customerId);
							generateMasterMetaData(customerId);
						} else {
							// Processing continues with the next customer after this message.
							logger.log(Level.INFO, "Master-Meta Regeneration Failed -- Customer-Meta.json Not Exist for customerId::" + customerId);
						}
					}
				}
			}
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data for customerIDList: " + customerIdList, ex);
			// Any failure stops the remaining customers and batches. Files already written for
			// earlier customers are left in place.
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}

    }

    /**
     * Returns the build version from the org cache, filling the cache from the product property on
     * a miss.
     */
    public String getServerBuildVersion(){
        try {
           
            String serverBuildVersion= CacheAccess.getStringImpl().OrgCache.key("SERVER_BUILD_VERSION").get();
            // An empty cached value counts as a miss, so the product property is read again and
            // written back to the cache.
            if(serverBuildVersion != null && !(serverBuildVersion.isEmpty())){
                return serverBuildVersion;
            }
            final String versionInProductConf = SyMUtil.getProductProperty("productversion");
            CacheAccess.getStringImpl().OrgCache.key("SERVER_BUILD_VERSION").set(versionInProductConf);
            return versionInProductConf;
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while getServerBuildVersion()",e);
        }
        // An empty string means the lookup failed. It is never cached by this method.
        return "";
    }

    /**
     * Modern configurations share one file name and never reach the ConfigFileName table. Other
     * IDs are looked up by CONFIG_ID, and the first matching row's name is returned.
     */
    public String getConfigFileName(final Integer configId) throws Exception {
        if(ModernConfigurationHandler.getInstance().isModernConfig(configId)){
           return ModernConfigurationHandler.getInstance().getModernConfigFileName();

        }
        final Row cfgNameRow = new Row("ConfigFileName");
        cfgNameRow.set("CONFIG_ID", configId);
        final DataObject resultDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("ConfigFileName", cfgNameRow);
        return (String) resultDO.getFirstValue("ConfigFileName", "CONFIG_FILENAME");
    }
    
  
    /**
     * Regenerates customer metadata for every customer that CustomerInfoUtil reports as managed.
     */
    public void generateCustomerMetaDataForAllMangedCustomers() throws SyMException{
    	 Long []customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
         generateCustomerMetaData(customerIds);
    }
    
    @Override
    public String getMetaDataFileNameForKey( String metaDataKey) {
        // Keys with no branch below are returned unchanged and used as the file name themselves.
        String fileName = metaDataKey;
        // Branches are tested top to bottom, and the first match wins. Where a key appears more
        // than once, only its earliest branch ever runs.
        if (metaDataKey.equalsIgnoreCase("metaData")) {
            fileName = "meta-data.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMetaData")) {
            fileName = "computer.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerAAMetaData")) {
            fileName = "computer-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceMetaData")) {
            fileName = "computer-compliance.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceLinuxMetaData")) {
            fileName = "computer-compliance-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerQuarantineComplianceMetaData")) {
            fileName = "computer-quarantine.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceExclusion")) {
            fileName = "quarantine-exclusion.json";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMetaData")) {
            fileName = "user.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserAAMetaData")) {
            fileName = "user-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacMetaData")) {
            fileName = "computer-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxMetaData")) {
            fileName = "computer-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacAAMetaData")) {
            fileName = "computer-mac-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxAAMetaData")) {
            fileName = "computer-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacMetaData")) {
            fileName = "user-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxMetaData")) {
            fileName = "user-linux.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacAAMetaData")) {
            fileName = "user-mac-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxAAMetaData")) {
            fileName = "user-linux-aa.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMetaDataRW")) {
            fileName = "computer-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerAAMetaDataRW")) {
            fileName = "computer-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMetaDataRW")) {
            fileName = "user-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserAAMetaDataRW")) {
            fileName = "user-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacMetaDataRW")) {
            fileName = "computer-mac-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxMetaDataRW")) {
            fileName = "computer-linux-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerMacAAMetaDataRW")) {
            fileName = "computer-mac-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerLinuxAAMetaDataRW")) {
            fileName = "computer-linux-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacMetaDataRW")) {
            fileName = "user-mac-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxMetaDataRW")) {
            fileName = "user-linux-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserMacAAMetaDataRW")) {
            fileName = "user-mac-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("UserLinuxAAMetaDataRW")) {
            fileName = "user-linux-aa-rw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("CustomGroupsMetaData")) {
            fileName = "custom-groups.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("CGMetaData")) {
            fileName = "cg-meta-data.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DeletedCGMetaData")) {
            fileName = "deleted-cg.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("AutoUninstallSWData")) {
            fileName = "prohibited-sw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("InvAntivirusList")) {
            fileName = "antivirus_list.json";
        }
        else if (metaDataKey.equalsIgnoreCase("InvScanData")) {
            fileName = "wmi-classes.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
            fileName = "global-filter.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("swmeter-rules")) {
            fileName = "swmeter-rules.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ProhibitedSWData")) {
            fileName = "--";
        }
        else if (metaDataKey.equalsIgnoreCase("SilentUninstallSWData")) {
            fileName = "silent-uninstall-sw.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("SoftwareNotificationData")) {
            fileName = "sw-notification-info.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DiffNotificationData")) {
            fileName = "inv-common-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("usb-settings")) {
            fileName = "usb-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("usb-alert-settings")) {
            fileName = "usb-alert-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("deployment-policies")) {
            fileName = "deployment-policies.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("TrashMetaData")) {
            fileName = "trash.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-family")) {
            fileName = "declined-family.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-applications")) {
            fileName = "declined-applications.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-patches")) {
            fileName = "declined-patches.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-vulnerabilities")) {
            fileName = "declined-vulnerabilities.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-misconfiguration")) {
            fileName = "declined-misconfiguration.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-hardening")) {
            fileName = "declined-hardening.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("declined-risk-sw")) {
            fileName = "declined-vm-applications.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("RedhatCertDetails")) {
            fileName = "redhat-cert-details.json";
        }
        else if (metaDataKey.equalsIgnoreCase("SuseTokenCheck")) {
            fileName = "suse-token-check.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("approved-patches")) {
            fileName = "approved-patches.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("BlockExecComputerMetaData")) {
            fileName = "computer-block-exec.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("AgentComponentSettings")) {
            fileName = "AgentComponentSettings.json";
        }
        else if (metaDataKey.equalsIgnoreCase("SSPComputerMetaData")) {
            fileName = "computer-ssp.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ComputerComplianceMetaData")) {
            fileName = "computer-compliance.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("SSPUserMetaData")) {
            fileName = "user-ssp.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ACMComputerMetaData")) {
            fileName = "computer-ac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("ACMMacComputerMetaData")) {
            fileName = "computer-ac-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("InvFileScanRules")) {
            fileName = "fileScanRules.json";
        }
        else if (metaDataKey.equalsIgnoreCase("OS-Version")) {
            fileName = "OSVersion-build.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DCMComputerMetaData")) {
            fileName = "computer-dcm.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("DCMMacComputerMetaData")) {
            fileName = "computer-dcm-mac.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("agent-product-modules")) {
            fileName = "agent-product-modules.json";
        }else if (metaDataKey.equalsIgnoreCase("OS-Detection")) {
            fileName = "OSDetection.json.gz";
        }else if(metaDataKey.equalsIgnoreCase("upload-patches")){
            fileName = "upload-patches.json";
        }else if(metaDataKey.equalsIgnoreCase("BLMComputerMetaData")){
            fileName = "computer-blm.xml";
        }
       
        else if (metaDataKey.equalsIgnoreCase("patchdbsettings")) {
            fileName = "patch-database-settings.xml";
        } 
        else if (metaDataKey.equalsIgnoreCase("office-ctr-settings")) {
            fileName = "office-ctr-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("blm-policy-meta")) {
            fileName = "blm-policy-meta.json";
        } else if (metaDataKey.equalsIgnoreCase("blm-change-rec-key")) {
            fileName = "blm-change-rec-key.json";
        } else if (metaDataKey.equalsIgnoreCase("device-policy-meta-data")) {
            fileName = "device-policy-meta-data.json";
        }else if (metaDataKey.equalsIgnoreCase("whitelist-details")) {
            fileName = "whitelist-details.json";
        }else if (metaDataKey.equalsIgnoreCase("device-audit-settings")) { 
            fileName = "device-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("file-audit-settings")) {
            fileName = "file-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("fileshadow-audit-settings")) {
            fileName = "fileshadow-audit-settings.json";
        }else if (metaDataKey.equalsIgnoreCase("CustomComplianceData")) {
            fileName = "custom-compliance-data.xml.gz";
        }else if(metaDataKey.equalsIgnoreCase("custom-compliance-data")) {
            fileName = "custom-compliance-data-gunzip.zip";
        }else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceData")) {
            fileName = "quarantine_pg_meta.json";
        }
        else if (metaDataKey.equalsIgnoreCase("patch-diff-scan-settings")) {
            fileName = "patch-diff-scan-settings.xml";
        }
        else if (metaDataKey.equalsIgnoreCase("acp-global-settings")) {
            fileName = "acp-global-settings.json";
        }
        else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
            fileName = "edr-meta-data.json";
        }
        else if (metaDataKey.equalsIgnoreCase("edr-policy")) {
            fileName = "edr-policy.json";
        } else if(metaDataKey.contains("-uploaded-patches-zip")){
            fileName = "uploaded-patches.zip";
        }
        else if(metaDataKey.equalsIgnoreCase("Addons-Resources")){
            fileName = "addons-resources.json";
        }
        else if(metaDataKey.equalsIgnoreCase("EI-Addon-Resources")){
            fileName = "ei-addon-resources.json";
        }
        else if(metaDataKey.equalsIgnoreCase("Addons-Status")){
            // The file name comes from the add-on constants rather than a literal, so it changes
            // with that constant.
            fileName = AddOnConstants.meta_FILE;
        }
        else if(metaDataKey.equalsIgnoreCase("DLPComputerMetaData")){
            fileName = "computer-dlp.xml";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-global-settings")){
            fileName = "dlp-globalsetting.json";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-consent-settings")){
            fileName = "dlp-consentsetting.json";
        }
        else if(metaDataKey.equalsIgnoreCase("dlp-global-resource-meta")){
            fileName = "dlp-meta-repo.json";
        }else if (metaDataKey.equalsIgnoreCase("me-fw-agent")) {
            // The file name comes from the agent server constants, so it changes with that
            // constant.
            fileName = MeAgentServerConstants.meFwAgentMetaFile;
        }
        else if(metaDataKey.equalsIgnoreCase("agent-dependencies")){
            fileName = "agent-dependencies.xml";
        }
        else if(metaDataKey.equalsIgnoreCase("RDSConnectData")){
            fileName = "RDSConnect.json";
        }else if (metaDataKey.equalsIgnoreCase("edr-meta-data")) {
            fileName = "edr-meta-data.json";
        }else if (metaDataKey.equalsIgnoreCase("Patch-Bios-CG-Creds")) {
            fileName = "patch-bios-cg-creds.json";
        }else if(metaDataKey.equalsIgnoreCase("failed-systems-diff-scan")){

            fileName = "failed-systems-diff-scan.json";

        }else if(metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")){

            fileName = "SecureCommDetails.json";

        }
        return fileName;
    }

}
