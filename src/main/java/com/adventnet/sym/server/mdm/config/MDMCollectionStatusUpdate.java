/*
 * Upserts CollnToResources rows, one per collection and resource pair, setting STATUS,
 * APPLIED_TIME and the remarks split into REMARKS and REMARKS_ARGS. The list and map overloads
 * turn each id into a Long through its string form. They pass every pair to addOrUpdateCollnToRes,
 * which reads and writes one row per call. updateStatusForCollntoResDO instead reads all pairs
 * with one query and writes them back with one update. A null or non-numeric id element throws
 * partway through a loop.
 */
package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the deployment status of MDM collections (profiles, apps) per resource into CollnToResources.
 */
public class MDMCollectionStatusUpdate
{
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Uses "--" as the remarks, the same value every method here puts in place of null remarks.
     */
    public static void updateStatusForCollntoRes(List resourceList, Long collectionId, int status) throws DataAccessException
    {
        updateStatusForCollntoRes(resourceList, collectionId, status, "--");
    }

    /**
     * A null list or collection id writes nothing, and an empty list loops zero times. Each
     * element is converted through toString, so Long, Integer and numeric String ids all work. A
     * null element throws NullPointerException.
     */
    public static void updateStatusForCollntoRes(List resourceList, Long collectionId, int status, String remarks) throws DataAccessException
    {
        if (resourceList == null || collectionId == null) {
            return;
        }
        for (Object resourceId : resourceList) {
            addOrUpdateCollnToRes(Long.valueOf(resourceId.toString()), collectionId, status, remarks);
        }
    }

    /**
     * Only a null collection list is checked here. A null resource list passes down, and the
     * single-collection overload returns for each collection. Writes run pair by pair, so 2
     * collections and 3 resources cost 6 separate read and write rounds.
     */
    public static void updateStatusForCollntoRes(List resourceList, List collectionList, int status, String remarks) throws DataAccessException
    {
        if (collectionList == null) {
            return;
        }
        for (Object collectionId : collectionList) {
            updateStatusForCollntoRes(resourceList, Long.valueOf(collectionId.toString()), status, remarks);
        }
    }

