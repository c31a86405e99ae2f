package com.me.dc.configuration.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ScriptLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of ConfigurationUtil: lookups about collections that the configuration, patch and tools
 * modules share.
 */
public class ConfigurationUtilCore {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationUtilCore.class.getName());

    /**
     * True when the collection is the one of an automatic patch deployment task (an APDTasks task
     * tied to it through TaskToCollection). A failed lookup answers false.
     */
    public boolean isAPDCollection(Long collectionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
        query.addJoin(new Join("TaskToCollection", "APDTasks", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("TaskToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        try {
            return !DataAccess.get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot tell whether collection " + collectionId + " is an automatic patch deployment", ex);
            return false;
        }
    }

    /**
     * The scheduled task of the collection, as SchedulerUtil.addorUpdateScheduleTaskToCollection
     * records it in ScheduletaskToCollection; null when the collection has none or the lookup fails.
     */
    public Long getScheduleTaskIdFromCollectionId(Long collectionId) {
        try {
            Row row = DataAccess.get("ScheduletaskToCollection",
                    new Criteria(Column.getColumn("ScheduletaskToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL))
                    .getRow("ScheduletaskToCollection");
            return row == null ? null : (Long) row.get("SCHEDULE_TASK_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the scheduled task of collection " + collectionId, ex);
            return null;
        }
    }

    /** Deletes the logs the collection's scripts left on the server; a failure is only logged. */
    public static void clearLogs(Long collectionId) {
        try {
            ScriptLogUtil.clearLogs(collectionId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot clear the logs of collection " + collectionId, ex);
        }
    }
}
