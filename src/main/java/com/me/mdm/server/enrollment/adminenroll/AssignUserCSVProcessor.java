package com.me.mdm.server.enrollment.adminenroll;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The CSV import that assigns users to the devices of one admin enrollment type (the operation
 * label each subclass names). Each row names a device by its serial number, IMEI or UDID and the
 * user to assign by user name, domain and email address. The header rule is the plainest form:
 * one device identifier column and the user name or email address column.
 */
public class AssignUserCSVProcessor extends CSVProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The operation's label, the prefix of its import's customer parameters. */
    public String operationLabel;

    public AssignUserCSVProcessor(String operationLabel) {
        this.operationLabel = operationLabel;
    }

    @Override
    protected String getOperationLabel() {
        return operationLabel;
    }

    @Override
    protected void validateCSVHeader(List<String> columnsInCSV) throws Exception {
        if (!(columnsInCSV.contains("SERIAL_NUMBER") || columnsInCSV.contains("IMEI") || columnsInCSV.contains("UDID"))) {
            LOGGER.log(Level.INFO, "No device identifier column in the assign user csv of {0}", operationLabel);
            throw new SyMException(51017, I18N.getMsg("dc.mdm.device_mgmt.error_no_device_identifier_for_assign_user"), null);
        }
        if (!(columnsInCSV.contains("USER_NAME") || columnsInCSV.contains("EMAIL_ADDRESS"))) {
            LOGGER.log(Level.INFO, "No user column in the assign user csv of {0}", operationLabel);
            throw new SyMException(51018, I18N.getMsg("dc.mdm.device_mgmt.error_no_user_for_assign_user"), null);
        }
    }

    @Override
    protected JSONObject generateTableDetails() throws Exception {
        JSONObject tableDetails = new JSONObject();
        tableDetails.put("SERIAL_NUMBER", generateColumnDetailsJSON(250, operationLabel + "_IsSerialNoInCSV"));
        tableDetails.put("IMEI", generateColumnDetailsJSON(250, operationLabel + "_IsIMEIInCSV"));
        tableDetails.put("UDID", generateColumnDetailsJSON(250, operationLabel + "_IsUdidInCSV"));
        tableDetails.put("USER_NAME", generateColumnDetailsJSON(250, operationLabel + "_IsUserNameInCSV"));
        tableDetails.put("DOMAIN_NAME", generateColumnDetailsJSON(250, operationLabel + "_IsDomainNameInCSV"));
        tableDetails.put("EMAIL_ADDRESS", generateColumnDetailsJSON(250, operationLabel + "_IsEmailAddressInCSV"));
        return tableDetails;
    }
}
