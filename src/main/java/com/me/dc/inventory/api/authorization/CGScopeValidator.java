/*
 * Limits custom group queries to the groups the logged-in technician may see. appendCGCriteria
 * edits the caller's query in place. It adds a CustomGroup join if needed, ANDs the supported type
 * and category filters, and then hands off to appendCGShareCriteria. For users outside the admin
 * and CA_Write roles, that method joins CustomGroupExtn and ANDs a share criterion from
 * getTechnicianCGShareCriteria, which ORs several sources: the user's own groups, groups created
 * by admin-role users, groups owned by same-scope technicians, shared higher-scope groups and
 * groups mapped to the user. isCustomGroupManaged runs this filter over a list of IDs and passes
 * only if every distinct ID survives.
 */
package com.me.dc.inventory.api.authorization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.TechnicianScopeCoreUtil;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGScopeValidator {

	/**
	 * Class name resolved at runtime and passed to logp as the source class.
	 */
	private static final String sourceClass = MethodHandles.lookup().lookupClass().getName();
	
	/**
	 * Shared logger for the inventory log, used by every method here.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");
	/**
	 * @param customGroupIDList - List of Custom Group IDs to be validated.
	 * @param customerID - Selected CustomerID in case of MSP server
	 * @param cgFeatureLevelSetting - Share configurations and supported group types/categories to validate against.
	 * @return true only if every given Custom Group matches the criteria; false otherwise or on any error
	 * 
	 * Core method to validate if the list of Custom Group IDs are managed. 
	 * The check matches the given Custom Groups against the returned list of Custom Groups for the output of appendCGCriteria()
	 * 
	 */
	public static boolean isCustomGroupManaged(List<Long> customGroupIDList, Long customerID, CGFeatureLevelSetting cgFeatureLevelSetting) {
		try {
			// Removing duplicates keeps the expected count honest: for input [5, 5, 7] two matches
			// are expected, not three.
			Long[] distinctCustomGroupIDs = customGroupIDList.stream().distinct().toArray(Long[]::new);
			// Counts distinct group IDs, so the extra rows from later joins such as
			// CustomGroupExtn cannot inflate the match count.
			Column distinctCGCountColumn = Column.getColumn("Resource", "RESOURCE_ID").distinct().count();
			Join customGroupVsResource = new Join("Resource", "CustomGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addSelectColumn(distinctCGCountColumn);
			selectQuery.addJoin(customGroupVsResource);
			// Restricts the count to the requested groups before the scope filters narrow it
			// further.
			Criteria cgListInputFilter = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), distinctCustomGroupIDs, QueryConstants.IN);
			selectQuery.setCriteria(cgListInputFilter);

			// Passing includeScopeCG true lets groups mapped to the user count as managed;
			// skipTechCGShare false keeps higher-scope technicians' shared groups in play.
			appendCGCriteria(selectQuery, customerID, true, false, cgFeatureLevelSetting);//User/CG Scope Check
			
			// Example: for input [5, 7, 9], if only 5 and 7 pass the type, category and share
			// filters, the count is 2, which is not 3, so the result is false.
			long matchedCount = DBUtil.getRecordCount(selectQuery);
			if(matchedCount != distinctCustomGroupIDs.length) { //All provided groups are not managed by user. So returning false.
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Any failure, including a null input list, is logged here and the method falls
			// through to false.
			logger.logp(Level.SEVERE, sourceClass, SyMUtil.getCurrentMethodName(), "Exception in cg validation", e);
			logger.logp(Level.INFO, sourceClass, SyMUtil.getCurrentMethodName(), "customerID = {0} customGroupIDList = {1}", new Object[]{customerID, customGroupIDList});
		}
		// Reached only after an exception.
		return false;
	}
	
	/**
	 * @param selectQuery - Select query to be appended with CG Share and Tech Scope filter. 
	 * @param customerId - Selected CustomerID in case of MSP server
	 * @param includeScopeCG - Boolean value to show the Scope CG.
	 * @param skipTechCGShare - skip sharing from higher scope technicians
	 * @param cgFeatureLevelSetting - Should to handle the share configurations such as techcgshare - enabled/disabled, supported group types.
	 * @throws DataAccessException
	 */
	public static void appendCGCriteria(SelectQuery selectQuery, Long customerId, boolean includeScopeCG, boolean skipTechCGShare, CGFeatureLevelSetting cgFeatureLevelSetting) throws DataAccessException {
		// The query must already include Resource or CustomGroup, because every added join and
		// criterion hangs off one of them.
		List<Table> tableList = selectQuery.getTableList();
		if(tableList.contains(Table.getTable("CustomGroup")) || tableList.contains(Table.getTable("Resource"))) {
			// With only Resource present, an inner join brings in CustomGroup, which also drops
			// resources that are not custom groups.
			if(!tableList.contains(Table.getTable("CustomGroup"))) {
				selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				// Records the new table in the list so the checks in this method see it.
				tableList.add(Table.getTable("CustomGroup"));
			}
		} else {
			throw new DataAccessException("CustomGroup/Resource table is missing in select query to add custom group share criteria");
		}
		
		// The caller's existing criteria are kept and ANDed with the group filters below.
		Criteria originalCriteria = selectQuery.getCriteria();
		
		// Only groups whose type and category appear in the feature setting's supported lists
		// survive.
		Criteria groupTypeCriteria = new Criteria(
				Column.getColumn("CustomGroup", "GROUP_TYPE"),
				cgFeatureLevelSetting.getSupportedGroupTypes().toArray(), QueryConstants.IN);
		
		Criteria groupCategoryCriteria = new Criteria(
				Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
				cgFeatureLevelSetting.getSupportedGroupCategories().toArray(), QueryConstants.IN);

		Criteria cgCriteria = InvReportsUtil.formCriteria(
				" AND ", 
				originalCriteria, 
				groupTypeCriteria, 
				groupCategoryCriteria);

		// The type and category filter is set first, so the share criterion added next is ANDed on
		// top of it.
		selectQuery.setCriteria(cgCriteria);
		
		appendCGShareCriteria(selectQuery, customerId, includeScopeCG, skipTechCGShare, cgFeatureLevelSetting);
	}
	
	private static void appendCGShareCriteria(SelectQuery selectQuery, Long customerId, boolean includeScopeCG, boolean skipTechCGShare, CGFeatureLevelSetting cgFeatureLevelSetting) throws DataAccessException {
		Long loginId = DMUserHandler.getLoginId();
		// Users in the admin role or with CA_Write skip the share filter entirely and see every
		// group that matches type and category.
		if(!(DMUserHandler.isUserInAdminRole(loginId) || DMUserHandler.isUserInRole(loginId, "CA_Write"))) {
			List<Table> tableList = selectQuery.getTableList();
			if(tableList.contains(Table.getTable("CustomGroup")) || tableList.contains(Table.getTable("Resource"))) {
				if(!tableList.contains(Table.getTable("CustomGroup"))) {
					selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
					tableList.add(Table.getTable("CustomGroup"));
				}
			} else {
				throw new DataAccessException("CustomGroup/Resource table is missing in select query to add custom group share criteria");
			}
			// CustomGroupExtn supplies the OWNED_BY, CREATED_BY and IS_SHARED columns that the
			// share criterion references.
			if(!tableList.contains(Table.getTable("CustomGroupExtn")) && tableList.contains(Table.getTable("CustomGroup"))) {
				selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				tableList.add(Table.getTable("CustomGroupExtn"));
			} else if( !tableList.contains(Table.getTable("CustomGroupExtn"))) {
				throw new DataAccessException("Unable to add Custom Group Sharing criteria due to Custom Group table missing in select query");
			}
			
			Criteria originalCriteria = selectQuery.getCriteria();
			
			Criteria shareCriteria = getTechnicianCGShareCriteria(customerId, includeScopeCG, skipTechCGShare, cgFeatureLevelSetting);
			// Combined with " AND ", so the share criterion can only narrow what the earlier
			// filters allowed.
			Criteria criteria = InvReportsUtil.formCriteria(" AND ", originalCriteria, shareCriteria);
			selectQuery.setCriteria(criteria);
		}
	}

	/**
	 * Builds the OR of every way a non-admin user may see a group. It returns null for admin-role
	 * and CA_Write users.
	 */
	private static Criteria getTechnicianCGShareCriteria(Long customerId, boolean includeScopeCG, boolean skipTechCGShare, CGFeatureLevelSetting cgFeatureLevelSetting) {
		// Stays null when the current user is an admin, because the block below is skipped.
		Criteria criteria = null;
		try {
			List<Integer> groupType = cgFeatureLevelSetting.getSupportedGroupTypes();
			List<Integer> groupCategory = cgFeatureLevelSetting.getSupportedGroupCategories();
			Long loginId = DMUserHandler.getLoginId();
			// Looks up the per-customer flags EQUAL_SET_SHARING and SUB_SET_SHARING; a missing key
			// is treated as false below.
			Map<String, Boolean> shareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerId);
			boolean techCGShareEnabled = cgFeatureLevelSetting.isTechCGShareEnabled();
			boolean higherTechShareEnabled = cgFeatureLevelSetting.isHigherTechShareEnabled();
			List<Long> otherScopeTechList = new ArrayList<>();
			List<Long> higherTechUserIds = new ArrayList<>();
			List<Long> lowerScopeTechIds = new ArrayList<>();
			boolean isCurrentUserAdmin = DMUserHandler.isUserInAdminRole(loginId) || DMUserHandler.isUserInRole(loginId, "CA_Write");
			if(!isCurrentUserAdmin) {
				Criteria adminCGShareCriteria = null;
				Criteria otherTechCGCriteria = null;
				Criteria highScopeCriteria = null;
				// The base clause is groups owned by the current user. When user-created groups
				// are allowed, it is replaced by groups that user created, not widened to include
				// them.
				Criteria currentUserCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), DMUserHandler.getUserID(loginId),QueryConstants.EQUAL);
				if(cgFeatureLevelSetting.isUserCreatedCGAllowed()) {
					currentUserCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginId),QueryConstants.EQUAL);
				}
				
				boolean isCompCGShareSettingsEnabled = cgFeatureLevelSetting.isCompCGShareSettingsEnabled();
				boolean isUserCGShareSettingsEnabled = cgFeatureLevelSetting.isUserCGShareSettingsEnabled();
				// Groups created by admin-role users are shared only when at least one of the
				// computer or user group share settings is on.
				if(isCompCGShareSettingsEnabled || isUserCGShareSettingsEnabled) {
					List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
					List<Long> adminUsersUserIdList = CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, customerId);
					// Also adds the system user's ID and a null entry to the creator list, so
					// groups with those creators fall under admin sharing.
					adminUsersUserIdList.add(DMUserHandler.getUserID(EventConstant.DC_SYSTEM_USER));
					adminUsersUserIdList.add(null);
					adminCGShareCriteria = new Criteria( Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), QueryConstants.IN);
					Criteria compTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
					Criteria userTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 2, QueryConstants.EQUAL);
					Criteria groupCategoryCriteria = null;
					if(groupCategory != null && !groupCategory.isEmpty()) {
						groupCategoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategory.toArray(), QueryConstants.IN);
					}
					// This branch applies when type 1 and type 2 are not both supported. If type 1
					// is supported, the admin clause is kept only with the computer share setting
					// on and is limited to type 1. Otherwise type 2 is handled the same way with
					// the user share setting. Example: types [2] with user sharing off makes the
					// clause null.
					if(groupType != null && (!groupType.contains(1) || !groupType.contains(2))){
						if(groupType != null && groupType.contains(1)){
							if(!isCompCGShareSettingsEnabled){
								adminCGShareCriteria = null;
							} else {
								adminCGShareCriteria = adminCGShareCriteria.and(compTypeCri);
							}
						} else if(groupType != null && groupType.contains(2)){
							if(!isUserCGShareSettingsEnabled){
								adminCGShareCriteria = null;
							} else {
								adminCGShareCriteria = adminCGShareCriteria.and(userTypeCri);
							}
						}
					} else {
						adminCGShareCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), QueryConstants.IN);
						if(!isCompCGShareSettingsEnabled && isUserCGShareSettingsEnabled){
							adminCGShareCriteria = adminCGShareCriteria.and(userTypeCri);
						}else if(isCompCGShareSettingsEnabled && !isUserCGShareSettingsEnabled){
							adminCGShareCriteria = adminCGShareCriteria.and(compTypeCri);
						}
					}
					// The category filter is added only when categories were supplied and an admin
					// clause survived.
					if(groupCategoryCriteria != null && adminCGShareCriteria != null){
						adminCGShareCriteria = adminCGShareCriteria.and(groupCategoryCriteria);
					}
				}

				// Same-scope and higher-scope sharing apply only when type 1 and category 1 are
				// supported, or their lists are null.
				if(((groupType == null || groupType.contains(1)) && (groupCategory == null || groupCategory.contains(1)))) {
					if(techCGShareEnabled) {
						// The null check comes before unboxing, so a missing setting counts as
						// disabled instead of throwing.
						if((shareSettings.get("EQUAL_SET_SHARING") != null && shareSettings.get("EQUAL_SET_SHARING"))) {
							otherScopeTechList.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(loginId, customerId));
						}
						if((shareSettings.get("SUB_SET_SHARING") != null && shareSettings.get("SUB_SET_SHARING"))) {
							lowerScopeTechIds = TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(loginId, customerId);
							otherScopeTechList.addAll(lowerScopeTechIds);
						}
						// The current user's own ID is always added, so the owner list is never
						// empty even when both sharing flags are off.
						otherScopeTechList.add(DMUserHandler.getUserID(loginId));
						otherTechCGCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), otherScopeTechList.toArray(), QueryConstants.IN);
						// Technician sharing is limited to groups with category, type and
						// membership type all equal to 1.
						otherTechCGCriteria = otherTechCGCriteria.and(
								new Criteria(
								Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 
								1, 
								QueryConstants.EQUAL));
						
						otherTechCGCriteria = otherTechCGCriteria.and(
								new Criteria(
								Column.getColumn("CustomGroup", "GROUP_TYPE"), 
								1, 
								QueryConstants.EQUAL));
						
						otherTechCGCriteria = otherTechCGCriteria.and(
								new Criteria(
								Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 
								1, 
								QueryConstants.EQUAL));
					}
					if(higherTechShareEnabled) {
						List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
						// Unless skipTechCGShare is set, holders of the All_Managed_Computer role
						// and superset-scope technicians also count as higher-scope owners.
						if(!skipTechCGShare) {
							roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write", "All_Managed_Computer"});
							higherTechUserIds.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(loginId, customerId));
						}
						higherTechUserIds.addAll(CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, customerId));
						// The candidate owners are narrowed by
						// CustomGroupCoreUtil.getSharedCGUsersAlone before any criterion is built.
						higherTechUserIds = CustomGroupCoreUtil.getSharedCGUsersAlone(higherTechUserIds);
						// With no owners left, highScopeCriteria stays null and adds nothing to
						// the OR below.
						if(!higherTechUserIds.isEmpty()) { 							
							highScopeCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), higherTechUserIds.toArray(), QueryConstants.IN);
							highScopeCriteria = highScopeCriteria.and(
									new Criteria(
									Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 
									1, 
									QueryConstants.EQUAL));
							
							highScopeCriteria = highScopeCriteria.and(
									new Criteria(
									Column.getColumn("CustomGroup", "GROUP_TYPE"), 
									1, 
									QueryConstants.EQUAL));
							
							highScopeCriteria = highScopeCriteria.and(
									new Criteria(
									Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 
									1, 
									QueryConstants.EQUAL));
							// Unlike same-scope sharing, higher-scope groups must also be
							// explicitly marked shared.
							highScopeCriteria = highScopeCriteria.and(new Criteria( Column.getColumn("CustomGroupExtn", "IS_SHARED"), true, QueryConstants.EQUAL));
						}
					}
				}
				// Starts from the user's own groups and ORs in each clause that is not null. The
				// chain covers every combination of the three optional clauses; for example, only
				// admin and high-scope clauses give own OR admin OR high-scope.
				criteria = currentUserCriteria;
				if(otherTechCGCriteria != null && adminCGShareCriteria != null && highScopeCriteria != null) {
					criteria = criteria.or(adminCGShareCriteria).or(otherTechCGCriteria).or(highScopeCriteria);
				} else if(otherTechCGCriteria != null && adminCGShareCriteria != null) {
					criteria = criteria.or(adminCGShareCriteria).or(otherTechCGCriteria);
				} else if(otherTechCGCriteria != null && highScopeCriteria != null) {
					criteria = criteria.or(otherTechCGCriteria).or(highScopeCriteria);
				} else if(adminCGShareCriteria != null && highScopeCriteria != null) {
					criteria = criteria.or(adminCGShareCriteria).or(highScopeCriteria);
				} else if(adminCGShareCriteria != null) {
					criteria = criteria.or(adminCGShareCriteria);
				} else if(otherTechCGCriteria != null) {
					criteria = criteria.or(otherTechCGCriteria);
				} else if(highScopeCriteria != null) {
					criteria = criteria.or(highScopeCriteria);
				}
				// Groups mapped directly to the user are added with OR, so they pass even when no
				// share rule grants them.
				if(includeScopeCG) {
					long[] userMappedCGScopeIDs = getUserMappedCGScopeIDs();
					Criteria userMappedCGScopeCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), userMappedCGScopeIDs, QueryConstants.IN);
					criteria = criteria.or(userMappedCGScopeCriteria);
				}
			}
		} catch(Exception e) {
			// On an exception this returns a criterion that matches no group.
			logger.log(Level.WARNING, "Exception in getTechnicianCGShareCriteria ", e);
			criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), null, QueryConstants.EQUAL);
		}
		// Null for admin users; otherwise the combined criterion, or the match-nothing criterion
		// after a failure.
		return criteria;
	}

	/**
	 * Runs its own query and returns the distinct IDs of type-1 groups mapped to the current login
	 * in UserCustomGroupMapping.
	 */
	private static long[] getUserMappedCGScopeIDs() throws DataAccessException {
		SelectQuery userMappingQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
		userMappingQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
		userMappingQuery.setDistinct(true);
		userMappingQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
		Long currentUserLoginId = DMUserHandler.getLoginId();
		Criteria userCGMapCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), currentUserLoginId,QueryConstants.EQUAL);
		Criteria computerTypeCriteria = new Criteria( Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
		Criteria userMappingExistsCriteria = userCGMapCriteria.and(computerTypeCriteria);
		userMappingQuery.setCriteria(userMappingExistsCriteria);
		// Reads RESOURCE_ID from the CustomGroup rows of the fetched data and unboxes each value
		// into a primitive array for the IN criterion.
		long[] userMappedCGScopeIDs = DataAccess.get(userMappingQuery).getRowsAsStream("CustomGroup").mapToLong(row -> ((Long)row.get("RESOURCE_ID"))).toArray();
		return userMappedCGScopeIDs;
	}
}
