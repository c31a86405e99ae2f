/*
 * Serves endpoints under customColumn that read, update and CSV-import custom field values of
 * resources, forwarding each call to one CustomDataService. Endpoints that record who made a
 * change take the user from the request's security context and the customer from the X-Customer
 * request property. A value of "all" or a missing property becomes a null customer ID. The import
 * reads an uploaded multipart file and answers BAD_REQUEST when it is missing.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.service.CustomDataService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("customColumn")
public class CustomDataController {

    /**
     * Created with the controller, so each controller instance holds its own service.
     */
    private CustomDataService customColumnService = new CustomDataService();
    @HeaderParam("X-Customer")
    private String customerIDStr;
    @Context
    SecurityContext securityContext;
    
    private DCUser getDCUserFromContext() {
  		DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return dcUser;
      }

    //getting custom Fields
    @GET
    @ValidResource
    @Path("{resourceID}/customFields")
    @Produces(value = "application/customFields.v1+json")
    public Hashtable getCustomFields(@PathParam("resourceID") Long resourceID) {
        // The resource ID from the path is passed through unchanged; the service's map is the
        // response body.
        return customColumnService.getResourceDetails(resourceID);
    }

    //updating  custom fields
    @POST
    @Path("customFields/update")
    @Produces(value = "application/updateCustomFields.v1+json")
    @Consumes(value = "application/updateCustomFields.v1+json")
    public Hashtable updateCustomFields(Map customFieldsMap, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // Example: "ALL" or "all" or no property gives null, "12" gives 12; non-numeric text makes
        // parseLong throw NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
        // The editor is identified by login ID, not numeric user ID.
        return customColumnService.updateCustomFields(customFieldsMap, dcUser.getLoginID(), customerID);
    }

    //for importing csv values in the custom fields 
    @POST
    @Path("customFields/import")
    @Consumes(value = "multipart/form-data")
    @Produces(value = "application/importComputerFields.v1+json")
    @CustomerSegmented
    public Hashtable importCustomFieldValues(@Context HttpServletRequest request,
        @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // Looks up the multipart part named computerCustomFieldFile; a null result means that part
        // was not uploaded.
        File csvFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "computerCustomFieldFile");
        if (csvFile != null) {
            String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
            // Same customer rule as the bulk update: "all" in any case or absence gives null.
            Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
            DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
            return customColumnService.saveResourceDetails(csvFile, customerID, dcUser.getLoginID());
        } else {
            // A missing file ends the call with status 400 and INSUFFICIENT_DATA, with no message
            // arguments.
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:csvFile", new String[0]);
        }
    }

    //updating each computer custom fields
  @POST
  @ValidResource
  @Path("{resourceID}/customFields/update")
  @Produces(value = "application/updateCustomField.v1+json")
  @Consumes(value = "application/updateCustomField.v1+json")
  public Hashtable updateCustomFields(Map customFieldMap, @PathParam("resourceID") Long resourceID) {
      // Overload keyed by the path's resource ID; unlike the bulk update it passes no user or
      // customer to the service.
      return customColumnService.updateCustomField(resourceID, customFieldMap);
  }
}
