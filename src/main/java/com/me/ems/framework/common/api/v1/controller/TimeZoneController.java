/*
 * Serves GET /timezones, returning the DCTimezone list from TimeZoneService as timezones.v1+json.
 * It adds no filtering or error handling of its own.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.service.TimeZoneService;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/timezones")
public class TimeZoneController {

    TimeZoneService timeZoneService = new TimeZoneService();

    /**
     * Gets a Times Zone List
     *
     * @return List<DCTimezone>
     * @throws APIException
     *
     */
    @GET
    @Produces("application/timezones.v1+json")
    public List<DCTimezone> getTimezones() throws APIException {
        return timeZoneService.getTimezones();
    }

}
