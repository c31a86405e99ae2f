/*
 * Keeps the link between local software requests and SDP tickets in the SDPDCRequestMapping table,
 * and a per-task count of items still waiting to be posted to SDP in PendingDataPostingtoSDP.
 * Adding a mapping whose SDP request ID is "--" raises the pending count for the prohibit-data
 * task, and every increment schedules the pending-data post job. decrementPendingData lowers a
 * count after a post, and checkAndDisableRetryScheduler switches the retry scheduler off once no
 * task has a count above zero. Every method catches all exceptions and logs them to the prohibit
 * logger, so callers get a fallback value (the input map, 0, "false" or null) instead of an
 * exception.
 */
package com.me.integration.common.sdp.software;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.integration.common.UEMSIntegrationConstants;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import com.me.integration.sdp.software.SDPRequestHandler;
import com.me.integration.sdp.software.SDPSoftwareReqDBUtil;
import com.me.integration.sdp.software.schedulers.PendingDataPostScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds no fields and reads fresh rows through SyMUtil.getPersistence() on each call, so calls
 * share state only through the two tables.
 */
public abstract class AbstractSDPSoftwareReqDBUtil implements SDPSoftwareReqDBUtil {

    @Override
    public Map<String, Object> addOrUpdateRequestStatus(Map requestMappingDetails) {
        /**
         * Used to add or update SDP request status.
         * If REQUEST_MAPPING_ID is not found, a new row is added to SDPDCREQUESTMAPPING table
         * else update the given details in SDPDCREQUESTMAPPING for the given REQUEST_MAPPING_ID
         */
        Long reqMappingId =(Long)requestMappingDetails.get("REQUEST_MAPPING_ID");
        try {
            if(reqMappingId == null) {

                SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Adding a new entry in SDP DC Request Mapping table");
                Row row = new Row("SDPDCRequestMapping");

                row.set("SDP_REQUEST_ID", requestMappingDetails.get("SDP_REQUEST_ID"));
                // When the caller gives no APPROVAL_STATUS, the new row starts as
                // TICKET_REQUESTED; a given value must be an Integer, or the cast throws and the
                // catch below logs it.
                int approvalStatus = UEMSIntegrationConstants.SDPTicketStatus.TICKET_REQUESTED;
                if (requestMappingDetails.get("APPROVAL_STATUS") != null) {
                    approvalStatus = (Integer) requestMappingDetails.get("APPROVAL_STATUS");
                }
                row.set("APPROVAL_STATUS", approvalStatus);

                row.set("REMARKS", requestMappingDetails.get("REMARKS"));
                DataObject dataObject = DataAccess.constructDataObject();
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
                // The generated REQUEST_MAPPING_ID is read back from the same data object after
                // add, which relies on the persistence layer having filled the key into the added
                // row.
                Long mappingId = (Long) dataObject.getRow("SDPDCRequestMapping").get("REQUEST_MAPPING_ID");
                // The caller's own map is changed, so the same map passed in again takes the
                // update branch instead of adding a second row.
                requestMappingDetails.put("REQUEST_MAPPING_ID", mappingId);
                // An SDP request ID of "--" (any case) counts as data still to post. The call goes
                // through the factory rather than this, so whatever implementation the factory
                // returns does the increment and schedules the retry.
                if(requestMappingDetails.get("SDP_REQUEST_ID").toString().equalsIgnoreCase("--")){
                    IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().incrementPendingData(UEMSIntegrationConstants.ProhibitData.TASK_ID, UEMSIntegrationConstants.ProhibitData.TASK_NAME);
                }
            } else {

                // The update branch changes only SDP_REQUEST_ID and REMARKS; APPROVAL_STATUS and
                // TICKET_STATUS keep their stored values.
                SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Updating the SDP Req ID and Remarks in the Mapping Table for ID - {0}", reqMappingId);
                Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping",
                        "REQUEST_MAPPING_ID"), reqMappingId, QueryConstants.EQUAL);
                DataObject dataObject = SyMUtil.getPersistence().get("SDPDCRequestMapping", criteria);

                Row row = dataObject.getFirstRow("SDPDCRequestMapping");
//        Updating the SDP Request ID.
                row.set("SDP_REQUEST_ID", requestMappingDetails.get("SDP_REQUEST_ID"));
//        Updating the Remarks
                row.set("REMARKS", requestMappingDetails.get("REMARKS"));
                dataObject.updateRow(row);
                // Changes to the row stay in the local data object until this update writes them
                // back.
                SyMUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e){
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Error while adding / Updating SDP request details in SDPDCREQUESTMAPPING table", e);
        }
        // The same map object is returned. After a successful insert it also carries the new
        // REQUEST_MAPPING_ID. After a failure it carries whatever had been put into it before the
        // exception.
        return requestMappingDetails;
    }

    @Override
    public void updateStatusMappingTable(Map statusMap, Long reqId) {

        try {
            Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping",
                    "REQUEST_MAPPING_ID"), reqId, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("SDPDCRequestMapping", criteria);
            int approvalStatus = IntegrationAPIFactoryProvider.getSDPSoftwareReqUtil().getApprovalStatusValue((String) statusMap.get("approvalStatus"));
            int ticketStatus = IntegrationAPIFactoryProvider.getSDPSoftwareReqUtil().getTicketStatusValue((String) statusMap.get("ticketStatus"));
            SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Approval Status - {0}, and Ticket Status - {1}, for Mapping ID - {2}", new Object[]{approvalStatus, ticketStatus, reqId});
            // With no mapping row for reqId, nothing is written, although both statuses were
            // already converted and logged.
            if (!dobj.isEmpty()) {
                Row reqRow = dobj.getRow("SDPDCRequestMapping");
                reqRow.set("APPROVAL_STATUS", approvalStatus);
                // A deleted approval status picks the deletion remark. Every other status resets
                // REMARKS to the success text, overwriting any earlier remark.
                if (approvalStatus == UEMSIntegrationConstants.SDPTicketStatus.TICKET_DELETED) {
                    reqRow.set("REMARKS", "Request details has been deleted in SDP");
                } else {
                    reqRow.set("REMARKS", "Request details added successfully");
                }
                reqRow.set("TICKET_STATUS", ticketStatus);

                dobj.updateRow(reqRow);
                SyMUtil.getPersistence().update(dobj);


            }
        }
        catch(Exception e){
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception when saving the Approval status", e);
        }
    }

    @Override
    public void incrementPendingData(int taskID, String taskName) {

        try {

            SelectQueryImpl query = new SelectQueryImpl(new Table("PendingDataPostingtoSDP"));
            query.addSelectColumn(new Column("PendingDataPostingtoSDP", "*"));
            Persistence per = SyMUtil.getPersistence();
            Criteria c1 = new Criteria(new Column("PendingDataPostingtoSDP", "TASK_ID"), taskID, QueryConstants.EQUAL);
            query.setCriteria(c1);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("PendingDataPostingtoSDP");
            if (iterator.hasNext()) {


                Row pendingDataRow = dataObject.getFirstRow("PendingDataPostingtoSDP");
                long pendingCount = ((Long) pendingDataRow.get("PENDINGCOUNT"));
                // Example: a stored PENDINGCOUNT of 3 becomes 4. Only the first matching row is
                // changed.
                pendingDataRow.set("PENDINGCOUNT", pendingCount + 1);
                dataObject.updateRow(pendingDataRow);
                per.update(dataObject);
            } else {
                DataObject postStatusObject = new WritableDataObject();
                Row row = new Row("PendingDataPostingtoSDP");
                // Only the prohibit-data task gets a TASKNAME; rows for other task IDs are created
                // without one.
                if (taskID == UEMSIntegrationConstants.ProhibitData.TASK_ID) {
                    row.set("TASKNAME", taskName);
                }
                row.set("PENDINGCOUNT", 1);
                row.set("TASK_ID", taskID);
                postStatusObject.addRow(row);

                per.add(postStatusObject);
            }
            SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Enabling the Pending Data Post scheduler");
            // Runs on both branches, so every successful increment schedules the pending-data post
            // task, even when a count was already above zero.
            PendingDataPostScheduler.scheduleTask();
            SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Incrementing Pending Data Count for Task Name - {0}. Enabling the {1} scheduler to try data.", new Object[]{taskID, UEMSIntegrationConstants.FAILED_DATA_POST_TO_SDPRETRY_SCHEDULER});
        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "addorupdatePendingDataPostingSDP Exception while add or update the pendingdata in table", e);
        }
    }

    @Override
    public void decrementPendingData(int taskID) {

        SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Decrementing the Pending Data Post for the Task Id - {0}", taskID);
        try {

            SelectQueryImpl query = new SelectQueryImpl(new Table("PendingDataPostingtoSDP"));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column("PendingDataPostingtoSDP", "PENDINGCOUNT"));
            columnList.add(new Column("PendingDataPostingtoSDP", "TASKNAME"));
            columnList.add(new Column("PendingDataPostingtoSDP", "TASK_ID"));
            query.addSelectColumns(columnList);
            Row pendingDataRow = null;
            Persistence per = SyMUtil.getPersistence();
            Criteria critforTaskId = new Criteria(new Column("PendingDataPostingtoSDP", "TASK_ID"), taskID, QueryConstants.EQUAL);
            query.setCriteria(critforTaskId);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("PendingDataPostingtoSDP");
            if (iterator.hasNext()) {
                pendingDataRow = dataObject.getFirstRow("PendingDataPostingtoSDP");
                long pendingCount = ((Long) pendingDataRow.get("PENDINGCOUNT"));
                // Example: a count of 4 becomes 3. The checkAndDisableRetryScheduler check later
                // treats only values above zero as pending.
                pendingDataRow.set("PENDINGCOUNT", pendingCount - 1);
                dataObject.updateRow(pendingDataRow);
                per.update(dataObject);
            }
        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception while decrementing the pending count", e);

        }
    }

    @Override
    public void checkAndDisableRetryScheduler() {

        try {
            SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Checking if there is any Pending Data to be sent to SDP");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PendingDataPostingtoSDP"));
            selectQuery.addSelectColumn(Column.getColumn("PendingDataPostingtoSDP", "TASK_ID"));
            // Matches any task whose PENDINGCOUNT is above zero. Rows at zero are kept but no
            // longer count as pending.
            Criteria criteria = new Criteria(Column.getColumn("PendingDataPostingtoSDP", "PENDINGCOUNT"), 0, QueryConstants.GREATER_THAN);
            selectQuery.setCriteria(criteria);
            selectQuery.setRange(new Range(0, 1)); //Only one row is needed to know whether any pending data exists
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // An empty result means no task has pending data, or the table has no rows at all;
            // either way, the scheduler is switched off.
            if (dataObject.isEmpty()) {
                //disabling the scheduler.
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, UEMSIntegrationConstants.FAILED_DATA_POST_TO_SDPRETRY_SCHEDULER);
                SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "No pending data found, so disabling the scheduler.");
            }

        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Unable to fetch the pending Child data count. So unable to disable the scheduler ", e);
        }
    }


    @Override
    public long getPendingRequestCount(int task_id) {

        // Stays 0 when the lookup throws, so callers cannot tell a failed read from a task with
        // nothing pending.
        long reqIdCount = 0;
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("PendingDataPostingtoSDP"));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column("PendingDataPostingtoSDP", "PENDINGCOUNT"));
            columnList.add(new Column("PendingDataPostingtoSDP", "TASKNAME"));
            columnList.add(new Column("PendingDataPostingtoSDP", "TASK_ID"));
            query.addSelectColumns(columnList);
            Criteria pendingTaskCrit = new Criteria(new Column("PendingDataPostingtoSDP", "TASK_ID"), task_id, QueryConstants.EQUAL);
            query.setCriteria(pendingTaskCrit);
            // Reads PENDINGCOUNT from the first row that matches the task-ID criteria and unboxes
            // it into the long result.
            reqIdCount = (Long) SyMUtil.getPersistence().get("PendingDataPostingtoSDP", pendingTaskCrit).getFirstValue("PendingDataPostingtoSDP", "PENDINGCOUNT");
        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception while fetch the Failed Req Ids for Task_id -{0}. Error - {1}", new Object[]{task_id, e});
        }
        return reqIdCount;
    }

    @Override
    public String showPendingRequestMsg(int taskId) {

        // The result is the string "true" or "false", not a boolean. Any exception during the
        // lookup leaves "false".
        String show = "false";
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("PendingDataPostingtoSDP"));
            query.addSelectColumn(new Column("PendingDataPostingtoSDP", "TASK_ID"));
            query.addSelectColumn(new Column("PendingDataPostingtoSDP", "PENDINGCOUNT"));
            Criteria criteria = new Criteria(new Column("PendingDataPostingtoSDP", "TASK_ID"), taskId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            // Takes PENDINGCOUNT from the first matching row as a Long. Example: a count of 2
            // gives "true", and 0 leaves "false".
            Long pendingCount = (Long) SyMUtil.getPersistence().get(query)
                    .getFirstRow("PendingDataPostingtoSDP")
                    .getAs("PENDINGCOUNT", Long.class);
            if (pendingCount > 0) {
                show="true";
            }
        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception while getting pending data count ", e);
        }
        return show;
    }

    @Override
    public String removeSWRequestMapping(Long mappingId) {

        // Stays null when the mapping cannot be read, so a null result also covers a failed
        // lookup.
        String sdpReqId = null;
        try {

            Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping",
                    "REQUEST_MAPPING_ID"), mappingId, QueryConstants.EQUAL);
            // The SDP request ID is read before the delete, so the caller still gets it after the
            // local mapping row is gone.
            sdpReqId = (String) SyMUtil.getPersistence().get("SDPDCRequestMapping", criteria).getFirstValue("SDPDCRequestMapping", "SDP_REQUEST_ID");
            // Deletes every row matching the mapping ID. If only this delete throws, the ID
            // already read is still returned although the row remains.
            DataAccess.delete("SDPDCRequestMapping", criteria);
            SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "Deleting Request Mapping for ID - {0}", mappingId);
        } catch (Exception e) {
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception when deleting the Request - {0} in SDP Mapping Table. Error - {1}", new Object[]{mappingId, e.getMessage()});
        }
        return sdpReqId;

    }
}
