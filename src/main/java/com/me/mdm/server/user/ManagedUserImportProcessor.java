package com.me.mdm.server.user;

import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * Checks and describes the files of the managed-user CSV import (operation ManagedUserImport, whose rows
 * ManagedUserImportTask takes from ManagedUserImportInfo): a user is named by USER_NAME (with DOMAIN_NAME) or
 * by EMAIL_ADDRESS; PHONE_NUMBER is taken over. A file naming no user is refused with 51018, as the user
 * assignment imports refuse one.
 */
public class ManagedUserImportProcessor extends CSVProcessor {

    @Override
    protected String getOperationLabel() {
        return "ManagedUserImport";
    }

    @Override
    protected void validateCSVHeader(List<String> columnsInCSV) throws Exception {
        if (!(columnsInCSV.contains("USER_NAME") || columnsInCSV.contains("EMAIL_ADDRESS"))) {
            throw new SyMException(51018, "mdm.user.import.user_not_given", null);
        }
    }

    @Override
    protected JSONObject generateTableDetails() throws Exception {
        JSONObject tableDetails = new JSONObject();
        tableDetails.put("USER_NAME", generateColumnDetailsJSON(250, "ManagedUserImport_IsUserNameInCSV"));
        tableDetails.put("DOMAIN_NAME", generateColumnDetailsJSON(250, "ManagedUserImport_IsDomainNameInCSV"));
        tableDetails.put("EMAIL_ADDRESS", generateColumnDetailsJSON(250, "ManagedUserImport_IsEmailInCSV"));
        tableDetails.put("PHONE_NUMBER", generateColumnDetailsJSON(250, "ManagedUserImport_IsPhoneNumberInCSV"));
        return tableDetails;
    }
}
