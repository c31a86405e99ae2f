/*
 * Reads one collection's stored data through SyMUtil.getPersistence(). getCollection runs a single
 * query for the Collection row together with its related rows, and getCollectionType and
 * getModifiedTime both read their value from that result. getCollectionStatus instead queries
 * CollectionStatus on its own. Errors surface in two ways: getCollection and getCollectionType
 * throw SyMException 1001, while the status and modified-time readers log a warning and return -1
 * or 0.
 */
package com.me.devicemanagement.framework.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection's stored row, status, type and modified time (Collection, CollectionStatus); the product's
 * CollectionUtilCore builds on it.
 */
public class CollectionUtil {

    private static final Logger LOGGER = Logger.getLogger(CollectionUtil.class.getName());

    /** The Collection row of the collection with its customer (CollnToCustomerRel), replication window (CollectionRWStatus) and, for a template's collection, template (CollectionTemplate, DCTemplate) rows; an empty data object when there is none. */
    public static DataObject getCollection(Long collectionID) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            // Every join is a left join, so a collection with no customer link, replication status
            // or template still returns its Collection row; an inner join would make such a
            // collection look absent.
            query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Collection", "CollectionRWStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Collection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
            // DCTemplate is joined from CollectionTemplate, not from Collection, so template rows
            // appear only when the collection has a template link.
            query.addJoin(new Join("CollectionTemplate", "DCTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Collection", "*"));
            query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
            query.addSelectColumn(Column.getColumn("CollectionRWStatus", "*"));
            query.addSelectColumn(Column.getColumn("CollectionTemplate", "*"));
            query.addSelectColumn(Column.getColumn("DCTemplate", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException ex) {
            // Only DataAccessException is wrapped here; other runtime failures from the query
            // reach the caller unchanged.
            throw new SyMException(1001, ex);
        }
    }

    /** CollectionStatus.STATUS of the collection; -1 when it has none. */
    public static int getCollectionStatus(Long collectionId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            // STATUS is checked for null before the cast. Reading it as Number accepts whatever
            // numeric type the column holds.
            if (!dataObject.isEmpty() && dataObject.getFirstValue("CollectionStatus", "STATUS") != null) {
                return ((Number) dataObject.getFirstValue("CollectionStatus", "STATUS")).intValue();
            }
        } catch (Exception ex) {
            // Any failure is logged and then falls through to -1, so callers cannot tell a failed
            // read apart from a missing status row.
            LOGGER.log(Level.WARNING, "Exception while reading the status of collection " + collectionId, ex);
        }
        return -1;
    }

    /**
     * Boxes the primitive and delegates, so both overloads share the same query and fallbacks.
     */
    public static int getCollectionStatus(long collectionId) {
        return getCollectionStatus(Long.valueOf(collectionId));
    }

    /** Collection.COLLECTION_TYPE of the collection (1 computer, 2 user); null when there is none. A failed read is SyMException 1001. */
    public static Integer getCollectionType(Long collectionId) throws SyMException {
        try {
            // Reuses the full joined query from getCollection, even though only one Collection
            // column is read.
            DataObject dataObject = getCollection(collectionId);
            if (!dataObject.isEmpty()) {
                return (Integer) dataObject.getFirstValue("Collection", "COLLECTION_TYPE");
            }
        } catch (Exception ex) {
            // Catches the SyMException from getCollection as well, as a plain Exception. Every
            // failure, including a cast failure on COLLECTION_TYPE, is logged and rethrown with
            // code 1001.
            LOGGER.log(Level.WARNING, "Exception while reading the type of collection " + collectionId, ex);
            throw new SyMException(1001, ex);
        }
        return null;
    }

    public static Integer getCollectionType(long collectionId) throws SyMException {
        return getCollectionType(Long.valueOf(collectionId));
    }

    /** Collection.MODIFIED_TIME of the collection; 0 when there is none. */
    public static long getModifiedTime(Long collectionId) {
        try {
            DataObject dataObject = getCollection(collectionId);
            // An empty result or a null MODIFIED_TIME skips this branch and returns 0. Failures do
            // the same after logging.
            if (!dataObject.isEmpty() && dataObject.getFirstValue("Collection", "MODIFIED_TIME") != null) {
                return ((Number) dataObject.getFirstValue("Collection", "MODIFIED_TIME")).longValue();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the modified time of collection " + collectionId, ex);
        }
        return 0L;
    }
}
