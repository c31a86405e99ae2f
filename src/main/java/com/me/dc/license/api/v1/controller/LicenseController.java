/*
 * Serves GET license/evaluationDetails with a versioned JSON media type. Each request gets its own
 * LicenseServiceImpl and returns that service's evaluation map, and failures reach the caller as
 * its DCAPIException.
 */
package com.me.dc.license.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.license.api.v1.service.LicenseServiceImpl;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("")
public class LicenseController
{
    @GET
    @Path("license/evaluationDetails")
    @Produces("application/evaluationDetails.v1+json")
    public Map getEvaluationDetails() throws DCAPIException {
        LicenseServiceImpl licenseService = new LicenseServiceImpl();
        return licenseService.getEvaluationDetails();
    }
}
