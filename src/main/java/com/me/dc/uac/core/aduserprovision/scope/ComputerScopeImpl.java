/*
 * Maps a group to the computers it covers, with three scope kinds: all computers, a set of static
 * custom groups, or a set of remote offices. constructData builds an instance from a request map,
 * getScope rebuilds one from the mapping tables, and the instance's add, update and remove methods
 * then write the group's mapping rows. Static group rows go to ADGroupResourceMapping with TYPE 1,
 * and remote office rows go to ADGroupRemoteOfficeMapping. The scope kind itself is stored through
 * ScopeUtil under SCOPE_NAME. Adds can go into a caller's bulk DataObject or be persisted at once.
 */
package com.me.dc.uac.core.aduserprovision.scope;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
import java.util.logging.Logger;

public class ComputerScopeImpl extends Scope {
	public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
	public static final String    CLASS_NAME                        = "ComputerScopeImpl";
	/**
	 * Scope kinds: stored through ScopeUtil, read back by getScope, and expected as the integer
	 * under TYPE_KEY in constructData's input map.
	 */
	public static final int       ALL_TYPE                          = 0;
	public static final int       STATIC_CUSTOM_GROUP_TYPE          = 1;
	public static final int       REMOTE_OFFICE_TYPE                = 2;
	public static final String    SCOPE_NAME                        = "computerScope";
	/**
	 * Resolves to "computerScopeType"; the same key is read from request maps and written into
	 * detail maps.
	 */
	public static final String    TYPE_KEY                          = SCOPE_NAME+"Type";
	public static final String    STATIC_COMPUTER_GROUPS_KEY        = "staticComputerGroups";
	public static final String    REMOTE_OFFICE_GROUPS_KEY          = "remoteOfficeGroups";

	public ComputerScopeImpl() {

	}

	/**
	 * Used by the builders below; for ALL_TYPE the values are passed as null.
	 */
	private ComputerScopeImpl(final int scopeType, final Long groupId, final List<String> values){
		super(scopeType,SCOPE_NAME, groupId, values);
	}


