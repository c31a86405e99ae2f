package com.me.mdm.core.enrollment.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.command.CommandFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Batch user assignment of enrolled devices: each call takes the next batch (the oldest BATCH_SIZE
 * pending rows, STATUS 0) of AssignUserBatchData (CUSTOMER_ID, RESOURCE_ID of the device, the user's
 * EMAIL_ADDRESS or USER_NAME and DOMAIN_NAME) and gives each device its user the way the staged-device
 * assignment does (CommandFacade.assignUser); a row becomes STATUS 1 when assigned, 2 with its
 * ERROR_REMARKS when not. Plainest working form: nothing in this tree fills the table, so a call finds
 * no batch and does nothing; the daily task calls it only when uem.enrollment.userAssignment.enabled
 * is true and the setup is not MSP.
 */
public class AssignUserBatchQueueProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static final int BATCH_SIZE = 100;

    public static void invokeNextBatch() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AssignUserBatchData"));
        query.addSelectColumn(Column.getColumn("AssignUserBatchData", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AssignUserBatchData", "STATUS"), 0, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("AssignUserBatchData", "BATCH_ID"), true));
        query.setRange(new Range(0, BATCH_SIZE));
        DataObject batch = DataAccess.get(query);
        List<Row> rows = new ArrayList<Row>();
        for (Iterator iterator = batch.getRows("AssignUserBatchData"); iterator.hasNext(); ) {
            rows.add((Row) iterator.next());
        }
        for (Row row : rows) {
            String remarks = assign(row);
            row.set("STATUS", remarks == null ? 1 : 2);
            row.set("ERROR_REMARKS", remarks);
            batch.updateRow(row);
        }
        if (!rows.isEmpty()) {
            DataAccess.update(batch);
        }
        LOGGER.log(Level.INFO, "Assign-user batch: {0} rows handled", rows.size());
    }

    private static String assign(Row row) {
        try {
            JSONObject body = new JSONObject();
            if (row.get("EMAIL_ADDRESS") != null) {
                body.put("email_address", String.valueOf(row.get("EMAIL_ADDRESS")));
            } else {
                body.put("user_name", String.valueOf(row.get("USER_NAME")));
                if (row.get("DOMAIN_NAME") != null) {
                    body.put("domain_name", String.valueOf(row.get("DOMAIN_NAME")));
                }
            }
            JSONObject header = new JSONObject();
            header.put("resource_identifier", new JSONObject().put("device_id", row.get("RESOURCE_ID")));
            header.put("filters", new JSONObject().put("customer_id", row.get("CUSTOMER_ID")));
            new CommandFacade().assignUser(new JSONObject().put("msg_header", header).put("msg_body", body));
            return null;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot assign the user of the device " + row.get("RESOURCE_ID"), ex);
            return "mdm.enroll.assign_user.failed";
        }
    }
}
