/*
 * Builds a SelectQuery rooted at MdVppUser from chained calls. Each addJoinsFor method appends a
 * join and records both of its tables. Each setCriteria and addSelectColumn call first checks that
 * its table is already joined, or is MdVppUser, and throws an Exception at once otherwise. So
 * joins must be added before the criteria or columns that use their tables. build replays the
 * joins in call order, folds the criteria left to right using the operator stored with each one,
 * and adds the recorded columns.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VPPUserMetaDataQueryBuilder
{
    /**
     * Names of every table on either side of a recorded join; addCriteria and addSelectColumn
     * check against it.
     */
    private Set<String> tablesAddedInJoins = new HashSet<String>();
    /**
     * Joins kept in the order they were added; build replays them unchanged.
     */
    private List<Join> joinsList = new ArrayList<>();
    /**
     * Keeps insertion order so build combines criteria in call order. Each value is the operator
     * that joins this criterion to the one added after it.
     */
    private Map<Criteria, String> criteriaToOperator = new LinkedHashMap<>();
    /**
     * Columns to select, grouped by table; because each table holds a set, a column named twice is
     * selected once.
     */
    private Map<String, Set<String>> selectColumnsInTable = new HashMap<>();

    public VPPUserMetaDataQueryBuilder addJoinsForVppUserAndVppTokenDetails(int joinType)
    {
        addJoin("MdVppUser", "MdVPPTokenDetails", new String[]{"TOKEN_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForVppUserAndManagedUserToVppRel(int joinType)
    {
        addJoin("MdVppUser", "MdManagedUserToVppUserRel", new String[]{"VPP_USER_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForManagedUserToVppRelAndManagedUser(int joinType)
    {
        addJoin("MdManagedUserToVppUserRel", "ManagedUser", new String[]{"MANAGED_USER_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForManagedUserAndManagedUserToDevice(int joinType)
    {
        addJoin("ManagedUser", "ManagedUserToDevice", new String[]{"MANAGED_USER_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForManagedUserToDeviceAndManagedDevice(int joinType)
    {
        // ManagedUserToDevice links to ManagedDevice through differently named columns, so the
        // left and right column arrays differ here.
        addJoin("ManagedUserToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForManagedUserToDeviceAndDeviceManagementInfo(int joinType)
    {
        addJoin("ManagedUserToDevice", "MDDeviceManagementInfo", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForVppTokenDetailsAndBusinessStoreToVpp(int joinType)
    {
        addJoin("MdVPPTokenDetails", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addJoinsForBusinessStoreToVppAndBusinessStore(int joinType)
    {
        addJoin("MdBusinessStoreToVppRel", "ManagedBusinessStore",new String[]{"BUSINESSSTORE_ID"}, joinType);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForManagedUserId(long managedUserId, int comparator, String nextOperator) throws Exception
    {
        addCriteria("MdManagedUserToVppUserRel", "MANAGED_USER_ID", managedUserId, comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForVppUserIds(List<Long> vppUserIds, int comparator, String nextOperator) throws Exception
    {
        // The list is passed to the criterion as an array value; an empty list gives an empty
        // array.
        addCriteria("MdVppUser", "VPP_USER_ID", vppUserIds.toArray(), comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForVppTokenCustomerId(long customerId, int comparator, String nextOperator) throws Exception
    {
        addCriteria("MdVPPTokenDetails", "CUSTOMER_ID", customerId, comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForBusinessStoreId(long businessStoreId, int comparator, String nextOperator) throws Exception
    {
        addCriteria("ManagedBusinessStore", "BUSINESSSTORE_ID", businessStoreId, comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForManagedDevice(long managedDeviceIds, int comparator, String nextOperator) throws Exception
    {
        addCriteria("ManagedUserToDevice", "MANAGED_DEVICE_ID", managedDeviceIds, comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setCriteriaForManagedDevices(List<Long> managedDeviceIds, int comparator, String nextOperator) throws Exception
    {
        addCriteria("ManagedUserToDevice", "MANAGED_DEVICE_ID", managedDeviceIds.toArray(), comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder setDeviceSuccessFullyEnrolledCriteria(int comparator, String nextOperator) throws Exception
    {
        // The compared value is fixed at 2; only the comparator and the following operator vary.
        addCriteria("ManagedDevice", "MANAGED_STATUS", 2, comparator, nextOperator);
        return this;
    }


    public VPPUserMetaDataQueryBuilder setCriteriaForManagementType(int value, int comparator, String nextOperator) throws Exception
    {
        addCriteria("MDDeviceManagementInfo", "MANAGEMENT_TYPE", value, comparator, nextOperator);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addSelectColumnInMdVppUser(String columnName) throws Exception
    {
        addSelectColumn("MdVppUser", columnName);
        return this;
    }

    public VPPUserMetaDataQueryBuilder addSelectColumnInManagedBusinessStore(String columnName) throws Exception
    {
        addSelectColumn("ManagedBusinessStore", columnName);
        return this;
    }

    private VPPUserMetaDataQueryBuilder addSelectColumn(String tableName, String columnName) throws Exception
    {
        if (!checkTableAddedInJoins(tableName)) {
            throw new Exception("The Table + "+tableName+ "Meant to be added in SelectColumns was neither added in Joins nor Selecting from SelectQuery");
        }

        // For a table's first column, getOrDefault returns a fresh set, so the put below is what
        // stores it. For later columns, the put just re-stores the same set.
        Set<String> columnsInTable = selectColumnsInTable.getOrDefault(tableName, new HashSet<>());
        columnsInTable.add(columnName);
        selectColumnsInTable.put(tableName, columnsInTable);
        return this;
    }

    private void addJoin(String leftTable, String rightTable, String[] joinCriteriaForLeftTable, String[] joinCriteriaForRightTable, int joinType)
    {
        joinsList.add(new Join(leftTable, rightTable, joinCriteriaForLeftTable, joinCriteriaForRightTable, joinType));

        tablesAddedInJoins.add(leftTable);
        tablesAddedInJoins.add(rightTable);
    }

    /**
     * Shorthand for joins where both tables use the same column names, so one array serves both
     * sides.
     */
    private void addJoin(String leftTable, String rightTable, String[] joinCriteria, int joinType)
    {
        joinsList.add(new Join(leftTable, rightTable, joinCriteria, joinCriteria, joinType));

        tablesAddedInJoins.add(leftTable);
        tablesAddedInJoins.add(rightTable);
    }

    private void addCriteria(String tableName, String columnName, Object columnValue, int comparator, String nextOperator) throws Exception
    {
        if (!checkTableAddedInJoins(tableName)) {
            throw new Exception("The Table + "+tableName+ "Meant to be added in Criteria was neither added in Joins nor Selecting from SelectQuery");
        }

        // The value's type passes to Criteria as given: a Long, an Integer or an Object array.
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, comparator);
        criteriaToOperator.put(criteria, nextOperator);
    }

    private boolean checkTableAddedInJoins(String tableName)
    {
        // MdVppUser is the base table that build selects from, so it is usable without any join.
        return tableName.equals("MdVppUser") || tablesAddedInJoins.contains(tableName);
    }

    public SelectQuery build() throws Exception
    {
        // A query with no select columns is refused; joins and criteria alone are not enough.
        if (selectColumnsInTable.isEmpty())
        {
            throw new Exception("Add SelectColumns To Construct SelectQuery");
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdVppUser"));

        for (Join join : joinsList)
        {
            selectQuery.addJoin(join);
        }

        // Each criterion's operator decides how the following criterion is combined
        Criteria cummulativeCriteria = null;
        // Holds the operator stored with the previous criterion, so the operator given with the
        // last criterion is never read.
        String nextOperator = null;
        for(Criteria criteria : criteriaToOperator.keySet())
        {
            if (cummulativeCriteria == null)
            {
                cummulativeCriteria = criteria;
            }

            else {

                // Only the exact strings " AND " and " OR ", spaces included, combine criteria.
                // The fold has no precedence: A with " OR ", then B with " AND ", then C gives (A
                // or B) and C.
                if (nextOperator.equals(" AND ")) cummulativeCriteria = cummulativeCriteria.and(criteria);

                if (nextOperator.equals(" OR ")) cummulativeCriteria = cummulativeCriteria.or(criteria);
            }

            nextOperator = criteriaToOperator.get(criteria);
        }

        // If no criteria were added, the query is left with no criteria set.
        if(cummulativeCriteria != null)
        {
            selectQuery.setCriteria(cummulativeCriteria);
        }

        // Column order follows HashMap and HashSet iteration, not the order in which the columns
        // were added.
        for (String table : selectColumnsInTable.keySet()) {
            for (String column : selectColumnsInTable.get(table)) {
                selectQuery.addSelectColumn(Column.getColumn(table, column));
            }
        }

        return selectQuery;
    }
}
