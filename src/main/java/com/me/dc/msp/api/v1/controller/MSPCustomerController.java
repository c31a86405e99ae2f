/*
 * Exposes customer management for a multi-customer setup as JAX-RS endpoints under the customers
 * path. These cover listing, creating, updating and deleting customers, billing status, managed
 * counts, license allocation limits, alert settings, a CSV import workflow, free-endpoint
 * requests, add-ons, trials and dashboard data. Most handlers cast the request's principal to
 * DCUser and, when a customer ID is given, reject callers for whom
 * MSPCustomerService.isCustomerAccessibileByUser is false with a 401. They then delegate to the
 * one MSPCustomerService instance the controller holds. Import is asynchronous: after
 * importCustomers, the status, failed-file and clearSummary endpoints read per-user state keyed by
 * the caller's user ID.
 */
package com.me.dc.msp.api.v1.controller;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.api.v1.service.MSPCustomerAlertService;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * The class-level ProductMatched list applies to every method; the import endpoints and the
 * free-endpoint and dashboard endpoints declare their own single-product list instead.
 */
@Path("customers")
@ProductMatched({"DCMSP", "DCODMSP"})
public class MSPCustomerController 
{
	// Injected per request and read by the handlers that do not declare their own SecurityContext
	// parameter. getCustomerDetails, getCustomerDetail, createCustomer and deleteCustomer declare
	// one, which shadows this field.
	@Context
	SecurityContext securityContext;
	
	// Raw X-Customer header for the current request, read only through getRequestCustomerId.
	@HeaderParam("X-Customer")
	private String customerIdStr;

	// Used where only the caller's user ID or name is needed; a principal that is not a DCUser
	// makes the cast throw ClassCastException.
	private DCUser getDCUserFromContext() {
		return (DCUser) securityContext.getUserPrincipal();
	}
	
