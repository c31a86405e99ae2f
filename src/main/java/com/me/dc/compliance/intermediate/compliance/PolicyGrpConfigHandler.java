/*
 * Deploys and maintains compliance policy-group collections and writes the files agents read for
 * them: the per-collection compliance_task.json, the apply-now config data files and the
 * per-domain metadata XMLs. A deploy runs persist first and then deployCollection, which updates
 * statuses and targets, records the apply-now flag and calls generateAllDependentXMLs. That method
 * cleans up namespaces the collection left, writes per-namespace metadata and the JSON task file,
 * and ends with generateMetaDataXMLs. Suspend, resume and target-version updates rebuild the
 * properties from constructConfigProps and rerun parts of the same generation. The apply-now flag
 * and collection version stored through ComplianceUtil are read back when the JSON file is
 * written, so they must be stored before generation runs.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.DCUserAuditUtilCore;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * Overrides the ConfigHandler deploy, versioning, metadata, delete, suspend and resume steps; a
 * Properties map carrying collectionDO, configDOList, filterDOList, compliancePolicies and flags
 * is passed from step to step.
 */
public class PolicyGrpConfigHandler extends ConfigHandler {

	private Logger logger = Logger.getLogger(PolicyGrpConfigHandler.class.getName());
	private static final Logger cfglogger = Logger.getLogger("ConfigLogger");

	/**
	 * Records the deploy success and failure events in deployCollection; it is created once per
	 * handler in the constructor.
	 */
	private DCEventLogUtil dcEventLogutil = null;

	public PolicyGrpConfigHandler() {
		dcEventLogutil = new DCEventLogUtil();
	}

	/*
	 * Returns true if the properties mark the config as compliance based
	 */
	public boolean isComplianceBasedConfig(Properties prop) {
		boolean returnType = false;
		// The value must be stored as a Boolean object, since the cast fails on a String such as
		// "true"; a missing key gives false.
		Boolean isComplianceBasedConfig = (Boolean)prop.get("isComplianceBasedConfig");
		if(isComplianceBasedConfig!=null){
			returnType=isComplianceBasedConfig;
		}
		
		return returnType;
	}

	/**
	 * generateMetaData is "false" while persisting and "true" for the deploy.
	 * isModifyCompliancexml makes XML generation cover both platform 1 and platform 3 whatever the
	 * policies say. generateTargetData "false" makes deployCollection skip target recomputation
	 * and leave the collection marked as status computable.
	 */
	@Override
	public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
			collectionProps.put("generateMetaData", "false");
	
			collectionProps = this.persistModifiedCollection(collectionProps);
	
			collectionProps.put("generateMetaData", "true");
			collectionProps.put("isModifyCompliancexml", true);
			collectionProps.put("generateTargetData", "false");
	
