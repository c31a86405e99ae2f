/*
 * Represents and persists an AD-group provisioning scope that limits a group to MSP customers.
 * Type 0 means all customers; type 1 means a specific list of customer IDs. The group's scope type
 * is kept through ScopeUtil under the name MspCustomer, while the specific IDs are stored one per
 * row in ADGroupCustomerMapping as GROUP_ID and CUSTOMER_ID. constructData builds an instance from
 * request details and getScope rebuilds one from the database. addScopeValues or updateScopeValues
 * then write the rows or the difference, either straight to the database or into a caller-supplied
 * bulk DataObject.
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

/**
 * Each instance carries a type code, the scope name MspCustomer, an optional group ID and customer
 * IDs as strings, all handed to the Scope base constructors.
 */
public class MspCustomerScopeImpl extends Scope {

    public static final int ALL_CUSTOMER_TYPE = 0;
    public static final int SPECIFIC_CUSTOMER_TYPE = 1;
    public static final String CLASS_NAME = "MspCustomerScopeImpl";

    public static final String SCOPE_NAME = "MspCustomer";
    public static final String TYPE_KEY = SCOPE_NAME + "Type";
    public static final String CUSTOMER_IDS_KEY = "customerIDs";

    /**
     * Filled on the first call to getScopeDefinitionMap; because that method is synchronized, the
     * null check and fill happen only once.
     */
    private static Map<Integer, String> scopeDefinitionMap = null;

    /**
     * Sets no type, group or values of its own; constructData and getScope return separately built
     * instances with those fields set.
     */
    public MspCustomerScopeImpl(){}

    private MspCustomerScopeImpl(final int scopeType){
        super(scopeType, SCOPE_NAME, null);
    }

    private MspCustomerScopeImpl(final int scopeType, List<String> values){
        super(scopeType, SCOPE_NAME, values);
    }

    private MspCustomerScopeImpl(final int scopeType, Long groupId, List<String> values){
        super(scopeType, SCOPE_NAME, groupId, values);
    }

    /**
     * Maps type code 0 to all and 1 to specific_customer. The same mutable map is returned on
     * every call, so a caller that changes it changes it for all callers.
     */
    public static synchronized Map<Integer, String> getScopeDefinitionMap() {
        if(scopeDefinitionMap == null) {
            scopeDefinitionMap = new HashMap<>();
            scopeDefinitionMap.put(ALL_CUSTOMER_TYPE, "all");
            scopeDefinitionMap.put(SPECIFIC_CUSTOMER_TYPE, "specific_customer");
        }
        return scopeDefinitionMap;
    }

    @Override
    public Optional<Scope> constructData(Map<String, Object> scopeDetails) {
        Long groupId = (Long) scopeDetails.get("groupID");
        // Without a customerIDs entry no scope is produced. When the entry is present the result
        // is always the specific-customer type, so this method never builds an all-customers
        // scope.
        if(!scopeDetails.containsKey(CUSTOMER_IDS_KEY)){
            LOGGER.log(Level.INFO, "{0} type not exist", new Object[]{CUSTOMER_IDS_KEY});
            return Optional.empty();
        }
        LOGGER.log(Level.INFO, "Constructing {0} data.", new Object[] {SCOPE_NAME});
        Optional<Scope> result;
        if(scopeDetails.containsKey(CUSTOMER_IDS_KEY)) {
            // Unchecked cast: the list is taken as given, and non-numeric entries only fail later
            // when they are parsed with Long.parseLong or Long.valueOf.
            List<String> values = (List<String>) scopeDetails.get(CUSTOMER_IDS_KEY);
            result = Optional.of(new MspCustomerScopeImpl(SPECIFIC_CUSTOMER_TYPE, groupId, values));
        } else {
            LOGGER.log(Level.WARNING, "Invalid data for msp scope {0}", new Object[] {scopeDetails});
            result = Optional.empty();
        }
        return result;
    }

