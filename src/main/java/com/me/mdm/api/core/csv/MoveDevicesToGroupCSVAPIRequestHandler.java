/*
 * Handles CSV jobs that move devices into groups by setting the shared className and operation
 * fields and then passing GET, POST and DELETE on to GenericCSVAPIRequestHandler. GET also sets
 * the error-report file path.
 */
package com.me.mdm.api.core.csv;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;

public class MoveDevicesToGroupCSVAPIRequestHandler extends GenericCSVAPIRequestHandler{
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonMoveDevicesToGroupCSVAPIOperations();
        // errorReport is assigned only on GET. POST and DELETE leave the inherited field
        // unchanged.
        errorReport = "/moveDevicesToGroupErrorDetails.csv";
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonMoveDevicesToGroupCSVAPIOperations();
        return super.doPost(apiRequest);
    }

    @Override
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        performCommonMoveDevicesToGroupCSVAPIOperations();
        return super.doDelete(apiRequest);
    }

    /**
     * Runs before every superclass call, so the operation key "MoveDevicesToGroup" is always in
     * place when delegation happens.
     */
    private void performCommonMoveDevicesToGroupCSVAPIOperations() throws APIHTTPException {
        className = MoveDevicesToGroupCSVAPIRequestHandler.class.getSimpleName();
        operation = "MoveDevicesToGroup";
    }
}
