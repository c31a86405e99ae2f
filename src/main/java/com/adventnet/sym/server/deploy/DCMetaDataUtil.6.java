package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Builds the per-customer agent-settings.xml by merging rows from many tables and computed
 * parameters into one DataObject, then writing that object out as XML.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi{

	@Override
	public void generateAgentSettingsXML(Long customerId) throws SyMException
	{
		try{
			//Fetch data for AgentSettings
			String baseTblName = "AgentSettings";
			SelectQuery query1 = new SelectQueryImpl(Table.getTable(baseTblName));
			query1.addJoin(new Join(baseTblName, "AgentSettingsToCustRel", new String[]{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			query1.addJoin(new Join(baseTblName, "HelpDeskSettings", new String []{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			query1.addJoin(new Join(baseTblName, "HelpDeskMailToCustRel", new String []{
				"SETTINGS_ID"},
				new String[]{"SETTINGS_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("AgentSettingsToCustRel", "CUSTOMER_ID"),
					customerId,0);
			query1.setCriteria(criteria);
			// A null table with "*" selects every column of the base table and all three joined
			// tables.
			query1.addSelectColumn(Column.getColumn(null, "*"));
			DataObject AgentSettingsDO = SyMUtil.getPersistence().get(query1);
			// The "::" prefix below is applied only to this in-memory DataObject, so it reaches
			// the XML but is never written back to HelpDeskMailToCustRel here. A row gets the
			// prefix only when both SUBJECT and CONTENT are non-null.
			if(AgentSettingsDO!=null){
			Iterator iterator = AgentSettingsDO.getRows("HelpDeskMailToCustRel");
			while(iterator.hasNext())
			{
				Row help = (Row) iterator.next();
				String subject = (String) help.get("SUBJECT");
				String content = (String) help.get("CONTENT");
				if(subject!=null && content!=null)
				{
					subject="::"+subject;
					content="::"+content;
					help.set("SUBJECT", subject);
					help.set("CONTENT", content);
					AgentSettingsDO.updateRow(help);
				}
			}
			}
			//Fetch data for AgentPostInstSettings
			criteria = new Criteria(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"),
					customerId,0);
			SelectQuery q = new SelectQueryImpl(Table.getTable("AgentPostInstSettings"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "SETTINGS_ID"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "PATCH_SCAN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "INVENTORY_SCAN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_HTTPS"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_REMOTE_ADMIN"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_WOL_SETTINGS"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "AUTO_SAVE_IP_CHANGE"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "ENABLE_CHECKSUM"));
			q.addSelectColumn(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"));
			q.setCriteria(criteria);
			DataObject AgentPostInstSettingsDO = SyMUtil.getPersistence().get(q);

			
			//merging all settings
			AgentSettingsDO.merge(AgentPostInstSettingsDO);
			// A null criteria reads every row of AgentCommonSettings, so these settings are shared
			// by all customers.
			DataObject AgentCommonSettingsDO = SyMUtil.getPersistence().get("AgentCommonSettings",(Criteria) null);
			AgentSettingsDO.merge(AgentCommonSettingsDO);
			
			DataObject rebrandDO = getRebrandDataObject(customerId);
			if ((rebrandDO != null) && (!rebrandDO.isEmpty())) {
				AgentSettingsDO.merge(rebrandDO);
			}
			String confTblName= "ConfigurationSettings";
			Criteria custCrit = new Criteria(new Column(confTblName,"CUSTOMER_ID"),customerId,
					0);
	    	DataObject confDO = SyMUtil.getPersistence().get(confTblName,custCrit);
			AgentSettingsDO.merge(confDO);
			// AgentMetaData is likewise read without a customer filter.
			DataObject mdmAgentMetaDO = SyMUtil.getPersistence().get("AgentMetaData", (Criteria)null);
	        AgentSettingsDO.merge(mdmAgentMetaDO);
	        
	        String download_url = SyMUtil.getAgentMetaDataParameter("dotnet_filepath");
	    	// Only the checksum rows whose DOWNLOAD_URL equals the current dotnet_filepath
	    	// metadata value are included.
	    	criteria = new Criteria(Column.getColumn("ChecksumValues","DOWNLOAD_URL"),download_url,0);
	    	DataObject checkSumDO = SyMUtil.getPersistence().get("ChecksumValues",criteria);
	    	AgentSettingsDO.append(checkSumDO);
	    	//Adding user assignment rule
	    	DataObject userAssignmentRuleDO = getUserAssignmentRulesDO(customerId);
	    	if((userAssignmentRuleDO!=null) && (!userAssignmentRuleDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(userAssignmentRuleDO);
	    	}
	    	//Adding CDN Details
	    	DataObject cdnDO = getCDNServerInfoDO(customerId);
	    	if((cdnDO!=null) && (!cdnDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(cdnDO);
	    	}
	    	// adding proxy detection details
	    	final DataObject proxydetectionDO = getProxyDetectionDO();
	    	AgentSettingsDO.merge(proxydetectionDO);
	    	//Adding Azure FS Details
	    	DataObject AzureFSDO = getAzureFSInfoDO(customerId);
	    	if((AzureFSDO!=null) && (!AzureFSDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(AzureFSDO);
	    	}

			DataObject agentSecurityDO = new WritableDataObject();
			// The TOTP settings path is relative to the customer's client data directory and
			// points to agent-security-setting.json there.
			Row totpSettingsRow = new Row("AgentParams");
			totpSettingsRow.set("PARAM_NAME", "totp_setting_path");
			totpSettingsRow.set("PARAM_VALUE", getClientDataDirRelative(customerId) + File.separator + "agent-security-setting.json");
			agentSecurityDO.addRow(totpSettingsRow);

			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			File patchFile = new File(serverHome + File.separator + "bin" + File.separator + "ppm.lock");
			// The RC_Service_Create row is added only when all of these hold: ppm.lock is absent,
			// the edition is PMP or patch, RAP_ADD_ON_HANDLED is set, and rcServiceCreation()
			// returns something other than 2.
			if (!patchFile.exists()) {
				if(CustomerInfoUtil.isPMPOrPatchEdition()) {
					Row rcServiceCreate = new Row("AgentParams");
					if (SyMUtil.getSyMParameterFromDB("RAP_ADD_ON_HANDLED") != null) {
						int rcServiceVal = RAPAddonUtil.getInstance().rcServiceCreation();
						if (rcServiceVal != 2) {
							rcServiceCreate.set("PARAM_NAME", "RC_Service_Create");
							rcServiceCreate.set("PARAM_VALUE", rcServiceVal);
							agentSecurityDO.addRow(rcServiceCreate);
						}
					}
				}
			}

			Row vmWareRow = new Row("AgentParams");
			vmWareRow.set("PARAM_NAME", "VM_Ware_Filepath");
			vmWareRow.set("PARAM_VALUE", "client-data" + File.separator + "vmware-names.conf");

			Row avRow = new Row("AgentParams");
			avRow.set("PARAM_NAME", "AV_List_Filepath");
			avRow.set("PARAM_VALUE", "client-data" + File.separator + "antivirus_list.conf");

			Row vmWareFileRow = new Row("AgentParams");
			vmWareFileRow.set("PARAM_NAME", "VM_Ware_File_Last_Modified");
			String vmWareTime = SyMUtil.getSyMParameter("VM_Ware_File_Last_Modified");
			// On the first run the current time is stored and then reused on every later run. This
			// keeps the advertised last-modified value stable across regenerations instead of
			// changing on each call.
			if(vmWareTime == null) {
				vmWareTime = String.valueOf(System.currentTimeMillis());
				SyMUtil.updateSyMParameter("VM_Ware_File_Last_Modified", vmWareTime);
			}
			vmWareFileRow.set("PARAM_VALUE", vmWareTime);

			Row avLastModifiedRow = new Row("AgentParams");
			avLastModifiedRow.set("PARAM_NAME", "AV_File_Last_Modified");
			String avTime = SyMUtil.getSyMParameter("AV_File_Last_Modified");
			// Same first-run rule as the VM_Ware timestamp: it is stored once and then reused.
			if(avTime == null) {
				avTime = String.valueOf(System.currentTimeMillis());
				SyMUtil.updateSyMParameter("AV_File_Last_Modified", avTime);
			}
			avLastModifiedRow.set("PARAM_VALUE", avTime);

			agentSecurityDO.addRow(vmWareRow);
			agentSecurityDO.addRow(vmWareFileRow);
			agentSecurityDO.addRow(avRow);
			agentSecurityDO.addRow(avLastModifiedRow);
			SelectQuery agentProSettQuery = new SelectQueryImpl(Table.getTable("AgentProtectionSettings"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "AGENT_UNINSTALL_RESTRICT"));
			agentProSettQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "AGENT_STOP_RESTRICT"));
			agentProSettQuery.setCriteria(new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerId, 0));
			DataObject agentProSettDO = SyMUtil.getPersistence().get(agentProSettQuery);
			// Both restriction values are remapped with convertAgentStatus before the row joins
			// the settings, so the XML carries 0 or 1 where the table holds 2 or 3. updateRow only
			// touches the local DataObject; the table is not changed.
			if (!agentProSettDO.isEmpty()) {
				Row agentProtectionRow = agentProSettDO.getRow("AgentProtectionSettings");
				agentProtectionRow.set("AGENT_UNINSTALL_RESTRICT", convertAgentStatus((Integer)agentProtectionRow.get("AGENT_UNINSTALL_RESTRICT")));
				agentProtectionRow.set("AGENT_STOP_RESTRICT", convertAgentStatus((Integer)agentProtectionRow.get("AGENT_STOP_RESTRICT")));
				agentProSettDO.updateRow(agentProtectionRow);
				agentSecurityDO.addRow(agentProtectionRow);
			}
			AgentSettingsDO.merge(agentSecurityDO);

			// Reuses query1 for a new query. Only application servers with IS_ENABLED true are
			// published.
			query1 = new SelectQueryImpl(Table.getTable("ApplnServerSettings"));
			Criteria applServerCrit = new Criteria(new Column("ApplnServerSettings", "IS_ENABLED"), true,
					0);
			query1.setCriteria(applServerCrit);
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "SERVER"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "PORT"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "PROTOCOL"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "APPNAME"));
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "APPLNSERVERSETTINGS_ID"));
			DataObject appDO = SyMUtil.getPersistence().get(query1);
			AgentSettingsDO.merge(appDO);

			// When no row exists for this customer, the defaults are populated and the table is
			// read once more. If it is still empty, the section is left out rather than failing.
			DataObject macNotificationWindowDO = getMacNotificationWindowDO(customerId);
			if ((macNotificationWindowDO == null) || macNotificationWindowDO.isEmpty()) {
				SoMOnboardUtil.getInstance().populateMacNotificationWindowSettings(customerId);
				macNotificationWindowDO = getMacNotificationWindowDO(customerId);
			}
			if ((macNotificationWindowDO != null) && (!macNotificationWindowDO.isEmpty())) {
				AgentSettingsDO.merge(macNotificationWindowDO);
			}

			DataObject mdmEnrollmentSettingsDO = getMDMEnrollmentSettingsDO(customerId);
			if ((mdmEnrollmentSettingsDO != null) && (!mdmEnrollmentSettingsDO.isEmpty())) {
				AgentSettingsDO.merge(mdmEnrollmentSettingsDO);
			}
			
			DataObject uniqueIDHandlingDO = getUniqueIDHandlingDO(customerId);
	    	if((uniqueIDHandlingDO!=null) && (!uniqueIDHandlingDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(uniqueIDHandlingDO);
	    	}
			
			DataObject fipsDO = getFIPSModeDO();
	    	if((fipsDO!=null) && (!fipsDO.isEmpty()))
	    	{
	    		AgentSettingsDO.merge(fipsDO);
	    	}

			logger.log(Level.FINEST,"AGENT-SETTINGS --> DataObject : "+AgentSettingsDO);
			// The XML goes into the customer's client data directory. It is then registered as
			// "agent-settings" so the repository tracks the regenerated file.
			String XMLFile = getClientDataDir(customerId) + File.separator + "agent-settings.xml";
			generateXML(AgentSettingsDO, XMLFile);
			addOrUpdateMasterRepository("agent-settings", null, "agent-settings.xml", DS_GLOBAL_DATA,customerId);
		}
		catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while generating Agent Setting XML: ",ex);
			// Any failure above is reported to callers as a SyMException with code 1002 that
			// carries the original message.
			throw new SyMException(1002,ex.getMessage(),ex.fillInStackTrace());
		}
	}

	/**
	 * Returns null when the query fails. The caller treats null the same as an empty result.
	 */
	public DataObject getMacNotificationWindowDO(final Long customerID) {
		DataObject macNotificationWindowDO = null;
		try {
			final SelectQuery query = new SelectQueryImpl(Table.getTable("MacNotificationWindow"));
			Criteria cPlatformCriteria = new Criteria(new Column("MacNotificationWindow", "CUSTOMER_ID"), customerID,
					0);
			query.setCriteria(cPlatformCriteria);
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "MAC_NOTIFICATION_WINDOW_ID"));
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("MacNotificationWindow", "FILE_PATH"));
			macNotificationWindowDO = SyMUtil.getPersistenceLite().get(query);
		} catch (final Exception ex) {
			logger.log(Level.WARNING,"Exception in getting mac notification DO", ex);
		}
		return macNotificationWindowDO;
	}

	/**
	 * If constructDataObject succeeds but the query throws, the caller gets the empty constructed
	 * object. The result is null only when construction itself fails. Other exception types
	 * propagate.
	 */
	private DataObject getMDMEnrollmentSettingsDO(Long customerID) {
		DataObject mdmEnrollmentSettingsDO=null;
		try {
			mdmEnrollmentSettingsDO = SyMUtil.getPersistenceLite().constructDataObject();
			SelectQuery mdmEnrollmentSettingsQuery = new SelectQueryImpl(Table.getTable("MDMEnrollmentSettings"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "SETTINGS_ID"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "FILE_PATH"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "ENROLLMENT_SETTINGS_STATUS"));
			mdmEnrollmentSettingsQuery.addSelectColumn(Column.getColumn("MDMEnrollmentSettings", "MODIFIED_TIME"));
		    mdmEnrollmentSettingsQuery.setCriteria(new Criteria(Column.getColumn("MDMEnrollmentSettings", "CUSTOMER_ID"),customerID, 0));
		    mdmEnrollmentSettingsDO = SyMUtil.getPersistenceLite().get(mdmEnrollmentSettingsQuery);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Caught exception getting mdm enrollment settings DO ",e);
		}
		return mdmEnrollmentSettingsDO;
	}

	/**
	 * Returns null both for a missing parameter and for a lookup failure. Callers treat either
	 * case as "not configured".
	 */
	private String getCustomerParamsForAzureFS(final Long customerID, final String paramName) {
		String paramValue = null;
		try {
			paramValue = CustomerParamsHandler.getInstance().getParameterValue(paramName, customerID);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting IP scope params from Customer Params", ex);
		}
		return paramValue;
	}

	/**
	 * Returns an empty DataObject when Azure FS is not configured, when the deployment is SAS, or
	 * on any exception, so the caller's isEmpty() check skips the merge. The parameter check is
	 * case-insensitive, so "TRUE" counts.
	 */
	private DataObject getAzureFSInfoDO(Long customerID) {
		DataObject rulesDO = new WritableDataObject();
		try{
			final String cdnConfigParams = "IS_AZURE_FS_CONFIGURED";
			final String cdnGenerationTime = "AZURE_FS_GENERATION_TIME";
			final String cdnFilePath = "AZURE_FS_FILE_PATH";
			final String isCDNConfigured = getCustomerParamsForAzureFS(customerID, cdnConfigParams);
			if(isCDNConfigured != null && isCDNConfigured.equalsIgnoreCase("true")) {
				CustomerInfoUtil.getInstance();
				if(!CustomerInfoUtil.isSAS())
				{
					final String tempFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"AzureFSDetails-temp.json";
					// The temp file is not removed here, so every call while it exists re-encrypts
					// it, overwrites AzureFSDetails.json and refreshes AZURE_FS_GENERATION_TIME.
					if(ApiFactory.getFileAccessAPI().isFileExists(tempFile)) {
						final String fileContent = FileUtils.readFileToString(new File(tempFile), "UTF-8");
						final String encryptedContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(8));
						final String cdnInfoFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"AzureFSDetails.json";
						// The generation time is bumped only when encryption produced non-empty
						// output. A failed encryption leaves the previous file and timestamp in
						// place.
						if(encryptedContent != null && !encryptedContent.isEmpty()) {
							FileUtils.writeStringToFile(new File(cdnInfoFile), encryptedContent, "UTF-8");
							final String genTime = String.valueOf(System.currentTimeMillis());
							CustomerParamsHandler.getInstance().addOrUpdateParameter(cdnGenerationTime, genTime, customerID);
						}
					}
					// The path is relative to the client-data parent. For customer 5 on a "/"
					// system it is "client-data/5/AzureFSDetails.json".
					final String filePathInMeta = "client-data"+File.separator+customerID+File.separator+"AzureFSDetails.json";
					String CDNRegenerationTime = getCustomerParamsForAzureFS(customerID, cdnGenerationTime);
					// "0" means the file has never been generated, so the agent always gets a
					// numeric value.
					if(CDNRegenerationTime == null) {
						CDNRegenerationTime = "0";
					}
					// The two rows take fixed AGENT_PARAM_IDs 10 and 11.
					int rowIndex = 10;
					final Row filePathRow = new Row("AgentParams");
					filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					filePathRow.set("PARAM_NAME",cdnFilePath);
					filePathRow.set("PARAM_VALUE",filePathInMeta);

					final Row fileModTimeRow = new Row("AgentParams");
					fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					fileModTimeRow.set("PARAM_NAME",cdnGenerationTime);
					fileModTimeRow.set("PARAM_VALUE",CDNRegenerationTime);

					rulesDO.addRow(filePathRow);
					rulesDO.addRow(fileModTimeRow);
				}
			}

		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in check and generate server info conf..",ex);
		}
		return rulesDO;
	}

	/**
	 * Maps 2 to 0 and 3 to 1 and returns any other value unchanged, so 0 stays 0 and 5 stays 5. A
	 * null argument throws NullPointerException at equals().
	 */
	public Integer convertAgentStatus(Integer uninstallStatus) {
		if (uninstallStatus.equals(2)) {
			uninstallStatus = 0;
		} else if (uninstallStatus.equals(3)) {
			uninstallStatus = 1;
		}
		return uninstallStatus;
	}

		/**
		 * Same flow as getAzureFSInfoDO but driven by the CDN_* customer parameters and CDNDetails
		 * files. It returns an empty DataObject when CDN is not configured, on SAS, or on failure.
		 */
		private DataObject getCDNServerInfoDO(Long customerID)
		{
		  DataObject rulesDO = new WritableDataObject();
		  try{
			final String cdnConfigParams = "IS_CDN_CONFIGURED";
			final String cdnGenerationTime = "CDN_GENERATION_TIME";
			final String cdnFilePath = "CDN_FILE_PATH";
			//Checking whether the CDN is configured or not
			final String isCDNConfigured = getCustomerParamsForCDN(customerID, cdnConfigParams);
			if(isCDNConfigured != null && isCDNConfigured.equalsIgnoreCase("true")) {
				CustomerInfoUtil.getInstance();
				if(!CustomerInfoUtil.isSAS())
				{
					final String tempFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"CDNDetails-temp.json";
					// The temp file is kept, so each call re-encrypts it and refreshes
					// CDN_GENERATION_TIME.
					if(ApiFactory.getFileAccessAPI().isFileExists(tempFile)) {
						final String fileContent = FileUtils.readFileToString(new File(tempFile), "UTF-8");
						final String encryptedContent = ApiFactoryProvider.getCryptoAPI().encrypt(fileContent, Integer.valueOf(8));
						final String cdnInfoFile = new DCMetaDataUtil().getClientDataParentDir()+File.separator+"client-data"+File.separator+customerID+File.separator+"CDNDetails.json";
						if(encryptedContent != null && !encryptedContent.isEmpty()) {
							FileUtils.writeStringToFile(new File(cdnInfoFile), encryptedContent, "UTF-8");
							final String genTime = String.valueOf(System.currentTimeMillis());
							CustomerParamsHandler.getInstance().addOrUpdateParameter(cdnGenerationTime, genTime, customerID);
						}
					}
					final String filePathInMeta = "client-data"+File.separator+customerID+File.separator+"CDNDetails.json";
					String CDNRegenerationTime = getCustomerParamsForCDN(customerID, cdnGenerationTime);
					if(CDNRegenerationTime == null) {
						CDNRegenerationTime = "0";
					}
					// Fixed AGENT_PARAM_IDs 10 and 11, the same values used in getAzureFSInfoDO.
					int rowIndex = 10;
					final Row filePathRow = new Row("AgentParams");
					filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					filePathRow.set("PARAM_NAME",cdnFilePath);
					filePathRow.set("PARAM_VALUE",filePathInMeta);


					final Row fileModTimeRow = new Row("AgentParams");
					fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
					fileModTimeRow.set("PARAM_NAME",cdnGenerationTime);
					fileModTimeRow.set("PARAM_VALUE",CDNRegenerationTime);
					rulesDO.addRow(filePathRow);
					rulesDO.addRow(fileModTimeRow);
				}
			}

		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in check and generate server info conf..",ex);
		}
		return rulesDO;

	}
	/**
	 * Returns null both for a missing parameter and for a lookup failure. Callers treat either
	 * case as "not configured".
	 */
	private String getCustomerParamsForCDN(final Long customerID, final String paramName) {
		String paramValue = null;
		try {
			paramValue = CustomerParamsHandler.getInstance().getParameterValue(paramName, customerID);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting IP scope params from Customer Params", ex);
		}
		return paramValue;
	}

}