			collectionProps = this.deployCollection(collectionProps);
	
	
			return collectionProps;
		}

	/**
	 * Deploys with the properties the persist step returns; unless generateTargetData was set to a
	 * string other than "true", deployCollection recomputes targets and status computability.
	 */
	@Override
	public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
		collectionProps = this.persistCollection(collectionProps);

		collectionProps = this.deployCollection(collectionProps);
		return collectionProps;
	}

	/**
	 * Marks configs and the collection deployed, refreshes targets, makes sure a
	 * replication-window row exists, stores the apply-now flag, generates all files and logs an
	 * event. Any failure logs a failure event, sets the collection status to 25 and rethrows as
	 * SyMException, so a caller never sees a half-deployed collection reported as a success.
	 */
	@Override
	public Properties deployCollection(Properties props) throws SyMException {
		Long taskId = (Long) props.get("taskId");
		Long collectionId = (Long) props.get("collectionId");
		String collectionName = (String) props.get("collectionName");
		String userName = (String) props.get("userName");
		int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
		Integer eventID = 14070;
		try {
			if (userName == null) {
				userName = "DC-SYSTEM-USER";
			}
			// collectionDO must be present with Collection and CollnToCustomerRel rows, because
			// PLATFORM_ID is unboxed and the values are used without null checks.
			List<DataObject> configDOList = (List<DataObject>) props.get("configDOList");
			List<DataObject> filterDOList = (List<DataObject>) props.get("filterDOList");
			DataObject collnDO = (DataObject) props.get("collectionDO");
			Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
			Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
			Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");

			int targetType = CollectionUtil.getTargetTypeForCollectionType(collectionType);

			// updating collection and config status
			updateConfigDataStatus(configDOList, 2);

			// getProperty returns null for a missing key or a non-String value, and null is
			// treated like "true", so targets are rebuilt unless a string other than "true"
			// (compared ignoring case) is stored.
			String generateTargetData = props.getProperty("generateTargetData");
			boolean isStatusComputable = true;
			if (generateTargetData == null || generateTargetData.equalsIgnoreCase("true")) {
				isStatusComputable = isStatusComputable(collectionId, filterDOList, targetType);
			}
			logger.log(Level.INFO, "isStatusComputable: " + isStatusComputable + " for collection id: " + collectionId);
			// The computability flag is saved with status 2; when target generation is skipped it
			// stays true, because isStatusComputable is never consulted.
			CollectionUtil.updateCollectionStatus(collectionId, 2,
					Boolean.valueOf(isStatusComputable));
			if (generateTargetData == null || generateTargetData.equalsIgnoreCase("true")) {
				TargetHandler.getInstance().updateTargets(collectionId, filterDOList, targetType,
						1000, customerID, platFormID.intValue(), configId);
			}
			// The new CollectionRWStatus row is both persisted and added to collnDO, because
			// generateAllDependentXMLs reads IS_REPWINDOW_ENABLED from collectionDO in props and
			// would otherwise get no value.
			if (!collnDO.containsTable("CollectionRWStatus")) {
				boolean rwStatus = ConfigUtil.getRWApplicableStatus(configId);
				Row rwStatusRow = new Row("CollectionRWStatus");
				rwStatusRow.set("COLLECTION_ID",collectionId);
				rwStatusRow.set("IS_REPWINDOW_ENABLED",Boolean.valueOf(rwStatus));
				DataObject rwStatusDO = new WritableDataObject();
				rwStatusDO.addRow(rwStatusRow);
				SyMUtil.getPersistence().add(rwStatusDO); 
				collnDO.addRow(rwStatusRow);
				props.put("collectionDO", collnDO);
			}
			// Only the exact string "ApplyNow" sets the flag; a missing or different deployAction
			// clears it, and createConfigDataFiles later writes this stored flag into the JSON.
			if("ApplyNow".equals(props.get("deployAction"))) {
				ComplianceUtil.getInstance().updateCollectionApplyNow(collectionId, true);
			}
			else {
				ComplianceUtil.getInstance().updateCollectionApplyNow(collectionId, false);
			}
			
			generateAllDependentXMLs(props);

			// The event label is "Collection" unless IS_SINGLE_CONFIG is true, in which case the
			// config's LABEL is used; with label "Firewall" and name "Office" the label becomes
			// Firewall - "Office", sent as that label and the name joined by "@@@".
			String isSingleConfig = collnDO.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
			String configName = "Collection";
			if (isSingleConfig.equalsIgnoreCase("true")) {
				Properties configProp = ConfigUtil.getConfigurationParams(configId);
				configName = (String) configProp.get("LABEL");
			}
			if (props.containsKey("collectionName")
					&& props.getProperty("collectionName") != null) {
				configName += " - \"" + props.getProperty("collectionName") + "\"";
			}
			String i18n = "desktopcentral.server.patch.task.config_deploy_success";
			Object remarksArgs = configName + "@@@" + collectionName;
			dcEventLogutil.addEventToCollection(taskId, collectionId, eventID.intValue(), userName, null, i18n, remarksArgs, false);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while deploying a collection with props: " + props, ex);
			String i18n = "desktopcentral.server.patch.config_deploy_failure";
			Object remarksArgs = collectionName + "@@@" + ex.getMessage();
			dcEventLogutil.addEventToCollection(taskId, collectionId,
					102, userName, null, i18n, remarksArgs, false);
			CollectionUtil.updateCollectionStatus(collectionId, 25);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return props;
	}
	

	/**
	 * Bumps the collection version, then rebuilds props for the group's compliance templates and
	 * task scheduler, forces apply-now and regenerates every dependent file. A null result from
	 * updateCollectionVersion is turned into an exception here, because it swallows its own
	 * failures.
	 */
	public void updateCollectionVersionsAndGenerateXml(Long collectionId, Long groupId) throws Exception {
		try {
			// updating the collection version
			Properties props = updateCollectionVersion(collectionId, false);
			if (props == null) {
				throw new Exception("Collection version could not be updated for collection id: " + collectionId);
			}
	
			props.put("isComplianceBasedConfig", true);
	
			// The scheduler found here may be replaced in createConfigDataFiles, which reloads
			// scheduler details whenever the collection maps to a group.
			ArrayList compliancePolicies = (ArrayList) ComplianceUtil.getInstance().getTemplateDataForCustomGroup(groupId);
			Long taskId = ComplianceUtil.getTaskIdForCG(groupId);
			Map schedulerDetails = ComplianceDataService.getSchedulerForAgent(taskId);
	
			props.put("compliancePolicies", compliancePolicies);
			props.put("scheduler", schedulerDetails);
			// deployAction is set and the stored flag updated together, because the JSON file
			// reads the stored flag and not the property.
			props.put("deployAction", "ApplyNow");
			ComplianceUtil.getInstance().updateCollectionApplyNow(collectionId, true);
	
			// generation of XML
			generateAllDependentXMLs(props);

		}
		catch (Exception e) {
			// Any failure here is logged and rethrown, so callers can tell whether
			// the XMLs were written.
			logger.log(Level.SEVERE, "Exception in xmlGeneration in Announcement ",e);
			throw e;
		}
		
	}
	
	/**
	 * Stamps VERSION and TARGET_VERSION with the current time in whole seconds, creating the row
	 * if missing, then returns the config properties agents need. Errors are only logged, so the
	 * result is null on any failure and callers must check it.
	 */
	@Override
	public Properties updateCollectionVersion(Long collectionId, Boolean isGenerateXML) {
		Properties props = null;
		try {

			DataObject collnDO = SyMUtil.getPersistence().get("CollectionVersion", new Criteria(Column.getColumn("CollectionVersion", "COLLECTION_ID"), (Object) collectionId, QueryConstants.EQUAL));
			// Versions are seconds cast to int: a time of 5,250 ms gives 5, so two calls within
			// the same second produce the same version.
			long time = System.currentTimeMillis();
			if (collnDO.isEmpty()) {
				// A new row also sets RESET_VERSION; the update branch below leaves RESET_VERSION
				// unchanged.
				Row collnVersionRow = new Row("CollectionVersion");
				collnVersionRow.set("COLLECTION_ID", collectionId);
				collnVersionRow.set("VERSION", (int) (time / 1000));
				collnVersionRow.set("TARGET_VERSION", (int) (time / 1000));
				collnVersionRow.set("RESET_VERSION", (int) (time / 1000));
				collnDO.addRow(collnVersionRow);
				SyMUtil.getPersistence().add(collnDO);
			}
			else {
				Row collnVersionRow = collnDO.getRow("CollectionVersion");
				collnVersionRow.set("VERSION", (int) (time / 1000));
				collnVersionRow.set("TARGET_VERSION", (int) (time / 1000));
				collnDO.updateRow(collnVersionRow);
				SyMUtil.getPersistence().update(collnDO);
			}

			// constructing config properties to update agents
			props = constructConfigProps(collectionId);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception occurred while updating collection version", exp);
		}

		return props;
	}

	/**
	 * Generates all the collection files, collection folders, meta data files required for this collection
	 * @param props
	 * @throws Exception
	 */
	@Override
	public void generateAllDependentXMLs(Properties props) throws Exception {

		// compliancePolicies must be present, because its size is read without a null check.
		Long collectionId = (Long) props.get("collectionId");
		List  configDOList = (List) props.get("configDOList");
		List<DataObject> filterDOList = (List) props.get("filterDOList");
		DBUtil.mergeDOs(filterDOList);
		List<DataObject> deletedConfigDOList = (List) props.get("deletedConfigDOList");
		boolean isWindows = false;
		boolean isLinux = false;
		ArrayList compliancePolicies = (ArrayList) props.get("compliancePolicies");
		// Each policy's platform is parsed from its string form and written back as an Integer, so
		// a "1" becomes 1 in the map and in the JSON later. Platform 1 sets the Windows flag and 3
		// the Linux flag; other values set neither.
		for (int i = 0; i < compliancePolicies.size(); i++) {
			Integer platform = Integer.parseInt(String.valueOf(((HashMap) compliancePolicies.get(i)).get("platform")));
			if(platform.equals(1)) {
				isWindows = true;
			}
			if(platform.equals(3)) {
				isLinux = true;
			}
			((HashMap) compliancePolicies.get(i)).put("platform", platform);
		}
		// A modify deploy always regenerates both platforms, so a platform whose policies were
		// just removed still gets its metadata rewritten.
		if(props.containsKey("isModifyCompliancexml") && (Boolean)props.get("isModifyCompliancexml")) {
			isWindows = true;
			isLinux = true;
		}


		DataObject collnDO = (DataObject) props.get("collectionDO");
		Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
		Integer newApplyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
		Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
		Integer collnState = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_STATE");
		Boolean newRWType = (Boolean) collnDO.getFirstValue("CollectionRWStatus", "IS_REPWINDOW_ENABLED");
		Integer oldApplyType = (Integer) props.get("OLD_APPLY_TYPE");
		Boolean oldRWType = (Boolean) props.get("OLD_REPWINDOW_TYPE");
		Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
		// Without old values in props the new apply and replication-window types are used as both
		// old and new, and the metadata calls then see no change.
		if(oldApplyType == null) {
			oldApplyType = newApplyType;
		}
		if(oldRWType==null){
			oldRWType = newRWType;
		}

		List<DataObject> oldFilterDOList = (List) props.get("oldFilterDOList");
		// Namespace cleanup runs only when the previous filters were supplied and non-empty.
		if (oldFilterDOList != null && oldFilterDOList.size() > 0) {
			this.cleanupCollectionData(collectionId, filterDOList, oldFilterDOList, collectionType, oldApplyType, newApplyType, customerID, platFormID, oldRWType, newRWType);
		}

		configDOList = customizeConfigDO(configDOList);
		Object targetBasedConfig = props.get("isComplianceBasedConfig");
		// configId stays -1 unless isComplianceBasedConfig is true, and that value is passed to
		// every addOrUpdateMetaData call below.
		Boolean isTargetBasedConfig = targetBasedConfig == null ? Boolean.FALSE : (Boolean) targetBasedConfig;
		int configId = -1;
		if (isTargetBasedConfig) {
			configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
		}
		if (deletedConfigDOList != null && deletedConfigDOList.size() > 0) {
			cleanupConfigDataFiles(collectionId, deletedConfigDOList, customerID);
		}
		//	creating folder for the collection inside client_data dir (if not present)
		String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
		String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
		
		Integer filterType = FilterUtil.getFilterType(collectionId);
		List nameSpaces;
		// Filter types 12 and 10 take the customer's namespaces; every other type takes only the
		// namespaces named by the collection's filters.
		if(filterType != 12 && filterType != 10)
		{
			nameSpaces = this.getDomainNetBIOSNames(filterDOList);
		}
		else
		{
			nameSpaces = this.getDomainNetBIOSNames(customerID);
		}
		
		
		// The list used for the apply-now files comes from mergeConfigDOForFiles, replacing the
		// customized list built above.
		configDOList = mergeConfigDOForFiles(props);
		int nsSize = nameSpaces.size();

		// For each namespace the collection metadata is written first, then one metadata entry per
		// enabled platform; with both flags set, two namespaces give four platform entries.
		for (int s = 0, size = nsSize; s < size; s++) {
			String ns = ((String) nameSpaces.get(s));
			addorUpdateCollectionMetaData(collectionId, collnDataDirPath, ns);

			if(isWindows) {
				DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, ns, customerID, 1, Integer.valueOf(configId), oldRWType, newRWType);
			}

			if(isLinux) {
				DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, oldApplyType, newApplyType, ns, customerID, 3, Integer.valueOf(configId), oldRWType, newRWType);
			}
		}

		// Add or modify the config data files at apply now xml folder
		this.createApplyNowConfigDataFiles(configDOList, collnDataDir, collectionId);
		HashMap scheduler = (HashMap) props.get("scheduler");
		
		// Version and apply-now flag are read from storage, so deployCollection and
		// updateCollectionVersionsAndGenerateXml store them before calling this method.
		Long collectionVersion = ComplianceUtil.getInstance().getCollectionVersion(collectionId);
		boolean isApplyNow = ComplianceUtil.getInstance().getCollectionApplyNow(collectionId);
		createConfigDataFiles(compliancePolicies, scheduler, collnDataDir, isApplyNow, collectionVersion, collectionId);

		// Generate the collection meta data files
		generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
	}

	/**
	 * Writes a Windows and a Linux compliance metadata XML for each namespace, registers both keys
	 * in the namespace metadata, then regenerates the customer's master metadata and caches its
	 * version under the collection ID. Any failure is rethrown as SyMException.
	 */
	@Override
	protected void generateMetaDataXMLs(List nameSpaces, Long collectionID, Integer collnType, Integer platFormID, Long customerID, Integer collnState, Properties collectionProps) throws SyMException {
		try {

			ArrayList compliancePolicies=null;
			// When the collection is being deleted, the policies are reloaded through its
			// PoliciesCustomGroup row; if that row is absent, groupId stays null and is passed on
			// as null.
			if(collectionProps.containsKey("isdeleteCollection") && (Boolean)collectionProps.get("isdeleteCollection")) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
				query.setCriteria(new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));

				query.addSelectColumn(new Column(null, "*"));

				DataObject dataObject = SyMUtil.getPersistence().get(query);
				Long groupId = null;

				if (!dataObject.isEmpty()) {
					Row grpIdRow = dataObject.getRow("PoliciesCustomGroup");		
					groupId =  (Long)grpIdRow.get("GROUP_RESOURCE_ID");						
				}	
				compliancePolicies = (ArrayList) ComplianceUtil.getInstance().getTemplateDataForCustomGroup(groupId);
			}
			else {
				compliancePolicies = (ArrayList) collectionProps.get("compliancePolicies");
			}


			DataObject collnDO = (DataObject) collectionProps.get("collectionDO");
			Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
			List configDOList = (List) collectionProps.get("configDOList");

			// The config ID comes from the first non-empty config DataObject, or 0 when there is
			// none, and it gates the metadata keys below.
			Integer configId = getConfigID(configDOList);
			int nsSize = nameSpaces.size();
			boolean isWindows = false;
			boolean isLinux = false;
			for (int i = 0; i < compliancePolicies.size(); i++) {
				Integer platform = Integer.parseInt(String.valueOf(((HashMap) compliancePolicies.get(i)).get("platform")));
				if(platform.equals(1)) {
					isWindows = true;
				}
				if(platform.equals(3)) {
					isLinux = true;
				}
			}
			if(collectionProps.containsKey("isModifyCompliancexml") && (Boolean)collectionProps.get("isModifyCompliancexml") ) {
				isWindows = true;
				isLinux = true;
			}

			SelectQuery query = null;
			String ns = null;
			String configMetaDataXMLFile = null;
			String computerAAMeta = "";
			String linuxcomputerAAMeta = "";
			DataObject linuxresultDO = null;
			DataObject resultDO = null;
			// Metadata keys are set only for configs 2002 and 2003 and only for platforms in use;
			// otherwise the key stays empty.
			if(configId.equals(2002) || configId.equals(2003)) {	
				if(isWindows) {
			     computerAAMeta = "ComputerComplianceMetaData";
				}
				if(isLinux) {
			     linuxcomputerAAMeta = "ComputerComplianceLinuxMetaData";
				}
			}

			for (int s = 0; s < nsSize; s++) {
				ns = ((String) nameSpaces.get(s));
				query = DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, ns, collnType, applyType, platFormID, null);
				// The base query is cloned before use, because getTargetBasedCollectionMetaDataDO
				// adds joins and criteria to the query it gets, and the Linux call needs an
				// untouched copy.
				SelectQuery query1 = (SelectQuery) query.clone();
				//projects with required tables
				String metaDataFile = DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(computerAAMeta);
				configMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, ns, metaDataFile);
				// A modify deploy fetches only rows tied to a policy group of the platform;
				// otherwise the collection's own filter rows are merged in as well.
				if(collectionProps.containsKey("isModifyCompliancexml") && (Boolean)collectionProps.get("isModifyCompliancexml")) {
				 resultDO = getTargetBasedCollectionMetaDataDO(query, configId, 1, collectionID, true);
				}
				else {
			     resultDO = getTargetBasedCollectionMetaDataDO(query, configId, 1, collectionID, false);
				}
				DCMetaDataUtil.getInstance().generateXML(resultDO, configMetaDataXMLFile);

				String linuxmetaDataFile = DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(linuxcomputerAAMeta);
				configMetaDataXMLFile = DCMetaDataUtil.getInstance().getXMLFilePathForDomain(customerID, ns, linuxmetaDataFile);
				if(collectionProps.containsKey("isModifyCompliancexml") && (Boolean)collectionProps.get("isModifyCompliancexml")) {
				 linuxresultDO = getTargetBasedCollectionMetaDataDO(query1, configId, 3, collectionID, true);
				}
				else {
			     linuxresultDO = getTargetBasedCollectionMetaDataDO(query1, configId, 3, collectionID, false);
				}
				DCMetaDataUtil.getInstance().generateXML(linuxresultDO, configMetaDataXMLFile);
				// Both keys are listed in the namespace metadata object, Linux first, even when
				// one of them is empty.
				DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet<String>(Arrays.asList(ns)), Boolean.FALSE, Boolean.FALSE,new String[]{linuxcomputerAAMeta,computerAAMeta},"COMPLIANCE");
				DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);

			}
			// The cache maps collection IDs to master metadata versions; a missing cache map is
			// created so the first collection can be stored.
			long masterMetaDataVersion = DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
			HashMap cachedCollection = (HashMap)ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
			if(cachedCollection == null)
			{
				cachedCollection = new HashMap();
			}
			cachedCollection.put(collectionID, masterMetaDataVersion);
			ApiFactory.getCacheAccessAPI().putCache("COLLECTION_MASTER_DATA_VERSION", cachedCollection, 2);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data with collection: " + collectionProps, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Extends the base metadata query through filters to custom groups, limits it to policy groups
	 * on the platform and the given config, and returns the rows with creation and modification
	 * times in seconds. In non-modify mode it also fetches the collection's filter rows before the
	 * policy-group restriction and merges them in.
	 */
	private DataObject getTargetBasedCollectionMetaDataDO(SelectQuery query, int configId, Integer platformId, Long collectionId, boolean isModify)
			throws SyMException {
		DataObject resultDO = null;
		DataObject CurrentcolDO = null;
		try {

			// The base criteria are saved first, because the non-modify branch replaces them on
			// the same query object and they are restored, with extra terms, before the main
			// fetch.
			Criteria crit = query.getCriteria();
			query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
			// A left join keeps custom groups that have no CGCriteriaList row; the earlier joins
			// are inner, so a collection without filters mapped to a custom group returns nothing.
			query.addJoin(new Join("FilterToCustomGroupRel", "CGCriteriaList", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
			// query1 is the same object as query, so its criteria become just the collection ID
			// match for this fetch, with no platform or config restriction.
			if(!isModify) {
				SelectQuery query1=query;
				Criteria colcrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);		 
				query1.setCriteria(colcrit);
				query1.addSelectColumn(Column.getColumn("Filter", "FILTER_ID"));
				query1.addSelectColumn(Column.getColumn("Filter", "FILTER_TYPE"));		 
				query1.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));		 
				query1.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));		 
				query1.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));		 
				query1.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));		 
				query1.addSelectColumn(Column.getColumn("CGCriteriaList", "GROUP_RESOURCE_ID"));		 
				query1.addSelectColumn(Column.getColumn("CGCriteriaList", "CRITERIA_FILE_PATH"));		 
				CurrentcolDO=SyMUtil.getPersistence().get(query1);

			}

			// These inner joins drop any custom group not linked to a policy group, and the
			// criteria keep only policy groups on platformId and ConfigData rows for configId.
			query.addJoin(new Join("FilterToCustomGroupRel", "PolicyGrpToCustomGrpRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails", new String[]{"POLICY_GRP_ID"}, new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN));
			Criteria platfromCri = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "PLATFORM_ID"), Integer.valueOf(platformId.intValue()), QueryConstants.EQUAL);
			crit = crit.and(platfromCri);
			Criteria configIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(configId), QueryConstants.EQUAL);
			crit = crit.and(configIDCri);
			query.setCriteria(crit);

			query.addSelectColumn(Column.getColumn("Filter", "FILTER_ID"));
			query.addSelectColumn(Column.getColumn("Filter", "FILTER_TYPE"));		 
			query.addSelectColumn(Column.getColumn("FilterToCollection", "COLLECTION_ID"));		 
			query.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));		 
			query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"));		 
			query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));		 
			query.addSelectColumn(Column.getColumn("CGCriteriaList", "GROUP_RESOURCE_ID"));		 
			query.addSelectColumn(Column.getColumn("CGCriteriaList", "CRITERIA_FILE_PATH"));		 

			resultDO = SyMUtil.getPersistence().get(query);

			// Merging adds the collection's own filter and criteria rows, so they reach the XML
			// even when no policy group on this platform matched.
			if(!isModify) {
				resultDO.merge(CurrentcolDO);
			}


			resultDO = ConfigUtil.updateCollectionCreationTimeToSeconds(resultDO);
			resultDO = ConfigUtil.updateCollectionModifiedTimeToSeconds(resultDO);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while retrieving config meta data : ", ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return resultDO;
	}

	/**
	 * Returns CONFIG_ID of the first non-empty config DataObject, or 0 when all are empty or a
	 * read fails; a failure is logged, not thrown.
	 */
	private Integer getConfigID(List configDOList) {
		int configID = 0;
		try {
			DataObject configDO = null;
			int configSize = configDOList.size();

			for (int k = 0; k < configSize; k++) {
				configDO = (DataObject) configDOList.get(k);
				if (!configDO.isEmpty()) {
					configID = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
					break;
				}
			}
		} catch (DataAccessException ex) {
			logger.log(Level.WARNING, "Exception while getting configId from configDoList :", ex);
		}
		return configID;
	}




	/**
	 * Writes compliance_task.json into the collection data folder, replacing any earlier file.
	 * taskTimeZone is put into the scheduler that is written. When the collection
	 * maps to a group, scheduler is replaced by the details loaded for that group's task.
	 */
	public void createConfigDataFiles(ArrayList compliancePolicies, HashMap scheduler, String collnDataDirAbsolute, boolean isApplyNow, Long collectionVersion, Long collectionId) throws SyMException {
		try {
			/*
			 * JSON File format example
			 "{"templates": [{"name": "Hard Drive Encryption", "platform": 1, "policies": [{"max_password_age": [{"value": 365, "action_type": 0, "compliance_type": 1, "config_type": 5}]}, {"allow_hibernate_sleep": [{"locations": [{"locationType": "1", "applicable_to": true}], "value": true, "action_type": 0, "compliance_type": 1, "config_type": 5}]}]}], "scheduler": {"schedule_day": ["0", "1", "2", "3", "4", "5", "6"], "type": "plus", "schedule_time": {"hours": "0", "minutes": "0", "seconds": "0"}, "schedule_by": "interval", "schedule_interval": 1, "schedule_interval_day": 0, "schedule_interval_hours": 0, "schedule_interval_minutes": 15, "schedule_interval_hrs": 0}}"
			 */

			String configFileNameAbsolute = collnDataDirAbsolute + File.separator + "compliance_task.json";
			// The file holds templates, scheduler, applyNow and version, and replaces any earlier
			// copy in the collection folder.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("templates", compliancePolicies);
			
			// When the collection is linked to a group, the scheduler argument is ignored and the
			// group task's details are loaded instead, so the argument matters only for
			// collections without a group.
			Long grpResId = ComplianceUtil.getGrpResIdFromCollection(collectionId);
			if(grpResId != null) {
				Long taskId = ComplianceUtil.getTaskIdForCG(grpResId);
				ComplianceDataService.getInstance();
				scheduler = (HashMap) ComplianceDataService.getSchedulerDetails(taskId);
			}
			// The current user's time zone ID is added under taskTimeZone, which changes the map
			// passed in when no group is found.
			scheduler.put("taskTimeZone",ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
			jsonObject.put("scheduler", scheduler);
			jsonObject.put("applyNow", isApplyNow);
			jsonObject.put("version", collectionVersion);




			ApiFactoryProvider.getFileAccessAPI().writeFile(configFileNameAbsolute, jsonObject.toJSONString().getBytes());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while generating configuration data files for collectionPath: " + collnDataDirAbsolute + "\t with configDOList: " + compliancePolicies, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}


	/**
	 * Deletes a collection from DB and all the required collection files, collection
	 * folders and collection meta data files
	 * @param collectionId
	 * @throws SyMException
	 */
	@Override
	public Properties deleteCollection(Long collectionId) throws SyMException {

		// The customer is looked up before the base deletion runs, since the folder path below
		// needs it and the lookup is keyed by the collection being deleted.
		long customerID = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);

		Properties props = super.deleteCollection(collectionId);

		// The collection's compliance alert is removed together with the collection.
		AlertsUtil.getInstance().deleteAlert("compliance-alert", collectionId);

		List collnFolders = new ArrayList();
		//absolute collection folder path
		String collnFolderPath = DCMetaDataUtil.getInstance().getClientDataDir(Long.valueOf(customerID)) + File.separator + "collections" + File.separator + collectionId;

		// The folder removed is <clientDataDir>/collections/<collectionId>; for collection 42 it
		// is the "collections/42" folder under the customer's client data directory.
		collnFolders.add(collnFolderPath);
		super.deleteCollectionMetaDataFolders(collnFolders);

		return props;
	}
	
	/**
	 * Removes metadata for namespaces the collection no longer targets and rebuilds their
	 * collection and trash metadata. It also deletes the old namespace folders when the stored
	 * path no longer contains the current folder path. Failures are rethrown as SyMException.
	 */
	private void cleanupCollectionData(Long collectionId, List newFilterDOList, List oldFilterDOList, int collnType, int oldApplyType, int newApplyType, Long customerID, int platFormID,Boolean oldRWType, Boolean newRWType) throws SyMException {
		try {

			// clean up the old domains meta data folder, if the old domains are not present in new domains
			List newNS = this.getDomainNetBIOSNames(newFilterDOList);
			List oldNS = this.getDomainNetBIOSNames(oldFilterDOList);
			
			
			
			if (oldFilterDOList != null && oldFilterDOList.size() > 0) {
				String oldPath = getcollectionPathfromMeta(collectionId);
				if(oldPath!=null) {
					String newPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
					// A stored path that does not contain the newly computed folder path means the
					// collection folder has moved, so copies under every old namespace are
					// deleted.
					if(!oldPath.contains(newPath)){
						List collnFoldersToDelete = DCMetaDataUtil.getInstance().getCollectionFoldersinNS(collectionId, oldNS, customerID);
						this.deleteCollectionMetaDataFolders(collnFoldersToDelete);
					}
				}
			}

			List NStoCleanup = new ArrayList<>();
			// Only namespaces missing from the new filters are cleaned: old [A, B] and new [B, C]
			// clean A alone, and B keeps its metadata.
			for (int s = 0, size = oldNS.size(); s < size; s++) {
				String ns = (String) oldNS.get(s);
				if (!newNS.contains(ns)) {
					this.deleteCollectionMetaData(collectionId, ns);
					DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collnType, newApplyType, oldApplyType, ns, customerID.longValue(), platFormID, oldRWType, newRWType);
					NStoCleanup.add(ns);
				}
			}
			logger.log(Level.INFO, "Collection data to be cleaned for the Namespaces: " + NStoCleanup + " for the collectionId: " + collectionId + " customerID: " + customerID);
			Integer collectionType = CollectionUtil.getCollectionType(collectionId);
			// Collection metadata and the trash key's domain metadata are regenerated for each
			// cleaned namespace; trash metadata itself is not generated here.
			this.generateMetaData(customerID, NStoCleanup, collectionType, platFormID, Boolean.TRUE, false,oldRWType, newRWType, oldApplyType, newApplyType,Boolean.TRUE);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while cleaningup the collection data for collectionId: " + collectionId);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * For each namespace this optionally writes trash metadata, collection metadata and a domain
	 * metadata entry for the trash key, in that order. A null generateTrash counts as false, but
	 * the other two flags are unboxed and must not be null.
	 */
	private void generateMetaData(Long customerID, List nameSpaces, Integer collectionType, Integer platFormID, Boolean generateCollnMetedata, Boolean generateTrash,Boolean oldRWType, Boolean newRWType, int oldApplyType, int newApplyType,Boolean generateDomainmeta) throws SyMException {
		try {
			String ns = null;
			int nsSize = nameSpaces.size();
			for (int s = 0; s < nsSize; s++) {
				ns = ((String) nameSpaces.get(s));
				if (generateTrash != null && generateTrash) {// Generate trash meta data				
					DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, ns);
				}

				// Generate collection meta data
				if (generateCollnMetedata) {
					DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID, ns, collectionType, platFormID, oldRWType, newRWType, oldApplyType, newApplyType);
				}
				if (generateDomainmeta) {
					DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet<String>(Arrays.asList(ns)), Boolean.FALSE, Boolean.FALSE,new String[]{"TrashMetaData"},"COMPLIANCE");
					DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
				}

			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data for namespaces: " + nameSpaces + " customerID: " + customerID, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Deletes the CollectionMetaData rows that match both the collection ID and the given domain
	 * NetBIOS name, leaving other namespaces untouched.
	 */
	private void deleteCollectionMetaData(Long collectionId, String domainNBName) throws SyMException {
		try {
			Column dnNameCol = Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME");
			Criteria dnNameCri = new Criteria(dnNameCol, domainNBName, QueryConstants.EQUAL, false);
			Column collnIdCol = Column.getColumn("CollectionMetaData", "COLLECTION_ID");
			Criteria collnIdCri = new Criteria(collnIdCol, collectionId, QueryConstants.EQUAL);
			dnNameCri = dnNameCri.and(collnIdCri);
			DataAccess.delete(dnNameCri);
			logger.log(Level.INFO, "Deleted: CollectionMetaData for given collectionId: " + collectionId + "\t with domainNetBIOSName: " + domainNBName);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while deleting CollectionMetaData for given collectionId: " + collectionId + "\t with domainNetBIOSName: " + domainNBName, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Sets each config's status from the CONFIG_DATA_ID of its ConfigData row; DataObjects without
	 * that row are skipped, and a null or empty list is only logged.
	 */
	private void updateConfigDataStatus(List configDOList, int status) throws SyMException {
		if (configDOList != null && !configDOList.isEmpty()) {
			try {
				DataObject configDO = null;
				int size = configDOList.size();
				for (int s = 0; s < size; s++) {
					configDO = (DataObject) configDOList.get(s);
					Row cfgRow = configDO.getRow("ConfigData");
					if(cfgRow != null)
					{
						ConfigUtil.updateConfigStatus((Long) cfgRow.get("CONFIG_DATA_ID"), status);
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Caught exception while updating config status for configDOList: " + configDOList, ex);
				throw new SyMException(1002, ex.getMessage(), ex);
			}
		}
		else {
			logger.log(Level.INFO, "Unable to update the status in ConfigDataStatus from configDOList. Value given: " + configDOList);
		}
	}

	/**
	 * Decides whether the collection status can be computed from its filters, starting from true
	 * and stopping at the first filter that makes it false. Only target type 2 is checked; any
	 * other target type always returns true. On an exception the value reached so far is returned.
	 */
	private boolean isStatusComputable(Long collectionId, List filterDOList, int targetType) {
		boolean isComputable = true;
		Row filterRow;
		try {
			for (int s = 0, fsize = filterDOList.size(); s < fsize; s++) {
				DataObject filterDO = (DataObject) filterDOList.get(s);
				filterRow = filterDO.getRow("Filter");
				Integer filterType = (Integer) filterRow.get("FILTER_TYPE");
				Long filterID = (Long) filterRow.get("FILTER_ID");
				int fType = filterType.intValue();
				// For filter types 2 to 6, any expression of class 17, 51 or 52 makes the status
				// not computable and ends the row scan.
				if (targetType == 2 && (fType == 2 || fType == 6 || fType == 5 || fType == 4 || fType == 3)) {
					Iterator fcExprRows = filterDO.getRows("FilterComponentExpr");
					while (fcExprRows.hasNext()) {
						Row fcExprRow = (Row) fcExprRows.next();
						int filterClass = ((Integer) fcExprRow.get("FILTER_CLASS_ID")).intValue();
						if (filterClass == 17 || filterClass == 51 || filterClass == 52) {
							// unable to compute the collection status
							isComputable = false;
							break;
						}
					}
				} else if (targetType == 2 && fType == 8) {
					// For type 8, main expressions (type 1) of class 52, or of class 16 when the
					// filter maps to a custom group, make it false. Refine expressions (type 0)
					// are then scanned: a non-excluded class 16 or 7 sets true and stops, while a
					// non-excluded class 52 sets false. So a main class 52 followed by a
					// non-excluded refine class 7 ends as true.
					boolean istechMappedWithCG = false;
					Criteria techCrit = new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), filterID, QueryConstants.EQUAL);
					Criteria mainFilterExprCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
					Criteria refineFilterExprCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL);

					Iterator fcExprRows = filterDO.getRows("FilterComponentExpr", mainFilterExprCrit, new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
					Iterator techMapRows = filterDO.getRows("FilterToCustomGroupMap", techCrit);
					if (techMapRows.hasNext()) {
						istechMappedWithCG = true;
					}
					while (fcExprRows.hasNext()) {
						Row fcExprRow = (Row) fcExprRows.next();
						int filterClass = ((Integer) fcExprRow.get("FILTER_CLASS_ID")).intValue();
						if (filterClass == 52 || (filterClass == 16 && istechMappedWithCG)) {
							isComputable = false;
						}
					}

					Iterator refineExprRows = filterDO.getRows("FilterComponentExpr", refineFilterExprCrit, new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
					while (refineExprRows.hasNext()) {
						Row fcExprRow = (Row) refineExprRows.next();
						int filterClass = ((Integer) fcExprRow.get("FILTER_CLASS_ID")).intValue();
						Boolean isExclude = (Boolean) fcExprRow.get("IS_EXCLUDE");
						if ((filterClass == 16 || filterClass == 7) && !isExclude.booleanValue()) {
							isComputable = true;
							break;
						}
						//Excluding techs
						else if (filterClass == 52 && !isExclude.booleanValue()) {
							isComputable = false;
						}
					}
				}

				// Once any filter gives false, later filters are not examined.
				if (!isComputable) {
					break;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while finding isStatusComputable for given collectionId: " + collectionId + " and filterDOList: " + filterDOList, ex);
		}
		return isComputable;
	}

	/**
	 * Suspends the given collection ID by updating it's status in Collection table
	 * @param collectionId
	 * @param userId
	 * @throws SyMException 
	 */
	@Override
	public Properties suspendCollection(Long collectionId, Long userId) throws SyMException {
		Properties props = null;
		try {
			// constructing config properties to update agents
			props = constructConfigProps(collectionId);
			// The collection must have a PoliciesCustomGroup row; without one, row is null and the
			// method fails with SyMException.
			SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			grpResQuery.setCriteria(new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			grpResQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
			DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
			Row row = grpResIdDO.getRow("PoliciesCustomGroup");		
			Long grpResourceId =  (Long)row.get("GROUP_RESOURCE_ID");	
			ArrayList compliancePolicies = (ArrayList) ComplianceUtil.getInstance().getTemplateDataForCustomGroup(grpResourceId);
			props.put("compliancePolicies", compliancePolicies);

			// The current status is saved in the suspended list before status 5 is set, so
			// resumeCollection can restore it.
			int oldStatus = CollectionUtilCore.getCollectionStatus(collectionId);
			CollectionUtilCore.updateCollectionModifiedTime(collectionId);
			CollectionUtilCore.addToSuspendedCollnList(collectionId, oldStatus);

			CollectionUtilCore.updateCollectionStatus(collectionId, 5);

			if (userId != null) {
				DCUserAuditUtilCore.getInstance().updateLastModifiedUserToCollection(collectionId, userId);
			}

			DataObject collectionDO = (DataObject) props.get("collectionDO");
			if (collectionDO != null && !collectionDO.isEmpty()) {
				Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
				Integer applyType = (Integer) collectionDO.getFirstValue("Collection", "APPLY_TYPE");
				Integer platFormID = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
				Integer collnState = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_STATE");
				// The replication-window type defaults to false when collectionDO has no
				// CollectionRWStatus row, and the same value is passed as both old and new.
				Boolean collectionRWType = Boolean.FALSE;
				Row collRWRow =collectionDO.getRow("CollectionRWStatus");
				if(collRWRow!=null){
					collectionRWType = (Boolean)collRWRow.get("IS_REPWINDOW_ENABLED");
				}
				int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
				Long customerID = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
				List filterDOList = (List) props.get("filterDOList");
				List nameSpaces = this.getDomainNetBIOSNames(filterDOList);

				//update collectionMetaData
				for (int s = 0, nsSize = nameSpaces.size(); s < nsSize; s++) {
					// Metadata is rewritten for platform 1 only, with the unchanged apply type
					// passed as both old and new.
					String ns = (String) nameSpaces.get(s);
					DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, applyType, applyType , ns, customerID, 1, Integer.valueOf(configId), collectionRWType, collectionRWType);
				}

				List configDOList = (List) props.get("configDOList");
				configDOList = customizeConfigDO(configDOList);
				String collnRelPath = getcollectionPathfromMeta(collectionId);
				// Apply-now files are rewritten only when a stored relative path exists; it is
				// joined to the client data parent directory to form the absolute path.
				if(collnRelPath !=null) {
					String collnAbsolutePath = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + collnRelPath;
					createApplyNowConfigDataFiles(configDOList, collnAbsolutePath, collectionId);
				}

				generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while suspending a collection with collectionId: " + collectionId, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return props;
	}

	/**
	 * Resumes the given suspended collection ID by updating it's status in Collection table
	 * @param collectionId
	 * @param userId
	 * @throws SyMException 
	 */
	@Override
	public Properties resumeCollection(Long collectionId, Long userId) throws SyMException {
		Properties props = null;
		try {
			// constructing config properties to update agents
			props = constructConfigProps(collectionId);

			// Removing the collection from the suspended list yields the status saved at
			// suspension.
			int oldStatus = CollectionUtilCore.deleteFromSuspendedCollnList(collectionId);

			int currStatus = CollectionUtilCore.getCollectionStatus(collectionId);
			// The saved status is restored only while the collection is still at 5, so a status
			// changed since suspension is not overwritten.
			if (currStatus == 5) {
				CollectionUtilCore.updateCollectionStatus(collectionId, oldStatus);
			}
			CollectionUtilCore.updateCollectionModifiedTime(collectionId);

			// Both flags are true, so the target version bump also regenerates the metadata XMLs
			// and the apply-now files.
			updateTargetVersion(collectionId, Boolean.TRUE, Boolean.TRUE);

			if (userId != null) {
				DCUserAuditUtilCore.getInstance().updateLastModifiedUserToCollection(collectionId, userId);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while resuming a suspended collection with collectionId: " + collectionId, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return props;
	}

	/**
	 * Sets TARGET_VERSION to the current seconds, rewrites platform 1 metadata per namespace and,
	 * on request, the metadata XMLs and apply-now files. Without a CollectionVersion row nothing
	 * changes and null is returned.
	 */
	@Override
	public Properties updateTargetVersion(Long collectionId, Boolean isGenerateXML, Boolean isGenerateCollnXML) throws SyMException {

		Properties props = null;
		try {
			Row collnVerRow = new Row("CollectionVersion");
			collnVerRow.set("COLLECTION_ID", collectionId);

			DataObject collnVerDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionVersion", collnVerRow);
			if (!collnVerDO.isEmpty()) {
				collnVerRow = collnVerDO.getRow("CollectionVersion");

				// Only TARGET_VERSION changes here; VERSION and RESET_VERSION keep their values.
				collnVerRow.set("TARGET_VERSION", (int) (System.currentTimeMillis() / 1000));

				collnVerDO.updateRow(collnVerRow);
				com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(collnVerDO);

				// constructing config properties to update agents
				props = constructConfigProps(collectionId);

				DataObject collectionDO = (DataObject) props.get("collectionDO");
				if (collectionDO != null && !collectionDO.isEmpty()) {
					Integer collectionType = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_TYPE");
					Integer applyType = (Integer) collectionDO.getFirstValue("Collection", "APPLY_TYPE");
					Integer platFormID = (Integer) collectionDO.getFirstValue("Collection", "PLATFORM_ID");
					Integer collnState = (Integer) collectionDO.getFirstValue("Collection", "COLLECTION_STATE");
					Long customerID = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
					Boolean collectionRWType = Boolean.FALSE;
					Row collRWRow =collectionDO.getRow("CollectionRWStatus");
					if(collRWRow!=null){
						collectionRWType = (Boolean)collRWRow.get("IS_REPWINDOW_ENABLED");
					}

					int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);

					List filterDOList = (List) props.get("filterDOList");
					List nameSpaces = this.getDomainNetBIOSNames(filterDOList);
					int nsSize = nameSpaces.size();
					for (int s = 0; s < nsSize; s++) {
						String ns = (String) nameSpaces.get(s);
						DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, applyType, applyType, ns, customerID, 1, Integer.valueOf(configId), collectionRWType, collectionRWType);
					}
					// XML generation reloads the group's templates first, because
					// generateMetaDataXMLs reads compliancePolicies from props and
					// constructConfigProps does not supply them.
					if (isGenerateXML) {
						SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
						grpResQuery.setCriteria(new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
						grpResQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
						DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
						Row row = grpResIdDO.getRow("PoliciesCustomGroup");		
						Long grpResourceId =  (Long)row.get("GROUP_RESOURCE_ID");	
						ArrayList compliancePolicies = (ArrayList) ComplianceUtil.getInstance().getTemplateDataForCustomGroup(grpResourceId);
						props.put("compliancePolicies", compliancePolicies);
						generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
					}
				}
				// This step runs even when collectionDO is missing or empty, using the
				// configDOList from props.
				if (isGenerateCollnXML) {
					List configDOList = (List) props.get("configDOList");
					configDOList = customizeConfigDO(configDOList);

					String collnRelPath = getcollectionPathfromMeta(collectionId);
					if(collnRelPath != null)
					{
						String collnAbsolutePath = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + collnRelPath;
						createApplyNowConfigDataFiles(configDOList, collnAbsolutePath, collectionId);
							}
						}
			}
				else {
				// A collection without a version row is only logged, and the caller receives null
				// props.
				logger.log(Level.INFO,"No collection version present for the collection id : {0}",collectionId);
			}
		}
				catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while updating the target version of collection : " + collectionId, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return props;
	}

}
