/*
 * Serves the patch compliance REST endpoints under patch/compliance, handing each request to a
 * ComplianceService held per controller instance. Every handler wraps its service call in the same
 * way. Any exception is logged at WARNING level and then replaced by a DCAPIException with
 * INTERNAL_ERROR, so callers never see the underlying cause. The average endpoint picks one of two
 * service calculations based on the complianceFor text.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.ComplianceService;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("patch/")
public class ComplianceController {

    private ComplianceService complianceService = new ComplianceService();
    private static final Logger logger          = Logger.getLogger(ComplianceController.class.getName());

    @GET
    @Path("compliance")
    @Produces("application/compliance.v1+json")
    public HashMap getPatchCompliance(@QueryParam("complianceFor") String complianceFor) throws DCAPIException {
        // Any failure from the service, including a DCAPIException it throws, ends in the catch
        // block below. It is then replaced by a generic INTERNAL_ERROR.
        try {
            HashMap data = complianceService.getComplianceData(complianceFor);
            return data;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred Patch Compliance controller" + e);
        }
        // Reached only when the try block threw, because a successful call returns from inside it.
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
    }

    /**
     * Works out an average compliance percentage. The value of complianceFor, compared without
     * regard to case, selects a view-wide calculation that uses only criteriaJSON, or a per-system
     * calculation that uses every query parameter.
     */
    @GET
    @Path("compliance/average")
    @Produces("application/compliance.v1+json")
    public HashMap getAverage(@QueryParam("complianceFor") String complianceFor,
                              @QueryParam("criteriaJSON") String criteriaJSON,
                              @QueryParam("dcViewFilterID") String dcViewFilterID,
                              @QueryParam("compliancePercentage") String compliancePercentageStr,
                              @QueryParam("unScannedCompliantStatus") String unScannedCompliantStatusStr,
                              @QueryParam("compliantStatus") String compliantStatus,
                              @QueryParam("branchId") String branchId) throws DCAPIException {

        // Stays null, and is returned as null, when complianceFor matches neither supported value.
        // In that case no error is raised.
        HashMap data = null;
        try {
            // A missing complianceFor parameter makes this call throw a NullPointerException. That
            // exception is caught below and turned into INTERNAL_ERROR.
            if (complianceFor.equalsIgnoreCase("patchComplianceView")) {
                // A stored view filter is turned into criteria only when no explicit criteriaJSON
                // was sent, so an explicit value always wins. A non-numeric dcViewFilterID makes
                // Long.valueOf throw, which ends as INTERNAL_ERROR.
                if (dcViewFilterID != null && criteriaJSON == null) {
                    criteriaJSON = String.valueOf(DCViewFilterUtil.getInstance()
                                                             .getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID))
                                                             .dcViewFilterMapper());
                }
                data = complianceService.getTotalCompliancePercentage(criteriaJSON);
            } else if (complianceFor.equalsIgnoreCase("SystemComplianceReport")) {
                // Every query value is passed through as the raw string, and absent parameters
                // become null entries. Parsing and defaults are left to the service.
                HashMap parameterMap = new HashMap();
                parameterMap.put("criteriaJSON", criteriaJSON);
                parameterMap.put("dcViewFilterID", dcViewFilterID);
                parameterMap.put("compliancePercentage", compliancePercentageStr);
                parameterMap.put("unScannedCompliantStatus", unScannedCompliantStatusStr);
                parameterMap.put("compliantStatus", compliantStatus);
                parameterMap.put("branchId", branchId);
                data = complianceService.getTotalCompliancePercentageForSystems(parameterMap);
            }
            return data;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred Patch Compliance controller" + e);
        }
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
    }

    /**
     * Saves the compliance threshold and the setting for unscanned systems for the given
     * complianceFor. The three values go to the service unparsed.
     */
    @PUT
    @Path("compliance")
    @Produces("application/compliance.v1+json")
    public HashMap addPatchCompliance(@QueryParam("compliancePercentage") String compliancePercentage,
                                      @QueryParam("complianceFor") String complianceFor,
                                      @QueryParam("unScannedCompliantStatus") String unScannedCompliantStatus) throws DCAPIException {
        try {
            HashMap data = complianceService.addOrUpdateComplianceData(compliancePercentage, complianceFor, unScannedCompliantStatus);
            return data;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred Patch Compliance controller" + e);
        }
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Internal Server Error");
    }
}
