/*
 * Describes an AD group's network-device scope, which is stored as a scope mapping kept by
 * ScopeUtil plus one ADGroupResourceMapping row with TYPE 3 for each selected resource id.
 * constructData builds an instance from a request map, and getScope rebuilds one from those rows.
 * addScopeValues and updateScopeValues write an instance back; the update compares the old and new
 * value sets, so only rows that changed are deleted or added. Type ALL stores no resource rows,
 * and the groups type stores the listed ids as strings. Row inserts go into the caller's bulk
 * DataObject when it holds rows, and straight to the database otherwise.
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

public class NetworkDeviceScopeImpl extends Scope {

    public static final String CLASS_NAME = "NetworkDeviceScopeImpl";

    /**
     * Scope type codes: ALL_TYPE needs no values, while NETWORK_DEVICE_GROUPS_TYPE carries
     * resource ids.
     */
    public static final int ALL_TYPE = 0;
    public static final int NETWORK_DEVICE_GROUPS_TYPE = 1;

    public static final String SCOPE_NAME = "networkDeviceScope";

    /**
     * Keys read by constructData and written by getScopeDetailsMap, so both sides of the request
     * map use the same names.
     */
    public static final String TYPE_KEY = "networkDeviceScopeType";
    public static final String GROUPS_KEY = "networkDeviceGroups";

    public NetworkDeviceScopeImpl() {
    }

    private NetworkDeviceScopeImpl(int scopeType) {
        super(scopeType, SCOPE_NAME, null);
    }

    private NetworkDeviceScopeImpl( int scopeType, List<String> values) {
        super(scopeType, SCOPE_NAME, values);
    }

    private NetworkDeviceScopeImpl(int scopeType, Long groupId, List<String> values) {
        super(scopeType, SCOPE_NAME, groupId, values);
    }

    /**
     * Selects every column of the ADGroupResourceMapping rows that belong to the group and have
     * TYPE 3. getScope reads resource ids from the result, and removeScopeValues uses it to test
     * whether any such rows remain.
     */
    public static DataObject getNetworkDeviceGroupMappingDetails(final Long groupId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupResourceMapping"));
        sq.addSelectColumn(Column.getColumn("ADGroupResourceMapping", "*"));
        Criteria groupType = new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"),
                                          Integer.valueOf(3), QueryConstants.EQUAL);
        sq.setCriteria(new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"),
                                    groupId, QueryConstants.EQUAL).and(groupType));
        return SyMUtil.getPersistenceLite().get(sq);
    }

    /**
     * Built lazily on first use; later calls return the same mutable map, so every caller shares
     * and can change one instance.
     */
    private static Map<Integer, String> ScopeDefinitionMap = null;

    /**
     * Synchronized, so two threads calling at once cannot both see null and each build a separate
     * map.
     */
    public static synchronized Map<Integer, String> getScopeDefinitionMap() {
        if (ScopeDefinitionMap == null) {
            ScopeDefinitionMap = new HashMap<>();
            ScopeDefinitionMap.put(NetworkDeviceScopeImpl.ALL_TYPE, "all");
            ScopeDefinitionMap.put(NetworkDeviceScopeImpl.NETWORK_DEVICE_GROUPS_TYPE, "network_device_groups");
        }
        return ScopeDefinitionMap;
    }

    @Override
    public Optional<Scope> constructData(Map<String, Object> scopeDetails) {
        // The group id may be absent, and the built scope then has a null group id.
        Long groupId = (Long) scopeDetails.get("groupID");
        if(!scopeDetails.containsKey(NetworkDeviceScopeImpl.TYPE_KEY)) {
            LOGGER.log(Level.INFO, "{0} type not exist", new Object[]{NetworkDeviceScopeImpl.TYPE_KEY});
            return Optional.empty();
        }

        LOGGER.log(Level.INFO, "Constructing {0} data.", new Object[]{NetworkDeviceScopeImpl.SCOPE_NAME});

        // The type value must be an Integer; a null or non-Integer value fails the unboxing cast
        // with an exception rather than an empty result.
        int option = (int) scopeDetails.get(NetworkDeviceScopeImpl.TYPE_KEY);
        LOGGER.log(Level.INFO, "ScopeType : {0}", new Object[]{option});
        Optional<Scope> result;
        // The groups type is accepted only when a groups list is also present, so a map with type
        // 1 and no groups key ends up in the warning branch.
        if(option == NetworkDeviceScopeImpl.ALL_TYPE) {
            result = Optional.of(new NetworkDeviceScopeImpl(NetworkDeviceScopeImpl.ALL_TYPE, groupId, null));
        } else if(option == NetworkDeviceScopeImpl.NETWORK_DEVICE_GROUPS_TYPE
                    && scopeDetails.containsKey(NetworkDeviceScopeImpl.GROUPS_KEY)){
            List<String> values = (List<String>) scopeDetails.get(NetworkDeviceScopeImpl.GROUPS_KEY);
            result = Optional.of(new NetworkDeviceScopeImpl(NetworkDeviceScopeImpl.NETWORK_DEVICE_GROUPS_TYPE, groupId, values));
        } else {
            LOGGER.log(Level.WARNING, "Invalid data for network device scope {0}", new Object[]{scopeDetails});
            result = Optional.empty();
        }

        return result;
    }

    @Override
    public Optional<Scope> getScope(Long groupId) throws DataAccessException {
        LOGGER.log(Level.INFO, "{0}.getScopeDetails getting scope details for groupId:{1}", new Object[] {CLASS_NAME, groupId});

        // Any stored type other than ALL_TYPE or NETWORK_DEVICE_GROUPS_TYPE leaves result null and
        // yields an empty Optional.
        int scopeType = ScopeUtil.getScopeMappingType(groupId, SCOPE_NAME);
        NetworkDeviceScopeImpl result = null;
        if (scopeType == ALL_TYPE) {
            result = new NetworkDeviceScopeImpl(ALL_TYPE, groupId, null);
        } else if (scopeType == NETWORK_DEVICE_GROUPS_TYPE) {
            DataObject dataObject = getNetworkDeviceGroupMappingDetails(groupId);
            // For the groups type with no TYPE 3 rows, no scope is returned even though a mapping
            // type is stored.
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> it = dataObject.getRows("ADGroupResourceMapping");
                List<String> values = new ArrayList<>();
                while (it.hasNext()){
                    Row row = it.next();
                    Long resourceId = (Long) row.get("RESOURCE_ID");
                    // Ids come back as strings, so a row with RESOURCE_ID 101 adds "101";
                    // addNetworkDeviceScopeMapping parses them back with Long.parseLong.
                    values.add(String.valueOf(resourceId));
                }
                result = new NetworkDeviceScopeImpl(NETWORK_DEVICE_GROUPS_TYPE, groupId, values);
            }
        }
        return result == null ? Optional.empty() : Optional.of(result);
    }

    @Override
    public void addScopeValues(Long groupId, DataObject bulkAdditionDataObject) throws DataAccessException {
        logScope(CLASS_NAME+".addScopeValues");
        // The scope mapping is written before the resource rows, and both use the same bulk
        // DataObject.
        ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), bulkAdditionDataObject);
        addNetworkDeviceScopeMapping(groupId, getValuesSet(), bulkAdditionDataObject);
    }

    @Override
    public void updateScopeValues(Long groupId, Optional<Scope> oldScopeOptional, DataObject bulkAdditionDataObject) throws DataAccessException {
        if(!oldScopeOptional.isPresent()) {
            LOGGER.log(Level.INFO, "{0}.updateScopeValues data not exist calling addScope", new Object[] {CLASS_NAME});
            addScopeValues(groupId, bulkAdditionDataObject);
        } else {
            Scope oldScope =  oldScopeOptional.get();
            oldScope.logScope(CLASS_NAME+".updateScopeValues oldScope");
            logScope(CLASS_NAME+".updateScopeValues newScope");
            // With the type unchanged, the scope mapping row is left alone and only resource rows
            // are touched.
            if(oldScope.getScopeType() == getScopeType()) {
                if(getScopeType() == ALL_TYPE) {
                    LOGGER.log(Level.INFO, "{0}.updateScopeValues no need to update same scope type all", new Object[] {CLASS_NAME});
                } else {
                    Set<String> oldScopeValuesSet = new HashSet<>(oldScope.getValues());
                    Set<String> newScopeValuesSet = new HashSet<>(getValues());

                    // Example: old {101,102} and new {102,103} give 103 to add and 101 to remove,
                    // so 102 is neither deleted nor inserted again.
                    Set<String> needToAddSet = ScopeUtil.getAddedSet(oldScopeValuesSet, newScopeValuesSet);
                    Set<String> needToRemoveSet = ScopeUtil.getRemovedSet(oldScopeValuesSet, newScopeValuesSet);
                    LOGGER.log(Level.INFO, "{0}.updateScopeValues adding and removing values", new Object[] {CLASS_NAME});
                    if(getScopeType() == NETWORK_DEVICE_GROUPS_TYPE) {
                        // The delete goes straight to the database, while the insert may only be
                        // queued in the bulk DataObject until the caller persists it.
                        deleteNetworkDeviceScopeMapping(groupId, needToRemoveSet);
                        addNetworkDeviceScopeMapping(groupId, needToAddSet, bulkAdditionDataObject);
                    }
                }
            } else {
                // Scope type changed: the scope mapping is written directly, not through the bulk data object
                ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), null);
                // Moving from ALL to groups inserts every new value, because ALL stored no
                // resource rows to compare against.
                if(oldScope.getScopeType()==ALL_TYPE && getScopeType() == NETWORK_DEVICE_GROUPS_TYPE) {
                    LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope all to networkDeviceGroups", new Object[] {CLASS_NAME});
                    addNetworkDeviceScopeMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
                }
                if(oldScope.getScopeType() == NETWORK_DEVICE_GROUPS_TYPE && getScopeType()==ALL_TYPE) {
                    LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope updating networkDeviceGroups to all", new Object[] {CLASS_NAME});
                    // Moving from groups to ALL removes every TYPE 3 row of the group rather than
                    // a computed difference.
                    deleteAllNetworkDeviceScopeMapping(groupId);
                }
            }
        }
    }

    /**
     * A null or empty values set does nothing at all, not even the database write.
     */
    private void addNetworkDeviceScopeMapping(Long groupId, Set<String> values, DataObject bulkLoadDataObject) throws DataAccessException {
        if(values != null && !values.isEmpty()) {
            // A null or empty bulk object is replaced by a fresh one that is written here at once.
            // A caller's empty object therefore never receives these rows, and one that already
            // holds rows must be persisted by the caller.
            boolean writeDb = bulkLoadDataObject == null || bulkLoadDataObject.isEmpty();
            bulkLoadDataObject = writeDb ? new WritableDataObject() : bulkLoadDataObject;
            LOGGER.log(Level.INFO, "{0}.addNetworkDeviceScopeMapping Adding RO mappings for groupId:{1} , values:{2} , writeDb:{3}",
                       new Object[] {CLASS_NAME, groupId, values, writeDb});
            for(String roId : values) {
                Row row = new Row("ADGroupResourceMapping");
                row.set("GROUP_ID", groupId);
                // Each value must parse as a long; a non-numeric string throws
                // NumberFormatException before anything is written. Example: {"101","102"} with
                // group 5 queues two rows, (5,101,3) and (5,102,3).
                row.set("RESOURCE_ID", Long.parseLong(roId));
                row.set("TYPE", Integer.valueOf(3));
                bulkLoadDataObject.addRow(row);
            }
            if(writeDb) {
                LOGGER.log(Level.INFO, "{0}.addNetworkDeviceScopeMapping adding data to db", new Object[] {CLASS_NAME});
                SyMUtil.getPersistenceLite().add(bulkLoadDataObject);
            }
        } else {
            LOGGER.log(Level.INFO, "{0}.addNetworkDeviceScopeMapping nothing to add", new Object[] {CLASS_NAME});
        }
    }

    private void deleteNetworkDeviceScopeMapping(Long groupId, Set<String> values) throws DataAccessException {
        if(values != null && !values.isEmpty()) {
            LOGGER.log(Level.INFO, "{0}.deleteNetworkDeviceScopeMapping Deleting staticCG mappings for groupId:{1} and values:{2}",
                       new Object[] {CLASS_NAME, groupId, values});
            DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
            Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            criteria = criteria.and(
                    new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"), values.stream().map(Long::valueOf).distinct().toArray(), QueryConstants.IN));
            dq.setCriteria(criteria);
            SyMUtil.getPersistenceLite().delete(dq);
        } else {
            LOGGER.log(Level.INFO, "{0}.deleteNetworkDeviceScopeMapping nothing to delete", new Object[] {CLASS_NAME});
        }
    }

    private void deleteAllNetworkDeviceScopeMapping(Long groupId) throws DataAccessException {
        LOGGER.log(Level.INFO, "{0}.deleteAllNetworkDeviceScopeMapping Deleting all remote office mappings for groupId:{1}",
                   new Object[] {CLASS_NAME, groupId});
        DeleteQuery dq = new DeleteQueryImpl("ADGroupResourceMapping");
        Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        // Limited to TYPE 3 rows, so other mapping types of the same group stay in place.
        criteria = criteria.and(new Criteria(Column.getColumn("ADGroupResourceMapping", "TYPE"), Integer.valueOf(3), QueryConstants.EQUAL));
        dq.setCriteria(criteria);
        SyMUtil.getPersistenceLite().delete(dq);
    }

    /**
     * Checks run in order: no group id does nothing, and ALL removes only the scope mapping
     * because it has no resource rows. With no values nothing is deleted and the mapping is kept.
     */
    public void removeScopeValues() throws DataAccessException {
        if(getGroupId() == null) {
            return;
        }
        if(getScopeType() == ALL_TYPE) {
            ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
            return;
        }
        if(!hasValues()) {
            return;
        }
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADGroupResourceMapping");
        Criteria criteria = new Criteria(Column.getColumn("ADGroupResourceMapping", "GROUP_ID"), getGroupId(), QueryConstants.EQUAL);
        // Deletes only this instance's own ids for the group, so ids that other values added stay
        // in place.
        criteria = criteria
                .and(new Criteria(Column.getColumn("ADGroupResourceMapping", "RESOURCE_ID"), getLongValuesList().toArray(), QueryConstants.IN));
        deleteQuery.setCriteria(criteria);
        SyMUtil.getPersistenceLite().delete(deleteQuery);
        // Queries again after the delete; the scope mapping is removed only once no TYPE 3 rows
        // are left. Example: the group holds 101, 102 and 103 and this scope holds 101 and 102, so
        // 103 remains and the mapping is kept.
        if(!SyMUtil.dataObjectHasValues(getNetworkDeviceGroupMappingDetails(getGroupId()))) {
            ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
        }
    }

    @Override
    public void removeScope() throws DataAccessException {
        // Removes the scope mapping for this instance's group; resource rows are not deleted here.
        if(getGroupId() == null) {
            return;
        }
        ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
    }

    @Override
    public void removeScope(Long groupId) throws DataAccessException {
        if(groupId == null) {
            return;
        }
        ScopeUtil.removeScopeMapping(groupId, SCOPE_NAME);
    }

    @Override
    public Map<String, Object> getScopeDetailsMap(int scopeResultType) {
        Map<String, Object> result = new HashMap<>();
        result.put(NetworkDeviceScopeImpl.TYPE_KEY, getScopeType());
        if (getScopeType() == NetworkDeviceScopeImpl.NETWORK_DEVICE_GROUPS_TYPE) {
            result.put(NetworkDeviceScopeImpl.GROUPS_KEY, getLongValuesList());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NetworkDeviceScopeImpl)) {
            return false;
        }

        NetworkDeviceScopeImpl s1 = (NetworkDeviceScopeImpl) obj;

        // Values are compared as Long sets through compareSet, together with the group id and the
        // type.
        return Objects.equals(getGroupId(), s1.getGroupId())
                && getScopeType() == s1.getScopeType()
                && compareSet(getLongValuesSet(), s1.getLongValuesSet());
    }

    @Override
    public int compare(Scope s1) {
        // A scope of another class always compares as -1; for this class the result comes from
        // Scope.compare.
        if (!(s1 instanceof NetworkDeviceScopeImpl)) {
            return -1;
        }
        return super.compare(s1);
    }
}
