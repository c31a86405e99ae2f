/*
 * Serves two read-only GET endpoints under the access log path, and each one hands its query
 * straight to one LogCountService held by the controller. The log list endpoint returns the
 * service's list unchanged. The count endpoint passes its six query strings through in the order
 * it receives them, so the service does the parsing and checking and raises any DCAPIException.
 */
package com.me.galderel.common.logcount.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.common.logcount.api.v1.service.LogCountService;
import com.me.galderel.common.logcount.core.LogCountConstants;
import com.me.galderel.common.logcount.core.LogCountMime;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * The access log count API: the configured logs, and how many requests the selected logs hold in
 * a period (from one computer when compName is given).
 */
@Path(LogCountConstants.DC_ACCESS_LOG_PATH)
public class LogCountController
{
	/**
	 * Each controller instance creates one service when it is built, and both endpoints share it.
	 */
	private final LogCountService logCountService = new LogCountService();

	@GET
	@Path(LogCountConstants.LOG_LIST_PATH)
	@Produces(LogCountMime.ACCESS_LOG_LIST_JSON)
	public List getLogList() throws DCAPIException
	{
		return logCountService.getLogList();
	}

	@GET
	@Path(LogCountConstants.LOG_COUNT_PATH)
	@Produces(LogCountMime.ACCESS_LOG_COUNT_JSON)
	public Map getLogCount(@QueryParam("selected") String selected, @QueryParam("startDate") String startDate, @QueryParam("startTime") String startTime,
			@QueryParam("endDate") String endDate, @QueryParam("endTime") String endTime, @QueryParam("compName") String compName) throws DCAPIException
	{
		// JAX-RS passes null for any query parameter the request leaves out, so an absent compName
		// reaches the service as null.
		return logCountService.getLogCount(selected, startDate, startTime, endDate, endTime, compName);
	}
}
