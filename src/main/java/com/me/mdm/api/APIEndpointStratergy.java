package com.me.mdm.api;

import com.me.mdm.api.error.APIHTTPException;

/**
 * Base class for API endpoints.
 * Every HTTP method fails with COM0001 unless overridden by a subclass.
 */
public class APIEndpointStratergy {
    /**
     * These defaults never return normally, so a subclass must override each method it supports
     * rather than delegate to super.
     */
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        throw new APIHTTPException("COM0001");
    }
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        throw new APIHTTPException("COM0001");
    }
    public Object doPut(APIRequest apiRequest) throws APIHTTPException {
        throw new APIHTTPException("COM0001");
    }
    public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
        throw new APIHTTPException("COM0001");
    }
    public Object doHead(APIRequest apiRequest) throws APIHTTPException {
        throw new APIHTTPException("COM0001");
    }
}
