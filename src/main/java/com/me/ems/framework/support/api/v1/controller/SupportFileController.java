package com.me.ems.framework.support.api.v1.controller;

import com.me.devicemanagement.framework.webclient.support.SupportFileCreationUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The support file of the server (SupportFileCreationUtil): GET supportFile/status answers how far
 * the agents' logs for it have come and the size of the server's logs; POST supportFile/eventLog
 * writes the server's event log file for it and answers where it lies. The path and the media
 * types are chosen here.
 */
@Path("supportFile")
public class SupportFileController {

    private static final Logger LOGGER = Logger.getLogger(SupportFileController.class.getName());

    @GET
    @Path("status")
    @Produces("application/supportFileStatus.v1+json")
    public Map<String, Object> getSupportFileStatus() throws APIException {
        Map<String, Object> result = new HashMap<>();
        result.put("agentLogStatus", SupportFileCreationUtil.getSupportFileCreationStatus());
        try {
            result.put("serverLogsSize", SupportFileCreationUtil.getServerLogsFolderSize());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the size of the server's logs", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }

    @POST
    @Path("eventLog")
    @Produces("application/supportFileEventLog.v1+json")
    public Map<String, Object> createEventLogFile() throws APIException {
        try {
            SupportFileCreationUtil.createEventLogFile();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while writing the event log file", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("eventLogFile", SupportFileCreationUtil.getEventLogFilePath());
        return result;
    }
}
