package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;

/**
 * Creates, edits and deletes custom compliance policy groups. It keeps each group's pg_<id>.json
 * file, the per-platform combined template and its compressed copy, and the customer metadata in
 * step with the database rows.
 */
public class ComplianceDataService {
	private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());

	/**
	 * Stores a new custom policy group with POLICY_GRP_TYPE 1 and its profile mappings, then
	 * writes its json and templates. The "status" entry is true only when storing, file generation
	 * and event logging all finish without an exception.
	 */
	public HashMap<String, Object> createPolicyGroup (HashMap<String, Object> profilesMap, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			DataObject dataObject = new WritableDataObject();
			Row policyGrpDetailsRow = new Row("CustomPolicyGrpDetails");
			policyGrpDetailsRow.set("POLICY_GRP_NAME", profilesMap.get("groupName"));
			policyGrpDetailsRow.set("PLATFORM_ID", profilesMap.get("platform"));
			policyGrpDetailsRow.set("POLICY_GRP_TYPE", 1);
			policyGrpDetailsRow.set("CUSTOMER_ID", customerId);
			policyGrpDetailsRow.set("USER_ID", dcUser.getUserID());
			policyGrpDetailsRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
			Long currentTime = System.currentTimeMillis();
			policyGrpDetailsRow.set("CREATED_TIME", currentTime);
			policyGrpDetailsRow.set("UPDATED_TIME", currentTime);
			dataObject.addRow(policyGrpDetailsRow);
			ArrayList profiles = (ArrayList)profilesMap.get("profiles");
			for(int i=0;i<profiles.size();i++) {
				Row policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
				// The mapping rows take the group id from the detail row in the same data object,
				// so the detail row is added first and everything is stored by the single
				// DataAccess.add call.
				policyGrpToProfilesRow.set("POLICY_GRP_ID",policyGrpDetailsRow.get("POLICY_GRP_ID"));
				policyGrpToProfilesRow.set("PROFILE_ID",((HashMap)profiles.get(i)).get("id"));
				policyGrpToProfilesRow.set("PROFILE_TYPE",((HashMap)profiles.get(i)).get("type"));
				dataObject.addRow(policyGrpToProfilesRow);
			}
			DataAccess.add(dataObject);
			// The id is read back from the detail row after the add, and that value names the
			// group's json file.
			generatePolicyGrpJsonCreate(customerId, Collections.singletonList((Long)(policyGrpDetailsRow.get("POLICY_GRP_ID"))));
			DCEventLogUtil.getInstance().addEvent(14065, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_created", profilesMap.get("groupName"), true);
			result.put("status", true);
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while creating policy group and policyGrpToProfiles details", ex);
			result.put("status", false);
		}
		return result;
	}

	public HashMap<String, Object> editPolicyGroup (Long policyGrpId, HashMap<String, Object> profilesMap, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			// The customer filter keeps one customer from editing another customer's group. A
			// mismatch is reported the same way as a missing id.
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Row policyGrpDetailsRow = dataObject.getRow("CustomPolicyGrpDetails");
				// A null groupName keeps the stored name, and the rest of the row is refreshed.
				if(profilesMap.get("groupName") != null) {
					policyGrpDetailsRow.set("POLICY_GRP_NAME", profilesMap.get("groupName"));
				}
				Long currentTime = System.currentTimeMillis();
				policyGrpDetailsRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
				policyGrpDetailsRow.set("UPDATED_TIME", currentTime);
				dataObject.updateRow(policyGrpDetailsRow);
				DataAccess.update(dataObject);
				// Existing profile mappings are all deleted and rebuilt from profilesMap, so the
				// caller must send the group's full profile list, not only the changes.
				ComplianceUtil.deleteProfileFromPolicyGrp(policyGrpId);
				dataObject = new WritableDataObject();

				ArrayList<HashMap<String, Object>> profiles = (ArrayList)profilesMap.get("profiles");
				for(int i=0;i<profiles.size();i++) {
					Row policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
					policyGrpToProfilesRow.set("POLICY_GRP_ID",policyGrpId);
					policyGrpToProfilesRow.set("PROFILE_ID",profiles.get(i).get("id"));
					policyGrpToProfilesRow.set("PROFILE_TYPE",profiles.get(i).get("type"));
					dataObject.addRow(policyGrpToProfilesRow);
				}
				DataAccess.add(dataObject);
				// The name is read after the update, so the event log shows the new name.
				DCEventLogUtil.getInstance().addEvent(14066, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_modified", ComplianceUtil.getCompliancePolicyGrpName(policyGrpId), true);
				generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGrpId));
				result.put("status", true);
			}
			else {
				result.put("statusMsg", "policy grp id not present");
				result.put("status", false);
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while creating policy group and policyGrpToProfiles details", ex);
			result.put("status", false);
		}
		return result;
	}

	public ArrayList<String> getCGNamesForPolicyGrp(Long policyGrpId, Long custId, DCUser dcUser) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			// The joins reach Resource only to read the custom group's NAME.
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"), policyGrpId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"), custId, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator iterator =  dataObject.getRows("Resource");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					String grpName = (String)row.get("NAME");
					// One policy group can link the same custom group more than once, so the names
					// are de-duplicated while insertion order is kept.
					if(!result.contains(grpName)) {
						result.add(grpName);
					}
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while getting cg names from policy group", ex);
		}
		// An empty list means either no linked custom groups or a failed query. The two cases
		// cannot be told apart here.
		return result;
	}
	
	public String getPolicyGrpName(Long policyGrpId, Boolean isDefault, Long customerId) {
		String grpName = null;
		try {
			// A null or false isDefault reads the custom table, which is filtered by customer.
			// Default groups are looked up by id alone.
			if(isDefault != null && isDefault != Boolean.FALSE) {//for default policy groups
				Criteria criteria = new Criteria(Column.getColumn("PolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
				DataObject dataObject = DataAccess.get("PolicyGrpDetails", criteria);
				Row row = dataObject.getRow("PolicyGrpDetails");
				grpName = (String)row.get("POLICY_GRP_NAME");
			}
			else {//for custom policy groups
				Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
				DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", criteria);
				Row row = dataObject.getRow("CustomPolicyGrpDetails");
				grpName = (String)row.get("POLICY_GRP_NAME");
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while getting policy group name", ex);
		}
		// Returns null when the lookup throws, because the exception is logged and not rethrown.
		return grpName;
	}
	
	/**
	 * "status" is the string "success" or "failed" here, while create and edit put a Boolean under
	 * the same key.
	 */
	public HashMap<String, String> deletePolicyGrp (Long policyGrpId, Long customerId) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
			// The same criteria both confirm ownership and delete the detail row, so only the
			// caller's customer can lose a group.
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Row policyGrpDetailsRow = dataObject.getRow("CustomPolicyGrpDetails");
				// The name and platform are read before the rows are deleted because they cannot
				// be looked up afterwards. The platform picks which combined template is rebuilt.
				String poliGroupName = ComplianceUtil.getCompliancePolicyGrpName(policyGrpId);
				Integer platform = (Integer)policyGrpDetailsRow.get("PLATFORM_ID");
				DataAccess.delete(policyGrpCrit);
				policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"), policyGrpId, 0);
				DataAccess.delete(policyGrpCrit);
				generatePolicyGrpJsonDelete(customerId, platform, policyGrpId);
				result.put("status", "success");
				DCEventLogUtil.getInstance().addEvent(14064, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.policy_group_deleted", poliGroupName, true);
			}
			else {
				result.put("statusMsg", "policy grp id not present");
				result.put("status", "failed");
			}
		}catch(Exception ee) {
			result.put("status", "failed");
			logger.log(Level.WARNING, "Exception while deleting policy group", ee);
		}
		return result;
	}

	/**
	 * Single-id form of the list overload.
	 */
	public void generatePolicyGrpJsonCreate(Long customerId, Long policyGroupId) {
		generatePolicyGrpJsonCreate(customerId, Collections.singletonList(policyGroupId));
	}

	/**
	 * Writes one json file per matching group under client data, inside
	 * compliance-resources/custom for the customer, then regenerates the combined templates.
	 * Exceptions are logged and not passed to the caller.
	 */
	public void generatePolicyGrpJsonCreate(Long customerId, List policyGrpIds) {
		try {
			ArrayList templateLst = new ArrayList();
			// Ids that do not belong to customerId are dropped by this filter. If none match, no
			// file is written and no templates are regenerated.
			Criteria policyGrpCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpIds.toArray(), 8);
			policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", policyGrpCrit);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
				while(iterator.hasNext()) {
					HashMap templateMap = new HashMap();
					Row row = (Row)iterator.next();
					String policyGrpName = (String)row.get("POLICY_GRP_NAME");
					Integer policyGrpType = (Integer)row.get("POLICY_GRP_TYPE");
					Long modifiedTime = (Long)row.get("UPDATED_TIME");
					Integer platform = (Integer)row.get("PLATFORM_ID");
					Long policyGrpId = (Long)row.get("POLICY_GRP_ID");
					HashMap templateRef = new HashMap();
					templateRef.put("template_name", policyGrpName);
					templateRef.put("modified_time", modifiedTime);
					if(policyGrpType == 1) {//customised policy groups
						ArrayList profilesList = getProfilesListforPolicyGrp(Collections.singletonList(policyGrpId));
						templateRef.put("profiles", profilesList);
					}
					else if(policyGrpType == 0) {//default policy groups
						Long refPolicyGrpId = (Long)row.get("REF_POLICY_GRP_ID");
						HashMap refHashMap = new HashMap();
						refHashMap.put("template_id", refPolicyGrpId);
						refHashMap.put("type", "default");
						templateRef.put("reference", refHashMap);
					}
					JSONObject policyGrpDetailsMap = new JSONObject();
					// The json is keyed by the id as a string. For example, group 305 is written
					// to pg_305.json as {"305": {...}}.
					policyGrpDetailsMap.put(String.valueOf(policyGrpId), templateRef);
					String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
							+ File.separator + "compliance-resources" + File.separator + "custom";
					String fileName = "pg_" + policyGrpId + ".json";
					// The custom directory is created on first use so the write below has a parent
					// directory.
					boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath);
					if(!exists)
					{
						ApiFactory.getFileAccessAPI().createDirectory(filePath);
					}
					templateMap.put("filePath", filePath);
					templateMap.put("fileName", fileName);
					filePath = filePath + File.separator + fileName;
					ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,
							policyGrpDetailsMap.toJSONString().getBytes());
					templateMap.put("policyGrpName", policyGrpName);
					templateMap.put("policyGrpId", policyGrpId);
					templateMap.put("platform", platform);
					templateLst.add(templateMap);
				}
				// Templates and metadata are rebuilt once for the whole batch, not once per group.
				generatetemplates(templateLst, customerId);
			}
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating policy group json", ex);
		}
	}

	private void generatetemplates(ArrayList templateLst, Long customerId) {
		try {
			String templateName = null;
			String templateNameGz = null;
			String templateNameKey = null;
			for (Object template : templateLst) {
				HashMap templateDetails = (HashMap) template;
				String filePath = (String)templateDetails.get("filePath");
				String policyGrpName = (String)templateDetails.get("policyGrpName");
				Long policyGrpId = (Long)templateDetails.get("policyGrpId");
				String fileName = "pg_" + policyGrpId + ".json";
				filePath = filePath + File.separator + fileName;
				Integer platform = (Integer)templateDetails.get("platform");
				// Platform 1 uses template.json and platform 3 uses linux-template.json. The key
				// and the .gz name follow the same base name.
				if (platform == 1){
					templateName = "template.json";
					templateNameGz = "template.json.gz";
					templateNameKey = "template";
				}
				else if (platform == 3){
					templateName = "linux-template.json";
					templateNameGz = "linux-template.json.gz";
					templateNameKey = "linux-template";
				}
				String source_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateName;
				String destination_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateNameGz;
				String checkSumType = PatchUtil.getInstance().getDefaultCheckSumType();
				// The checksum is taken from the per-group json file written just before. It is
				// recorded together with the relative directory, while the files on disk are
				// reached through the absolute client data path.
				String checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
				filePath = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator + customerId
						+ File.separator + "compliance-resources" + File.separator + "custom";
				ComplianceUtil.getInstance().addorUpdateTemplateData(policyGrpName, policyGrpId, fileName, filePath, customerId, platform, checksum, checkSumType);
				filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
						+ File.separator + "compliance-resources";
				filePath = filePath + File.separator + "custom";
				boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath);
				if(!existsJson)
				{
					ApiFactory.getFileAccessAPI().createDirectory(filePath);
				}
				filePath = filePath + File.separator + templateName;
				ComplianceUtil.getInstance().generateTemplateData(templateName, filePath, customerId, platform);
				// On SAS the compressed file comes from the metadata util using only the source
				// path. Otherwise gzip writes to destination_filepath, the path recorded below as
				// GENERATED_FILE_PATH.
				if (CustomerInfoUtil.isSAS()) {
					DCMetaDataUtil.getInstance().generateCompressedFile(source_filepath);
				} else {
					ComplianceUtil.compressGzipFile(source_filepath, destination_filepath);
				}
				Properties properties = new Properties();
				properties.put("FILE_NAME", templateNameGz);
				properties.put("FILE_KEY", templateNameKey);
				// FILE_PATH holds the path under client-data, while GENERATED_FILE_PATH holds the
				// absolute location.
				String path = "client-data" + File.separator + customerId + File.separator + "compliance-resources" + File.separator + "custom";
				properties.put("FILE_PATH", path);
				properties.put("GENERATED_FILE_PATH", destination_filepath);
				ComplianceUtil.addOrUpdateCompilanceMetaFileDetails(properties);
				ComplianceUtil.customComplianceGunzipGeneration(customerId, path);
			}
			// Meta XML and customer metadata are regenerated after every group in the list has
			// been processed.
			ComplianceUtil.CompilanceMetaXMLGeneration(customerId);
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("CustomComplianceData",customerId.longValue());
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("custom-compliance-data",customerId.longValue());
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating template json files", ex);
		}
	}

	/**
	 * Rebuilds the combined template for one platform after a group is removed. Only platforms 1
	 * and 3 have template names here.
	 */
	public void generatePolicyGrpJsonDelete(Long customerId, Integer platformVal, Long policyGrpIdVal) {
		try {
			String templateName = null;
			String templateNameGz = null;
			String templateNameKey = null;
			if (platformVal == 1){
				templateName = "template.json";
				templateNameGz = "template.json.gz";
				templateNameKey = "template";
			}
			else if (platformVal == 3){
				templateName = "linux-template.json";
				templateNameGz = "linux-template.json.gz";
				templateNameKey = "linux-template";
			}
			String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom";
			String fileName = "pg_" + policyGrpIdVal + ".json";
			filePath = filePath + File.separator + fileName;
			// The group's own json file and template data are removed before the platform template
			// is regenerated, so the deleted group drops out of it.
			ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
			ComplianceUtil.getInstance().deletePolicyGrpTemplateData(policyGrpIdVal);
			filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources";
			fileName = templateName;
			filePath = filePath + File.separator + "custom" ;
			boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath);
			if(!existsJson) {
				ApiFactory.getFileAccessAPI().createDirectory(filePath);
			}
			filePath = filePath + File.separator + fileName;
			ComplianceUtil.getInstance().generateTemplateData(fileName, filePath, customerId, platformVal);
			String source_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateName;
			String destination_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
					+ File.separator + "compliance-resources" + File.separator + "custom" + File.separator + templateNameGz;
			if (CustomerInfoUtil.isSAS()) {
				DCMetaDataUtil.getInstance().generateCompressedFile(source_filepath);
			} else {
				ComplianceUtil.compressGzipFile(source_filepath, destination_filepath);
			}
			Properties properties = new Properties();
			properties.put("FILE_NAME", templateNameGz);
			properties.put("FILE_KEY", templateNameKey);
			String path = "client-data" + File.separator + customerId + File.separator + "compliance-resources" + File.separator + "custom";
			properties.put("FILE_PATH", path);
			properties.put("GENERATED_FILE_PATH", destination_filepath);
			ComplianceUtil.addOrUpdateCompilanceMetaFileDetails(properties);
			ComplianceUtil.CompilanceMetaXMLGeneration(customerId);
			ComplianceUtil.customComplianceGunzipGeneration(customerId, path);
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("CustomComplianceData",customerId.longValue());
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("custom-compliance-data",customerId.longValue());
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while generating policy group json", ex);
		}
	}

}
