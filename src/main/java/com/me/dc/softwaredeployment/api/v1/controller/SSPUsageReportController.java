/*
 * Serves the dashboard report endpoints under the sspdashboard path and turns each request into
 * one call on SSPUsageReportService or SSPUsageReportUtils. Most handlers follow the same order.
 * They check the feature flag, read the login id from the security principal, resolve the customer
 * id, check any requested remote offices and package against that login and customer, normalise
 * paging and sort values, and then delegate. GET handlers take filters as query parameters, while
 * their POST twins read the same filters from a JSON body map under slightly different keys. Every
 * refused permission surfaces as a DCAPIException carrying HTTP 401, thrown before any report data
 * is fetched.
 */
package com.me.dc.softwaredeployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.core.featureflags.SoftwareDeploymentFeatureFlags;
import com.me.dc.softwaredeployment.api.v1.service.SSPUsageReportService;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * All paths below are relative to sspdashboard; where a GET and a POST share a path, both bodies
 * run the same checks and reach the same service method, differing only in where the filter values
 * come from.
 */
@Path("sspdashboard")
public class SSPUsageReportController {

    /**
     * Holds no request state; it produces every report payload returned by this controller, so one
     * instance serves all requests.
     */
    private SSPUsageReportService sspUsageReportService = new SSPUsageReportService();
    /**
     * Used for the authorization lookups (remote-office ownership and package scope) and for the
     * remote-office listing endpoint.
     */
    private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
    
    /**
     * Throws 401 unless the login may see every remote office in roFilter for this customer and,
     * when a package id is given, the package is scoped to all customers or to this customer.
     * Callers reach it only with a non-empty filter.
     */
    private void isValid (List<String> roFilter, Long packageId, long customerId, long loginId) throws Exception{
    	
    	// This check always runs, even when a packageId is supplied, so both the office rule and
    	// the package rule must pass.
    	boolean isRemoteOfficeUnderUser = sspUsageReportUtils.isRemoteOfficeUnderUser(roFilter, customerId, loginId);
    	
    	// Starts false but is consulted only when packageId is non-null, so a null package never
    	// fails the check on its own.
    	boolean isPackageRelToUser = false;
    	if(packageId != null){
    		
    		// Short-circuits, so the per-customer lookup runs only when the package is not shared
    		// with all customers.
    		isPackageRelToUser = sspUsageReportUtils.isPackageRelToAllCustomers(packageId) || sspUsageReportUtils.isPackageRelToThisCustomer(packageId, customerId);
    		
    	}
    	// Example: allowed offices with package 42 scoped to another customer evaluates false ||
    	// (true && true) and throws; allowed offices with a null packageId evaluates false ||
    	// false and returns normally.
    	if(!isRemoteOfficeUnderUser || (packageId != null && !isPackageRelToUser)){
    		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
    	}
    }
    
    /**
     * Applies the same package rule as isValid without the remote-office part. A null packageId
     * passes, so endpoints may call this without checking for a package first.
     */
    private void validatePackage(Long packageId, long customerId) throws Exception{
    	
    	if(packageId != null && !(sspUsageReportUtils.isPackageRelToAllCustomers(packageId) || sspUsageReportUtils.isPackageRelToThisCustomer(packageId, customerId))){
    		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
    	}
    }
    
    /**
     * Gate called first by most handlers, so a disallowed feature yields 401 before the principal
     * or the customer is read.
     */
    private void editionValidation() throws Exception{
    	
    	// The negation below unboxes this value, so the flag accessor must return non-null.
    	Boolean isSSPAllowed=SoftwareDeploymentFeatureFlags.isSSPAllowed();
    	
    	if(!isSSPAllowed)
    		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
    }
    
