/*
 * Models a device scope that is either "all" devices or a list of mobile device group resource
 * ids, stored as strings. constructData builds a new instance from a request map, and getScope
 * builds one from the stored scope mapping type plus the ADGroupResourceMapping rows with TYPE 2.
 * addScopeValues, updateScopeValues and the remove methods write those rows and the scope mapping
 * record through ScopeUtil. The values are parsed to Long whenever they are written or queried.
 * updateScopeValues treats the passed-in stored scope as old and this instance as new, and changes
 * only what differs between them.
 */
package com.me.dc.uac.core.aduserprovision.scope;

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
import com.me.devicemanagement.framework.server.util.SyMUtil;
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

public class DeviceScopeImpl extends Scope {
	public static final String CLASS_NAME = "DeviceScopeImpl";

	/**
	 * Scope type codes, recorded through ScopeUtil as the scope mapping type and read back from
	 * the TYPE_KEY entry of request maps.
	 */
	public static final int ALL_TYPE = 0;
	public static final int MOBILE_DEVICE_GROUPS_TYPE = 1;

	public static final String SCOPE_NAME = "deviceScope";
	/**
	 * Map keys that constructData reads and getScopeDetailsMap writes, so the details map
	 * round-trips through both methods.
	 */
	public static final String TYPE_KEY = "deviceScopeType";
	public static final String GROUPS_KEY = "mobileDeviceGroups";

	/**
	 * Leaves every field at the superclass defaults; constructData and getScope never read this
	 * instance's state and always return new instances.
	 */
	public DeviceScopeImpl() {

	}

	/**
	 * These two constructors pass no group id, unlike the three-argument one used by constructData
	 * and getScope.
	 */
	private DeviceScopeImpl(int scopeType) {
		super(scopeType, SCOPE_NAME, null);
	}

	private DeviceScopeImpl(int scopeType, List<String> values) {
		super(scopeType, SCOPE_NAME, values);
	}

	private DeviceScopeImpl(int scopeType, Long groupId, List<String> values) {
		super(scopeType, SCOPE_NAME, groupId, values);
	}

	/**
	 * Filled lazily by the synchronized getter below and shared from then on.
	 */
	private static Map<Integer, String> ScopeDefinitionMap = null;

	/**
	 * The synchronized check-and-fill builds the map once; callers get the shared mutable map
	 * itself, not a copy.
	 */
	public static synchronized Map<Integer, String> getScopeDefinitionMap(){
		if(ScopeDefinitionMap == null) {
			ScopeDefinitionMap = new HashMap<>();
			ScopeDefinitionMap.put(ALL_TYPE, "all");
			ScopeDefinitionMap.put(MOBILE_DEVICE_GROUPS_TYPE, "mobile_device_group");
		}
		return ScopeDefinitionMap;
	}

	/**
	 * Returns one map per matching Resource row, keyed group_id and name; ids with no row are
	 * simply absent from the list.
	 */
	private static List<Map<String, Object>> getMobileDeviceGroupDetails(List<Long> mobileDeviceGroupIds) throws DataAccessException {
		List<Map<String, Object>> result = new ArrayList();

		// An empty id list returns at once, so no query with an empty IN list is ever built.
		if(mobileDeviceGroupIds.isEmpty()){
			return result;
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.setCriteria( new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), mobileDeviceGroupIds.toArray(), QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));

		DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);

		Iterator it = dataObject.getRows("Resource");

		while (it.hasNext()) {

			Map<String, Object> cgDetails = new HashMap();
			Row row = (Row) it.next();
			cgDetails.put("group_id", row.get("RESOURCE_ID"));
			cgDetails.put("name", row.get("NAME"));
			result.add(cgDetails);
		}

		return result;
	}

	@Override
	public Optional<Scope> constructData(Map<String, Object> scopeDetails) {
		// The group id is passed through unchecked and may be null; a non-Long value fails the
		// cast.
		Long groupId = (Long) scopeDetails.get("groupID");

		// At least one of the two keys must be present, or no scope is built.
		if (!(scopeDetails.containsKey(GROUPS_KEY) || scopeDetails.containsKey(TYPE_KEY))) {
			LOGGER.log(Level.INFO, "{0},{1} type not exist", new Object[]{TYPE_KEY,GROUPS_KEY});
			return Optional.empty();
		}

		LOGGER.log(Level.INFO, "Constructing {0} data.", new Object[]{SCOPE_NAME});

		Optional<Scope> result = Optional.empty();

		// A type of 0 wins over any group list, e.g. {deviceScopeType: 0, mobileDeviceGroups:
		// ["5"]} gives an ALL scope with null values. The (int) cast needs an Integer value. A
		// type of 1 with no group key falls to the final else and yields empty.
		if(scopeDetails.containsKey(TYPE_KEY) && (int)scopeDetails.get(TYPE_KEY) == ALL_TYPE) {
			LOGGER.log(Level.INFO, "ScopeType : 0");
			result = Optional.of(new DeviceScopeImpl(ALL_TYPE, groupId, null));
		} else if (scopeDetails.containsKey(GROUPS_KEY)) {
			List<String> values = (List<String>) scopeDetails.get(GROUPS_KEY);
			// An empty group list yields an empty Optional, with no warning logged.
			if(!values.isEmpty()) {
				result = Optional.of(new DeviceScopeImpl(MOBILE_DEVICE_GROUPS_TYPE, groupId, values));
			}
		} else {
			result = Optional.empty();
			LOGGER.log(Level.WARNING, "Invalid data for network device scope {0}", new Object[]{scopeDetails});
		}

		return result;
	}

	@Override
	public Optional<Scope> getScope(Long groupId) throws DataAccessException {

		LOGGER.log(Level.INFO, "{0}.getScopeDetails getting scope details for groupId:{1}", new Object[]{CLASS_NAME, groupId});

		// Any stored type other than 0 or 1 leaves result null, which becomes an empty Optional.
		int scopeType = ScopeUtil.getScopeMappingType(groupId, SCOPE_NAME);

		DeviceScopeImpl result = null;

		if (scopeType == ALL_TYPE) {
			result = new DeviceScopeImpl(ALL_TYPE, groupId, null);
		} else if (scopeType == MOBILE_DEVICE_GROUPS_TYPE) {
			DataObject dataObject = getDeviceGroupMappingDobj(groupId);

			// A group-type mapping with no TYPE 2 rows is reported as no scope at all.
			if (!SyMUtil.dataObjectHasValues(dataObject)) {
				return Optional.empty();
			}

			Iterator<Row> it = dataObject.getRows("ADGroupResourceMapping");
			List<String> values = new ArrayList<>();

			while (it.hasNext()) {
				Row row = it.next();
				// Ids are kept as strings so they match the string values that constructData
				// receives.
				Long resourceId = (Long) row.get("RESOURCE_ID");
				values.add(String.valueOf(resourceId));
			}

			result = new DeviceScopeImpl(MOBILE_DEVICE_GROUPS_TYPE, groupId, values);
		}

		return result == null ? Optional.empty() : Optional.of(result);
	}

	@Override
	public void addScopeValues(Long groupId, DataObject bulkAdditionDataObject) throws DataAccessException {
		logScope("MobileDeviceScopeImpl.addScopeValues");

		// Records the scope type first, passing along the same bulk object that the row helper
		// uses next.
		ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), bulkAdditionDataObject);

		// For a null or empty value set, the helper writes no resource rows, so an ALL scope
		// stores only its type.
		addDeviceScopeMapping(groupId, getValuesSet(), bulkAdditionDataObject);
	}

	@Override
	public void updateScopeValues(Long groupId, Optional<Scope> oldScopeOptional,
			DataObject bulkAdditionDataObject) throws DataAccessException {

		// With no stored scope, an update is the same as a fresh add.
		if (!oldScopeOptional.isPresent()) {
			LOGGER.log(Level.INFO, "{0}.updateScopeValues data not exist calling addScope", new Object[]{CLASS_NAME});
			addScopeValues(groupId, bulkAdditionDataObject);
			return;
		}

		Scope oldScope = oldScopeOptional.get();

		oldScope.logScope(CLASS_NAME + ".updateScopeValues oldScope");
		logScope(CLASS_NAME + ".updateScopeValues newScopeDetails");

		// Same type: ALL needs no change; for group scopes only the difference between the old and
		// new value sets is applied.
		if (oldScope.getScopeType() == getScopeType()) {
			if (getScopeType() == ALL_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues no need to update same scope type all", new Object[]{CLASS_NAME});
				return;
			}

			Set<String> oldScopeValuesSet = new HashSet<>(oldScope.getValues());
			Set<String> newScopeValuesSet = new HashSet<>(getValues());
			Set<String> needToAddSet = ScopeUtil.getAddedSet(oldScopeValuesSet, newScopeValuesSet);
			Set<String> needToRemoveSet = ScopeUtil.getRemovedSet(oldScopeValuesSet, newScopeValuesSet);
			LOGGER.log(Level.INFO, "{0}.updateScopeValues adding and removing values", new Object[]{CLASS_NAME});
			if (getScopeType() == MOBILE_DEVICE_GROUPS_TYPE) {
				// Deletion runs at once against the database, while additions may only be queued
				// in the caller's bulk object.
				deleteDeviceScopeMapping(groupId, needToRemoveSet);
				addDeviceScopeMapping(groupId, needToAddSet, bulkAdditionDataObject);
			}

			return;
		}

		// The type changed, so the stored type is updated directly (null bulk object) before the
		// rows are adjusted.
		ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), null);

		if (oldScope.getScopeType() == ALL_TYPE && getScopeType() == MOBILE_DEVICE_GROUPS_TYPE) {
			LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope all to mobileDeviceGroups", new Object[]{CLASS_NAME});
			// Coming from ALL, no TYPE 2 rows exist yet, so every new value is added.
			addDeviceScopeMapping(groupId, new HashSet<String>(getValues()), bulkAdditionDataObject);
		}

		if (oldScope.getScopeType() == MOBILE_DEVICE_GROUPS_TYPE && getScopeType() == ALL_TYPE) {
			LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope mobileDeviceGroups to all", new Object[]{CLASS_NAME});
			// Removes every TYPE 2 mapping row for the group.
			deleteAllDeviceScopeMapping(groupId);
		}
	}

	private void addDeviceScopeMapping(Long groupId, Set<String> values, DataObject bulkLoadDataObject) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			LOGGER.log(Level.INFO, "{0}.addMobileDeviceScopeMapping nothing to add", new Object[]{CLASS_NAME});
			return;
		}

		// Without a caller-supplied bulk data object, rows are collected here and written directly
		boolean writeDb = bulkLoadDataObject == null || bulkLoadDataObject.isEmpty();
		// A caller object that is non-null but empty is not filled: rows go into a fresh object
		// that is written here, so the caller's object stays empty.
		bulkLoadDataObject = writeDb ? new WritableDataObject() : bulkLoadDataObject;

		LOGGER.log(Level.INFO, "{0}.addMobileDeviceScopeMapping Adding RO mappings for groupId:{1} , values:{2} , writeDb:{3}", new Object[]{CLASS_NAME, groupId, values, writeDb});

		for (String roId : values) {
			Row row = new Row("ADGroupResourceMapping");
			row.set("GROUP_ID", groupId);
			// A non-numeric value throws NumberFormatException. TYPE 2 marks the rows that
			// getDeviceGroupMappingDobj and deleteAllDeviceScopeMapping select.
			row.set("RESOURCE_ID", Long.parseLong(roId));
			row.set("TYPE", 2);

			bulkLoadDataObject.addRow(row);
		}

		// When the caller's non-empty bulk object was used, persisting it is left to the caller.
		if (writeDb) {
			LOGGER.info("MobileDeviceScopeImpl.addMobileDeviceScopeMapping adding data to db");
			SyMUtil.getPersistenceLite().add(bulkLoadDataObject);
		}
	}

	private void deleteDeviceScopeMapping(Long groupId, Set<String> values) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			LOGGER.log(Level.INFO, "{0}.deleteMobileDeviceScopeMapping nothing to delete", new Object[]{CLASS_NAME});
			return;
		}

		LOGGER.log(Level.INFO, "{0}.deleteAllMobileDeviceScopeMapping Deleting staticCG mappings for groupId:{1} and values:{2}", new Object[]{CLASS_NAME, groupId, values});

		DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		// Values are parsed to Long and de-duplicated; unlike deleteAllDeviceScopeMapping, this
		// criteria has no TYPE filter.
		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"), values.stream().map(Long::valueOf).distinct().toArray(), QueryConstants.IN));
		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	private void deleteAllDeviceScopeMapping(Long groupId) throws DataAccessException {
		LOGGER.log(Level.INFO, "{0}.deleteAllMobileDeviceScopeMapping Deleting all remote office mappings for groupId:{1}", new Object[]{CLASS_NAME, groupId});

		DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), 2, QueryConstants.EQUAL));
		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	/**
	 * Deletes this scope's own resource rows, then drops the scope mapping once no TYPE 2 rows
	 * remain for the group. Without a group id it does nothing.
	 */
	public void removeScopeValues() throws DataAccessException {
		if(getGroupId() == null) {
			return;
		}
		// For an all-type scope, only the scope mapping is removed here. It has no resource mapping
		// rows.
		if(getScopeType() == ALL_TYPE) {
			ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
			return;
		}

		// A group scope with no values deletes nothing and keeps its scope mapping.
		if(!hasValues()) {
			return;
		}

		DeleteQuery deleteQuery = new DeleteQueryImpl("ADGroupResourceMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), getGroupId(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"), getLongValuesList().toArray(), QueryConstants.IN));
		deleteQuery.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(deleteQuery);

		// Re-reads the TYPE 2 rows after the delete, so the mapping stays while other groups' rows
		// are still stored.
		if (!SyMUtil.dataObjectHasValues(getDeviceGroupMappingDobj(getGroupId()))) {
			ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
		}
	}

	@Override
	public void removeScope() throws DataAccessException {
		// Only the scope mapping record is removed; no ADGroupResourceMapping rows are deleted
		// here.
		if(getGroupId() == null) return;
		ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);

		return;
	}

	@Override
	public void removeScope(Long groupId) throws DataAccessException {
		// Same as removeScope(), but for an explicit group id rather than this instance's.
		if(groupId == null) return;
		ScopeUtil.removeScopeMapping(groupId, SCOPE_NAME);

		return;
	}

	private DataObject getDeviceGroupMappingDobj(Long groupId) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupResourceMapping"));
		// Selects all columns of the group's TYPE 2 rows; getScope and removeScopeValues both
		// depend on this filter.
		sq.addSelectColumn(Column.getColumn("ADGroupResourceMapping", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), 2, QueryConstants.EQUAL)));

		return SyMUtil.getPersistenceLite().get(sq);
	}

	@Override
	public Map<String, Object> getScopeDetailsMap(int scopeResultType) throws DataAccessException {
		Map<String, Object> result = new HashMap<>();

		// An ALL scope's map holds only the type key.
		result.put(TYPE_KEY, getScopeType());

		if (getScopeType() == MOBILE_DEVICE_GROUPS_TYPE) {
			// Result type 4 returns id/name maps looked up in the Resource table; any other value
			// returns the raw Long ids.
			if(scopeResultType == 4) {
				result.put(GROUPS_KEY, getMobileDeviceGroupDetails(getLongValuesList()));
			} else {
				result.put(GROUPS_KEY, getLongValuesList());
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {

		// A null argument also fails instanceof, so equals(null) returns false.
		if (obj instanceof DeviceScopeImpl == false) return false;

		DeviceScopeImpl s1 = (DeviceScopeImpl)obj;
		// Compares the Long forms of the values, so "5" and "05" parse to the same id.
		return Objects.equals(this.getGroupId(), s1.getGroupId()) && this.getScopeType() == s1.getScopeType() &&
			compareSet(this.getLongValuesSet(), s1.getLongValuesSet());
	}

	@Override
	public int compare(Scope s1) {

		// Scopes of another class always compare as -1; device scopes defer to the superclass
		// comparison.
		if (s1 instanceof DeviceScopeImpl == false) return -1;

		return super.compare(s1);
	}
}
