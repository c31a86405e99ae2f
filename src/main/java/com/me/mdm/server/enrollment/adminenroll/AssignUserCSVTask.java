/*
 * Runs one customer's assign-user import from start to end. performOperation turns the template
 * type in the task JSON into an operation label through BaseAdminEnrollmentHandler, reads the
 * staged rows stored under that label, and passes each one to assignUser. assignUser finds the
 * device with findDevice, builds a CommandFacade request and turns every failure into a remark key
 * instead of throwing, so one bad row never stops the rest. Progress is published through
 * CustomerParamsHandler under the CSVProcessor labels of the operation, while remarks are written
 * back in one update after the loop.
 */
package com.me.mdm.server.enrollment.adminenroll;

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
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.csv.CSVTask;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.mdm.api.command.CommandFacade;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The background part of an assign-user CSV import (UserAssignmentStatusHandler): the operation is
 * the one of the import's enrollment template type (EnrollmentTemplate); each kept row of the
 * customer (table "<operation>Info") names a device of the customer by its serial number, IMEI or
 * UDID and the user to give it by email address, or user name and domain, and the device gets that
 * managed user as the staged-device assignment does (CommandFacade.assignUser). A row that cannot be
 * assigned keeps why in ERROR_REMARKS and counts as failed; the import is then COMPLETED.
 */
public class AssignUserCSVTask extends CSVTask {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    protected void performOperation(org.json.simple.JSONObject jsonObject) throws Exception {
        // The type may arrive as a number or a string; String.valueOf followed by Integer.valueOf
        // accepts both, e.g. 22 or "22" both give 22.
        Object templateType = jsonObject.get("EnrollmentTemplate");
        BaseAdminEnrollmentHandler handler = templateType == null ? null : BaseAdminEnrollmentHandler.getInstance(Integer.valueOf(String.valueOf(templateType)));
        String operation = handler == null ? null : handler.getOperationLabelForTemplate();
        // A null label covers a missing type, a type with no handler, and a type without bulk
        // assignment such as 11, whose handler returns null; the task then returns without setting
        // any status parameter.
        if (operation == null) {
            LOGGER.log(Level.WARNING, "No assign-user import for the template type {0}", templateType);
            return;
        }
        // The table name is the label with "Info" appended, and every row of the customer is read,
        // including rows that already carry remarks from an earlier run.
        String table = operation + "Info";
        CustomerParamsHandler params = CustomerParamsHandler.getInstance();
        DataObject rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        // Rows are copied out first, so the DataObject is changed by updateRow only after its own
        // iterator is done.
        List<Row> pending = new ArrayList<Row>();
        for (Iterator iterator = rows.getRows(table); iterator.hasNext(); ) {
            pending.add((Row) iterator.next());
        }
        int processed = 0;
        int failed = 0;
        for (Row row : pending) {
            String remarks = assignUser(row);
            if (remarks != null) {
                row.set("ERROR_REMARKS", remarks);
                // updateRow only marks the row in memory; nothing reaches the database until the
                // single DataAccess.update after the loop.
                rows.updateRow(row);
                failed++;
            }
            // The processed count is published after every row, failed ones included; with three
            // rows and the second failing it reads 1, 2, 3 while failed ends at 1.
            params.addOrUpdateParameter(CSVProcessor.getProcessedLabel(operation), String.valueOf(++processed), customerID);
        }
        DataAccess.update(rows);
        params.addOrUpdateParameter(CSVProcessor.getFailedLabel(operation), String.valueOf(failed), customerID);
        // COMPLETED is set even when every row failed; with no rows the processed parameter is
        // never written and failed is "0".
        params.addOrUpdateParameter(CSVProcessor.getStatusLabel(operation), "COMPLETED", customerID);
        LOGGER.log(Level.INFO, "Assign-user import {0} of customer {1}: {2} rows, {3} failed", new Object[]{operation, customerID, processed, failed});
    }

    /** Null when the row's device got the row's user, else the remark (message key) of why not. */
    private String assignUser(Row row) {
        try {
            Long deviceId = findDevice(row);
            if (deviceId == null) {
                return "mdm.enroll.assign_user.device_not_found";
            }
            JSONObject body = new JSONObject();
            // An email address wins; user name and domain are used only when the email is empty,
            // and the domain may be left out.
            if (!isEmpty(row.get("EMAIL_ADDRESS"))) {
                body.put("email_address", String.valueOf(row.get("EMAIL_ADDRESS")));
            } else if (!isEmpty(row.get("USER_NAME"))) {
                body.put("user_name", String.valueOf(row.get("USER_NAME")));
                if (!isEmpty(row.get("DOMAIN_NAME"))) {
                    body.put("domain_name", String.valueOf(row.get("DOMAIN_NAME")));
                }
            } else {
                // With no user identity the row fails without any call to CommandFacade.
                return "mdm.enroll.assign_user.user_not_found";
            }
            JSONObject header = new JSONObject();
            // The request has the shape of an API call: the device id is the resource identifier
            // and the task's customer is the filter.
            header.put("resource_identifier", new JSONObject().put("device_id", deviceId));
            header.put("filters", new JSONObject().put("customer_id", customerID));
            JSONObject request = new JSONObject();
            request.put("msg_header", header);
            request.put("msg_body", body);
            new CommandFacade().assignUser(request);
            return null;
        } catch (APIHTTPException ex) {
            // API error code COM0008 is reported as user_not_found; every other API error becomes
            // the generic failure and is not logged.
            return "COM0008".equals(ex.getErrorCode()) ? "mdm.enroll.assign_user.user_not_found" : "mdm.enroll.assign_user.failed";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot assign the user of an assign-user row", ex);
            return "mdm.enroll.assign_user.failed";
        }
    }

    /** The customer's managed device (status 2) of the row's serial number, IMEI or UDID (the first the row has). */
    private Long findDevice(Row row) throws Exception {
        Criteria which;
        // Only the first non-empty identifier is used, in the order serial number, IMEI, UDID; the
        // others are ignored even if they name another device.
        if (!isEmpty(row.get("SERIAL_NUMBER"))) {
            which = new Criteria(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"), row.get("SERIAL_NUMBER"), QueryConstants.EQUAL, false);
        } else if (!isEmpty(row.get("IMEI"))) {
            which = new Criteria(Column.getColumn("MdDeviceInfo", "IMEI"), row.get("IMEI"), QueryConstants.EQUAL, false);
        } else if (!isEmpty(row.get("UDID"))) {
            which = new Criteria(Column.getColumn("ManagedDevice", "UDID"), row.get("UDID"), QueryConstants.EQUAL, false);
        } else {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // MdDeviceInfo is left joined, so a UDID lookup still finds a device that has no
        // MdDeviceInfo row; a serial number or IMEI lookup cannot match such a device.
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL)).and(which));
        DataObject devices = DataAccess.get(query);
        // When several devices match, the first row returned is taken.
        return devices.isEmpty() ? null : (Long) devices.getFirstValue("ManagedDevice", "RESOURCE_ID");
    }

    private static boolean isEmpty(Object value) {
        // A value made only of whitespace counts as empty.
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
