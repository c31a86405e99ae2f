/*
 * Exposes a GET endpoint at server/auditLogs that produces and consumes a versioned audit-log JSON
 * media type. It asks the event logger API from ApiFactoryProvider for the view name used for
 * event logs, hands that name together with the incoming servlet request to
 * EventLogAPIService.mickeyViewToJSON, and returns the resulting ActionLogAPIModel as the response
 * body.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.siem.api.v1.eventlog.model.ActionLogAPIModel;
import com.me.ems.framework.common.siem.api.v1.eventlog.service.EventLogAPIService;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("server")
public class EventLogAPIController {

    private static final Logger LOGGER = Logger.getLogger(EventLogAPIController.class.getName());


    @GET
    @Path("auditLogs")
    @Produces({"application/auditlogsdata.v1+json"})
    @Consumes({"application/auditlogsdata.v1+json"})
    public ActionLogAPIModel getEventLog(@Context HttpServletRequest servletRequest) {
    	LOGGER.info("EventLogAPIController -> getting eventlogs");
        ActionLogAPIModel eventLogModel = EventLogAPIService.mickeyViewToJSON(ApiFactoryProvider.getEventLoggerAPI()
            .getViewNameForEventLogAPI(), servletRequest);


        return eventLogModel;
    }
}
