package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.eventlog.model.EventLogAPIModel;
import com.me.ems.framework.common.api.v1.eventlog.service.EventLogAPIService;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The most recent event log entries through EventLogAPIService: GET eventLogs?limit=&amp;module=
 * &amp;otherModules= answers up to limit entries of the module (and the other modules named). The
 * path and the media type are chosen here.
 */
@Path("eventLogs")
public class EventLogController {

    EventLogAPIService eventLogAPIService = new EventLogAPIService();

    @GET
    @Produces("application/eventLogs.v1+json")
    public List<EventLogAPIModel> getRecentEventLogs(@DefaultValue("10") @QueryParam("limit") Integer limit,
            @QueryParam("module") String module, @QueryParam("otherModules") String otherModules) throws APIException {
        if (module == null || module.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "module");
        }
        return eventLogAPIService.getNRecentEventLogs(limit, module, otherModules);
    }
}