    /**
     * Returns the overall summary, broken down by package when packageID is given. This is the
     * only handler that also requires the login to manage all computers, so users scoped to part
     * of the estate get 401 here whatever they filter on.
     */
    @GET
    @Path("summary")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/overallSSPSummary.v1+json")
    public List<HashMap> overallSummarySSPReports(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
                                 			@QueryParam("packageID") Long packageId) 
                                 			throws Exception {
        
        editionValidation();
        
        // The principal is cast to DCUser; its login id drives every permission check in this
        // handler.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        // The all-computers check happens before the customer is resolved, so a scoped user is
        // refused without any customer or package lookup.
        boolean isAllManagedComputer = DCCoreUserHandler.isUserManagingAllComputers(loginId);
        
        if(!isAllManagedComputer){
        	throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        
        // Customer resolution repeated in every segmented handler: on an MSP setup the X-Customer
        // request property is parsed as a long, with -1 when it is absent; otherwise the default
        // customer is used. A non-numeric property makes Long.parseLong throw
        // NumberFormatException.
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
		// The package must pass the scope check before its breakdown is fetched; without packageID
		// the customer-wide summary is returned and no package check runs.
		if(packageId != null){
			validatePackage(packageId, customerId);
			return sspUsageReportService.getOverallSummaryPackagewise(customerId, packageId);
		}
        
        return sspUsageReportService.getOverallSummary(customerId);
    }
    
    /**
     * Ranks users by installations, filtered by remote offices and durations given as repeated
     * query parameters whose names carry the [] suffix.
     */
    @GET
    @Path("mostInstalledUsers")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/mostInstalledUsers.v1+json")
    public List<Hashtable> mostInstalledUsersGetMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
            													@QueryParam("roFilter[]") List roFilter, @QueryParam("durationFilter[]") List<Long> durationFilter,
            													@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit)
            													throws Exception {

    	editionValidation();
    	
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        // Remote offices are validated only when some are requested; otherwise no ownership check
        // runs and the null or empty list goes to the service unchanged.
        if(roFilter != null && !roFilter.isEmpty()){
        	isValid(roFilter, null, customerId, loginId);
        }
		// Offset defaults to 1 when the client omits it.
		offset = offset == null ? 1 : offset;
		// The page-size ceiling comes from the SdParams row whose PARAM_NAME is
		// MOST_INSTALLED_USERS_GRAPH_LIMIT. Its PARAM_VALUE is cast to String and parsed as an
		// int, so a non-numeric value fails the request.
		int configuredLimit = Integer.parseInt((String) DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_USERS_GRAPH_LIMIT", "PARAM_VALUE"));
		// Clamps the requested limit to the configured one: with a configured 10, a limit of 25
		// becomes 10, a limit of 5 stays 5, and no limit becomes 10.
		limit = (limit == null) ? configuredLimit : (limit < configuredLimit) ? limit : configuredLimit;
		
        return sspUsageReportService.mostInstalledUsers(customerId, loginId, roFilter, durationFilter, offset, limit);
    }
    
    /**
     * POST twin of mostInstalledUsersGetMethod, reading the same filters from a JSON body map
     * instead of query parameters.
     */
    @POST
    @Path("mostInstalledUsers")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/sspFilterInfo.v1+json")
    @Produces("application/mostInstalledUsers.v1+json")
    public List<Hashtable> mostInstalledUsersPostMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext, Map SSPFilterMap) throws Exception {

    	editionValidation();
    	
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        // The body keys are roFilter and durationFilter, without the [] suffix the GET form uses;
        // a missing key yields null and skips the office check below.
        List roFilter = (List) SSPFilterMap.get("roFilter");
		List durationFilter = (List) SSPFilterMap.get("durationFilter");
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }
        
        // When present, offset must be a JSON integer because the value is cast to Integer; an
        // absent key means 1.
        Integer offset = SSPFilterMap.containsKey("offset") ? ((Integer) SSPFilterMap.get("offset")).intValue() : 1;
		int configuredLimit = Integer.parseInt((String) DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_USERS_GRAPH_LIMIT", "PARAM_VALUE"));
		// An absent limit takes the configured ceiling; Math.min then applies the same clamp as
		// the GET form, so a configured 10 with a body limit of 30 gives 10.
		Integer limit = SSPFilterMap.containsKey("limit") ? (Integer) SSPFilterMap.get("limit") : configuredLimit;
		limit = Math.min(limit, configuredLimit);
		
        return sspUsageReportService.mostInstalledUsers(customerId, loginId, roFilter, durationFilter, offset, limit);
    }

