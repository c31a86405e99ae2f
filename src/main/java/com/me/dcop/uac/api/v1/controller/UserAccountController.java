/*
 * Exposes REST endpoints under users to page AD user names, fetch MDM group tree nodes for a
 * customer, import users from an uploaded CSV file and change the active user. Each handler
 * fetches the user account service from UacFactoryProvider on every call and forwards to it. The
 * controller adds only request extraction and a null-file check. Two of the endpoints carry a
 * Probe restriction annotation.
 */
package com.me.dcop.uac.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.api.v1.utils.SoMCommonUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.uac.factory.UacFactoryProvider;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("users")
public class UserAccountController {

	private static Logger logger = Logger.getLogger("UserManagementLogger");

	/**
	 * Injected request field; changeActiveUser declares a parameter with the same name that
	 * shadows it.
	 */
	@Context
	HttpServletRequest httpServletRequest;

	@GET
	@Path("ad-usernames")
	@Produces("application/adUsernames.v1+json")
	@RestrictMatched("Probe")
	public List<String> getAdUsernamesList(@QueryParam("domainName") String adDomainName, @QueryParam("prefix") String userName, @QueryParam("startIndex") Integer startIndex, @QueryParam("range") Integer range, @Context SecurityContext securityContext)
            throws DCAPIException {
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // The caller's user ID goes along with domain, prefix and paging values; a null startIndex
        // or range is forwarded unchanged.
        return UacFactoryProvider.getUserAccountServiceObject().getAdUsernamesList(adDomainName, userName, startIndex, range,dcUser.getUserID());
	}

	@GET
	@CustomerSegmented
	@Path("mdmGroups")
	@Produces("application/mdmGroups.v1+json")
	@RestrictMatched("Probe")
	public Map getChildTreeNodes(@Context ContainerRequestContext requestContext, @QueryParam("group_type") String group_type)
            throws DCAPIException {
		Map<String, Object> criteriaMap = new HashMap<String, Object>();
		// The customer ID comes from a request-context property rather than a query parameter, and
		// the service turns it into a Long before the lookup.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = UacFactoryProvider.getUserAccountServiceObject().validateCustomer(customerIDStr);
        // The criteria carry the login ID from the security context and the raw group_type, which
        // may be null.
        criteriaMap.put("login_id", SoMCommonUtil.getLoginID(requestContext.getSecurityContext()));
        criteriaMap.put("group_type", group_type);
        return UacFactoryProvider.getUserAccountServiceObject().getChildTreeNodes(customerID, criteriaMap);
	}

	@POST
	@Path("importCSV")
	@Consumes("multipart/form-data")
	@Produces("application/importCSVStatus.v1+json")
	public Map importCSVUsers(@Context HttpServletRequest request) throws DCAPIException {
		// The multipart field must be named userListCSVFile; if no file is found, a 400 with the
		// NO_CONTENT code is thrown.
		File userListCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request,  "userListCSVFile");
		if(userListCSVFile == null){
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api.admin.cg_csv_no_data_to_import");
		}
        return UacFactoryProvider.getUserAccountServiceObject().importCSVUsers(userListCSVFile);
	}
	@POST
	@Path("changeActiveUser")
	@Consumes("application/activeUserListParams.v1+json")
	@Produces("application/activeUserList.v1+json")
	public Response changeActiveUser(Map<String,String> userListParams, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
		// Passes the full servlet request, and the service builds the whole Response.
		return UacFactoryProvider.getUserAccountServiceObject().changeActiveUser(userListParams,httpServletRequest);
	}

}
