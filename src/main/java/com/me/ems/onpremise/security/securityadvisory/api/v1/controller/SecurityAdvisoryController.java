/*
 * Exposes REST endpoints under the security path for reading and saving security advisory contact
 * details and for listing country data. The advisory endpoints do no work themselves: each call
 * asks SecurityAdvisoryFactoryProvider for the service chosen for the current server role and
 * passes the call through.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.controller;

import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securityadvisory.api.v1.factory.SecurityAdvisoryFactoryProvider;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryContactDetails;
import com.zoho.me.security.alert.common.CountryInfo;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("security")
public class SecurityAdvisoryController {

    @POST
    @Path("securityAdvisory")
    @Consumes(value = {"application/securityAdvisoryData.v1+json"})
    @Produces(value = {"application/securityAdvisoryDetails.v1+json"})
    @RestrictMatched(value = "Probe")
    public Map setSecurityAdvisoryDetails(AdvisoryContactDetails advisoryContactDetails, @Context HttpServletRequest request) throws APIException {
        // The raw request goes along with the bound body, so the service can use request data as
        // well as the contact fields.
        return SecurityAdvisoryFactoryProvider.getSecurityAdvisoryService().setSecurityAdvisoryDetails(advisoryContactDetails, request);
    }

    @GET
    @Path("securityAdvisory")
    @Produces(value = {"application/securityAdvisoryDetails.v1+json"})
    public Map getSecurityAdvisoryDetails() throws APIException {
        return SecurityAdvisoryFactoryProvider.getSecurityAdvisoryService().getSecurityAdvisoryDetails();
    }

    @GET
    @Path("countries")
    @Produces("application/countriesList.v1+json")
    @RestrictMatched(value = "Probe")
    public Map getCountriesList() {
        // Country data comes straight from CountryInfo as JSON and is converted to a Map; the same
        // data backs state validation in AdvisoryContactDetails.
        return JsonUtils.convertJSONtoMap(CountryInfo.getAllData());
    }

}