    /**
     * Same flow as mostInstalledUsersGetMethod, but it ranks packages and takes its page-size
     * ceiling from a different SdParams row.
     */
    @GET
    @Path("mostInstalledPackages")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/mostInstalledPackages.v1+json")
    public List<Hashtable> mostInstalledPackagesGetMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
            														@QueryParam("roFilter[]") List<String> roFilter, @QueryParam("durationFilter[]") List<Long> durationFilter,
            														@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit)
            														throws Exception {

    	editionValidation();
    	
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
        	isValid(roFilter, null, customerId, loginId);
        }
		offset = offset == null ? 1 : offset;
		// Reads the MOST_INSTALLED_PACKAGES_GRAPH_LIMIT row, so packages and users can have
		// different ceilings.
		int configuredLimit = Integer.parseInt((String) DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_PACKAGES_GRAPH_LIMIT", "PARAM_VALUE"));
		limit = (limit == null) ? configuredLimit : (limit < configuredLimit) ? limit : configuredLimit;
        
        return sspUsageReportService.mostInstalledPackages(customerId, loginId, roFilter, durationFilter, offset, limit);
    }
    
    /**
     * Body form of mostInstalledPackagesGetMethod, with the same offset default and
     * package-specific limit clamp as the users POST handler.
     */
    @POST
    @Path("mostInstalledPackages")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/sspFilterInfo.v1+json")
    @Produces("application/mostInstalledPackages.v1+json")
    public List<Hashtable> mostInstalledPackagesPostMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext, Map SSPFilterMap) throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	long loginId = dcUser.getLoginID();
        
        List roFilter = (List) SSPFilterMap.get("roFilter");
		List durationFilter = (List) SSPFilterMap.get("durationFilter");
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }
        
        // Offset is cast to Integer, so it must arrive as a JSON integer; an absent key means 1.
        Integer offset = SSPFilterMap.containsKey("offset") ? ((Integer) SSPFilterMap.get("offset")).intValue() : 1;
		// Same package-specific ceiling as the GET form; it is read from the database on every
		// request.
		int configuredLimit = Integer.parseInt((String) DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_PACKAGES_GRAPH_LIMIT", "PARAM_VALUE"));
		Integer limit = SSPFilterMap.containsKey("limit") ? (Integer) SSPFilterMap.get("limit") : configuredLimit;
		limit = Math.min(limit, configuredLimit);
        
        return sspUsageReportService.mostInstalledPackages(customerId, loginId, roFilter, durationFilter, offset, limit);
    }

    /**
     * Counts users per remote office. Unlike the most-installed handlers, offset and limit get no
     * default and no clamp, so either may reach the service as null.
     */
    @GET
    @Path("usersCount")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/usersCountInRO.v1+json")
    public List<Hashtable> userCountInRemoteOfficeGetMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
            													  @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit,
            													  @QueryParam("roFilter[]") List<String> roFilter,
            													  @QueryParam("durationFilter[]") List<Long> durationFilter,
            													  @DefaultValue("false") @QueryParam("isAscending") Boolean isAscending)
            													  throws Exception {

    	editionValidation();
    	
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }
        
        // @DefaultValue already supplies false when the parameter is absent; this line also
        // guarantees a non-null flag on any other path.
        isAscending = (isAscending == null) ? false : isAscending;

        return sspUsageReportService.userCountInRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, isAscending);
    }
    
    /**
     * Body form of userCountInRemoteOfficeGetMethod; the paging keys are optional and are passed
     * through as received.
     */
    @POST
    @Path("usersCount")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/sspFilterInfo.v1+json")
    @Produces("application/usersCountInRO.v1+json")
    public List<Hashtable> userCountInRemoteOfficePostMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext, Map SSPFilterMap) throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	long loginId = dcUser.getLoginID();
        
        List roFilter = (List) SSPFilterMap.get("roFilter");
		List durationFilter = (List) SSPFilterMap.get("durationFilter");
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }
        
        // Offset and limit stay null when absent; unlike the most-installed endpoints, no default
        // or ceiling is applied here.
        Integer offset = SSPFilterMap.containsKey("offset") ? ((Integer) SSPFilterMap.get("offset")) : null;
        Integer limit = SSPFilterMap.containsKey("limit") ? (Integer) SSPFilterMap.get("limit") : null;
        // When present, isAscending must be a JSON boolean because it is cast to Boolean; an
        // absent key gives false.
        boolean isAscending = SSPFilterMap.containsKey("isAscending") ? (Boolean) SSPFilterMap.get("isAscending") : false;

        return sspUsageReportService.userCountInRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, isAscending);
    }

    /**
     * Counts packages per remote office, with the same pass-through paging and ascending flag as
     * userCountInRemoteOfficeGetMethod.
     */
    @GET

    @Path("packagesCount")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/packagesCountInRO.v1+json")
    public List<Hashtable> packageCountInRemoteOfficeGetMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
            														 @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit,
            														 @QueryParam("roFilter[]") List<String> roFilter,
            														 @QueryParam("durationFilter[]") List<Long> durationFilter,
            														 @DefaultValue("false") @QueryParam("isAscending") Boolean isAscending)
            														 throws Exception {

    	editionValidation();
    	
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }

        // Keeps the flag non-null before it is passed to the service, just as in the users count
        // handler.
        isAscending = (isAscending == null) ? false : isAscending;

        return sspUsageReportService.packageCountInRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, isAscending);
    }
    
    /**
     * Body form of packageCountInRemoteOfficeGetMethod; optional keys are read exactly as in the
     * users count POST handler.
     */
    @POST
    @Path("packagesCount")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/sspFilterInfo.v1+json")
    @Produces("application/packagesCountInRO.v1+json")
    public List<Hashtable> packageCountInRemoteOfficePostMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext, Map SSPFilterMap) throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	long loginId = dcUser.getLoginID();
        
        List roFilter = (List) SSPFilterMap.get("roFilter");
		List durationFilter = (List) SSPFilterMap.get("durationFilter");
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        if(roFilter != null && !roFilter.isEmpty()){
            isValid(roFilter, null, customerId, loginId);
        }
        
        // Offset and limit are cast to Integer when present and otherwise stay null; no ceiling is
        // read from SdParams here.
        Integer offset = SSPFilterMap.containsKey("offset") ? (Integer) SSPFilterMap.get("offset") : null;
        Integer limit = SSPFilterMap.containsKey("limit") ? (Integer) SSPFilterMap.get("limit") : null;
        boolean isAscending = SSPFilterMap.containsKey("isAscending") ? (Boolean) SSPFilterMap.get("isAscending") : false;

        return sspUsageReportService.packageCountInRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, isAscending);
    }

    /**
     * Returns return-on-investment figures per remote office, optionally narrowed to one package
     * and ordered by a sort column and sort order the client supplies.
     */
    @GET

    @Path("returnOfInvestement")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/roiDetails.v1+json")
    public Map roiOfRemoteOfficeGetMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
            													@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit,
            													@QueryParam("roFilter[]") List<String> roFilter,
            													@QueryParam("durationFilter[]") List<Long> durationFilter,
            													@QueryParam("packageID") Long packageId,
            													@QueryParam("sortColumn") String sortColumn,
            													@QueryParam("sortOrder") String sortOrderStr)
            													throws Exception {

    	editionValidation();
    	
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        // With remote offices present, isValid checks them together with the package; without
        // them, validatePackage still checks the package, so a package outside the customer's
        // scope is refused either way.
        if(roFilter != null && !roFilter.isEmpty()){
        	isValid(roFilter, packageId, customerId, loginId);
        } else {
        	validatePackage(packageId, customerId);
        }
        
        // Maps sortOrder to three states: "asc" in any case gives true, any other text such as
        // "desc" gives false, and an absent value stays null.
        Boolean sortOrder = (sortOrderStr == null) ? null : sortOrderStr.equalsIgnoreCase("asc") ? true : false;

        // sortColumn is forwarded as raw text; this handler does no paging defaults or clamping.
        return sspUsageReportService.roiOfRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, packageId, sortColumn, sortOrder);
    }
    
    /**
     * Body form of roiOfRemoteOfficeGetMethod; the package id and sort settings come from the map
     * instead of query parameters.
     */
    @POST
    @Path("returnOfInvestement")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/sspFilterInfo.v1+json")
    @Produces("application/roiDetails.v1+json")
    public Map roiOfRemoteOfficePostMethod(@javax.ws.rs.core.Context ContainerRequestContext requestContext, Map SSPFilterMap) throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	long loginId = dcUser.getLoginID();
        
        List roFilter = (List) SSPFilterMap.get("roFilter");
		List durationFilter = (List) SSPFilterMap.get("durationFilter");
        // packageID must be a JSON string of digits: it is cast to String and parsed as a long, so
        // a JSON number or non-numeric text fails the request.
        Long packageId = SSPFilterMap.containsKey("packageID") ? Long.parseLong((String) SSPFilterMap.get("packageID")) : null;

        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        // Package validation happens after the customer is resolved because both checks need the
        // customer id.
        if(roFilter != null && !roFilter.isEmpty()){
        	isValid(roFilter,packageId, customerId, loginId);
        } else {
        	validatePackage(packageId, customerId);
        }
        
        // Offset and limit are cast to Integer when present and otherwise stay null, as in the GET
        // form.
        Integer offset = SSPFilterMap.containsKey("offset") ? (Integer) SSPFilterMap.get("offset") : null;
        Integer limit = SSPFilterMap.containsKey("limit") ? (Integer) SSPFilterMap.get("limit") : null;
        String sortColumn = SSPFilterMap.containsKey("sortColumn") ? (String) SSPFilterMap.get("sortColumn") : null;
        String sortOrderStr = SSPFilterMap.containsKey("sortOrder") ? (String) SSPFilterMap.get("sortOrder") : null;
        // Same three-state mapping as the GET form: "ASC" gives true, "desc" gives false and a
        // missing key gives null.
        Boolean sortOrder = (sortOrderStr == null) ? null : sortOrderStr.equalsIgnoreCase("asc") ? true : false;

        return sspUsageReportService.roiOfRemoteOffice(customerId, loginId, offset, limit, roFilter, durationFilter, packageId, sortColumn, sortOrder);
    }
    
    /**
     * Lists remote offices for the login. It runs no feature-flag check and hands searchString,
     * offset and limit to the utility exactly as received, nulls included.
     */
    @GET
    @Path("getRemoteOfficeDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/roDetails.v1+json")
    public List<HashMap> getRemoteOfficeIDs(@javax.ws.rs.core.Context ContainerRequestContext requestContext,
			 								 @QueryParam("searchString") String branchNameString, @QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) {

    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	long loginId = dcUser.getLoginID();

    	long customerId;
    	if (CustomerInfoUtil.getInstance().isMSP()) {
    		String custIDStr = (String) requestContext.getProperty("X-Customer");
    		customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
    	} else {
    		customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
    	}

    	return sspUsageReportUtils.getRemoteOfficeInfoForUser(loginId, customerId, branchNameString, offset, limit);
    }
    
    /**
     * Returns the publish status of one package after the package scope check; a missing packageID
     * passes validatePackage and reaches the service as null.
     */
    @GET
    @Path("getPackagePublishStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/pkgPublishStatus.v1+json")
    public HashMap getPkgPublishStatus(@javax.ws.rs.core.Context ContainerRequestContext requestContext, @QueryParam("packageID") Long packageId) throws Exception {
        
        editionValidation();

        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }

        validatePackage(packageId, customerId);

        return sspUsageReportService.getPackagePublishStatus(customerId, packageId);
    }

    /**
     * Runs no feature-flag check, no customer segmentation and never reads the request context;
     * the currency list is the same for every caller.
     */
    @GET
    @Path("currency")
    @Produces("application/currencyDetails.v1+json")
    public List<Map> getCurrency(@javax.ws.rs.core.Context ContainerRequestContext requestContext) {
        return sspUsageReportService.getCurrenyForDashboard();
    }
    
    /**
     * Gated by the feature flag but not customer-segmented; the enabled date is fetched without
     * any customer or login id.
     */
    @GET
    @Path("getSSPReportsEnabledDate")
    @Produces("application/SSPReportsEnabledDate.v1+json")
    public HashMap getSSPReportsEnabledDate(@javax.ws.rs.core.Context ContainerRequestContext requestContext) throws Exception {
        
        editionValidation();
        return sspUsageReportService.getSSPReportsEnabledDate();
    }
    
    /**
     * Returns parameter counts for the resolved customer after the feature-flag gate.
     */
    @GET
    @Path("sspParams")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/sspParams.v1+json")
    public HashMap sspParams(@javax.ws.rs.core.Context ContainerRequestContext requestContext) throws Exception {
        
        editionValidation();
        
    	// A boxed Long here, so both the -1 fallback and the default customer are autoboxed before
    	// reaching the service.
    	Long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        return sspUsageReportService.sspParamsCount(customerId);
    }
    
    /**
     * Returns publish information for the resolved customer; there is no login or filter check
     * beyond the feature flag.
     */
    @GET
    @Path("getSSPPublishInfoStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/SSPPublishInfoStatus.v1+json")
    public HashMap getSSPPublishInfoStatus(@javax.ws.rs.core.Context ContainerRequestContext requestContext) throws Exception {
       
       editionValidation();

       long customerId;
       if (CustomerInfoUtil.getInstance().isMSP()) {
           String custIDStr = (String) requestContext.getProperty("X-Customer");
           customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
       } else {
           customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
       }

       return sspUsageReportService.getSSPPublishInfo(customerId);
    }

    /**
     * Exports the dashboard as a PDF through the servlet response. Here roFilter and
     * durationFilter each arrive as one comma-separated string rather than as repeated parameters.
     */
    @GET
    @Path("pdf/download")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/octet-stream")
    public HttpServletResponse exportPDFGetMethod(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context ContainerRequestContext requestContext,
            													@QueryParam("reportID") Long reportID,
            													@QueryParam("roFilter") String roFilter,
            													@QueryParam("packageID") Long packageId,
            													@QueryParam("durationFilter") String durationFilter,
            													@DefaultValue("false") @QueryParam("isUserInstallationFilterAscending") Boolean isUserInstallationFilterAscending,
            													@DefaultValue("false") @QueryParam("isPackageInstallationFilterAscending") Boolean isPackageInstallationFilterAscending,
            													@QueryParam("roiSortColumn") String roiSortColumn,
            													@QueryParam("roiSortOrder") String roiSortOrderStr)
            													throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        // pdfData keeps the filter strings exactly as sent, while the lists below hold the cleaned
        // and split values; the service receives both.
        HashMap<String, String> pdfData = new HashMap<String, String>();
        List<String> roFilterList = new ArrayList<String>();
        if (roFilter != null && !roFilter.isEmpty()) {
        	// The regex strips leading and trailing commas and whitespace, then the string is
        	// split on commas. For example, " a,b, " becomes "a,b" and then [a, b]. Inner spaces
        	// are kept, so "a, b" gives a second item with a leading space, and a value of only
        	// commas gives one empty string. The result is copied into an ArrayList because
        	// Arrays.asList returns a fixed-size list.
        	roFilterList = new ArrayList<>(Arrays.asList(roFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
        	// Offices and package are checked together here; with no offices, only the package is
        	// checked in the else branch.
        	isValid(roFilterList, packageId, customerId, loginId);
        	pdfData.put("roFilter", roFilter);
        } else {
        	validatePackage(packageId, customerId);
        }
        
        List<String> durationFilterList = new ArrayList<String>();
        // Durations are cleaned and split the same way but not validated, and they stay strings
        // rather than numbers.
        if (durationFilter != null && !durationFilter.isEmpty()) {
        	pdfData.put("durationFilter", durationFilter);
        	durationFilterList = new ArrayList<>(Arrays.asList(durationFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
        }

        // The sort order has three states, as in the ROI handlers: "asc" in any case gives true,
        // other text gives false, and null stays null.
        Boolean roiSortOrder = (roiSortOrderStr == null) ? null : roiSortOrderStr.equalsIgnoreCase("asc") ? true : false;

        return sspUsageReportService.dashboardPDF(response, customerId, loginId, reportID, packageId, pdfData, roFilterList, durationFilterList, isUserInstallationFilterAscending, isPackageInstallationFilterAscending, roiSortColumn, roiSortOrder);
    }
    
    /**
     * Body form of the PDF export. Every body value is read as a string, including the ids and the
     * two ascending flags.
     */
    @POST
    @Path("pdf/download")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/SSPExportPDFData.v1+json")
    @Produces("application/octet-stream")
    public HttpServletResponse exportPDFPostMethod(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context ContainerRequestContext requestContext, Map SSPExportPDFData) throws Exception {

    	editionValidation();
    	
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        long loginId = dcUser.getLoginID();
        
        long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String custIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = (custIDStr == null) ? -1 : Long.parseLong(custIDStr);
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        
        // reportID and packageID are cast to String and parsed as longs, so both must be JSON
        // strings of digits when present.
        Long reportID = SSPExportPDFData.containsKey("reportID") ? Long.parseLong((String) SSPExportPDFData.get("reportID")) : null;
        String roFilter = SSPExportPDFData.containsKey("roFilter") ? (String) SSPExportPDFData.get("roFilter") : null;
        String durationFilter = SSPExportPDFData.containsKey("durationFilter") ? (String) SSPExportPDFData.get("durationFilter") : null;
        Long packageId = SSPExportPDFData.containsKey("packageID") ? Long.parseLong((String) SSPExportPDFData.get("packageID")) : null;
        // Boolean.parseBoolean gives true only for "true" in any case; "yes" or "1" give false, as
        // does an absent key.
        Boolean isUserInstallationFilterAscending = SSPExportPDFData.containsKey("isUserInstallationFilterAscending") ? Boolean.parseBoolean((String) SSPExportPDFData.get("isUserInstallationFilterAscending")) : false;
        Boolean isPackageInstallationFilterAscending = SSPExportPDFData.containsKey("isPackageInstallationFilterAscending") ? Boolean.parseBoolean((String) SSPExportPDFData.get("isPackageInstallationFilterAscending")) : false;
        String roiSortColumn = SSPExportPDFData.containsKey("roiSortColumn") ? (String) SSPExportPDFData.get("roiSortColumn") : null;
        String roiSortOrderStr = SSPExportPDFData.containsKey("roiSortOrder") ? (String) SSPExportPDFData.get("roiSortOrder") : null;
        // Same three-state mapping as the GET export, with null when roiSortOrder is absent.
        Boolean roiSortOrder = (roiSortOrderStr == null) ? null : roiSortOrderStr.equalsIgnoreCase("asc") ? true : false;
        
        HashMap<String, String> pdfData = new HashMap<String, String>();
        List<String> roFilterList = new ArrayList<String>();
        // From here the flow matches exportPDFGetMethod: clean and split the filters, validate
        // offices and package, and keep the raw strings in pdfData.
        if (roFilter != null && !roFilter.isEmpty()) {
        	roFilterList = new ArrayList<>(Arrays.asList(roFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
        	isValid(roFilterList, packageId, customerId, loginId);
            pdfData.put("roFilter", roFilter);
        } else {
        	validatePackage(packageId, customerId);
        }
        
        List<String> durationFilterList = new ArrayList<String>();
        if (durationFilter != null && !durationFilter.isEmpty()) {
        	pdfData.put("durationFilter", durationFilter);
        	// Durations get the same comma and whitespace cleaning as the offices but no
        	// permission check.
        	durationFilterList = new ArrayList<>(Arrays.asList(durationFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
        }

        return sspUsageReportService.dashboardPDF(response, customerId, loginId, reportID, packageId, pdfData, roFilterList, durationFilterList, isUserInstallationFilterAscending, isPackageInstallationFilterAscending, roiSortColumn, roiSortOrder);
    }

}
