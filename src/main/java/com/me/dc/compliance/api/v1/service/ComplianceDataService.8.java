package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.intermediate.compliance.PolicyGrpConfigHandler;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.utils.SMPUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.simple.JSONObject;

public class ComplianceDataService {

	private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());

	PolicyGrpConfigHandler policyGrpConfigHandler = new PolicyGrpConfigHandler();

	public ArrayList getCustomGroupsList(String groupCategories, Integer offset, Integer limit, Long customerId, DCUser dcUser) throws DCAPIException {
		ArrayList cgList = new ArrayList();
		try {
			Long loginId;
			if(dcUser == null){
				loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			}
			else {
				loginId = dcUser.getLoginID();
				dcUser.getUserID();
			}
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			boolean isCGScopedTech = Boolean.FALSE;
			if(!isAllManagedCompRole) {
				boolean isCreateAuditAllowed = (Boolean) (isCreateAuditAllowed(dcUser).get("isCreateAuditAllowed"));
				boolean isCreateQuarantineCGAllowed = QuarantineService.getInstance().isActionRestricted(null, dcUser);
				if(isCreateAuditAllowed) {
					isCGScopedTech = Boolean.TRUE;
				} else if(!isCreateQuarantineCGAllowed) {
					isCGScopedTech = Boolean.TRUE;
				} else {
					return cgList;
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
			criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
			if(groupCategories == null){
				criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{1,5,10,11}, 8));
			}
			else if(groupCategories != null){
				String[] groupCategory = groupCategories.split(",");
				Integer[] groupCategoryList = new Integer[groupCategory.length];
				for(int i=0;i<groupCategory.length;i++){
					groupCategoryList[i] = Integer.valueOf(groupCategory[i]);
				}
				criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategoryList, 8));
			}
			query.setCriteria(criteria);
			Boolean isAdmin = DMUserHandler.isUserInAdminRole(loginId);
			boolean isCompCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
			if(!isAdmin && SYMClientUtil.getTaskSharingSetting() && !isCompCGShareSettingsEnabled){
				VulUtil.appendCreatedByUserCriteria(query, loginId);
			}
			else if (!isAdmin && !SYMClientUtil.getTaskSharingSetting() && isCompCGShareSettingsEnabled){
				VulUtil.appendCreatedByUserCriteria(query, loginId);
			}
			else if (!isAdmin && !isAllManagedCompRole) {
                // Creator - Scoped tech role user - append the criteria
				appendCreatedandScopeByUserCriteria(query, loginId);
            }
            else {
				CustomGroupCoreUtil.appendCGShareCriteria(query, customerId, Arrays.asList(new Integer[]{1}), Arrays.asList(new Integer[]{1, 5, 10}), false, false);
			}
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resource","NAME"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resource","RESOURCE_ID"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CustomGroup","RESOURCE_ID"));
			query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CustomGroup","GROUP_CATEGORY"));
			SortColumn sortColumn = new SortColumn(com.adventnet.ds.query.Column.getColumn("Resource","NAME"),true);
			query.addSortColumn(sortColumn);
			query.setDistinct(true);
			DataObject cgDO = SyMUtil.getPersistence().get(query);
			if (cgDO != null && !cgDO.isEmpty()) {
				Iterator iter = cgDO.getRows("Resource");
				while (iter.hasNext()) {
					Row resRow = (Row) iter.next();
					Long cgId = (Long) resRow.get("RESOURCE_ID");
					String cgName = (String) resRow.get("NAME");

					Row cgRow = cgDO.getRow("CustomGroup", new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, 0));
					int cgCategory = (Integer) cgRow.get("GROUP_CATEGORY");

					HashMap cgData = new HashMap();
					cgData.put("id", String.valueOf(cgId));
					cgData.put("name", cgName);
					String image = "";
					if (cgCategory == 1) {
						image = "/images/admin/customgroup/computer-static.png";
					} else if (cgCategory == 5) {
						image = "/images/admin/customgroup/computer-unique.png";
					} else if (cgCategory == 2) {
						image = "/images/admin/customgroup/computer-dynamic.png";
					} else if (cgCategory == 10) {
						image = "/images/allcomputers.png";
					}
					cgData.put("image", image);
					cgData.put("category", cgCategory);
					cgList.add(cgData);
				}
				if (offset != null && limit != null) {
					limit = limit == 0 ? cgList.size() : limit;
					offset = offset == 0 ? 0 : offset - 1;
					cgList = (ArrayList) cgList.stream().skip(offset).limit(limit).collect(Collectors.toList());
				}
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching Custom Groups list ", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return cgList;
	}

	public static SelectQuery appendCreatedandScopeByUserCriteria(SelectQuery selectQuery, Long loginID) {
		selectQuery.getTableList().contains(new Table("CustomGroup"));
		boolean CGExtnTableCheck = selectQuery.getTableList().contains(new Table("CustomGroupExtn"));
		Criteria createdByCriteria = null;
		Criteria scopeByCriteria = null;
		Criteria baseCriteria = selectQuery.getCriteria();
		try {
			if (!CGExtnTableCheck) {
				Join cgCgeJoin = new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
				selectQuery.addJoin(cgCgeJoin);
				Join cgUgcmJoin = new Join("Resource", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1);
				selectQuery.addJoin(cgUgcmJoin);
			}

			// "SCOPE BY USER"/ "CREATED BY USER"
			createdByCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
			scopeByCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0);
			Criteria criteria = createdByCriteria.or(scopeByCriteria);
			if (baseCriteria != null) {
				baseCriteria = baseCriteria.and(criteria);
			} else {
				baseCriteria = criteria;
			}
			selectQuery.setCriteria(baseCriteria);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occurred when setting CreatedByUser criteria ", e);
		}
		return selectQuery;
	}

	public String nextGroupPolicyName() throws DataAccessException {
		String policyGroup = "CIS Compliance Policy";
		String taskName = null;
		long currentsequence = 1L;
		try {
			Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DCSequence", "SEQUENCE_NAME"), policyGroup, 0);
			DataObject dataObject = SyMUtil.getPersistence().get("DCSequence", criteria);
			if (!dataObject.isEmpty()) {
				Row dcSeqRow = dataObject.getFirstRow("DCSequence");
				currentsequence = (Long) dcSeqRow.get("NEXT_VALUE");
				dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1L));
				dataObject.updateRow(dcSeqRow);
				SyMUtil.getPersistence().update(dataObject);
			} else {
				Row dcSeqRow = new Row("DCSequence");
				dcSeqRow.set("SEQUENCE_NAME", policyGroup);
				dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1L));
				dataObject.addRow(dcSeqRow);
				SyMUtil.getPersistence().add(dataObject);
			}
			taskName = "PolicyGroup" + currentsequence;

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting next group policy name", e);
		} 
		return taskName;
	}

	public Hashtable suspendCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception {
		SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
        grpResQuery.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionID, 0));
        grpResQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "*"));
        DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
        Row row = grpResIdDO.getRow("PoliciesCustomGroup");
        Long grpResourceId = (Long) row.get("GROUP_RESOURCE_ID");
		VulUtil.getInstance();
		VulUtil.isCGInScope(grpResourceId, loginID);
		Hashtable hashtable = new Hashtable();
		String message = "success";
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("CUSTOMER_ID", customerId);
			oneLineLogData.put("COLLECTION_ID", collectionID);
			logger.log(Level.INFO, "Configuration Details :: Going to suspend below collection id :: " + collectionID + ", username :: " + dcUser.getName());
			DataObject dataObject = CollectionUtil.getCollection(collectionID);
			if (dataObject.isEmpty()) {
				logger.log(Level.WARNING, "No Such Collection / Configuration data in DB...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
			} else {

				Properties props = new Properties();
				props.put("collectionId", collectionID);
				Long userId = dcUser.getUserID();
				props.put("userID",userId);
				props.put("isComplianceBasedConfig", true);
				props = policyGrpConfigHandler.suspendCollection(collectionID,userId);
				String collectionName = props.getProperty("collectionName");
				hashtable.put("collectionName", collectionName);
				oneLineLogData.put("CONFIGURATION_NAME", collectionName);

				int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
				String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
				String configName = "Collection";
				if (isSingleConfig.equalsIgnoreCase("true")) {

					Properties configProp = ConfigUtil.getConfigurationParams(configId);
					configName = (String) configProp.get("LABEL");
				}

				if (props.containsKey("collectionName") && (props.getProperty("collectionName") !=null)) {
					collectionName = configName + " - " + "\"" + props.getProperty("collectionName") + "\"";
				}

				String userName = dcUser.getName();

				com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(144, userName, (String)null, "dc.conf.confutil.suspend", collectionName, false, customerId);
				WakeOnLanDataUpdator.getInstance().suspendWOLTasks(collectionID);
				String reqKey = "Collection:" + collectionID;
				AgentRequestHandler.getInstance().removeRequest(reqKey);
				oneLineLogData.put("REMARKS", "Success");
				hashtable.put("status", message);
			}
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to:" + exp.getMessage());
			logger.log(Level.WARNING, "Exception while suspending a configuration...", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
		} finally{
			SecurityOneLineLogger.log("Configuration", "Suspend", oneLineLogData, Level.INFO);
		}
		return hashtable;
	}

	public Hashtable resumeCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception {

		SelectQuery grpResQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
        grpResQuery.setCriteria(new Criteria(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collectionID, 0));
        grpResQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PoliciesCustomGroup", "*"));
        DataObject grpResIdDO = SyMUtil.getPersistence().get(grpResQuery);
        Row row = grpResIdDO.getRow("PoliciesCustomGroup");
        Long grpResourceId = (Long) row.get("GROUP_RESOURCE_ID");
		VulUtil.getInstance();
		VulUtil.isCGInScope(grpResourceId, loginID);
		Hashtable hashtable = new Hashtable();
		String message = "success";
		String collectionName = " ";
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("CUSTOMER_ID", customerId);
			oneLineLogData.put("COLLECTION_ID", collectionID);
			logger.log(Level.INFO, "Configuration Details :: Going to resume below collection id :: " + collectionID + ", username :: " + dcUser.getName());
			DataObject dataObject = CollectionUtil.getCollection(collectionID);
			if (dataObject.isEmpty()) {
				logger.log(Level.WARNING, "No Such Collection / Configuration data in DB...");
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
			} else {
				int status = CollectionUtil.getCollectionStatus(collectionID);
				if (status == 5) {
					Properties props = new Properties();
					props.put("collectionId", collectionID);
					Long userId = dcUser.getUserID();
					props.put("userID", userId);
					props.put("isComplianceBasedConfig", true);
					props = policyGrpConfigHandler.resumeCollection(collectionID,userId);
					collectionName = props.getProperty("collectionName");
					oneLineLogData.put("CONFIGURATION_NAME", collectionName);
					hashtable.put("collectionName", collectionName);
					int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
					String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
					String configName = "Collection";
					if (isSingleConfig.equalsIgnoreCase("true")) {
						Properties configProp = ConfigUtil.getConfigurationParams(configId);
						configName = (String) configProp.get("LABEL");
					}

					if (props.containsKey("collectionName") && (props.getProperty("collectionName") != null)) {
						collectionName = configName + " - " + "\"" + props.getProperty("collectionName") + "\"";
					}
					String userName = SYMClientUtil.getUserNameforUserID(userId);
					com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(143, userName, (String)null, "dc.conf.confutil.resumed_msg", collectionName, false, customerId);
					message = I18N.getMsg("dc.conf.conf_util.resumed", new Object[]{});
				}
				WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionID);
				ConfigHandler.getInstance().processForExpiredCollections();
				status = CollectionUtil.getCollectionStatus(collectionID);
				if (status == 75) {
					message = I18N.getMsg("dc.common.EXPIRED", new Object[]{});
				}
				oneLineLogData.put("REMARKS", "Success");
				hashtable.put("status", message);
			}
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to:" + exp.getMessage());
			logger.log(Level.WARNING, "Exception while resuming a configuration...", exp);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
		} finally{
			SecurityOneLineLogger.log("Configuration", "Resume", oneLineLogData, Level.INFO);
		}
		return hashtable;
	}

	public HashMap getProfilesListForPlatform(int platformId) {
		HashMap<Long, Integer> profilesList = new HashMap<>();
		try {
			String access = SMPUtil.getVulnParameterFromDB("DATA_POPULATION_ENABLE");
			if(access != null && access.equalsIgnoreCase("true")){
				SelectQuery profilesListQuery = getQueryForProfilesList(platformId);
				DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(profilesListQuery);
				while(dmDataSetWrapper.next()) {
					Long profileId = (Long) dmDataSetWrapper.getValue(2);
					int profileType = (Integer) dmDataSetWrapper.getValue(3);
					profilesList.put(profileId, profileType);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting profiles for platform" ,e);
		}
		return profilesList;
	}

}
