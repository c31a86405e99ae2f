/*
 * Runs as a scheduled job that first, when APD target population distribution is enabled, may
 * repopulate APD targets and records this run's start time, then drains the VersionChangedColln
 * table. It gathers every queued collection ID, deletes those rows through the same DataObject and
 * persists the deletion, then regenerates version-dependent XMLs for the gathered IDs. Any
 * exception is logged and ends the run.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.patch.util.PatchResourceSummaryUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdatePatchCollnVersionTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    public static final String SCHEDULER_NAME = "UpdatePatchCollnVersionTask";
    @Override
    public void executeTask(Properties properties) {
        try {
            // The thread name is looked up only for the start log line.
            long threadID = Thread.currentThread().getId();
            ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(threadID);
            logger.log(Level.INFO, "UpdatePatchCollnVersionTask : Thread Starts : " + threadInfo.getThreadName());

            if(PatchAPIFactoryProvider.getPatchDBSyncApi().isAPDTargetPopulationDistributionEnabled()) {
                // Taken before any population work, so the stored timestamp marks when this run
                // began rather than when it finished.
                Long currentTimeInMillis = System.currentTimeMillis();
                String lastSchedulerParam = PatchResourceSummaryUtil.getPatchReportDetails("APD_TARGETS_LAST_POPULATION_TIME");
                // A missing stored value becomes 0; a non-numeric one throws, and the outer catch
                // skips the rest of the run.
                Long lastSchedulerRunTime = Long.parseLong(lastSchedulerParam == null ? "0" : lastSchedulerParam);

                if (PatchAPIFactoryProvider.getPatchDBSyncApi().checkIfPopulateAPDTargets(lastSchedulerRunTime)) {
                    APDUtil.updateAPDTargets(2);
                }
                Properties props = new Properties();
                // Written whether or not population happened, so the next run's check measures
                // from this run.
                props.put("APD_TARGETS_LAST_POPULATION_TIME", currentTimeInMillis);
                PatchResourceSummaryUtil.addOrUpdatePatchReportDetails(props);
            }

            ArrayList<Long> collnIdList = new ArrayList<Long>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VersionChangedColln"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            // With no queued rows, nothing is deleted or regenerated.
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("VersionChangedColln");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // The cast unboxes, so a null COLLECTION_ID throws and ends the run before
                    // anything is deleted.
                    long collnId = (Long) row.get("COLLECTION_ID");
                    collnIdList.add(collnId);
                }
                // 8: IN comparator
                dataObject.deleteRows("VersionChangedColln", new Criteria(Column.getColumn("VersionChangedColln", "COLLECTION_ID"), collnIdList.toArray(), QueryConstants.IN));
                // Only rows read above match the IN criteria, so collection IDs queued after that
                // read stay in the table for the next run.
                SyMUtil.getPersistence().update(dataObject);
                logger.log(Level.INFO, "UpdatePatchCollnVersionTask completed successfully. Updating Target Versions for collecitons :" +collnIdList);
                new ConfigHandlerCore().regenerateVersionDependentXMLs(collnIdList);
            }

        } catch (Exception ex) {
            // Exceptions are only logged, not rethrown, so the method returns normally to its
            // caller.
            logger.log(Level.SEVERE, "Caught exception in UpdatePatchCollnVersionTask: ", ex);
        }
    }
}
