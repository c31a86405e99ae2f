package com.me.ems.onpremise.common.queuecount.api.v1.controller;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * How full the server's queues are: GET queueCount/{queueName} answers how many entries that queue
 * holds (DCQueueHandler; 404 for a queue the server does not have). The path and the media type are
 * chosen here.
 */
@Path("queueCount")
public class QueueCountController {

    private static final Logger LOGGER = Logger.getLogger(QueueCountController.class.getName());

    @GET
    @Path("{queueName}")
    @Produces("application/queueCount.v1+json")
    public Map<String, Object> getQueueCount(@PathParam("queueName") String queueName) throws APIException {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("queueName", queueName);
            result.put("count", new DCQueueHandler().getMemoryCount(queueName));
        } catch (IllegalArgumentException ex) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", queueName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while counting the queue " + queueName, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }
}
