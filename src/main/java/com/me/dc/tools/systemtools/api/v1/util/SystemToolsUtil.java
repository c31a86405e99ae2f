/*
 * Gives one lazily created shared instance for reading system tools data. Collection lookups are
 * passed straight to ConfigurationUtil. The other method counts the deployments that target a
 * custom group by joining ToolsCollection through Collection, the customer relation and the filter
 * tables. Apart from the singleton reference, no state is kept between calls.
 */
package com.me.dc.tools.systemtools.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System tools configurations (collections listed in ToolsCollection).
 */
public class SystemToolsUtil {

    private static final Logger LOGGER = Logger.getLogger("SystemToolsLogger");
    private static SystemToolsUtil systemToolsUtil = null;

    /**
     * Synchronized so that two threads making the first call cannot each create and publish their
     * own instance.
     */
    public static synchronized SystemToolsUtil getInstance() {
        if (systemToolsUtil == null) {
            systemToolsUtil = new SystemToolsUtil();
        }
        return systemToolsUtil;
    }

    /**
     * What the system tools collection configures: collectionName, configType and platFormID.
     */
    public Hashtable getConfiguredCollection(Long collectionID) {
        return ConfigurationUtil.getInstance().getConfiguredCollection(collectionID);
    }

    /**
     * Counts the current customer's live (COLLECTION_STATE 0) system tools collections whose
     * targets name the custom group. Any failure is logged and 0 is returned.
     */
    public int getCGDeploymentsCount(Long customGroupID) {
        // Stays 0 when the query fails, so a failure returns the same result as finding no
        // deployments.
        int deploymentCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ToolsCollection"));
            // Inner joins drop any collection that lacks a customer relation, a filter, or a
            // filter component expression.
            selectQuery.addJoin(new Join("ToolsCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterToCollection", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            // Limits the count to the customer returned for the current context.
            Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            // Keeps only collections whose COLLECTION_STATE is 0.
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
            // FILTER_COMP_VALUE is compared with the group's name, looked up from customGroupID,
            // not with the id itself.
            criteria = criteria.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"), SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(customGroupID), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            Column collectionColumn = new Column("ToolsCollection", "COLLECTION_ID");
            collectionColumn.setColumnAlias("SystemToolsCount");
            // Only the collection id is selected, so distinct works on that one value.
            selectQuery.addSelectColumn(collectionColumn);
            // One row per filter component, so distinct collections are counted once.
            selectQuery.setDistinct(true);
            DataObject dataObject = DataAccess.get(selectQuery);
            // Counts the ToolsCollection rows that come back. For example, collections 5 and 7
            // both target the group and 7 matches through two filter components; distinct leaves
            // two rows, so the count is 2.
            deploymentCount = dataObject.isEmpty() ? 0 : dataObject.size("ToolsCollection");
        } catch (Exception exp) {
            // The exception is passed as the message parameter, and deploymentCount keeps its
            // starting 0.
            LOGGER.log(Level.WARNING, "SystemToolsUtil : Exception in getCGDeploymentsCount -> {0}", new Object[]{exp});
        }
        return deploymentCount;
    }
}
