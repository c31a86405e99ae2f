package com.me.devicemanagement.framework.server.csv;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * An import of a CSV file for one operation (its label, e.g. "MoveDevicesToGroup"): the subclass checks the
 * file's header and describes the columns it keeps. The progress of an import is kept in the customer's
 * parameters (CustomerParamsHandler) under the operation's labels: the rows processed, the rows failed and
 * the status.
 */
public abstract class CSVProcessor {

    /** The operation's label, the prefix of its customer parameters. */
    protected abstract String getOperationLabel();

    /** Throws when the header (the columns of the first row) does not suit the operation. */
    protected abstract void validateCSVHeader(List<String> columnsInCSV) throws Exception;

    /** The columns kept, column name to its details (generateColumnDetailsJSON). */
    protected abstract JSONObject generateTableDetails() throws Exception;

    /**
     * A kept column's details: its largest size ("MAX_SIZE") and the customer parameter recording whether
     * the file has the column ("PARAM_NAME").
     */
    protected JSONObject generateColumnDetailsJSON(int maxSize, String customerParamName) {
        JSONObject columnDetails = new JSONObject();
        columnDetails.put("MAX_SIZE", maxSize);
        columnDetails.put("PARAM_NAME", customerParamName);
        return columnDetails;
    }

    /** The customer parameter holding how many rows of the operation's import are processed. */
    public static String getProcessedLabel(String operationLabel) {
        return operationLabel + "_Processed";
    }

    /** The customer parameter holding how many rows of the operation's import failed. */
    public static String getFailedLabel(String operationLabel) {
        return operationLabel + "_Failed";
    }

    /** The customer parameter holding the status of the operation's import (e.g. COMPLETED). */
    public static String getStatusLabel(String operationLabel) {
        return operationLabel + "_Status";
    }
}