    @Override
    public Optional<Scope> getScope(Long groupId) throws DataAccessException {
        LOGGER.log(Level.INFO, "{0}.getScopeDetails getting scope details for groupId:{1}", new Object[] {CLASS_NAME, groupId});
        MspCustomerScopeImpl result = null;
        // The stored type decides how the scope is rebuilt; a type other than 0 or 1 leaves result
        // null and yields an empty Optional.
        int scopeType = ScopeUtil.getScopeMappingType(groupId, SCOPE_NAME);
        if (scopeType == ALL_CUSTOMER_TYPE) {
            result = new MspCustomerScopeImpl(ALL_CUSTOMER_TYPE, groupId, null);
        } else if (scopeType == SPECIFIC_CUSTOMER_TYPE) {
            DataObject dataObject = getMspMappingDobj(groupId);

            // A group marked specific but with no mapping rows is reported as having no scope, not
            // as a specific scope with an empty list.
            if (!SyMUtil.dataObjectHasValues(dataObject)) {
                return Optional.empty();
            }

            Iterator it = dataObject.getRows("ADGroupCustomerMapping");
            List<String> values = new ArrayList<>();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Each customer ID is turned back into a string to match the List<String> form
                // constructData receives, e.g. CUSTOMER_ID 42 becomes "42".
                Long groupResourceId = (Long) row.get("CUSTOMER_ID");
                values.add(String.valueOf(groupResourceId));
            }
            result = new MspCustomerScopeImpl(SPECIFIC_CUSTOMER_TYPE, groupId, values);
        }
        return (result == null)?Optional.empty():Optional.of(result);
    }

    @Override
    public void addScopeValues(Long groupId, DataObject bulkAdditionDataObject) throws DataAccessException {
        logScope(CLASS_NAME + ".addScopeValues");
        // The type mapping is written first, then the ID rows; rows are added only when
        // getValuesSet returns a non-empty set, so with no values only the type mapping is
        // written.
        ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), bulkAdditionDataObject);
        addMspCustomerScopeMapping(groupId, getValuesSet(), bulkAdditionDataObject);
    }

    @Override
    public void updateScopeValues(final Long groupId, final Optional<Scope> oldScopeOptional, final DataObject bulkAdditionDataObject) throws DataAccessException {
        Set<String> oldScopeValuesSet, newScopeValuesSet;

        // With no stored scope this is a plain add, including writing the type mapping.
        if(!oldScopeOptional.isPresent()){
            LOGGER.log(Level.INFO, "{0}.updateScopeValues data not exist calling addScope", new Object[]{CLASS_NAME});
            addScopeValues(groupId, bulkAdditionDataObject);
            return;
        }

        Scope oldScope = oldScopeOptional.get();
        oldScope.logScope(CLASS_NAME + ".updateScopeValues oldScope");
        this.logScope(CLASS_NAME + ".updateScopeValues newScopeDetails");

        if(oldScope.getScopeType() == getScopeType()){
            //values update or no need to update, same scopes.
            if(getScopeType() == ALL_CUSTOMER_TYPE) {
                LOGGER.log(Level.INFO, "{0}.updateScopeValues no need to update same scope type all", new Object[]{CLASS_NAME});
            } else {
                //same scope type diff values.
                oldScopeValuesSet = new HashSet<>(oldScope.getValues());
                newScopeValuesSet = new HashSet<>(this.getValues());
                Set<String> needToAddSet = ScopeUtil.getAddedSet(oldScopeValuesSet, newScopeValuesSet);
                Set<String> needToRemoveSet = ScopeUtil.getRemovedSet(oldScopeValuesSet, newScopeValuesSet);
                LOGGER.log(Level.INFO, "{0}.updateScopeValues adding and removing values", new Object[]{CLASS_NAME});
                // Deletions run against the database immediately, while additions may only be
                // appended to the bulk object, so removals take effect before the caller persists
                // the additions.
                if(getScopeType() == SPECIFIC_CUSTOMER_TYPE) {
                    deleteMspCustomerScopeMapping(groupId, needToRemoveSet);
                    addMspCustomerScopeMapping(groupId, needToAddSet, bulkAdditionDataObject);
                }
            }
        } else {
            //scope type changed.
            ScopeUtil.addOrUpdateScopeMappingDetails(groupId, SCOPE_NAME, getScopeType(), null);
            // The type mapping has just been rewritten with a null bulk object. After that, a
            // switch to specific adds all new ID rows, and a switch to all deletes every row of
            // the group.
            if(oldScope.getScopeType() == ALL_CUSTOMER_TYPE && getScopeType() == SPECIFIC_CUSTOMER_TYPE) {
                // Rows go into bulkAdditionDataObject when it has data, otherwise they are written to the DB
                LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope all to specificCustomer", new Object[]{CLASS_NAME});
                addMspCustomerScopeMapping(groupId, new HashSet<>(getValues()), bulkAdditionDataObject);
            }
            if(oldScope.getScopeType() == SPECIFIC_CUSTOMER_TYPE && getScopeType() == ALL_CUSTOMER_TYPE) {
                LOGGER.log(Level.INFO, "{0}.updateScopeValues changing scope updating specificCustomer to all", new Object[]{CLASS_NAME});
                // An all-customers scope keeps no ID rows, so every mapping row of the group is
                // deleted regardless of its value.
                deleteAllMspCustomerScopeMapping(groupId);
            }
        }
    }

    private void addMspCustomerScopeMapping(final Long groupId, final Set<String> values, final DataObject bulkLoadDataObject) throws DataAccessException {
        if(values != null && !values.isEmpty()) {
            // With an absent or empty bulk object, a fresh WritableDataObject is filled and
            // written here. Otherwise rows are only appended to the caller's object, and they
            // reach the database only if the caller persists it.
            boolean writeDb = (bulkLoadDataObject == null) || bulkLoadDataObject.isEmpty();
            DataObject bulkAdditionData = writeDb ? new WritableDataObject() : bulkLoadDataObject;
            LOGGER.log(Level.INFO, "{0}.addMspCustomerScopeMapping Adding CustomerId mappings for groupId:{1} , values:{2} , writeDb:{3}",
                new Object[]{CLASS_NAME, groupId, values, writeDb});
            for (String roId : values) {
                Row row = new Row("ADGroupCustomerMapping");
                row.set("GROUP_ID", groupId);
                // Long.parseLong throws NumberFormatException for a non-numeric value. When
                // writeDb is set, this aborts before any row of this call is written; in bulk
                // mode, rows added earlier in the loop stay in the caller's object.
                row.set("CUSTOMER_ID", Long.parseLong(roId));
                bulkAdditionData.addRow(row);
            }
            if(writeDb) {
                LOGGER.log(Level.INFO, "{0}.addMspCustomerScopeMapping adding data to db", new Object[]{CLASS_NAME});
                SyMUtil.getPersistenceLite().add(bulkAdditionData);
            }
        } else {
            LOGGER.log(Level.INFO, "{0}.addMspCustomerScopeMapping nothing to add", new Object[]{CLASS_NAME});
        }

    }


    private void deleteMspCustomerScopeMapping(Long groupId, Set<String> values) throws DataAccessException {
        if(values != null && !values.isEmpty()) {
            LOGGER.log(Level.INFO, "{0}.deleteMspCustomerScopeMapping Deleting staticCG mappings for groupId:{1} and values:{2}",
                new Object[]{CLASS_NAME, groupId, values});
            DeleteQuery dq = new DeleteQueryImpl("ADGroupCustomerMapping");
            Criteria criteria = new Criteria(Column.getColumn("ADGroupCustomerMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            // The IN list holds distinct Long values, so {"5","05"} collapses to the single entry
            // 5. Only rows of this group match, and an unparsable value throws before the delete
            // runs.
            criteria = criteria.and(new Criteria(Column.getColumn("ADGroupCustomerMapping", "CUSTOMER_ID"), values.stream().map(Long::valueOf).distinct().toArray(), QueryConstants.IN));
            dq.setCriteria(criteria);
            SyMUtil.getPersistenceLite().delete(dq);
        } else {
            LOGGER.log(Level.INFO, "{0}.deleteMspCustomerScopeMapping nothing to delete", new Object[]{CLASS_NAME});
        }

    }

    private void deleteAllMspCustomerScopeMapping(Long groupId) throws DataAccessException {
        LOGGER.log(Level.INFO, "{0}.deleteAllMspCustomerScopeMapping Deleting all remote office mappings for groupId:{1}",
            new Object[]{CLASS_NAME, groupId});
        DeleteQuery dq = new DeleteQueryImpl("ADGroupCustomerMapping");
        Criteria criteria = new Criteria(Column.getColumn("ADGroupCustomerMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
        dq.setCriteria(criteria);
        // Matches on GROUP_ID alone, so every customer row of the group is removed, even when it
        // has none.
        SyMUtil.getPersistenceLite().delete(dq);

    }

    public void removeScopeValues() throws DataAccessException {
        // Without a group ID there is nothing to key on, so nothing is removed.
        if(getGroupId() == null) return;
        // The all-customers type has no ID rows, so removing its values means removing only the
        // type mapping.
        if (getScopeType() == ALL_CUSTOMER_TYPE) {
            ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
            return;
        }
        // With no values nothing is deleted and the type mapping stays.
        if (!hasValues()) return;
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADGroupCustomerMapping");
        Criteria criteria = new Criteria(Column.getColumn("ADGroupCustomerMapping", "GROUP_ID"), getGroupId(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADGroupCustomerMapping", "CUSTOMER_ID"), getLongValuesList().toArray(), QueryConstants.IN));
        deleteQuery.setCriteria(criteria);
        SyMUtil.getPersistenceLite().delete(deleteQuery);

        // The table is queried again after the delete. Removing {3} from a group holding only 3
        // leaves no rows, so the type mapping is dropped too; removing {3} from {3,4} keeps type 1
        // with 4.
        if(!SyMUtil.dataObjectHasValues(getMspMappingDobj(getGroupId()))) {
            ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
        }
    }

    @Override
    public void removeScope() throws DataAccessException {
        if(getGroupId() == null) return;
        // Removes only the type mapping through ScopeUtil; this method leaves any
        // ADGroupCustomerMapping rows of the group in place.
        ScopeUtil.removeScopeMapping(getGroupId(), SCOPE_NAME);
    }

    @Override
    public void removeScope(Long groupId) throws DataAccessException {
        if(groupId == null) return;
        ScopeUtil.removeScopeMapping(groupId, SCOPE_NAME);
    }

    
    /**
     * Selects all columns of every ADGroupCustomerMapping row for the group. It is used both to
     * rebuild a specific scope and to check whether rows remain after a removal.
     */
    private DataObject getMspMappingDobj(Long groupId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADGroupCustomerMapping"));
        sq.addSelectColumn(Column.getColumn("ADGroupCustomerMapping", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ADGroupCustomerMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        return SyMUtil.getPersistenceLite().get(sq);
    }

    @Override
    public Map<String, Object> getScopeDetailsMap(int resultType) {
        Map<String, Object> result = new HashMap<>();
        // Only the specific type reports customerIDs, as Long values, so an all-customers scope
        // yields an empty map.
        if(getScopeType() == SPECIFIC_CUSTOMER_TYPE) {
            result.put(CUSTOMER_IDS_KEY, getLongValuesList());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Scopes are equal when group ID and type match and compareSet accepts their Long value
        // sets; a scope of any other class is never equal.
        if (!(obj instanceof MspCustomerScopeImpl)) return false;
        MspCustomerScopeImpl s1 = (MspCustomerScopeImpl) obj;
        return (Objects.equals(getGroupId(), s1.getGroupId())
            && getScopeType() == s1.getScopeType() && compareSet(getLongValuesSet(), s1.getLongValuesSet()));
    }

    @Override
    public int compare(Scope s1) {
        // A scope of any other class ranks as -1; otherwise the base comparison decides.
        if (!(s1 instanceof MspCustomerScopeImpl)) return -1;
        return super.compare(s1);
    }
}
