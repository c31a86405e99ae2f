/*
 * Stores one ADGroupScopeMapping row per group id and scope name, holding an integer SCOPE_TYPE,
 * and builds Scope lists from the listener set returned by ScopeFactoryProvider.INSTANCE. Adding
 * or updating a mapping first reads the row for that group id and name, so a new row is inserted
 * only when no such row exists. A caller can pass a DataObject to collect new rows instead of
 * writing them at once. Lookups return -1 when no row exists. Set-difference helpers and an
 * order-insensitive list comparison support comparing old and new scope data.
 */
package com.me.ems.framework.uac.aduserprovision.scope;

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
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.aduserprovision.model.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

public class ScopeUtil {

	/**
	 * Returns the scope type held before the call, or -1 when no row existed. When
	 * bulkAdditionDataObject is null or empty, a new row is written immediately; otherwise the row
	 * is only added to that object and persisting it is left to the caller. An update of an
	 * existing row is always written to the database, even in bulk mode. Example: existing type 2
	 * with new type 3 updates the row and returns 2; new type 2 returns 2 without writing.
	 */
	public static int addOrUpdateScopeMappingDetails(final Long groupId, final String scopeName, int scopeType, DataObject bulkAdditionDataObject) throws DataAccessException {
		int prevScope = -1;
		boolean writeDB = (bulkAdditionDataObject == null || bulkAdditionDataObject.isEmpty());
		DataObject dataObject = getScopeMappingDetails(groupId, scopeName);
		Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: writeDb,groupId,ScopeName,scopeType {0},{1},{2},{3}", new Object[]{writeDB,groupId,scopeName,scopeType});
		if (!SyMUtil.dataObjectHasValues(dataObject)) {
			// In direct-write mode the empty object from the lookup is reused, so the add call
			// carries only this new row.
			dataObject = writeDB ? dataObject : bulkAdditionDataObject;
			final Row row = new Row("ADGroupScopeMapping");
			row.set("GROUP_ID", groupId);
			row.set("SCOPE_NAME", scopeName);
			row.set("SCOPE_TYPE", scopeType);

			dataObject.addRow(row);
			Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: Adding record");
			if(writeDB){
				Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: Adding record in db");
				SyMUtil.getPersistenceLite().add(dataObject);
			}
		} else {
			final Row row = dataObject.getFirstRow("ADGroupScopeMapping");
			// The cast assumes SCOPE_TYPE is read back as an Integer.
			prevScope = (Integer) row.get("SCOPE_TYPE");

			if (scopeType == prevScope) {
				Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: newScopeType={0} is same as existingScopeType={1} ",  new Object[]{prevScope,scopeType});
				return prevScope;
			}

			Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: Updating scope from-{0} to-{1} ", new Object[] {prevScope, scopeType});
			row.set("SCOPE_TYPE", scopeType);
			dataObject.updateRow(row);
			Scope.LOGGER.log(Level.INFO,"addOrUpdateScopeMappingDetails: Updating record in db");
			SyMUtil.getPersistenceLite().update(dataObject);
		}

		return prevScope;
	}

