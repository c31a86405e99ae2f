/*
 * Loads, once in the constructor, what is needed to work out one configuration's status. It reads
 * the previous CONFIG_STATUS, whether the collection's status can be computed, and every target of
 * the collection. It then walks the AppliedConfigHistory rows of the configuration, collecting the
 * resources that reported and counting failed (7) and retrying (16) rows. The fields are
 * package-private, for other code of the package, and toString only prints them for the logs.
 */
package com.adventnet.sym.server.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The status data of one configuration of a collection: its stored status, the collection's
 * targets, the targets that reported a status for it (AppliedConfigHistory) and how many of
 * those failed (7) or are being retried (16).
 */
public class ConfigStatusData {

    private static Logger logger = Logger.getLogger("CollectionStatusLogger");

    /**
     * Set before the try, so it is kept even when the loading below fails.
     */
    Long configDataId = null;

    /**
     * Stays -1 when ConfigDataStatus has no row for the configuration, when its CONFIG_STATUS is
     * null, or when that read fails.
     */
    int oldStatus = -1;

    boolean isStatusComputable = true;

    List actualTargetResourceIds = new ArrayList();

    /**
     * Each resource is listed once, in the order in which its first history row came.
     */
    List statusReceivedTargetResourceIds = new ArrayList();

    /**
     * Counts history rows with STATUS 7, not distinct resources: two failed rows of one resource
     * count as 2.
     */
    int failedResourceIdsCount = 0;

    int retryInprogressResourceIdsCount = 0;

    public ConfigStatusData(Long configDataId, Long collectionId) {
        this.configDataId = configDataId;
        // A failure is logged, not thrown. Fields loaded before it keep their values and the rest
        // keep their defaults. For example, a failed history read leaves oldStatus and the targets
        // set, but the received list and both counts empty.
        try {
            DataObject statusDO = DataAccess.get("ConfigDataStatus",
                    new Criteria(Column.getColumn("ConfigDataStatus", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            if (!statusDO.isEmpty() && statusDO.getFirstValue("ConfigDataStatus", "CONFIG_STATUS") != null) {
                oldStatus = ((Number) statusDO.getFirstValue("ConfigDataStatus", "CONFIG_STATUS")).intValue();
            }
            isStatusComputable = CollectionUtil.isCollectionStatusComputable(collectionId);
            // A null status adds no STATUS filter, so every target of the collection is returned.
            // That call logs its own errors and then gives an empty list.
            actualTargetResourceIds = StatusUtil.getTargetResourceIdsForColln(collectionId, null, 0);
            DataObject historyDO = DataAccess.get("AppliedConfigHistory",
                    new Criteria(Column.getColumn("AppliedConfigHistory", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
            Iterator rows = historyDO.getRows("AppliedConfigHistory");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object resourceId = row.get("RESOURCE_ID");
                if (!statusReceivedTargetResourceIds.contains(resourceId)) {
                    statusReceivedTargetResourceIds.add(resourceId);
                }
                Object status = row.get("STATUS");
                // The instanceof checks also skip rows whose STATUS is null.
                if (status instanceof Number && ((Number) status).intValue() == 7) {
                    failedResourceIdsCount++;
                } else if (status instanceof Number && ((Number) status).intValue() == 16) {
                    retryInprogressResourceIdsCount++;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while loading the status data of config data " + configDataId, ex);
        }
    }

    @Override
    public String toString() {
        return "ConfigStatusData[configDataId=" + configDataId + ", oldStatus=" + oldStatus + ", targets="
                + actualTargetResourceIds + ", statusReceived=" + statusReceivedTargetResourceIds + ", failed="
                + failedResourceIdsCount + ", retryInProgress=" + retryInprogressResourceIdsCount + "]";
    }
}
