/*
 * Serves a single GET endpoint at compliance, limited by @ProductMatched to the DCMSP and DCEE
 * values, that returns ComplianceService.getComplianceInfo() unchanged.
 */
package com.me.dc.compliance.api.v1.controller;

import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceService;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("")
public class ComplianceController {
    ComplianceService complianceService = new ComplianceService();

    @Path("compliance")
    @GET
    @Produces("application/compliance.v1+json")
    @ProductMatched({"DCMSP","DCEE"})
    public List getCompliance() throws DCAPIException {
        List compliance = complianceService.getComplianceInfo();
        return compliance;
    }
}
