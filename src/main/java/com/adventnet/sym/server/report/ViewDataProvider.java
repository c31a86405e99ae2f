/*
 * Serves the collection views with two reads of the Collection table, each left-joined to
 * CollnToCustomerRel on COLLECTION_ID. One fetches every column of a single collection and its
 * customer link; the other counts matching collection IDs. Both methods are static and share only
 * the logger. Both log exceptions and return a fallback, null or 0, so callers must allow for
 * those values meaning a failed read.
 */
package com.adventnet.sym.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data behind the collection (configuration) views: a collection's details and the number of
 * configuration collections shown in the views, by state.
 */
public class ViewDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ViewDataProvider.class.getName());

    /** The collection's Collection row, with its customer (CollnToCustomerRel); null on failure. */
    public static DataObject getCollectionDetails(Long collectionID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            // The left join keeps a collection that has no CollnToCustomerRel row. Its customer
            // columns then come back empty instead of the collection being dropped.
            query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Collection", "*"));
            query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            // Null is returned only when building or running the query throws. A collection ID
            // with no match comes back as whatever the persistence layer gives for no rows.
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading collection " + collectionID, ex);
        }
        return null;
    }

    /**
     * The number of configuration collections shown in the views (not deleted) in the given state
     * (COLLECTION_STATE; every state for null), of the current customer when one is set. 0 on
     * failure.
     */
    public static int getCollectionCount(Integer collectionState, Properties configProperties, Properties userProperties) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            // Through the left join, a collection with no customer link is counted while no
            // customer is set. It drops out once the CUSTOMER_ID filter below is added, since its
            // customer column is null.
            query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            Criteria criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            // A null state leaves COLLECTION_STATE unfiltered, so getCollectionCount(null, ...)
            // counts config collections in every state.
            if (collectionState != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), collectionState, QueryConstants.EQUAL));
            }
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The customer comes from CustomerInfoUtil's current context. With none set, the count
            // spans all customers.
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            return DBUtil.getRecordCount(query, "Collection", "COLLECTION_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while counting collections in state " + collectionState, ex);
        }
        // A failure yields 0, the same value as having no matching collections.
        return 0;
    }
}
