package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;

public class ComplianceDataService {
	private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
	ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
	SingleConfigUtil util = SingleConfigUtil.getInstance();
	ComplianceAssociationService complianceAssociationService = new ComplianceAssociationService();

	public ArrayList getProfilesListforPolicyGrp(List policyGrpIds) {
		ArrayList profilesList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"),
					policyGrpIds.toArray(), 8);
			Criteria ovalCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 1, 1);
			Criteria xccdfCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 1, 0);
			ArrayList ovalList = (ArrayList) DBUtil
					.getColumnValuesAsList(
							DataAccess.get("CustomPolicyGrpToProfiles", criteria.and(ovalCrit))
									.getRows("CustomPolicyGrpToProfiles"),
							"PROFILE_ID");
			ArrayList xccdfList = (ArrayList) DBUtil
					.getColumnValuesAsList(
							DataAccess.get("CustomPolicyGrpToProfiles", criteria.and(xccdfCrit))
									.getRows("CustomPolicyGrpToProfiles"),
							"PROFILE_ID");

			HashMap defaultMap = new HashMap();
			HashMap customMap = new HashMap();

			if (!ovalList.isEmpty()) {
				SelectQuery ovalQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
				ovalQuery.setCriteria(
						new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), 8));
				ovalQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYID"));
				ovalQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "SOURCE"));
				DataObject ovalObject = SyMUtil.getPersistence().get(ovalQuery);
				if (!ovalObject.isEmpty()) {
					Iterator ovalItr = ovalObject.getRows("CISPolicyDetails");
					while (ovalItr.hasNext()) {
						Row ovalRow = (Row) ovalItr.next();
						Long policyId = (Long) ovalRow.get("POLICYID");
						Integer source = (Integer) ovalRow.get("SOURCE");
						if (source == 1) {
							defaultMap.put(policyId, new ArrayList());
						} else {
							customMap.put(policyId, new ArrayList());
						}
					}
				}
			}

			if (!xccdfList.isEmpty()) {
				SelectQuery xccdfQuery = new SelectQueryImpl(Table.getTable("XCCDFPolicyToProfiles"));
				xccdfQuery.addJoin(new Join("XCCDFPolicyToProfiles", "CISPolicyDetails", new String[] { "POLICYID" },
						new String[] { "POLICYID" }, 2));
				xccdfQuery.setCriteria(
						new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), xccdfList.toArray(), 8));
				xccdfQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject xccdfObject = SyMUtil.getPersistence().get(xccdfQuery);
				if (!xccdfObject.isEmpty()) {
					Iterator xccdfItr = xccdfObject.getRows("XCCDFPolicyToProfiles");
					while (xccdfItr.hasNext()) {
						Row xccdfRow = (Row) xccdfItr.next();
						Long policyId = (Long) xccdfRow.get("POLICYID");
						Long profileId = (Long) xccdfRow.get("PROFILE_ID");

						Row policyRow = xccdfObject.getRow("CISPolicyDetails",
								new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, 0));
						Integer source = (Integer) policyRow.get("SOURCE");
						ArrayList profileIdList = new ArrayList();
						if (source == 1) {
							if (defaultMap.containsKey(policyId)) {
								profileIdList = (ArrayList) defaultMap.get(policyId);
							}
							profileIdList.add(profileId);
							defaultMap.put(policyId, profileIdList);
						} else {
							if (customMap.containsKey(policyId)) {
								profileIdList = (ArrayList) customMap.get(policyId);
							}
							profileIdList.add(profileId);
							customMap.put(policyId, profileIdList);
						}

					}
				}
			}
			for (Object key : defaultMap.keySet()) {
				HashMap hashMap = new HashMap();
				Long policyId = (Long) key;
				ArrayList profiles = (ArrayList) defaultMap.get(policyId);
				hashMap.put("policy_id", policyId);
				hashMap.put("profile_ids", profiles);
				hashMap.put("type", "default");
				profilesList.add(hashMap);
			}

			for (Object key : customMap.keySet()) {
				HashMap hashMap = new HashMap();
				Long policyId = (Long) key;
				ArrayList profiles = (ArrayList) customMap.get(policyId);
				hashMap.put("policy_id", policyId);
				hashMap.put("profile_ids", profiles);
				hashMap.put("type", "custom");
				profilesList.add(hashMap);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching profiles for policygrp", ex);
		}
		return profilesList;
	}

	public HashMap<String, Object> getProfilesListSelectedForPolicyGrp(Long policyGrpId, Long customerId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.addJoin(new Join("CustomPolicyGrpDetails", "CustomPolicyGrpToProfiles",
					new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId,
					0);
			criteria = criteria
					.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Row policyGrpRow = dataObject.getFirstRow("CustomPolicyGrpDetails");
			String policyGrpName = (String) policyGrpRow.get("POLICY_GRP_NAME");
			result.put("grpName", policyGrpName);
			Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");
			ArrayList<HashMap<String, Object>> profiles = new  ArrayList();
			while (iterator.hasNext()) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				Row row = (Row) iterator.next();
				hashMap.put("id", row.get("PROFILE_ID"));
				hashMap.put("type", row.get("PROFILE_TYPE"));
				profiles.add(hashMap);
			}
			result.put("profiles", profiles);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching profiles in policy grp list", ex);
		}
		return result;
	}

	public ArrayList<HashMap<String, Object>> getPolicyGrpList(Long customerId) {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"), customerId, 0));
			selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
			while (iterator.hasNext()) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				Row row = (Row) iterator.next();
				Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
				hashMap.put("policyGrpId", policyGrpId);
				hashMap.put("policyGrpType",row.get("POLICY_GRP_TYPE"));
				hashMap.put("policyGrpName", row.get("POLICY_GRP_NAME"));
				Integer platformID = (Integer) row.get("PLATFORM_ID");
				hashMap.put("platform", platformID);
				if(platformID == 1){
					hashMap.put("image", "/images/windows.png");
				}else if(platformID == 3){
					hashMap.put("image", "/images/linux_icon.png");
				}
				result.add(hashMap);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching policy grp list", ex);
		}
		return result;
	}

	public Boolean isPolicyGrpPresent(String grpName, Long policyGrpId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "*"));
			Criteria criteria = null;
			if (grpName != null) {
				criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_NAME"), grpName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "CUSTOMER_ID"),
						CustomerInfoUtil.getInstance().getCustomerId(), 0));
				if (policyGrpId != null) {
					criteria = criteria
							.and(new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 1));
				}
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while checking grp name present", ex);
		}
		return false;
	}

	public HashMap<String, Object> isPoliciesCGPresent(Long grpResourceId) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			selectQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
			if (grpResourceId != null) {
				selectQuery.setCriteria(
						new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResourceId, 0));
			}
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				result.put("available", true);
			} else {
				result.put("available", false);
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching PoliciesCustomGroup present", ex);
		}
		return result;
	}

	public HashMap<String, Object> associatePolicyGrp(int configId, Boolean isImmediate,
			Map<String, Object> policyGrpMap, ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerID = (customerIDStr == null) || customerIDStr.equalsIgnoreCase("all")
				? CustomerInfoUtil.getInstance().getDefaultCustomer().longValue()
				: Long.parseLong(customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		String type = "customGrp";
		Long customGrpId = Long.parseLong((String) policyGrpMap.get("customGroup"));
		boolean isActionRestricted = isActionRestricted(customGrpId, type, dcUser);
		if (isActionRestricted) {
			logger.log(Level.WARNING, "The user does not have privilege to perform this action." );
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("status", false);
			return hashMap;
		}
		Integer configType = 1;
		policyGrpMap.put("mimeVersion", version);

		policyGrpMap.put("configType", configType);
		policyGrpMap.put("deployAction", util.getDeployAction(isImmediate));
		policyGrpMap.put("configCategory", 1);
		return complianceAssociationService.associatePolicyGrp(customerID, policyGrpMap, dcUser);
	}

	public HashMap<String, Object> dissociatePolicyGrp(int configId, Map<String, Object> policyGrpMap,
			ContainerRequestContext requestContext) throws DCAPIException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerID = (customerIDStr == null) || customerIDStr.equalsIgnoreCase("all")
				? CustomerInfoUtil.getInstance().getDefaultCustomer().longValue()
				: Long.parseLong(customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);

		Integer configType = 1;
		policyGrpMap.put("mimeVersion", version);
		policyGrpMap.put("configType", configType);
		policyGrpMap.put("configCategory", 1);

		return complianceAssociationService.dissociatePolicyGrp(customerID, policyGrpMap, dcUser);
	}

	public HashMap getGraphValuesForCG(Long grpResourceId, Long customerId, Long loginId) {
		HashMap graphValues = new HashMap();
		HashMap status = new HashMap();
		HashMap breakDown = new HashMap();
		graphValues.put("scan", "SCAN_COMPLETED");
		try {
			Long collectionId = getCollectionIdFromCG(grpResourceId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResToCGCompliancePercentage"));

			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "ManagedComputer",
					new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));

			int groupCategory = CustomGroupingHandler.getCustomGroupCategory(grpResourceId);
			if (groupCategory != 10) {
				Criteria cgCriteria = new Criteria(new Column("ResToCGCompliancePercentage", "RESOURCE_ID"),
						new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), 0);
				cgCriteria = cgCriteria.and(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						PatchUtils.getAllAssociatedGroupId(grpResourceId).toArray(), 8));
				selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "CustomGroupMemberRel", cgCriteria, 2));
			}
			if (!DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
				Criteria userResourceJoin = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"),
						new Column("UserResourceMapping", "RESOURCE_ID"), 0);
				userResourceJoin = userResourceJoin
						.and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0));
				selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", userResourceJoin, 2));
			}

			Criteria resourceJoinCriteria = new Criteria(new Column("ResToCGCompliancePercentage", "RESOURCE_ID"),
					new Column("Resource", "RESOURCE_ID"), 0);
			resourceJoinCriteria = resourceJoinCriteria
					.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0));
			selectQuery.addJoin(new Join("ResToCGCompliancePercentage", "Resource", resourceJoinCriteria, 2));

			SelectQuery platformSubQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpDetails"));
			Criteria joinCriteria = new Criteria(new Column("CustomPolicyGrpDetails", "POLICY_GRP_ID"),
					new Column("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"), 0);
			joinCriteria = joinCriteria
					.and(new Criteria(new Column("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), grpResourceId, 0));
			platformSubQuery
					.addJoin(new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel", joinCriteria, 2));
			platformSubQuery.addSelectColumn(new Column("CustomPolicyGrpDetails", "PLATFORM_ID",
					"CustomPolicyGrpDetails.PLATFORM_ID"));
			Column column = new Column("CustomPolicyGrpDetails", "PLATFORM_ID");
			List<Column> gbcColumns = new ArrayList<>();
			gbcColumns.add(column);
			GroupByClause gbc = new GroupByClause(gbcColumns);
			platformSubQuery.setGroupByClause(gbc);

			DerivedTable derivedTable = new DerivedTable("platformTable", platformSubQuery);
			Criteria criteria = new Criteria(new Column("Computer", "OS_PLATFORM"),
					new Column(derivedTable.getTableAlias(), "CustomPolicyGrpDetails.PLATFORM_ID"), 0);
			selectQuery.addJoin(new Join(Table.getTable("Computer"),
			        derivedTable, criteria, 2));

			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ResToCGCompliancePercentage", "COLLECTION_ID"), collectionId, 0)
							.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0)));
			selectQuery.addSelectColumn(Column.getColumn("ResToCGCompliancePercentage", "*"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Integer vulnerable = 0;
			Integer decreasedCompliance = 0;
			Integer increasedCompliance = 0;
			Integer secure = 0;
			Integer successPercentage = 0;
			Integer scannedCompCount = 0;
			Integer NACount = 0;
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ResToCGCompliancePercentage");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Float percentage = (Float) row.get("Percentage");
					if (percentage == -1) {
						NACount++;
					} else if (percentage < 10 && percentage >= 0) {
						vulnerable++;
					} else if (percentage >= 10 && percentage < 50) {
						decreasedCompliance++;
					} else if (percentage >= 50 && percentage < 90) {
						increasedCompliance++;
					} else {
						secure++;
					}
					scannedCompCount++;
				}
			}
			if (scannedCompCount > 0) {
				successPercentage = ((secure * 100) / scannedCompCount);
			}
			status.put("attention", (scannedCompCount - secure - NACount));
			status.put("deployed", scannedCompCount);
			breakDown.put("vulnerable", vulnerable);
			breakDown.put("decreasedCompliance", decreasedCompliance);
			breakDown.put("increasedCompliance", increasedCompliance);
			breakDown.put("secure", secure);
			status.put("breakdown", breakDown);
			status.put("percentage", successPercentage);
			graphValues.put("status", status);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting graph values", ex);
		}
		return graphValues;
	}
}
