/*
 * Checks a proposed maintenance window against replication through MaintenanceUtil and turns any
 * failure into an HTTP error.
 */
package com.me.dcop.server.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dcop.maintenance.core.MaintenanceUtil;

import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class MaintenanceWindowService {
    
    private static Logger logger = Logger.getLogger(MaintenanceWindowService.class.getName());
    
    public Map checkReplicationConflict(String windowStartTime, String windowEndTime,String daysOfWeek) {
        try {
            // The util's map is returned unchanged. Any exception becomes a
            // WebApplicationException that wraps a 500 DC error response carrying the exception's
            // message, so JAX-RS sends that response directly and the method declares no checked
            // exception.
            return MaintenanceUtil.isReplicationConflict(windowStartTime,windowEndTime,daysOfWeek);
        }
        catch(Exception ex) {
            logger.log(java.util.logging.Level.WARNING, "Exception in getting check replication conflict from Server ", ex);
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, ex.getMessage(), new String[0]));
        }
    }
}
