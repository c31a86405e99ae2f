/*
 * Handles CSV imports of devices into custom groups by setting the shared className and operation
 * fields and then handing each GET, POST and DELETE to GenericCSVAPIRequestHandler. GET also sets
 * the error-report file path.
 */
package com.me.mdm.api.core.csv;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;

public class ImportDevicesToGroupCSVAPIRequestHandler extends GenericCSVAPIRequestHandler{
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonImportDevicesToGroupCSVAPIOperations();
        // errorReport is assigned only on GET, after the common fields are set. POST and DELETE
        // leave the field with whatever value it already holds.
        errorReport = "/deviceToCustomGroupImportErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonImportDevicesToGroupCSVAPIOperations();
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonImportDevicesToGroupCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    /**
     * Each public method calls this first, so the superclass always sees this handler's class name
     * and operation key.
     */
    private void performCommonImportDevicesToGroupCSVAPIOperations() throws APIHTTPException {
        className = ImportDevicesToGroupCSVAPIRequestHandler.class.getSimpleName();
        operation = "CustomGroupImport";
    }
}