    /**
     * Writes the status of every resource and collection pair through one DataObject and one
     * database round. With agentApplied (a device's answer) AGENT_APPLIED_TIME is set too.
     */
    public static void updateStatusForCollntoResDO(List resourceList, List collectionList, int status, String remarks, boolean agentApplied) throws DataAccessException
    {
        if (resourceList == null || resourceList.isEmpty() || collectionList == null || collectionList.isEmpty()) {
            return;
        }
        // Ids are turned into Long first so the IN criteria and the per-pair lookups below compare
        // the same type.
        List<Long> resourceIds = new ArrayList<Long>();
        for (Object resourceId : resourceList) {
            resourceIds.add(Long.valueOf(resourceId.toString()));
        }
        List<Long> collectionIds = new ArrayList<Long>();
        for (Object collectionId : collectionList) {
            collectionIds.add(Long.valueOf(collectionId.toString()));
        }
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
        // One read brings every existing row of the cross product. For 2 collections and 3
        // resources it returns up to 6 rows, and each pair missing from it becomes a new row
        // below.
        DataObject collnToResDO = DataAccess.get("CollnToResources", criteria);
        // Remarks are parsed once, and the same pieces go to every row; null remarks fall back to
        // "--".
        String[] parsedRemarks = I18NUtil.parseI18NString(remarks == null ? "--" : remarks);
        // One timestamp serves all rows, so every pair of this call gets the same APPLIED_TIME,
        // and the same AGENT_APPLIED_TIME when agentApplied is set.
        Long now = Long.valueOf(System.currentTimeMillis());
        for (Long collectionId : collectionIds) {
            for (Long resourceId : resourceIds) {
                // The pair's row is looked up in the DataObject already read, not in the database,
                // so the nested loops add no further queries.
                Row collnToResRow = collnToResDO.getRow("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
                boolean isNew = collnToResRow == null;
                if (isNew) {
                    collnToResRow = new Row("CollnToResources");
                    collnToResRow.set("COLLECTION_ID", collectionId);
                    collnToResRow.set("RESOURCE_ID", resourceId);
                }
                collnToResRow.set("STATUS", Integer.valueOf(status));
                collnToResRow.set("APPLIED_TIME", now);
                // Without agentApplied, existing rows keep their previous AGENT_APPLIED_TIME and
                // new rows get none.
                if (agentApplied) {
                    collnToResRow.set("AGENT_APPLIED_TIME", now);
                }
                collnToResRow.set("REMARKS", parsedRemarks[0]);
                collnToResRow.set("REMARKS_ARGS", parsedRemarks[1]);
                // New rows are added and existing ones marked updated in the same DataObject, so
                // the single DataAccess.update below persists both kinds.
                if (isNew) {
                    collnToResDO.addRow(collnToResRow);
                } else {
                    collnToResDO.updateRow(collnToResRow);
                }
            }
        }
        DataAccess.update(collnToResDO);
        LOGGER.log(Level.FINE, "CollnToResources status {0} set for resources {1}, collections {2}", new Object[] { status, resourceIds, collectionIds });
    }

    /**
     * As above, with a collection-to-devices map: each collection's status is set only on the
     * devices the map lists for it.
     */
    public static void updateStatusForCollntoRes(List resourceList, List collectionList, int status, String remarks, Map<?, List> collnToApplicableRes) throws DataAccessException
    {
        if (collnToApplicableRes == null) {
            updateStatusForCollntoRes(resourceList, collectionList, status, remarks);
            return;
        }
        if (resourceList == null || collectionList == null) {
            return;
        }
        for (Object collection : collectionList) {
            Long collectionId = Long.valueOf(collection.toString());
            List applicable = collnToApplicableRes.get(collectionId);
            if (applicable == null) {
                continue;
            }
            List<Long> applicableIds = new ArrayList<Long>();
            for (Object resourceId : applicable) {
                applicableIds.add(Long.valueOf(resourceId.toString()));
            }
            List<Long> devices = new ArrayList<Long>();
            for (Object resourceId : resourceList) {
                if (applicableIds.contains(Long.valueOf(resourceId.toString()))) {
                    devices.add(Long.valueOf(resourceId.toString()));
                }
            }
            updateStatusForCollntoRes(devices, collectionId, status, remarks);
        }
    }

    public static void updateMdmConfigStatus(Long resourceId, String collectionId, int status, String remarks) throws DataAccessException
    {
        // A null resource, a null collection or an empty collection string writes nothing. Any
        // other non-numeric string throws NumberFormatException from Long.valueOf.
        if (resourceId == null || collectionId == null || collectionId.equals("")) {
            return;
        }
        addOrUpdateCollnToRes(resourceId, Long.valueOf(collectionId), status, remarks);
    }

    /**
     * Reads the one pair's row, reuses the first row found or builds a new one, and adds or
     * updates it in its own round. It never touches AGENT_APPLIED_TIME. Each call takes its own
     * timestamp, so rows written in one loop can differ by milliseconds.
     */
    private static void addOrUpdateCollnToRes(Long resourceId, Long collectionId, int status, String remarks) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataObject collnToResDO = DataAccess.get("CollnToResources", criteria);
        Row collnToResRow = collnToResDO.isEmpty() ? new Row("CollnToResources") : collnToResDO.getFirstRow("CollnToResources");
        // On an existing row these keys are set to the values they already hold; on a new row they
        // form the pair being recorded.
        collnToResRow.set("COLLECTION_ID", collectionId);
        collnToResRow.set("RESOURCE_ID", resourceId);
        collnToResRow.set("STATUS", Integer.valueOf(status));
        collnToResRow.set("APPLIED_TIME", Long.valueOf(System.currentTimeMillis()));
        String[] parsedRemarks = I18NUtil.parseI18NString(remarks == null ? "--" : remarks);
        collnToResRow.set("REMARKS", parsedRemarks[0]);
        collnToResRow.set("REMARKS_ARGS", parsedRemarks[1]);
        // The DataObject is empty only when no row existed for the pair, so an empty one takes an
        // insert and a non-empty one an update of the reused row.
        if (collnToResDO.isEmpty()) {
            collnToResDO.addRow(collnToResRow);
            DataAccess.add(collnToResDO);
        } else {
            collnToResDO.updateRow(collnToResRow);
            DataAccess.update(collnToResDO);
        }
        LOGGER.log(Level.FINE, "CollnToResources status {0} set for resource {1}, collection {2}", new Object[] { status, resourceId, collectionId });
    }
}
