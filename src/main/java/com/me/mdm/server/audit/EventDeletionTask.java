/*
 * A scheduled task that deletes EventLog rows with EVENT_ID 2033 whose EVENT_REMARKS contain
 * "device". It reuses one delete query capped at a fixed batch size and repeats it until a batch
 * removes fewer rows than the cap. Any exception is logged and ends the task.
 */
package com.me.mdm.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventDeletionTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("MDMLogger");

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO,"Inside EventDeletion Task");
        try {
            // This pass counter is used only for the progress log.
            int i = 1;
            int chunk = 10000;
            DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("EventLog"));
            Criteria eventCodeCriteria = new Criteria(new Column("EventLog", "EVENT_ID"), 2033, QueryConstants.EQUAL);
            Criteria deviceCriteria = new Criteria(new Column("EventLog", "EVENT_REMARKS"), "device", QueryConstants.CONTAINS, false);
            deleteQuery.setCriteria(eventCodeCriteria.and(deviceCriteria));
            // The limit keeps each delete statement bounded. For example, 25000 matches take
            // passes of 10000, 10000 and 5000. Exactly 20000 matches need a third pass that
            // deletes 0.
            deleteQuery.setLimit(chunk);
            int noOfRowsDeleted;
            // delete in chunks until a partial chunk signals no rows remain
            do {
                noOfRowsDeleted = DataAccess.delete(deleteQuery);
                logger.log(Level.INFO,"Iteration {0} completed", i);
                i++;
            } while (noOfRowsDeleted == chunk);
            logger.log(Level.INFO,"EventDeletionTask completed");
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in EventDeletionTask", ex);
        }
    }
}
