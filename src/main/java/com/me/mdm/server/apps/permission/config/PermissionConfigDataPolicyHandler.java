package com.me.mdm.server.apps.permission.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The permission policy of Android app collections: the grant state each runtime permission of
 * the app is given (MdAppPermissionConfig, one row a permission of a collection; states as
 * PermissionConfigDataHandler names them, 1 allowed, 3 denied, others left to the user). The tree
 * holds no request that stores these policies and nothing writes this table, so this is the
 * plainest working form: it reads the table and gives nothing while it is empty.
 */
public class PermissionConfigDataPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");
    private static final String TABLE = "MdAppPermissionConfig";

    /**
     * For each of the collections that has a permission policy, its permissions and their grant
     * states.
     */
    public Map<Long, Map<String, Integer>> getPermissionDataForCollectionIds(List<Long> collectionIds) {
        Map<Long, Map<String, Integer>> permissions = new HashMap<>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return permissions;
        }
        try {
            Iterator<Row> rows = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN)).getRows(TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                permissions.computeIfAbsent((Long) row.get("COLLECTION_ID"), id -> new HashMap<>())
                        .put((String) row.get("PERMISSION_NAME"), (Integer) row.get("GRANT_STATE"));
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the permission policies of collections " + collectionIds, ex);
        }
        return permissions;
    }
}
