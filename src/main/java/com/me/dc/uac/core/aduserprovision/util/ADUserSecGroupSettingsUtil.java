/*
 * Reads and writes Active Directory security-group settings stored in the ADSecurityGroup table,
 * along with their role and scope data. Rows are turned into ADUserSecGroupSettings objects,
 * either from database rows or from request maps. getChanges diffs a requested list against the
 * stored list into removed, modified and added groups, which the add, update and delete methods
 * then apply. The role and scope writers can go straight to the database or only stage rows into a
 * caller-supplied bulk DataObject that the caller persists later.
 */
package com.me.dc.uac.core.aduserprovision.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.Scope;
import com.me.ems.framework.uac.aduserprovision.scope.ScopeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUserSecGroupSettingsUtil {
	public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
	public static final String CLASS_NAME = "ADUserSecGroupSettingsUtil";

	public static DataObject getAllAdSecurityGroup() throws DataAccessException {
		return getAdUserSecGroupSettingsDao(null, null, null);
	}

	/**
	 * Returns DOMAIN_ID from the first DMDomain row whose NAME matches and whose CLIENT_ID meets
	 * the second condition.
	 */
	public static Long getDMDomainID(String domainName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DMDomain"));
		query.addSelectColumn(Column.getColumn("DMDomain", "*"));
		Criteria criteria = (new Criteria(Column.getColumn("DMDomain", "NAME"), domainName, QueryConstants.EQUAL, false))
				.and(Column.getColumn("DMDomain", "CLIENT_ID"), 1, 1);
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		Row row = dataObject.getRow("DMDomain");
		return (Long) row.get("DOMAIN_ID");
	}

	/**
	 * Maps a resource id to its DOMAIN_ID through the DMMDRel table, reading the first matching
	 * row.
	 */
	public static Long getDMDomainID(Long domainID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DMMDRel"));
		query.addSelectColumn(Column.getColumn("DMMDRel", "*"));
		Criteria criteria = (new Criteria(Column.getColumn("DMMDRel", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		Row row = dataObject.getRow("DMMDRel");
		return (Long) row.get("DOMAIN_ID");
	}

	/**
	 * Builds settings from a request map keyed groupID, domainName, objectGUID, name,
	 * distinguishedName and roleID. Objects.toString with a null default keeps a missing role as
	 * null rather than the text "null", and scopes are built from the same map.
	 */
	public static ADUserSecGroupSettings constructAdUserSecGroupSettings(Map<String, Object> groupData) {
		ADUserSecGroupSettings aduserSecGroupSettings = new ADUserSecGroupSettings();
		aduserSecGroupSettings.setGroupId((Long) groupData.get("groupID"))
				.setDomainName((String) groupData.get("domainName")).setObjectGUID((String) groupData.get("objectGUID"))
				.setGroupName((String) groupData.get("name"))
				.setDistinguishedName((String) groupData.get("distinguishedName"))
				.setRoleId(Objects.toString(groupData.get("roleID"), null))
				.setScopeGroups(ScopeUtil.constructScopeDetails(groupData));
		return aduserSecGroupSettings;
	}

	/**
	 * Converts each map in order with the single-map overload, so the result has one entry per
	 * input map.
	 */
	public static List<ADUserSecGroupSettings> constructAdUserSecGroupSettings(List<Map<String, Object>> groupData) {
		List<ADUserSecGroupSettings> res = new ArrayList<>();
		for (Map<String, Object> secGroupSettings : groupData) {
			res.add(constructAdUserSecGroupSettings(secGroupSettings));
		}
		return res;
	}

	/**
	 * Returns empty for a null row. Otherwise it maps the ADSecurityGroup columns onto the model
	 * and loads that group's scopes through the overload of constructScopeDetails that takes the
	 * group id.
	 */
	public static Optional<ADUserSecGroupSettings> constructAdUserSecGroupSettings(Row row)
			throws DataAccessException {
		if (row == null) {
			return Optional.empty();
		}

		Long groupId = ((Long) row.get("GROUP_ID"));

		ADUserSecGroupSettings adUserSecGroupSettings = new ADUserSecGroupSettings();
		adUserSecGroupSettings.setGroupId(groupId).setGroupName((String) row.get("GROUP_NAME"))
				.setDistinguishedName((String) row.get("DN")).setDomainName((String) row.get("DOMAIN_NAME"))
				.setObjectGUID((String) row.get("GUID")).setRoleId(Objects.toString(((Long) row.get("UM_ROLE_ID")), null))
				.setScopeGroups(ScopeUtil.constructScopeDetails(groupId));
		return Optional.of(adUserSecGroupSettings);
	}

	/**
	 * All three arguments are passed on as null, so this returns every ADSecurityGroup row.
	 */
	public static DataObject getAllAdUserSecGroupSettingsDao(Long groupId, String domainName, String objectGUID)
			throws DataAccessException {
		return getAdUserSecGroupSettingsDao(null, null, null);
	}

	/**
	 * A group id takes priority, and GUID and domain are ignored when it is given. Without an id,
	 * GUID and domain are ANDed, so (null, "corp", null) filters only on DOMAIN_NAME = corp. With
	 * no arguments no criteria is set and all rows come back.
	 */
	public static DataObject getAdUserSecGroupSettingsDao(Long groupId, String domainName, String objectGUID)
			throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSecurityGroup"));
		sq.addSelectColumn(Column.getColumn("ADSecurityGroup", "*"));
		Criteria criteria = null;
		if (groupId != null) {
			criteria = new Criteria(Column.getColumn("ADSecurityGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		} else {
			if (objectGUID != null) {
				criteria = new Criteria(Column.getColumn("ADSecurityGroup", "GUID"), objectGUID, QueryConstants.EQUAL);
			}
			if (domainName != null) {
				Criteria domainNameCriteria = new Criteria(Column.getColumn("ADSecurityGroup", "DOMAIN_NAME"),
						domainName, QueryConstants.EQUAL);
				criteria = criteria == null ? domainNameCriteria : criteria.and(domainNameCriteria);
			}
		}
		if (criteria != null) {
			sq.setCriteria(criteria);
		}
		return SyMUtil.getPersistenceLite().get(sq);
	}
	
	/**
	 * Loads the ADSecurityGroup row for one group id; addOrUpdateUserRole uses it to find the row
	 * that holds UM_ROLE_ID.
	 */
	private static DataObject getAdUserSecGroupUserMappingDao(Long groupId)
			throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSecurityGroup"));
		sq.addSelectColumn(Column.getColumn("ADSecurityGroup", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADSecurityGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		return SyMUtil.getPersistenceLite().get(sq);
	}

	public static List<ADUserSecGroupSettings> getAllAdUserSecGroupSettings() throws DataAccessException {
		return getAllAdUserSecGroupSettings(null);
	}

	/**
	 * A null guid lists every group. An empty table yields an empty list before the login lookup
	 * runs.
	 */
	public static List<ADUserSecGroupSettings> getAllAdUserSecGroupSettings(String guid) throws DataAccessException {
		List<ADUserSecGroupSettings> result = new ArrayList<>();
		DataObject dataObject = getAdUserSecGroupSettingsDao(null, null, guid);
		if (!SyMUtil.dataObjectHasValues(dataObject, "ADSecurityGroup")) {
			return result;
		}
		Iterator it = dataObject.getRows("ADSecurityGroup");
		// The logged-in user's group is looked up once, before the loop, and compared by id with
		// each row. A null id from a failed lookup leaves every flag false, because the id column
		// is read as a Long and is expected to be non-null.
		Long loggedInUserSecGroupId = getLoggedInUserSecGroupId();
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Optional<ADUserSecGroupSettings> optional = constructAdUserSecGroupSettings(row);
			if (optional.isPresent()) {
				ADUserSecGroupSettings adUserSecGroupSettings = optional.get();
				result.add(adUserSecGroupSettings);
				adUserSecGroupSettings.setLoggedInUserBelongToSameGroup(
						Objects.equals(adUserSecGroupSettings.getGroupId(), loggedInUserSecGroupId));
			}
		}
		return result;
	}

	/**
	 * Pairs each requested entry with the first stored entry whose compare result is 0 (equal) or
	 * 1 (changed), and stops at that pair. Only changed entries go to the modified list. Stored
	 * entries never paired are treated as removed.
	 */
	public static Map<Integer, List<ADUserSecGroupSettings>> getChanges(
			List<ADUserSecGroupSettings> apiADUserSecGroupSettingsList) throws Exception {
		List<ADUserSecGroupSettings> oldGroupSettings = getAllAdUserSecGroupSettings();

		Set<ADUserSecGroupSettings> comparedSet = new HashSet<>();

		List<ADUserSecGroupSettings> modifiedList = new ArrayList<>();
		List<ADUserSecGroupSettings> addedList = new ArrayList<>();
		List<ADUserSecGroupSettings> removedList = new ArrayList<>();

		for (ADUserSecGroupSettings apiSettings : apiADUserSecGroupSettingsList) {
			// Starts at -1 so a request is counted as added when there are no stored groups.
			// Otherwise the loop overwrites it, and the request is added only if the last
			// comparison also returned -1.
			int compareResult = -1;
			for (ADUserSecGroupSettings oldGroupSetting : oldGroupSettings) {

				compareResult = apiSettings.compare(oldGroupSetting);
				if (compareResult == 0) {
					// equal
					comparedSet.add(oldGroupSetting);
					break;
				} else if (compareResult == 1) {
					// changes
					comparedSet.add(oldGroupSetting);
					modifiedList.add(apiSettings);
					break;
				}
			}
			if (compareResult == -1) {
				addedList.add(apiSettings);
			}
		}

		for (ADUserSecGroupSettings oldGroupSetting : oldGroupSettings) {
			if (!comparedSet.contains(oldGroupSetting)) {
				// api does not contain old value.
				// Removal of group settings

				removedList.add(oldGroupSetting);
			}
		}

		// keys: 3 = removed, 1 = modified, 2 = added
		Map<Integer, List<ADUserSecGroupSettings>> result = new HashMap<>();
		// A key is present only when its list is non-empty, so callers must handle missing keys.
		if (removedList.size() > 0) {
			LOGGER.log(Level.INFO, "{0}.addOrUpdateAdUserSecGroupSettings total removed groups : {1}",
					new Object[] { CLASS_NAME, removedList.size() });
			result.put(3, removedList);
		}
		if (modifiedList.size() > 0) {
			LOGGER.log(Level.INFO, "{0}.addOrUpdateAdUserSecGroupSettings total modified groups : {1}",
					new Object[] { CLASS_NAME, modifiedList.size() });
			result.put(1, modifiedList);
		}
		if (addedList.size() > 0) {
			LOGGER.log(Level.INFO, "{0}.addOrUpdateAdUserSecGroupSettings total added groups : {1}",
					new Object[] { CLASS_NAME, addedList.size() });
			result.put(2, addedList);
		}
		return result;
	}

	/**
	 * Inserts the group row at once, even when bulkAddDao is given. Only the scope rows go into
	 * the bulk object.
	 */
	public static ADUserSecGroupSettings addAdUserSecGroupSettings(ADUserSecGroupSettings adUserSecGroupSettings,
			DataObject bulkAddDao) throws DataAccessException {
		LOGGER.log(Level.INFO, "Adding addAdUserSecGroupSettings started");
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("ADSecurityGroup");
		row.set("GROUP_NAME", adUserSecGroupSettings.getGroupName());
		row.set("DOMAIN_NAME", adUserSecGroupSettings.getDomainName());
		row.set("GUID", adUserSecGroupSettings.getObjectGUID());
		row.set("DN", adUserSecGroupSettings.getDistinguishedName());
		row.set("UM_ROLE_ID", adUserSecGroupSettings.getRoleIdLong());
		dataObject.addRow(row);
		SyMUtil.getPersistenceLite().add(dataObject);
		// GROUP_ID is never set on the new row. It is read back after the add, and if it is still
		// null, addScopes logs and skips all scopes.
		adUserSecGroupSettings.setGroupId(((Long) row.get("GROUP_ID")));
		addScopes(adUserSecGroupSettings, bulkAddDao);
		LOGGER.log(Level.INFO, "Adding addAdUserSecGroupSettings Done");
		return adUserSecGroupSettings;
	}

	/**
	 * Only scopes and role are written here. Name, DN, domain and GUID changes on a modified group
	 * are not persisted by this method.
	 */
	public static void updateAdUserSecGroupSettings(ADUserSecGroupSettings adUserSecGroupSettings, DataObject bulkDao)
			throws DataAccessException {
		adUserSecGroupSettings.logValues();
		updateScopes(adUserSecGroupSettings, bulkDao);
		addOrUpdateUserRole(adUserSecGroupSettings,bulkDao);
	}

	/**
	 * Deletes every ADSecurityGroup row whose GROUP_ID is in the list and returns the count
	 * reported by the delete.
	 */
	public static int deleteAdUserSecGroupSettings(List<Long> adUserSecGroupSettingsIds) throws DataAccessException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("ADSecurityGroup");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSecurityGroup", "GROUP_ID"),
				adUserSecGroupSettingsIds.toArray(), QueryConstants.IN));
		return SyMUtil.getPersistenceLite().delete(deleteQuery);
	}

	public static DataObject getAdUserSecGroupSettingsDao(Long groupId) throws DataAccessException {
		return getAdUserSecGroupSettingsDao(groupId, null, null);
	}

	public static DataObject getAdUserSecGroupSettingsDao(String domainName, String objectGUID)
			throws DataAccessException {
		return getAdUserSecGroupSettingsDao(null, domainName, objectGUID);
	}

	/**
	 * With a null or empty bulk object, the change is written to the database here. Otherwise the
	 * row is only staged into bulkAddDao, and the caller must persist it.
	 */
	public static void addOrUpdateUserRole(ADUserSecGroupSettings adUserSecGroupSettings,DataObject bulkAddDao) throws DataAccessException {
		if (adUserSecGroupSettings.getRoleId() == null) {
			LOGGER.log(Level.INFO, "{0}.addRole roleId not present skip userRollAddOrUpdate", new Object[] { CLASS_NAME });
			return;
		}
		// The existing role row is always read from the database, even in bulk mode, to decide
		// between updating and adding.
		boolean writeDb = (bulkAddDao == null || bulkAddDao.isEmpty());
		final DataObject userRoleDataObj = getAdUserSecGroupUserMappingDao(adUserSecGroupSettings.getGroupId());
		DataObject dataObject = writeDb ? userRoleDataObj : bulkAddDao;

		LOGGER.log(Level.INFO, "{0}.addRole writeDb : {1}", new Object[] { CLASS_NAME, writeDb });
		if (SyMUtil.dataObjectHasValues(userRoleDataObj)) {
			Row row = userRoleDataObj.getFirstRow("ADSecurityGroup");
			if (Objects.equals(row.get("UM_ROLE_ID"), adUserSecGroupSettings.getRoleIdLong())) {
				// no need to update role
				LOGGER.log(Level.INFO, "{0}.addRole no need to update role", new Object[] { CLASS_NAME });
			}
			// This update runs whether or not the stored role already matches.
			row.set("GROUP_ID", adUserSecGroupSettings.getGroupId());
			row.set("UM_ROLE_ID", adUserSecGroupSettings.getRoleIdLong());
			dataObject.updateRow(row);
			if (writeDb) {
				LOGGER.log(Level.INFO, "{0}.addRole updating role to db", new Object[] { CLASS_NAME });
				SyMUtil.getPersistenceLite().update(dataObject);
			}
		} else {
			// In direct mode, dataObject is the lookup result that had no values, so a fresh
			// WritableDataObject takes its place before the new row is added.
			if(dataObject == null || dataObject.isEmpty()) {
				dataObject = new WritableDataObject();
			}
			Row row = new Row("ADSecurityGroup");
			row.set("GROUP_ID", adUserSecGroupSettings.getGroupId());
			row.set("UM_ROLE_ID", adUserSecGroupSettings.getRoleIdLong());
			dataObject.addRow(row);
			if (writeDb) {

				LOGGER.log(Level.INFO, "{0}.addRole adding role to db", new Object[] { CLASS_NAME });
				SyMUtil.getPersistenceLite().add(dataObject);
			}
		}
	}

	/**
	 * Does nothing without a group id. Otherwise each scope writes its own values for that group
	 * into the bulk object.
	 */
	public static void addScopes(ADUserSecGroupSettings adUserSecGroupSettings, DataObject bulkAdditionDataObject)
			throws DataAccessException {
		if (adUserSecGroupSettings.getGroupId() == null) {
			LOGGER.log(Level.INFO, "{0}.addScope groupId is null", new Object[] { CLASS_NAME });
			return;
		}
		for (Scope scope : adUserSecGroupSettings.getScopeGroups()) {
			scope.addScopeValues(adUserSecGroupSettings.getGroupId(), bulkAdditionDataObject);
		}
	}

	/**
	 * Old and new scopes are matched by their runtime class. A stored scope whose class no longer
	 * appears is removed first. Each requested scope is then updated with its same-class stored
	 * scope, or with an empty Optional when it is new.
	 */
	public static void updateScopes(ADUserSecGroupSettings adUserSecGroupSettings, DataObject bulkDao)
			throws DataAccessException {
		if (adUserSecGroupSettings.getGroupId() == null) {
			LOGGER.log(Level.INFO, "{0}.addScope groupId is null", new Object[] { CLASS_NAME });
			return;
		}

		List<Scope> oldScopeGroupsList = ScopeUtil.constructScopeDetails(adUserSecGroupSettings.getGroupId());

		for (Scope oldScope : oldScopeGroupsList) {
			Optional<Scope> optionalScope = adUserSecGroupSettings.getScopeGroups().stream()
					.filter(newScope -> newScope.getClass().equals(oldScope.getClass())).findFirst();
			if (!optionalScope.isPresent()) {
				oldScope.removeScope();
			}
		}

		for (Scope scope : adUserSecGroupSettings.getScopeGroups()) {

			Optional<Scope> oldScopeOptional = oldScopeGroupsList.stream()
					.filter(oldScope -> scope.getClass().equals(oldScope.getClass())).findFirst();
			scope.updateScopeValues(adUserSecGroupSettings.getGroupId(), oldScopeOptional, bulkDao);
		}
	}

	/**
	 * Resolves the current login to the GROUP_ID of its first ADGroupUserMapping row. It returns
	 * null when there is no mapping or when any exception occurs, and the exception is only
	 * logged.
	 */
	public static Long getLoggedInUserSecGroupId() {
		try {
			Long currentUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			DataObject dataObject = SyMUtil.getPersistenceLite().get("ADGroupUserMapping",
					new Criteria(Column.getColumn("ADGroupUserMapping", "LOGIN_ID"), currentUserLoginId, QueryConstants.EQUAL));
			if (!SyMUtil.dataObjectHasValues(dataObject, "ADGroupUserMapping")) {
				return null;
			}
			return (Long) dataObject.getRow("ADGroupUserMapping").get("GROUP_ID");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting getLoggedInUserSecGroupId:", e);
		}
		return null;
	}

}
