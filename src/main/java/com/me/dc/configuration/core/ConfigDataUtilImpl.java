/*
 * Builds and runs one grouped count query that ranks configuration categories per OS platform by
 * how many distinct configuration collections use them, and returns at most five rows as maps. The
 * query joins Collection to its customer, user-mapping, config-data, configuration, parameter and
 * platform tables, keeps only active visible config collections, then narrows by the caller's
 * roles and an optional customer. Each row's label goes through I18N, and the row becomes a map
 * with category, count, categoryId and platform keys. Any failure is logged, and the rows gathered
 * so far are returned, which may be an empty list.
 */
package com.me.dc.configuration.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the shared logger, so one instance can serve every call.
 */
public class ConfigDataUtilImpl implements ConfigDataUtil {

    /**
     * Every failure in the count query is logged here at SEVERE.
     */
    private static Logger configLogger = Logger.getLogger("ConfigLogger");

    /**
     * Adds nothing to selectQuery and never reads params; the criteria hook below behaves the
     * same.
     */
    @Override
    public void getCriteriaAppliedQueryForConfigurations(SelectQuery selectQuery, HashMap params) {

    }

    @Override
    public void getCriteriaAppliedQueryForScript(SelectQuery selectQuery, HashMap params) {

    }

    @Override
    public List<HashMap> getTopCollectionCountBasedOnCategory(final HashMap queryParams) {
        List<HashMap> categoryList = new ArrayList<HashMap>();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            final Join configCustomerRelJoin = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(configCustomerRelJoin);
            final Join join = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            // Inner joins drop collections lacking a customer, user-mapping or config-data row,
            // while several matching rows repeat a collection, which the distinct count below
            // absorbs.
            final Join usersJoin = new Join("Collection", "DCUsersCollectionMapping", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(usersJoin);
            final Join join2 = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            final Join join3 = new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join3);
            final Join join4 = new Join("ConfigData", "ConfigurationParams", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join4);
            // The column names differ on each side: Collection.PLATFORM_ID matches
            // OSPlatformType.OS_PLATFORM_ID.
            final Join join5 = new Join("Collection", "OSPlatformType", new String[] {"PLATFORM_ID"}, new String[] {"OS_PLATFORM_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join5);
            final Column configCategory = new Column("ConfigurationParams", "LABEL");
            selectQuery.addSelectColumn(configCategory);
            final Column configCategoryId = new Column("ConfigurationParams", "CONFIG_ID");
            selectQuery.addSelectColumn(configCategoryId);
            final Column osNameCol = new Column("OSPlatformType", "OS_PLATFORM_NAME");
            selectQuery.addSelectColumn(osNameCol);
            // Counting distinct ids makes a collection repeated by the joins count once per group.
            final Column categoryTotal = new Column("Collection", "COLLECTION_ID").distinct().count();
            selectQuery.addSelectColumn(categoryTotal);
            // The base filter keeps only config collections in state 0 that are shown in view.
            Criteria criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));

            // When roles is null, neither role-based exclusion is applied.
            List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            if(roles != null) {
                boolean patchRead = roles.contains("PatchMgmt_Read");
                boolean sdRead = roles.contains("SWDeploy_Read");
                Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
                if (!patchRead) {
                    // Without PatchMgmt_Read, these four fixed configuration ids are removed from
                    // the counts.
                    Criteria excludePatchConfCrit = new Criteria(collectionColumn, new Integer[] { 151, 401,153,800 }, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludePatchConfCrit);
                }
                if (!sdRead) {
                    Criteria excludeSDConfCrit = new Criteria(collectionColumn, new Integer[]{124, 451, 803}, QueryConstants.NOT_IN);
                    criteria = criteria.and(excludeSDConfCrit);
                }
            }
            // The customer filter applies only when the key is present, and the value must be a
            // Long; any other type fails the cast, and the outer catch then returns an empty list.
            if(queryParams.get("customerID") != null ){
                Long customerId = (Long)queryParams.get("customerID");
                Criteria custCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = custCriteria.and(criteria);
            }
            selectQuery.setCriteria(criteria);
            final List list = new ArrayList();
            list.add(configCategory);
            list.add(configCategoryId);
            list.add(osNameCol);
            // Grouping by the three plain select columns yields one row per label, id and platform
            // pair.
            final GroupByClause groupBy = new GroupByClause(list);
            selectQuery.setGroupByClause(groupBy);
            final List sortList = new ArrayList();
            // False sorts descending, so with Range(0, 5) the five largest counts come back first.
            final SortColumn sortColumn = new SortColumn(categoryTotal, false);
            sortList.add(sortColumn);
            selectQuery.setRange(new Range(0, 5));
            selectQuery.addSortColumns(sortList);
            final RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(selectQuery, conn);
                while (ds.next()) {
                    HashMap countMap = new HashMap();
                    // Positions 1 to 4 follow the order in which the select columns were added, so
                    // reordering those columns means changing these indexes.
                    String category = (String) ds.getValue(1);
                    category = I18N.getMsg(category, new Object[0]);
                    int categoryId = (int) ds.getValue(2);
                    String osName = (String) ds.getValue(3);
                    // The count is read as an int and widened to long before it is stored.
                    long count = (int) ds.getValue(4);
                    countMap.put("category",category);
                    countMap.put("count",count);
                    countMap.put("categoryId",categoryId);
                    countMap.put("platform", osName);
                    categoryList.add(countMap);
                }
                ds.close();
            }
            catch (final Exception ex) {
                ConfigDataUtilImpl.configLogger.log(Level.SEVERE, "Exception while getting colln category count ex", ex);
            }
            finally {
                // The finally block closes the connection, and also the dataset if the loop never
                // reached its close; errors during cleanup are logged and do not discard the list.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (ds != null && !ds.isClosed()) {
                        ds.close();
                    }
                }
                catch (final Exception ex2) {
                    ConfigDataUtilImpl.configLogger.log(Level.SEVERE, "Exception while getting colln category count ex2", ex2);
                }
            }
        }
        catch (final Exception e) {
            ConfigDataUtilImpl.configLogger.log(Level.SEVERE, "Exception while getting colln category count e", e);
        }
        // The list is returned even after a logged failure, holding any rows added before it.
        return categoryList;
    }

}