	/**
	 * Both criteria are combined with AND, so only the row for this exact group id and scope name
	 * pair is returned.
	 */
	private static DataObject getScopeMappingDetails(final Long groupId, final String scopeName) throws DataAccessException {
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupScopeMapping"));
		sq.addSelectColumn(Column.getColumn("ADGroupScopeMapping", "*"));

		Criteria criteria = new Criteria(Column.getColumn("ADGroupScopeMapping", "GROUP_ID"), (Object) groupId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADGroupScopeMapping", "SCOPE_NAME"), (Object) scopeName, QueryConstants.EQUAL));
		sq.setCriteria(criteria);

		return SyMUtil.getPersistenceLite().get(sq);
	}

	/**
	 * Uses the same -1 "no mapping" value that addOrUpdateScopeMappingDetails returns for a fresh
	 * insert.
	 */
	public static int getScopeMappingType(final Long groupId, final String scopeName) throws DataAccessException {
		final DataObject dataObject = getScopeMappingDetails(groupId, scopeName);

		if (SyMUtil.dataObjectHasValues(dataObject, "ADGroupScopeMapping")) {
			return (Integer) dataObject.getFirstRow("ADGroupScopeMapping").get("SCOPE_TYPE");
		}
		return -1;
	}

	/**
	 * Each listener's constructData decides from the map whether it contributes a Scope, and an
	 * empty Optional is skipped. Result order follows the iteration order of the listener set.
	 */
	public static List<Scope> constructScopeDetails(final Map<String, Object> data) {
		Scope.LOGGER.log(Level.INFO, "{0}.constructScopeDetails starting.", new Object[] { "Scope" });
		final Set<Scope> scopeList = ScopeFactoryProvider.INSTANCE.getScopeImplListeners();
		final List<Scope> result = new ArrayList<>();
		for (final Scope scope : scopeList) {
			final Optional<Scope> optional = scope.constructData(data);
			optional.ifPresent(result::add);
		}
		Scope.LOGGER.log(Level.INFO, "{0}.constructScopeDetails Done.", new Object[] { "Scope" });
		return result;
	}

	/**
	 * A DataAccessException from one listener is logged and only that listener is skipped, so the
	 * returned list can be partial rather than the whole call failing.
	 */
	public static List<Scope> constructScopeDetails(final Long groupId) throws DataAccessException {
		Scope.LOGGER.log(Level.INFO, "{0}.constructScopeDetails starting groupId:{1}.", new Object[] { "Scope", groupId });
		Set<Scope> scopeListenerList = ScopeFactoryProvider.INSTANCE.getScopeImplListeners();
		SyMUtil.getPersistenceLite().get("ADGroupScopeMapping", new Criteria(Column.getColumn("ADGroupScopeMapping", "GROUP_ID"), (Object) groupId, QueryConstants.EQUAL));
		final List<Scope> result = new ArrayList<>();
		
		for (final Scope scope : scopeListenerList) {
			try{
				final Optional<Scope> optional = scope.getScope(groupId);
				optional.ifPresent(result::add);
			}
			catch(DataAccessException e){
				Scope.LOGGER.log(Level.WARNING, "Error while constructing scope details", e);
			}
		}
		Scope.LOGGER.log(Level.INFO, "{0}.constructScopeDetails Done groupId:{1}.", new Object[] { "Scope", groupId });
		return result;
	}

	/**
	 * Removes every row matching both the group id and the scope name; deleting a pair that has no
	 * row is not treated as an error here.
	 */
	public static void removeScopeMapping(final Long groupId, final String scopeName) throws DataAccessException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("ADGroupScopeMapping");
        Criteria criteria = new Criteria(Column.getColumn("ADGroupScopeMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADGroupScopeMapping", "SCOPE_NAME"), scopeName, QueryConstants.EQUAL,false));
        deleteQuery.setCriteria(criteria);
        Scope.LOGGER.log(Level.INFO,"{0}.removeScopeMapping for GroupId:{1} , ScopeName:{2}", new Object[]{"Scope",groupId,scopeName});
        SyMUtil.getPersistenceLite().delete(deleteQuery);
	}
	
	/**
	 * Returns a new HashSet of elements in newSet but not in oldSet, leaving both inputs
	 * unchanged. Example: old {1,2}, new {2,3} gives {3}.
	 */
	public static <T> Set<T> getAddedSet(final Set<T> oldSet,final Set<T> newSet){
	    Set<T> addedSet = new HashSet<>();
        for (final T l : newSet) {
            if (!oldSet.contains(l)) {
                addedSet.add(l);
            }
        }
        return addedSet;
	}
	
	/**
	 * The mirror of getAddedSet: elements of oldSet missing from newSet. Example: old {1,2}, new
	 * {2,3} gives {1}.
	 */
	public static <T> Set<T> getRemovedSet(final Set<T> oldSet,final Set<T> newSet){
	    Set<T> removedSet = new HashSet<>();
	    for (final T l : oldSet) {
            if (!newSet.contains(l)) {
                removedSet.add(l);
            }
        }
        return removedSet;
	}
	
	/**
	 * Returns true for the same reference, including both null, and false when only one is null or
	 * the sizes differ. Otherwise each element of the first list must find an unmatched equal
	 * element in the second, so order does not matter. Example: [a,b] and [b,a] give true.
	 */
	public static boolean compareScopes(final List<Scope> scope1List, final List<Scope> scope2List){
		if(scope1List == scope2List){
			return true;
		}
		if ((scope1List != null && scope2List != null) && (scope1List.size() == scope2List.size())) {
			// Holds elements of the second list already matched so they are not matched twice.
			// Membership uses Scope's equals and hashCode because this is a HashSet.
			Set<Scope> excludeCompare = new HashSet<>();
			for (Scope s1 : scope1List) {
				boolean matchFound = false;
				for (Scope s2 : scope2List) {
					if (!excludeCompare.contains(s2) && s1.equals(s2)) {
						excludeCompare.add(s2);
						matchFound = true;
						break;
					}
				}
				if(!matchFound){
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