	// Returns null, meaning no single customer, when the header is absent, empty or "all" in any
	// letter case. Otherwise it parses the value, so "42" gives 42 and "abc" throws
	// NumberFormatException.
	private Long getRequestCustomerId() {
		Long customerId = null;
			if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
			customerId = Long.parseLong(customerIdStr);
		} 
		return customerId;
	}

    // Shared by every endpoint except getTemplateDetailsForCustomer, which builds its own alert
    // service.
    private MSPCustomerService mspCustomerService = new MSPCustomerService();
	
	/**
	 * Get all the customer details.
	 *
	 * @return List<CustomerDetail>
	 */
	@GET
	@Produces("application/customerDetails.v1+json")
	@CustomerSegmented(hasCustomerScope = false)
	@AllowEntityFilter
	public List getCustomerDetails(@DefaultValue("true") @QueryParam("fetchAllDetails") Boolean fetchAllDetails, 
			@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException 
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// Only the value "SDPCustomers", matched ignoring case, turns the flag on; a missing
		// header or any other value leaves it false.
		String xCustomerHeader = requestContext.getHeaderString("X-CustomerScope");
		Boolean isSDPCustomerAllowed = false;
		if(xCustomerHeader !=null && xCustomerHeader.equalsIgnoreCase("SDPCustomers")){
			isSDPCustomerAllowed = true;
		}
		// fetchAllDetails is true when the query omits it, and the second argument is always null
		// here.
		return mspCustomerService.getAllCustomerDetails(dcUser.getUserID(), null, fetchAllDetails, isSDPCustomerAllowed);
	}

	/**
	 * Get the customer information as per customer id.
	 *
	 * @param customerID
	 *            customer id
	 * @return CustomerDetail
	 */
	@GET
	@Path("{customerID}")
	@Produces("application/customerDetail.v1+json")
	@AllowEntityFilter
	@CustomerSegmented
	public Map getCustomerDetail(@PathParam("customerID") Long customerID, @Context SecurityContext securityContext) throws DCAPIException 
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// The access check runs before any lookup, so a customer the caller cannot reach yields
		// 401 and not its details.
		if (!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return mspCustomerService.getCustomerDetail(dcUser.getUserID(), customerID);
	}

	/**
	 * Get the customer name available status as per customer name.
	 *
	 * @param customerName
	 *            Customer Name
	 * @return status Map
	 */
	@GET
	@Path("/available")
	@Produces("application/customerNameStatus.v1+json")
	public Map isCustomerNameAvailable(@QueryParam("customerName") String customerName, @QueryParam("customerID") Long customerID) throws DCAPIException 
	{
		// Both query values go to the service unchanged; customerID is null when the query omits
		// it.
		return mspCustomerService.isCustomerNameAvailable(customerName, customerID);
	}

	/**
	 * Create customer as per customer name.
	 *
	 * @param securityContext
	 *            security context
	 * @param request
	 *            HttpServletRequest request
	 * @return status Map
	 */
	@POST
	@Consumes("multipart/form-data")
	@Produces("application/customerCreatedStatus.v1+json")
	public Map createCustomer(@Context SecurityContext securityContext, @Context HttpServletRequest request) throws DCAPIException 
	{
		// Uploaded files are gathered before the form fields, and both maps are handed on together
		// to the service.
		Map<String,UploadedFileItem> uploadedFiles =WebclientAPIFactoryProvider.getFormFileAPI().getAllUploadedFileItem(request);
		Enumeration<String> parameterNames = request.getParameterNames();
		Map<String,String> customerDetails = new HashMap<String,String>();
		// Flattens every form field into one map; for a repeated field name, getParameter returns
		// only the first value.
		while (parameterNames.hasMoreElements()) {
			String key = parameterNames.nextElement();
			customerDetails.put(key,request.getParameter(key));
		}
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		boolean isAdmin = dcUser.isAdminUser();
		String customerName = customerDetails.get("customerName");
		// Looks the name up as an existing customer, so a name already on record can turn creation
		// into an update.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
		// A customer found with scope 2 is reused: its scope is changed to 1, its ID is added to
		// the form map and the request takes the update path with the caller's admin flag.
		// Otherwise createCustomer runs with the caller's name only.
		boolean isIntegratedCustomer = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isScopeAvailable(customerID, 2);	
		if(isIntegratedCustomer)
		{
			SolutionUtil.getInstance().changeCustomerScope(customerID, 1);
			customerDetails.put("customerID", String.valueOf(customerID));
			return mspCustomerService.updateCustomer(customerDetails, uploadedFiles, dcUser.getName(), isAdmin);
		}
		else{
			return mspCustomerService.createCustomer(customerDetails, uploadedFiles, dcUser.getName());
		}
	}

	/**
	 * Update customer as per customer id.
	 *
	 * @param request
	 *            HttpServletRequest request
	 * @return status Map
	 */
	@PUT
	@Consumes("multipart/form-data")
	@Produces("application/customerUpdatedStatus.v1+json")
	public Map updateCustomer(@Context HttpServletRequest request) throws DCAPIException 
	{
		// Reads the injected field, because this method has no SecurityContext parameter of its
		// own.
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Map<String, UploadedFileItem> uploadedFiles = WebclientAPIFactoryProvider.getFormFileAPI().getAllUploadedFileItem(request);
		Enumeration<String> parameterNames = request.getParameterNames();
		Map<String, String> customerDetails = new HashMap<>();
		boolean isAdmin = dcUser.isAdminUser();
		while (parameterNames.hasMoreElements()) {
			String key = parameterNames.nextElement();
			customerDetails.put(key, request.getParameter(key));
		}
		// The customerID form field is required; a missing or non-numeric value makes Long.valueOf
		// throw NumberFormatException before any access check.
		Long customerID = Long.valueOf(customerDetails.get("customerID"));
		// Access is checked only after the form is parsed, but before anything is written.
		if (!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return mspCustomerService.updateCustomer(customerDetails, uploadedFiles, dcUser.getName(), isAdmin);
	}

	/**
	 * Delete customer as per customer id.
	 *
	 * @param securityContext
	 *            security context
	 * @param customerID
	 *            customer id
	 *
	 * @return status Map
	 */
	@DELETE
	@Produces("application/customerDeletedStatus.v1+json")
	public Map deleteCustomer(@Context SecurityContext securityContext, @QueryParam("customerID") Long customerID) throws DCAPIException 
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// The service receives the whole DCUser rather than just its ID.
		if (!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}	
		return mspCustomerService.deleteCustomer(dcUser, customerID);
	}

	/**
	 * Get Customer Billing Status.
	 *
	 * @param customerID
	 * @return status Map
	 */

	@GET
	@Path("{customerID}/billingStatus")
	@Produces("application/customerBillingStatus.v1+json")
	public Map getCustomerBillStatus(@PathParam("customerID") Long customerID) throws DCAPIException 
	{
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// A billing lookup for a customer the caller cannot reach ends in 401 before the service
		// is called.
		if (!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}	
		return mspCustomerService.getCustomerBillPlanStatus(customerID);
	}

	/**
	 * Get Managed Mobile/Computer Count for customer and No Org.
	 *
	 * @param customerID
	 * @return status Map
	 */
	@GET
	@Path("/managedCount")
	@Produces("application/managedCount.v1+json")
	@CustomerSegmented
	public Map getManagedCount(@QueryParam("customerID") Long customerID) throws DCAPIException
	{
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// A null customerID skips the access check and reaches the service as null. For example,
		// customerID=7 is checked for access first, while an absent parameter goes straight
		// through.
		if (  customerID != null && !MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser))
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return mspCustomerService.getAllManagedCount(customerID);
	}

	/**
	 * Get Integrated Products Users details.
	 *
	 * @return status Map
	 */
	@GET
	@Path("/users")
	@Produces("application/users.v1+json")
	@CustomerSegmented(hasCustomerScope = false)
	public Map getUsers() throws DCAPIException
	{
		// Passes null to the service rather than a user or customer filter.
		return mspCustomerService.getAssociateUserDetails(null);
	}

	/**
	 * Get Default Logo Path.
	 *
	 * @return status Map
	 */
	@GET
	@Path("/customLogoPath")
	@Produces("application/customLogo.v1+json")
	public Map getDefaultLogoPath() throws APIException {
		// Needs no caller or customer information.
		return mspCustomerService.getDefaultLogoPath();
	}

	/*
	 * Import Customer CSV
	 * 
	 */
	@POST
	@Path("/import")
	@Consumes("application/fileDetails.v1+json")
	@ProductMatched("DCMSP")
	public Response importCustomers(Map fileDetails) throws DCAPIException
	{
		File customerCSVFile = null;
		// Any failure in this block becomes a 400 with the empty-CSV code. For example, a body
		// without "fileID" yields the string "null" through String.valueOf, which parseLong
		// rejects.
		try{
			FileAccess fileAccess = new FileAccess();
			String fileIDString = String.valueOf(fileDetails.get("fileID"));
			Long fileID = Long.parseLong(fileIDString);
			// Files are fetched under the "Customer_Mgmt" category, with null for the second
			// argument.
			customerCSVFile = fileAccess.getUploadedFile(fileID, null, "Customer_Mgmt");
		}
		catch (Exception e) 
		{
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.EMPTY_CSV_FILE, "dc.som.somListPage.RemoteOffice.csv.No_datatoimport"));
		}
		// Hands the file and the caller's ID and name to the service and answers 202 at once;
		// progress is read later through importStatus.
		mspCustomerService.importCustomers(customerCSVFile, getDCUserFromContext().getUserID(), getDCUserFromContext().getName());
		return Response.status(Response.Status.ACCEPTED).build();
	}

	/*
	 * Get Customers Import Status.
	 * 
	 */
	@GET
	@Path("/importStatus")
	@Produces("application/importCustomerStatus.v1+json")
	@ProductMatched("DCMSP")
	public Map getImportCustomerStatus() throws DCAPIException
	{
		// Status is kept per user, so each caller sees only their own import.
		return mspCustomerService.getCustomerImportDetails(getDCUserFromContext().getUserID());
	}

	@GET
	@Path("/import/downloadFailedFile")
	@Produces("application/octet-stream")
	@ProductMatched("DCMSP")
	public Response getImportFailedCustomerFile() throws DCAPIException
	{
		Long userID = getDCUserFromContext().getUserID();
		// Both checks must hold; because && short-circuits, isImportFailed is only asked once the
		// summary is shown. Otherwise the caller gets a 404.
		if(mspCustomerService.showImportCustomerSummary(userID) && mspCustomerService.isImportFailed(userID)){	
			Response.ResponseBuilder response = Response.ok(mspCustomerService.getImportFailedFile(userID));
			// Content-Disposition names the download for browsers, and X-FileName carries the same
			// name as a plain header.
			response.header("Content-Disposition", "attachment; filename= \"importFailedCustomers.csv\"");
			response.header("X-FileName","importFailedCustomers.csv");
			return response.build();
		}
		else{
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.NOT_FOUND,null,DCAPIErrorCodes.IMPORT_FAILED_FILE_NOT_FOUND,"dc.rest.api.customer.import_failed_file_not_found"));
		}		
	}

	@GET
	@Path("import/failedFileContent")
	@Produces("application/importFailedCustomers.v1+json")
	@ProductMatched("DCMSP")
	public Response getImportFailedCustomerFileContent() throws DCAPIException
	{
		Long userID = getDCUserFromContext().getUserID();
		// Uses the same two-part gate as the file download, but returns the failed rows wrapped
		// under a "content" key as JSON.
		if (mspCustomerService.showImportCustomerSummary(userID) && mspCustomerService.isImportFailed(userID)) {
			Map failedContent = new HashMap<>();
			failedContent.put("content", mspCustomerService.getImportFailedContent(userID));
			return Response.ok(failedContent).build();
		}
		return null;
	}

	@GET
	@Path("import/clearSummary")
	@Produces("application/importCustomerSummaryStatus.v1+json")
	@ProductMatched("DCMSP")
	public Map clearImportCustomerSummary() throws DCAPIException
	{
		// Acts on the caller's own import summary, keyed by user ID like the other import
		// endpoints.
		return mspCustomerService.closeImportCustomerSummary(getDCUserFromContext().getUserID());		
	}

	/**
	 * Allocate license Limit for Customers 
	 *
	 * @param customerID
	 * @param allocationDetails computerLimit and/or mobileDeviceLimit
	 */
	@PUT
	@Path("{customerID}/allocationLimit")
	@Produces("application/changeAllocationStatus.v1+json")
	@Consumes("application/allocationDetails.v1+json")
	public Response changeAllocationCount(@PathParam("customerID") Long customerID , Map allocationDetails) throws DCAPIException
	{
		// Reads the injected field, as this method takes no SecurityContext parameter.
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		if (!MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}	
		// At least one of computerLimit or mobileDeviceLimit must be present. If both are missing,
		// the error names both keys, and the values themselves are not checked here.
		if( (!allocationDetails.containsKey("computerLimit")) && (!allocationDetails.containsKey("mobileDeviceLimit")))
		{
				String keyName = "computerLimit,mobileDeviceLimit";
				throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse(keyName));
		}	
		mspCustomerService.updateLicenseAllocationLimit(customerID, allocationDetails);
		// Answers 202, while the bulk variant updateAllocationCount answers 200.
		return Response.status(Response.Status.ACCEPTED).build();
	}

	/**
	 * Get all MSP Alert Configuration Details
	 * @param customerID
	 *
	 * @return Alerts Configuration
	 */
	@GET
	@CustomerSegmented
	@Path("/configureAlerts")
	@Produces("application/getConfigureAlerts.v1+json")
	public Map getConfigureAlerts(@Context ContainerRequestContext requestContext, @QueryParam("customerID") Long customerID) throws DCAPIException
	{
		// Takes the principal from the request context's own security context rather than from the
		// injected field.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// As in getManagedCount, a null customerID skips the check and is passed on as null.
		if ( customerID != null && !MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return mspCustomerService.getConfigureAlerts(dcUser, customerID);
	}

	/**
	 * Update MSP Alert Configuration Details
	 *
	 * @param customerID,postData
	 *
	 * @return status map
	 */

	@POST
	@CustomerSegmented
	@Path("/configureAlerts")
	@Produces("application/updateConfigureAlertsStatus.v1+json")
	@Consumes("application/updateConfigureAlerts.v1+json")
	public Map updateConfigureAlerts(@QueryParam("customerID") Long customerID, Map postData) throws DCAPIException
	{		
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// The posted map goes to the service untouched once access is settled.
		if ( customerID != null && !MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) 
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		return mspCustomerService.updateConfigureAlerts(dcUser, customerID, postData);
	}



	/**
	 * Get all the license allocation limits details.
	 *
	 * @return List<Allocation Limit> Details
	 */
	@GET
	@CustomerSegmented(hasCustomerScope = false)
	@Path("/allocation")
	@Produces("application/allocationLimitDetails.v1+json")
	public List getAllocationDetails(@QueryParam("customerID") Long customerID) throws DCAPIException
	{
		// The customerID is passed through without an access check and is null when omitted.
		return mspCustomerService.getAllocationDetails(customerID);
	}

	@GET
	@Path("event/{eventCode}/customerTemplate")
	@Produces("application/templateDetails.v1+json")
	@CustomerSegmented(allowQueryParamValue = true)
	public HashMap getTemplateDetailsForCustomer(@Context ContainerRequestContext containerRequestContext,
									   @PathParam("eventCode") Long eventCode, @QueryParam("customerID") Long customerID) {

		Long userID = getDCUserFromContext().getUserID();
		// Builds a new alert service on each call rather than using the shared mspCustomerService.
		MSPCustomerAlertService customerAlertService = new MSPCustomerAlertService();
		// eventCode comes from the path and customerID from the query, and either may reach the
		// service as given.
		HashMap templateDetails  = customerAlertService.getTemplateDetailsForCustomer(customerID,userID,eventCode);
		return templateDetails;
	}
	
	
    /**
	 * update the license allocation limit details.
	 *
	 * @return status response
     * @throws DCAPIException
	 */
	@PUT
	@Path("/updateAllocationLimit")
	@Produces("application/changeAllocationStatus.v1+json")
	@Consumes("application/allocationDetails.v1+json")
	public Response updateAllocationCount(List allocationDetails) throws DCAPIException
	{
		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
		// Only admin users may bulk-update limits; anyone else gets 401 before any change is made.
		if(!dcUser.isAdminUser())
		{
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		}
		
		mspCustomerService.bulkUpdateLicenseAllocationLimit(allocationDetails);
		return Response.status(Response.Status.OK).build();
	}
	
	   /**
	* Get Integrated Product Customers.
	*/
	@GET
	@Path("/integratedProductCustomers")
	@Produces("application/integratedProductCustomers.v1+json")
	public List getIntegratedProductCustomers() throws DCAPIException 
	{
	    // Takes no caller or customer input.
	    return mspCustomerService.getIntegratedProductCustomers();
	}
	
	/**
	 * Get Integration Product RO 
	 */
	@GET
	@Path("/integratedProductRemoteOffices")
	@Produces("application/integratedProductCustomers.v1+json")
	@CustomerSegmented
	public List getIntegratedProductRemoteOffices() throws DCAPIException
	{
	    // The customer comes from the X-Customer header, not a query parameter, so "all" or no
	    // header yields null.
	    Long customerId = getRequestCustomerId();
	    return mspCustomerService.getIntegratedProductRemoteOffices(customerId);
	}
	
	@POST
	@Path("/applyFreeEndpointRequest")
	@Produces("application/applyFreeEndpointRequest.v1+json")
	@Consumes("application/applyFreeEndpointResponse.v1+json")
	@ProductMatched("DCODMSP")
	public Map applyFreeEndpointRequest(Map detailsMap) throws DCAPIException
	{
	    // The posted map is passed straight to the service.
	    return mspCustomerService.applyFreeEndpointRequest(detailsMap);
    }
	
	@GET
	@Path("/freeEndpointNotification")
	@Produces("application/freeEndpointNotification.v1+json")
	@ProductMatched("DCODMSP")
	public Map getFreeEndpointNotification() throws DCAPIException
	{
	    // The GET reads the notification, and the PUT on the same path defers it.
	    return mspCustomerService.getFreeEndpointNotification();
	}

	@PUT
	@Path("/freeEndpointNotification")
	@Produces("application/freeEndpointNotification.v1+json")
	@ProductMatched("DCODMSP")
	public Response applyLaterFreeEndpointNotification() throws DCAPIException
	{
	    // Answers 200 with no body once the service call returns.
	    mspCustomerService.applyFreeEndpointNotificationLater();
	    return Response.status(Response.Status.OK).build();
	}
	
    @GET
	@Path("/addonEnabledCustomers")
	@Produces("application/customerCreatedStatus.v1+json")
	public Map getEnabledCustomers()
    {
	// Returns the service's map as is.
	return mspCustomerService.getEnabledCustomersList();
    }
	
    @POST
	@Path("/bulkUpdate")
	@Produces("application/customerCreatedStatus.v1+json")
    public void addonBulkUpdate(Map<String, List<Long>> customerDetails)
    {
	// Only the "customerIDs" key is read and other keys are ignored; a missing key passes null on.
	// With a void return, JAX-RS answers 204 No Content.
	List<Long> customerIds = customerDetails.get("customerIDs");
	mspCustomerService.addonBulkUpdate(customerIds);
    }

	@GET
	@Path("/addOnBanner")
	@Produces("application/addOnBanner.v1+json")
    @ProductMatched({"DCMSP", "DCODMSP"})
	public Map addOnBanner() {
		// Takes no input and returns the service's map.
		return mspCustomerService.addOnBanner();
	}

	@GET
	@Path("/requestTrial")
	@Produces("application/trialRequestUpdate.v1+json")
	public Map getTrailRequest(@QueryParam("addonName") String addonName)
    {
		// The GET reads trial details and the POST below submits a trial request, both for the
		// same addonName query value.
		return mspCustomerService.getTrialRequestDetails(addonName);
    }

    @POST
	@Path("/requestTrial")
	@Produces("application/trialRequestUpdate.v1+json")
    @ProductMatched({"DCMSP", "DCODMSP"})
	public Map trialRequest(@QueryParam("addonName") String addonName)
    {
		// addonName is null when the query omits it.
		return mspCustomerService.trialRequest(addonName);
    }

	@POST
	@Path("/getDashboardData")
	@Produces("application/json")
	@ProductMatched({"DCODMSP"})
	public Response getDashboardData(@Context ContainerRequestContext requestContext, Map detailsMap)
	 {
		// The body map becomes a JSONObject for the service, and the service's result is
		// serialized with toString as the response entity.
		JSONObject dataJSON	= new JSONObject(detailsMap);
		return Response.ok().entity(mspCustomerService.getMSPCentralDashboardData(dataJSON).toString()).build();
	}
	
}
