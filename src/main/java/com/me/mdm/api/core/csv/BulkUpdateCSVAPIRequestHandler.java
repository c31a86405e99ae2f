/*
 * Handles the bulk update of device custom details from CSV by fixing the operation label to
 * MDCustomDetails, and leaves status lookup, upload processing and clearing to the inherited
 * handler. Each request method sets the label first, because the parent reads it to pick the
 * status record; GET also names the error report that a completed import links to.
 */
package com.me.mdm.api.core.csv;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;

/**
 * APIRequestHandler to perform Bulk Update operation
 */
public class BulkUpdateCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {

    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonBulkUpdateCSVAPIOperations();
        errorReport = "/deviceCustomColumnErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonBulkUpdateCSVAPIOperations();
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonBulkUpdateCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    private void performCommonBulkUpdateCSVAPIOperations() throws APIHTTPException {
        className = BulkUpdateCSVAPIRequestHandler.class.getSimpleName();
        operation = "MDCustomDetails";
    }
}
