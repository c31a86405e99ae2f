/*
 * Moves a deployment collection's wake-on-LAN job to its next execution window when a schedule
 * fires, and separately queues window WOL tasks for matching collections. executeTask resolves the
 * fired task from the schedulerClassID property, then looks up the collection's status, user name
 * and customer. It removes the schedule that fired, then queues the next-window WOL task unless
 * the status is 75 or 5. scheduleWOLForAPDTask finds collections whose template enables WOL with
 * an all-week, all-day window and queues a window WOL task for each.
 */
package com.me.uems.patch_mgmt.deployment.apd.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.tools.WolTaskExecutor;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APDWolHandler implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("WakeonLanLogger");

    @Override
    public void executeTask(Properties taskProps) {
        try {
            String sourceMethod = "executeTask";
            long taskId,collectionID;
            // schedulerClassID must be a numeric string; if it is absent or not numeric, parsing
            // throws, the outer catch prints the stack trace, and nothing is removed or scheduled.
            Long schedulerClassId= (Long.valueOf((String) taskProps.get("schedulerClassID"))).longValue();
            if(schedulerClassId!=null){
                // Lookups chain from scheduler class ID to task ID to collection ID, and the
                // collection ID then keys the status, user and customer lookups.
                taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
                collectionID = new PatchConfigUtil().getCollectionIdFromScheduleTask(taskId);
                int collectionStatus = CollectionUtil.getCollectionStatus(collectionID);
                Long userID = SYMConfigUtil.getUserIDForCollection(collectionID);
                String userName = new PatchConfigUtil().getUserNameForUserId(userID);
                SchedulerInfo sc = SchedulerInfo.getInstance();
                // The schedule is removed before the status check, so it is gone even when no new
                // WOL task is queued.
                sc.removeScheduleForTask(taskId);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionID);
                logger.log(Level.INFO, "APDWolHandler starts for Collection_ID : "+collectionID);
                // Any collection status other than 75 or 5 queues the WOL task for the next
                // window, tagged with the customer and user name resolved above.
                if(collectionStatus != 75 && collectionStatus != 5){
                    WolTaskExecutor.scheduleWOLConfigTaskNextWindow(collectionID,customerId,userName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Inner joins from task mapping through collection and deployment template to its execution
     * window, so only collections with a template and a window row are returned; query errors
     * propagate to the caller after cleanup.
     */
    public static void scheduleWOLForAPDTask() throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
        query.addJoin(new Join("TaskToCollection", "Collection",
                                   new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToDeployTemplate",
                                   new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CollnToDeployTemplate", "DeploymentTemplates",
                                   new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeploymentTemplates", "DepTemplateToExecWindow",
                                   new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));

        query.addSelectColumn(Column.getColumn("TaskToCollection", "*"));

        // Matches only a window stored exactly as weeks "1,2,3,4,5", days "1,2,3,4,5,6,7", and
        // 00:00:00 to 23:59:59, combined with WOL enabled on the template.
        Criteria crit1 = new Criteria(Column.getColumn("DepTemplateToExecWindow","WINDOW_WEEK_OF_MONTH"), "1,2,3,4,5", QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("DepTemplateToExecWindow","WINDOW_DAY_OF_WEEK"), "1,2,3,4,5,6,7", QueryConstants.EQUAL);
        Criteria crit3 = new Criteria(Column.getColumn("DepTemplateToExecWindow","WINDOW_START_TIME"), "00:00:00", QueryConstants.EQUAL);
        Criteria crit4 = new Criteria(Column.getColumn("DepTemplateToExecWindow","WINDOW_END_TIME"), "23:59:59", QueryConstants.EQUAL);
        Criteria crit5 = new Criteria(Column.getColumn("DeploymentTemplates","ENABLE_WOL"), true, QueryConstants.EQUAL);

        query.setCriteria(crit1.and(crit2).and(crit3).and(crit4).and(crit5));

        Connection conn = RelationalAPI.getInstance().getConnection();
        DataSet ds = null;
        try {
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                // The second column of TaskToCollection.* is read as the collection ID, so this
                // relies on that table's column order; one task is queued per row, so several
                // matching windows queue a collection more than once.
                long collectionId = ds.getLong(2);
                WolTaskExecutor.scheduleWindowWOLConfigTask(collectionId);
            }
        } finally {
            // The data set is closed before the connection; a failure while closing is printed,
            // not thrown.
            try {
                if (ds != null) {
                    ds.close();
                }
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
