package com.me.mdm.server.enrollment.adminenroll;

import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;

/**
 * The CSV imports that assign users to the devices of an admin enrollment type (operations named
 * "<type>_AssignUser"): the file is checked by the AssignUserCSVProcessor of the operation and its
 * rows are assigned by AssignUserCSVTask.
 */
public class UserAssignmentStatusHandler extends CSVImportStatusHandler {

    private static boolean isAssignUserOperation(String operation) {
        return operation != null && operation.endsWith("_AssignUser");
    }

    @Override
    protected CSVProcessor getCSVProcessor(String operation) {
        return isAssignUserOperation(operation) ? new AssignUserCSVProcessor(operation) : null;
    }

    @Override
    protected String getCSVTaskClass(String operation) {
        return isAssignUserOperation(operation) ? AssignUserCSVTask.class.getName() : null;
    }
}
