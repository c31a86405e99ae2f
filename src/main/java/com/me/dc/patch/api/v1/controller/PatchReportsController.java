/*
 * Exposes a single read-only endpoint, GET patch/reports/customReports, which passes the servlet
 * request to PatchReportsService.getCRViewList and returns that map unchanged.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchReportsService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * The patch reports page: the custom query reports the user may open.
 */
@Path("patch/reports")
public class PatchReportsController {

	/**
	 * Each controller object holds its own service instance and keeps no other state.
	 */
	private PatchReportsService patchReportsService = new PatchReportsService();

	@GET
	@CustomerSegmented
	@Path("customReports")
	@Produces("application/customReports.v1+json")
	public HashMap getCustomReports(@Context HttpServletRequest request) throws DCAPIException {
		// The controller does no filtering of its own and passes the whole request on.
		return patchReportsService.getCRViewList(request);
	}
}
