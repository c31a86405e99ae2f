/*
 * Exposes REST endpoints under users/adDomains to add, list, read, modify and delete AD domain
 * entries, and to switch multi-domain mode or the default domain. Every handler forwards to the
 * single ADDomainAccountService instance held by the controller. The add, modify and delete
 * handlers also pass the caller's name, taken from the security context principal. The two detail
 * reads map an empty result to 204 No Content.
 */
package com.me.dcop.uac.api.v1.controller;

import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.uac.api.v1.service.ADDomainAccountService;
import com.me.ems.framework.common.api.annotations.ProductMatched;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("users/adDomains")
public class ADDomainAccountController {

	@Context
	SecurityContext securityContext;
	/**
	 * Casts the injected principal to DCUser, so a principal of any other type throws
	 * ClassCastException; only the add, modify and delete handlers call it.
	 */
	private DCUser getDCUserFromContext() {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		return dcUser;
	}
	/**
	 * Created with the controller, and every handler goes through this one instance.
	 */
	ADDomainAccountService adDomainAccountService = new ADDomainAccountService();

	@POST
	@ProductMatched("DCMSP")
	@Consumes("application/adDomainDetails.v1+json")
	@Produces("application/addAdDomainStatus.v1+json")
	public Map addAdDomain(Map<String, String> domainDetails) throws DCAPIException {
		// A missing or empty password both become "", so either one aborts with a
		// missing-parameter error before the service is called; no other key is checked here.
		String password = domainDetails.getOrDefault("password", "");
		if (password.isEmpty()) {
			throw new WebApplicationException(
					DCAPIResponse.missingParamErrorResponse("password"));
		}
		return adDomainAccountService.addAdDomain(domainDetails,getDCUserFromContext().getName());
	}
	
	@GET
	@ProductMatched("DCMSP")
	@Produces("application/adDomainDetails.v1+json")
	public Response getAdDomain() throws DCAPIException {
		// Null ID and null name leave the choice of domain to the service; an empty map yields 204
		// instead of 200 with an empty body.
		Map responseMap = adDomainAccountService.getADDomainDetails(null, null, false);
		if (responseMap.isEmpty()) {
			return Response.noContent().build();
		}
		return Response.ok(responseMap).build();
	}

	@GET
	@Path("all")
	@ProductMatched("DCMSP")
	@Produces("application/adDomainsList.v1+json")
	public Response getAdDomainList() throws DCAPIException {
		// The list is returned with 200 even when it is empty; there is no 204 branch here.
		List responseMap = adDomainAccountService.getADDomainList();
		return Response.ok(responseMap).build();
	}

	@GET
	@Path("{domainID}")
	@ProductMatched("DCMSP")
	@Produces("application/adDomainDetails.v1+json")
	public Response getAdDomain(@PathParam("domainID") Long domainID) throws DCAPIException {
		// Same lookup as the no-argument read, but scoped to the path ID.
		Map responseMap = adDomainAccountService.getADDomainDetails(domainID, null, false);
		if (responseMap.isEmpty()) {
			return Response.noContent().build();
		}
		return Response.ok(responseMap).build();
	}

	@PUT
	@Path("{domainID}")
	@ProductMatched("DCMSP")
	@Consumes("application/adDomainDetails.v1+json")
	@Produces("application/updateAdDomainStatus.v1+json")
	public Map modifyAdDomain(@PathParam("domainID") Long domainID, Map<String, String> domainDetails)
			throws DCAPIException {
		// The path ID overwrites any domainID in the body, so PUT .../7 with a body domainID of
		// "9" sends "7"; the bound map must accept put.
		domainDetails.put("domainID", domainID.toString());
		return adDomainAccountService.updateAdDomain(domainDetails,getDCUserFromContext().getName());
	}

	@DELETE
	@Path("{domainID}")
	@ProductMatched("DCMSP")
	@Produces("application/deleteAdDomainStatus.v1+json")
	public Response deleteAdDomain(@PathParam("domainID") Long domainID) throws DCAPIException {
		// Returns 200 with no body once the service returns without throwing.
		adDomainAccountService.deleteAdDomain(domainID,getDCUserFromContext().getName());
		return Response.ok().build();
	}
	
	@GET
	@Path("enableMultiDomain")
	@ProductMatched("DCMSP")
	public Response enableMultiDomain(@QueryParam("enableMultiDomain") Boolean enableMultiDomain){
		// A request without the query parameter passes a null Boolean straight to the service.
		adDomainAccountService.enableMultiDomain(enableMultiDomain);
		return Response.ok().build();
	}
	
	@GET
	@Path("setDefault")
	@ProductMatched("DCMSP")
	public Response updateDefaultDomain(@QueryParam("domainName") String domainName) throws DCAPIException {
		// The domain name is forwarded unchecked and may be null.
		adDomainAccountService.updateDefaultDomain(domainName);
		return Response.ok().build();
	}
}