	/**
	 * Returns one map per matching Resource row, holding "groupId" and "groupName". An empty id
	 * list returns an empty list without querying, so no IN clause with an empty array is ever
	 * built. Ids that match no row simply produce no entry.
	 */
	private static List<Map<String, Object>> getStaticCgDetails(final List<Long> cgIds) throws DataAccessException {
		final List<Map<String, Object>> result = new ArrayList<>();
		if (cgIds.isEmpty()) {
			return result;
		}

		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
			cgIds.toArray(), QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));

		final DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
		final Iterator it = dataObject.getRows("Resource");
		while(it.hasNext()){
			final Map<String, Object> cgDetails = new HashMap<>();
			final Row row = (Row) it.next();
			cgDetails.put("groupId", row.get("RESOURCE_ID"));
			cgDetails.put("groupName", row.get("NAME"));
			result.add(cgDetails);
		}

		return result;
	}

	/**
	 * Same shape as getStaticCgDetails but reads BranchOfficeDetails and fills "remoteOfficeID"
	 * and "remoteOfficeName"; an empty list also skips the query.
	 */
	private static List<Map<String, Object>> getRoDetails(final List<Long> roIds) throws DataAccessException {
		final List<Map<String, Object>> result = new ArrayList<>();

		if (roIds.isEmpty()) {
			return result;
		}

		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),
			roIds.toArray(), QueryConstants.IN));

		selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));

		final DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);

		final Iterator it = dataObject.getRows("BranchOfficeDetails");
		while(it.hasNext()){
			final Map<String, Object> roDetails = new HashMap<>();
			final Row row = (Row) it.next();
			roDetails.put("remoteOfficeID", row.get("BRANCH_OFFICE_ID"));
			roDetails.put("remoteOfficeName", row.get("BRANCH_OFFICE_NAME"));
			result.add(roDetails);
		}

		return result;
	}


	@Override
	public Optional<Scope> constructData(final Map<String, Object> scopeDetails) {
		// The group id may be absent; it is then null and is stored as such.
		final Long groupId = (Long) scopeDetails.get("groupID");
		if (!scopeDetails.containsKey(TYPE_KEY)) {
			LOGGER.log(Level.INFO, "{0} type not exist", TYPE_KEY);
			return Optional.empty();
		}

		LOGGER.log(Level.INFO, "Constructing {0} data.", SCOPE_NAME);

		Optional<Scope> result;
		// Unboxes the stored value, so it must be an Integer; any other type throws
		// ClassCastException here.
		final int option = (int) scopeDetails.get(TYPE_KEY);
		LOGGER.log(Level.INFO, "ScopeType : {0}", option);
		if (option == ALL_TYPE) {
			result = Optional.of(new ComputerScopeImpl(ALL_TYPE, groupId, null));
		} else if (option == STATIC_CUSTOM_GROUP_TYPE &&
				scopeDetails.containsKey(STATIC_COMPUTER_GROUPS_KEY)){
			// Unchecked cast: element types are not verified until the values are later parsed as
			// longs.
			final List<String> values = (List<String>) scopeDetails.get(STATIC_COMPUTER_GROUPS_KEY);
			result = Optional.of(new ComputerScopeImpl(STATIC_CUSTOM_GROUP_TYPE, groupId, values));
		} else if (option == REMOTE_OFFICE_TYPE &&
				scopeDetails.containsKey(REMOTE_OFFICE_GROUPS_KEY)) {
			final List<String> values = (List<String>) scopeDetails.get(REMOTE_OFFICE_GROUPS_KEY);
			result = Optional.of(new ComputerScopeImpl(REMOTE_OFFICE_TYPE, groupId, values));
		} else {
			LOGGER.log(Level.WARNING, "Invalid data for computer scope {0}", scopeDetails);
			result = Optional.empty();
		}
		return result;
	}

	@Override
	public Optional<Scope> getScope(final Long groupId) throws DataAccessException {
		LOGGER.log(Level.INFO, "{0}.getScopeDetails getting scope details for groupId:{1}",
			new Object[] { CLASS_NAME, groupId });
		// Any stored type other than 0, 1 or 2 matches no case and leaves result null, so the
		// method returns empty.
		final int scopeType = ScopeUtil.getScopeMappingType(groupId, SCOPE_NAME);
		ComputerScopeImpl result = null;
		switch(scopeType){
			case ALL_TYPE:
				result = new ComputerScopeImpl(ALL_TYPE, groupId, null);
				break;
			case STATIC_CUSTOM_GROUP_TYPE:
				final DataObject cgDobj = getGroupMappingDobj(groupId, scopeType);
				// A static or remote office type with no mapping rows gives an empty Optional
				// rather than a scope with an empty value list.
				if (!SyMUtil.dataObjectHasValues(cgDobj)){
					break;
				}

				final Iterator cgIt = cgDobj.getRows("ADGroupResourceMapping");
				final List<String> staticCustomGroupIds = new ArrayList<>();
				while(cgIt.hasNext()){
					final Row row = (Row) cgIt.next();
					final Long groupResourceId = (Long) row.get("RESOURCE_ID");
					// Ids are kept as strings so the scope compares the same way as one built by
					// constructData from request strings.
					staticCustomGroupIds.add(String.valueOf(groupResourceId));
				}
				result = new ComputerScopeImpl(STATIC_CUSTOM_GROUP_TYPE, groupId, staticCustomGroupIds);
				break;
			case REMOTE_OFFICE_TYPE:
				final DataObject roDobj = getGroupMappingDobj(groupId, scopeType);
				if (!SyMUtil.dataObjectHasValues(roDobj)){
					break;
				}

				final Iterator roIt = roDobj.getRows("ADGroupRemoteOfficeMapping");
				final List<String> roIds = new ArrayList<>();
				while(roIt.hasNext()){
					final Row row = (Row) roIt.next();
					final Long branchOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
					roIds.add(String.valueOf(branchOfficeId));
				}
				result = new ComputerScopeImpl(REMOTE_OFFICE_TYPE, groupId, roIds);
				break;
		}
		if (result == null) {
			return Optional.empty();
		}
		return Optional.of(result);
	}

	@Override
	public void addScopeValues(final Long groupId, final DataObject bulkAdditionDataObject) throws DataAccessException {
		// The scope kind is recorded first, even for ALL_TYPE or an empty value list, which need
		// no value rows.
		ScopeUtil.addOrUpdateScopeMappingDetails(groupId,
			SCOPE_NAME, getScopeType(), bulkAdditionDataObject);
		logScope(CLASS_NAME+".addScopeValues");
		if (getScopeType() == ALL_TYPE ||
				getValues().isEmpty()) {
			return;
		}
		// A null or empty bulk object means no batch is running, so rows are written straight
		// away. Otherwise rows are appended to the caller's object and the caller persists them.
		final boolean writeDb = bulkAdditionDataObject == null || bulkAdditionDataObject.isEmpty();
		final DataObject dataObject = writeDb ? new WritableDataObject() : bulkAdditionDataObject;

		LOGGER.log(Level.INFO, CLASS_NAME+".addScopeValues {0}", writeDb);
		if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
			// The helper receives the caller's bulk object, not dataObject, and applies the same
			// null-or-empty test itself to choose between writing and appending.
			addCustomGroupMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
		}

		if (getScopeType() == REMOTE_OFFICE_TYPE) {
			addRemoteOfficeMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
		}

		if (writeDb) {
			LOGGER.info(CLASS_NAME+".addScopeValues adding data to db");
			SyMUtil.getPersistenceLite().add(dataObject);
		}
	}

	@Override
	public void updateScopeValues(final Long groupId,
		final Optional<Scope> oldScopeOptional, final DataObject bulkAdditionDataObject) throws DataAccessException{
		// With no previous scope this is a plain add, including the bulk handling.
		if (!oldScopeOptional.isPresent()){
			LOGGER.log(Level.INFO, "{0}.updateScopeValues data not exist calling addScope",
				CLASS_NAME);
			addScopeValues(groupId, bulkAdditionDataObject);
			return;
		}
		final Scope oldScope = oldScopeOptional.get();
		oldScope.logScope(CLASS_NAME+".updateScopeValues oldScope");
		logScope(CLASS_NAME+".updateScopeValues newScopeDetails");
		// Same kind: only the difference between old and new value sets is applied, and the scope
		// kind row is left untouched.
		if (oldScope.getScopeType() == getScopeType()) {
			if (getScopeType() == ALL_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues no need to update same scope type all",
					CLASS_NAME);
				return;
			}

			final Set<String> oldScopeValuesSet = new HashSet<>(oldScope.getValues());
			final Set<String> newScopeValuesSet = new HashSet<>(getValues());

			// ScopeUtil computes the two sets from the old and new values. Below, the removal set
			// is deleted directly and the added set goes through the bulk-aware add.
			final Set<String> needToAddSet = ScopeUtil.getAddedSet(oldScopeValuesSet, newScopeValuesSet);
			final Set<String> needToRemoveSet = ScopeUtil.getRemovedSet(oldScopeValuesSet, newScopeValuesSet);

			if (getScopeType() == REMOTE_OFFICE_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues for remoteOffice adding and removing values",
					CLASS_NAME);

				deleteRemoteOfficeMapping(groupId, needToRemoveSet);
				addRemoteOfficeMapping(groupId, needToAddSet, bulkAdditionDataObject);
			}

			if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues for remoteOffice adding and removing values",
					CLASS_NAME);

				deleteStaticCgMapping(groupId, needToRemoveSet);
				addCustomGroupMapping(groupId, needToAddSet, bulkAdditionDataObject);
			}

			return;
		}

		// Kind changed: the stored kind is rewritten with a null bulk object, and then the old
		// kind's rows are cleared and the new kind's rows added.
		ScopeUtil.addOrUpdateScopeMappingDetails(groupId,
			SCOPE_NAME, getScopeType(), null);

		// From ALL_TYPE no rows exist to clear, so only the new values are added.
		if (oldScope.getScopeType() == ALL_TYPE) {
			if (getScopeType() == REMOTE_OFFICE_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues All to RO Migration",
					CLASS_NAME);
				addRemoteOfficeMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
			}

			if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues All to StaticCg Migration",
					CLASS_NAME);
				addCustomGroupMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
			}
		}

		if (oldScope.getScopeType() == REMOTE_OFFICE_TYPE){
			// Every remote office row of the group is deleted. If the new kind is ALL_TYPE,
			// nothing is added afterwards.
			deleteAllRemoteOfficeMapping(groupId);
			if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues Ro to StaticCg Migration",
					CLASS_NAME);
				addCustomGroupMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
			}
		}

		if (oldScope.getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
			// Clears only TYPE 1 resource rows, leaving other resource mapping types of the group
			// alone; a move to ALL_TYPE adds nothing after this.
			deleteAllStaticCgMapping(groupId);
			if (getScopeType() == REMOTE_OFFICE_TYPE) {
				LOGGER.log(Level.INFO, "{0}.updateScopeValues StaticCg to Ro Migration",
					CLASS_NAME);
				addRemoteOfficeMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
			}
		}
	}

	/**
	 * Builds one ADGroupRemoteOfficeMapping row per value. Each value must parse as a long,
	 * otherwise NumberFormatException stops the loop. A null or empty set is a no-op.
	 */
	private void addRemoteOfficeMapping(final Long groupId,
		final Set<String> values, DataObject bulkLoadDataObject) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			LOGGER.log(Level.INFO, "{0}.addRemoteOfficeMapping nothing to add",
				CLASS_NAME);
			return;
		}

		// Reassigning the parameter only affects this method; a caller's non-empty object is
		// filled in place, while a fresh object is local and persisted below.
		final boolean writeDb = bulkLoadDataObject == null || bulkLoadDataObject.isEmpty();
		bulkLoadDataObject = writeDb ? new WritableDataObject() : bulkLoadDataObject;

		LOGGER.log(Level.INFO, "{0}.addRemoteOfficeMapping Adding RO mappings for groupId:{1} , values:{2} , writeDb:{3}",
			new Object[] { CLASS_NAME, groupId, values, writeDb });
		for(final String roId : values){
			final Row row = new Row("ADGroupRemoteOfficeMapping");
			row.set("GROUP_ID", groupId);
			row.set("BRANCH_OFFICE_ID", Long.parseLong(roId));
			bulkLoadDataObject.addRow(row);
		}
		if (writeDb) {
			LOGGER.log(Level.INFO, "{0}.addNetworkDeviceScopeMapping adding data to db",CLASS_NAME);
			SyMUtil.getPersistenceLite().add(bulkLoadDataObject);
		}
	}

	/**
	 * Same as addRemoteOfficeMapping but writes ADGroupResourceMapping rows, each marked with TYPE
	 * 1, the same marker that the TYPE-filtered reads and deletes use.
	 */
	private void addCustomGroupMapping(final Long groupId,
		final Set<String> values, DataObject bulkLoadDataObject) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			LOGGER.log(Level.INFO, "{0}.addCustomGroupMapping nothing to add",
				CLASS_NAME);
			return;
		}

		final boolean writeDb = bulkLoadDataObject == null || bulkLoadDataObject.isEmpty();
		bulkLoadDataObject = writeDb ? new WritableDataObject() : bulkLoadDataObject;
		LOGGER.log(Level.INFO, "{0}.addCustomGroupMapping Adding CG mappings for groupId:{1} , values:{2} , writeDb:{3}",
			new Object[] { CLASS_NAME, groupId, values, writeDb});

		for(final String cgId : values){
			final Row row = new Row("ADGroupResourceMapping");
			row.set("GROUP_ID", groupId);
			row.set("RESOURCE_ID", Long.parseLong(cgId));
			row.set("TYPE", 1);
			bulkLoadDataObject.addRow(row);
		}
		if (writeDb) {
			LOGGER.log(Level.INFO, "{0}.addCustomGroupMapping adding data to db",CLASS_NAME);
			SyMUtil.getPersistenceLite().add(bulkLoadDataObject);
		}
	}

	/**
	 * Deletes only the given branch offices of this group. The empty check avoids an IN criteria
	 * with no values, which would not narrow the delete.
	 */
	private void deleteRemoteOfficeMapping(final Long groupId,
		final Set<String> values) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			LOGGER.log(Level.INFO, "{0}.deleteNetworkDeviceScopeMapping nothing to delete",
				CLASS_NAME);
			return;
		}

		LOGGER.log(Level.INFO, "{0}.deleteRemoteOfficeMapping Deleting remote office mappings for groupId:{1} and values:{2}",
			new Object[] { CLASS_NAME, groupId, values });

		final DeleteQuery dq = new DeleteQueryImpl("ADGroupRemoteOfficeMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupRemoteOfficeMapping", "GROUP_ID"),
			groupId, QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupRemoteOfficeMapping", "BRANCH_OFFICE_ID"),
			values.stream().map(Long::valueOf).distinct().toArray(), QueryConstants.IN));

		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	/**
	 * No value filter, so every remote office row of the group goes.
	 */
	private void deleteAllRemoteOfficeMapping(final Long groupId) throws DataAccessException {
		LOGGER.log(Level.INFO, "{0}.deleteAllRemoteOfficeMapping Deleting all remote office mappings for groupId:{1}",
			new Object[] { CLASS_NAME, groupId });

		final DeleteQuery dq = new DeleteQueryImpl("ADGroupRemoteOfficeMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupRemoteOfficeMapping", "GROUP_ID"),
			groupId, QueryConstants.EQUAL);

		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	/**
	 * Unlike deleteAllStaticCgMapping, this criteria has no TYPE filter; it matches on group and
	 * resource id only.
	 */
	private void deleteStaticCgMapping(final Long groupId,
		final Set<String> values) throws DataAccessException {
		if (values == null || values.isEmpty()) {
			return;
		}

		LOGGER.log(Level.INFO, "{0}.deleteStaticCgMapping Deleting staticCG mappings for groupId:{1} and values:{2}",
			new Object[] { CLASS_NAME, groupId, values });

		final DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"),
			groupId, QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"),
			values.stream().map(Long::valueOf).distinct().toArray(), QueryConstants.IN));

		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	private void deleteAllStaticCgMapping(final Long groupId) throws DataAccessException {
		LOGGER.log(Level.INFO, "{0}.deleteAllStaticCgMapping Deleting all remote office mappings for groupId:{1}",
			new Object[] { CLASS_NAME, groupId });

		final DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
		Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"),
			groupId, QueryConstants.EQUAL);
		// Only TYPE 1 rows, the ones addCustomGroupMapping creates, are removed.
		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), 1, QueryConstants.EQUAL));

		dq.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(dq);
	}

	/**
	 * Removes this instance's own values rather than re-reading them. ALL_TYPE has no rows, so
	 * only the scope kind mapping is dropped.
	 */
	public void removeScopeValues() throws DataAccessException {
		if (getGroupId() == null) {
			return;
		}

		if (getScopeType() == ALL_TYPE) {
			ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
			return;
		}
		// A static or remote office scope with no values deletes nothing and keeps its mapping.
		if (!hasValues()) {
			return;
		}
		String tableName = null;
		String groupIdColumnName = null;
		String valueColumnName = null;

		if (getScopeType() == REMOTE_OFFICE_TYPE) {
			tableName = "ADGroupRemoteOfficeMapping";
			groupIdColumnName = "GROUP_ID";
			valueColumnName = "BRANCH_OFFICE_ID";
		} else if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
			tableName = "ADGroupResourceMapping";
			groupIdColumnName = "GROUP_ID";
			valueColumnName = "RESOURCE_ID";
		}

		final DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, groupIdColumnName),
			getGroupId(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, valueColumnName),
			getLongValuesList().toArray(), QueryConstants.IN));
		deleteQuery.setCriteria(criteria);
		SyMUtil.getPersistenceLite().delete(deleteQuery);

		// The kind mapping is dropped only once no rows of this kind remain. In the {5, 6} example
		// it stays, but removing both would drop it. The read here filters static groups by TYPE
		// 1.
		if (!SyMUtil.dataObjectHasValues(getGroupMappingDobj(getGroupId(), getScopeType()))) {
			ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
		}
	}

	@Override
	public void removeScope() throws DataAccessException {
		if (getGroupId() == null) {
			return;
		}
		ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
	}

	@Override
	public void removeScope(final Long groupId) throws DataAccessException {
		if (groupId == null) {
			return;
		}
		ScopeUtil.removeScopeMapping(groupId, SCOPE_NAME);
	}


	/**
	 * Reads all mapping rows of a group for one kind; static groups are limited to TYPE 1. Any
	 * other type, ALL_TYPE included, throws IllegalStateException, so callers pass only 1 or 2.
	 */
	private DataObject getGroupMappingDobj(final Long groupId, final int type) throws DataAccessException {
		final DataObject result;
		switch (type){
			case STATIC_CUSTOM_GROUP_TYPE -> {
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupResourceMapping"));
				sq.addSelectColumn(Column.getColumn("ADGroupResourceMapping", "*"));
				sq.setCriteria(new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), 1, QueryConstants.EQUAL)));
				result = SyMUtil.getPersistenceLite().get(sq);
			}
			case REMOTE_OFFICE_TYPE -> {
				final SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupRemoteOfficeMapping"));
				sq.addSelectColumn(Column.getColumn("ADGroupRemoteOfficeMapping", "*"));
				sq.setCriteria(new Criteria(Column.getColumn("ADGroupRemoteOfficeMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));
				result = SyMUtil.getPersistenceLite().get(sq);
			}
			default -> throw new IllegalStateException("Unexpected value: " + type);
		}
		return result;
	}

	@Override
	public Map<String, Object> getScopeDetailsMap(final int scopeResultType) throws DataAccessException {
		final Map<String, Object> result = new HashMap<>();
		result.put(TYPE_KEY, getScopeType());
		if (getScopeType() == STATIC_CUSTOM_GROUP_TYPE) {
			// When scopeResultType is 4, ids are expanded into id and name maps by a database
			// read. Otherwise only the ids are returned: as a set for static groups and as a list
			// for remote offices.
			if (scopeResultType == 4) {
				result.put(STATIC_COMPUTER_GROUPS_KEY,
					getStaticCgDetails(getLongValuesList()));
			} else {
				result.put(STATIC_COMPUTER_GROUPS_KEY, getLongValuesSet());
			}
		} else if (getScopeType() == REMOTE_OFFICE_TYPE) {
			if (scopeResultType == 4) {
				result.put(REMOTE_OFFICE_GROUPS_KEY,
					getRoDetails(getLongValuesList()));
			} else {
				result.put(REMOTE_OFFICE_GROUPS_KEY, getLongValuesList());
			}
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ComputerScopeImpl)) {
			return false;
		}
		final ComputerScopeImpl s1 = (ComputerScopeImpl) obj;
		return Objects.equals(getGroupId(), s1.getGroupId()) && getScopeType() == s1.getScopeType()
			&& compareSet(getLongValuesSet(), s1.getLongValuesSet());
	}

	@Override
	public int compare(final Scope s1) {
		if (!(s1 instanceof ComputerScopeImpl)) {
			return -1;
		}
        return super.compare(s1);
	}
}
