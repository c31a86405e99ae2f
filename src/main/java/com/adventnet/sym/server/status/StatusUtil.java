package com.adventnet.sym.server.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Target and status lookups of collections (CollnToResources) and configurations (through
 * CfgDataToCollection), and the status definitions (ConfigStatusDefn).
 */
public class StatusUtil {

    private static Logger logger = Logger.getLogger(StatusUtil.class.getName());

    /** Statuses of targets the configuration is not applied to yet (yet to apply, in progress). */
    private static final Integer[] PENDING_STATUSES = {12, 3};

    /** ManagedComputer.MANAGED_STATUS of a managed computer. */
    private static final int MANAGED = 61;

    private StatusUtil() {
    }

    /** The collection's targets; with a status, only those whose STATUS compares to it (0 equal, 1 not equal). */
    public static List getTargetResourceIdsForColln(Long collectionId, Integer status, int comparator) {
        List resourceIds = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            if (status != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), status, comparator));
            }
            DataObject dataObject = DataAccess.get("CollnToResources", criteria);
            Iterator rows = dataObject.getRows("CollnToResources");
            while (rows.hasNext()) {
                resourceIds.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the targets of collection " + collectionId, ex);
        }
        return resourceIds;
    }

    /** The number of the collection's targets for each status. */
    public static HashMap<Integer, Integer> getTargetResourcesCountForColln(Long collectionId) {
        HashMap<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
        try {
            DataObject dataObject = DataAccess.get("CollnToResources",
                    new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Iterator rows = dataObject.getRows("CollnToResources");
            while (rows.hasNext()) {
                Integer status = (Integer) ((Row) rows.next()).get("STATUS");
                statusMap.merge(status, 1, Integer::sum);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the targets of collection " + collectionId, ex);
        }
        return statusMap;
    }

    /** The number of targets of the configuration's collection. */
    public static int getTargetResourcesCount(Long configDataId) {
        return countTargets(getConfigTargets(configDataId, null));
    }

    /** The number of targets of the configuration's collection with the given status. */
    public static int getAppliedResourcesCount(Long configDataId, Integer status) {
        return countTargets(getConfigTargets(configDataId, new Criteria(Column.getColumn("CollnToResources", "STATUS"), status, QueryConstants.EQUAL)));
    }

    /** The number of targets the configuration is not applied to yet. */
    public static int getPendingResourcesCount(Long configDataId) {
        return countTargets(getConfigTargets(configDataId, new Criteria(Column.getColumn("CollnToResources", "STATUS"), PENDING_STATUSES, QueryConstants.IN)));
    }

    /** The number of targets of the configuration whose computer is not managed now. */
    public static int getInactiveResourcesCount(Long configDataId) {
        try {
            DataObject targets = getConfigTargets(configDataId, null);
            List resourceIds = new ArrayList();
            Iterator rows = targets.getRows("CollnToResources");
            while (rows.hasNext()) {
                resourceIds.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
            if (resourceIds.isEmpty()) {
                return 0;
            }
            DataObject managed = DataAccess.get("ManagedComputer",
                    new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN)
                            .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL)));
            return resourceIds.size() - Math.max(0, managed.size("ManagedComputer"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the inactive targets of config data " + configDataId, ex);
            return 0;
        }
    }

    /** The number of CollnToResources rows (size gives -1 when the table holds none). */
    private static int countTargets(DataObject targets) {
        return Math.max(0, targets.size("CollnToResources"));
    }

    private static DataObject getConfigTargets(Long configDataId, Criteria statusCriteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
            query.addJoin(new Join("CollnToResources", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL);
            query.setCriteria(statusCriteria == null ? criteria : criteria.and(statusCriteria));
            return DataAccess.get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the targets of config data " + configDataId, ex);
            return com.adventnet.persistence.DataAccess.constructDataObject();
        }
    }

    /** STATUS_NAME, LABEL and IMAGE_NAME of the status (ConfigStatusDefn); empty when it is not defined. */
    public static Properties getStatusProps(int status) {
        Properties props = new Properties();
        try {
            DataObject dataObject = DataAccess.get("ConfigStatusDefn",
                    new Criteria(Column.getColumn("ConfigStatusDefn", "STATUS_ID"), status, QueryConstants.EQUAL));
            Row row = dataObject.getFirstRow("ConfigStatusDefn");
            if (row != null) {
                for (String column : new String[]{"STATUS_NAME", "LABEL", "IMAGE_NAME"}) {
                    if (row.get(column) != null) {
                        props.put(column, row.get(column));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the definition of status " + status, ex);
        }
        return props;
    }

    /** The status's LABEL, or the status number when it is not defined. */
    public static String getStatusLabel(int status) {
        Object label = getStatusProps(status).get("LABEL");
        return label != null ? label.toString() : String.valueOf(status);
    }
}
