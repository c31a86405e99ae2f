/*
 * A JAX-RS resource under "customFields" that imports, reads, updates, uploads, downloads and
 * deletes custom field values for software, managed computers and MSP customers, and answers
 * lookups for datatypes, allowed values and file extensions. Handlers take the caller from the
 * injected SecurityContext and the customer scope from the "X-Customer" request property. They
 * then pass the work to CustomColumnCoreService or to the custom column handler from
 * DCApiFactoryProvider. The three bulk imports write an action-log entry only after the service
 * call returns. Uploads to the customer table need the CA_Write role, while uploads to other
 * tables are checked per resource with isNotValidResource.
 */
package com.me.dc.common.customcolumn.api.v1.controller;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("customFields")
public class DCCustomFieldController {

    /**
     * Shared by the import and lookup endpoints. Several other handlers build their own
     * CustomColumnCoreService, so the service must give the same results whether it is reused or
     * newly created.
     */
    CustomColumnCoreService customFieldService = new CustomColumnCoreService();

    /**
     * Read by getCustomerIDFromContext. Handlers that declare a containerRequestContext parameter
     * hide this field in their own bodies, but the helper still reads this injected field.
     */
    @Context ContainerRequestContext containerRequestContext;

    /**
     * Gives the authenticated principal that getDCUserFromContext casts to DCUser for role checks
     * and service calls.
     */
    @Context SecurityContext securityContext;

    /**
     * The cast fails with ClassCastException if the principal is not a DCUser.
     */
    private DCUser getDCUserFromContext() {
        DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
        return dcUser;
    }

    /**
     * Maps the "X-Customer" property to a customer ID. A missing value or "all" in any case gives
     * null, meaning no single customer, so "ALL" gives null and "12" gives 12L. Any other
     * non-numeric text throws NumberFormatException.
     */
    private Long getCustomerIDFromContext() {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr!=null && !customerIDStr.equalsIgnoreCase("all")?Long.valueOf(customerIDStr):null);
        return customerID;
    }

    @POST
    @Path("software/values/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces("application/importSoftwareCustomFields.v1+json")
    @CustomerSegmented
    public Response importSWCustomFieldValues(@Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, IOException {
        // Null when the multipart request has no "softwareCSVFile" field, which leads to the 400
        // response below.
        File csvFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "softwareCSVFile");
        Long customerID = getCustomerIDFromContext();
        if(csvFile!=null) {
            // customerID may be null here for the all-customers scope, and it is passed on
            // unchanged.
            Map responseMap = customFieldService.importResource(csvFile, customerID, getDCUserFromContext(), "SOFTWARE");
            // Logged only after importResource returns. If the import throws DCAPIException, no
            // log entry is written and the exception reaches the client.
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2206, "dc.customcolumn.bulkUpdateSuccess", customerID);
            return Response.status(Response.Status.OK).entity(responseMap).build();
        }else{
            return DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:softwareCSVFile");
        }
    }

    /**
     * Same flow as the software import, but it reads the "computerCSVFile" field and imports with
     * resource type "COMPUTER".
     */
    @POST
    @Path("computers/values/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces("application/importComputerCustomFields.v1+json")
    @CustomerSegmented
    public Response importComputerCustomFieldValues(@Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, IOException {
        File csvFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "computerCSVFile");
        Long customerID = getCustomerIDFromContext();
        if(csvFile!=null){
            Map responseMap = customFieldService.importResource(csvFile, customerID, getDCUserFromContext(),"COMPUTER");
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2206, "dc.customcolumn.bulkUpdateSuccess",customerID);
            return Response.status(Response.Status.OK).entity(responseMap).build();
        }else{
            return DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:computerCSVFile");
        }
    }

    @PUT
    @Path("/values/file")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces("application/uploadCustomFieldFile.v1+json")
    @CustomerSegmented
    public Response uploadCustomFieldFile(@Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        String tableName = request.getParameter("tableName");
        String selectedResources = request.getParameter("selectedResources");
        // Customer fields describe the customer itself. The scope switches to selectedResources so
        // that validateCustomer checks the customer being edited, and a CA_Write role check
        // replaces the per-resource check.
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            // For customer fields the selected resource is the customer itself
            customerIDStr = selectedResources;
            restrictUsersWithoutCARole();
        }
        else if (customFieldService.isNotValidResource(tableName, getDCUserFromContext().getLoginID(), selectedResources)) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        CustomColumnCoreService customColumnService = new CustomColumnCoreService();
        // Resolves and checks the customer ID for this user. For the customer table, it checks the
        // selectedResources value set above.
        Long customerID = customColumnService.validateCustomer(customerIDStr, getDCUserFromContext());
        UploadedFileItem uploadedFileItem = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request, "uploadedFile");
        // A missing "uploadedFile" field gives a 400 response, but only after the access checks
        // above have passed.
        if (uploadedFileItem == null) {
            return DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required File in field:uploadedFile");
        }
        File uploadedFile = uploadedFileItem.getUploadedFile();
        String fileName = uploadedFileItem.getFileName();
        // The file name is checked before anything is stored. A flagged name stops the request
        // with a 500 error.
        if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Provided file name has Vulnerability");
        }
        // The keys in this map are what saveUploadedFile reads. IsInputFormatAsFileType is passed
        // as the string "true", not as a boolean.
        Map<String,String> modifyCustomColumnObj = new HashMap<>();
        modifyCustomColumnObj.put("tableName", request.getParameter("tableName"));
        modifyCustomColumnObj.put("columnName", request.getParameter("columnName"));
        modifyCustomColumnObj.put("selectedResources", selectedResources);
        modifyCustomColumnObj.put("fileName", fileName);
        modifyCustomColumnObj.put("IsInputFormatAsFileType", "true");
        DCApiFactoryProvider.getDCCustomColumnHandler().saveUploadedFile(modifyCustomColumnObj, uploadedFile, customerID);
        // A 204 with no body means the file was saved.
        return Response.noContent().build();
    }

    @GET
    @Path("computers/{fieldName}/{resourceID}/value")
    @ValidResource
    @CustomerSegmented
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getCustomFieldValue(@PathParam("fieldName") String fieldName, @PathParam("resourceID")  Long resourceID, @Context ContainerRequestContext context) throws DCAPIException {
        Map downloadFileDetails = new HashMap();
        // The path carries the display name of the field, so it is turned into the real column
        // name of ManagedComputerCustomFields before the lookup.
        String actualColumnName = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnNameForDisplayColumn("ManagedComputerCustomFields", fieldName);
        // The download map uses the singular key "selectedResource" with the ID as a string,
        // unlike the "selectedResources" key used by uploads.
        downloadFileDetails.put("selectedResource", Long.toString(resourceID));
        downloadFileDetails.put("tableName", "ManagedComputerCustomFields");
        downloadFileDetails.put("actualColumnName", actualColumnName);
        // The handler builds the whole octet-stream response, so this method adds nothing to it.
        return DCApiFactoryProvider.getDCCustomColumnHandler().downloadFile(downloadFileDetails);
    }

    @GET
    @Path("computers/{resourceID}")
    @CustomerSegmented
    @ValidResource
    @Produces("application/customFields.v1+json")
    public ArrayList getCustomFieldValues(@PathParam("resourceID") Long resourceID, @Context ContainerRequestContext context) throws DCAPIException {
            // Returns every custom field of one computer, matched on RESOURCE_ID.
            return new CustomColumnCoreService().getCustomFields("ManagedComputerCustomFields", "RESOURCE_ID", resourceID);
    }

    @POST
    @Path("computers/{resourceID}/update")
    @CustomerSegmented
    @ValidResource
    @Produces("application/updateCustomFieldStatus.v1+json")
    @Consumes("application/updateCustomField.v1+json")
    public Hashtable updateCustomFieldValue(@PathParam("resourceID") Long resourceID, @Context ContainerRequestContext context, Map inputValues) throws DCAPIException {
        // The request body map is passed unchanged, together with the fixed table name and the
        // string flag "false".
        return new CustomColumnCoreService().updateCustomField("ManagedComputerCustomFields", resourceID, inputValues, "false");
    }

    @PUT
    @Path("computers/{resourceID}/file")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces("application/uploadCustomFieldFile.v1+json")
    @CustomerSegmented
    @ValidResource
    public Response uploadCustomFieldFile(@PathParam("resourceID") Long resourceID, @Context HttpServletRequest request, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // Parses X-Customer directly. Unlike getCustomerIDFromContext, the value must be numeric
        // here, so "all" raises NumberFormatException.
        Long customerID = Long.valueOf((String)containerRequestContext.getProperty("X-Customer"));
        UploadedFileItem uploadedFileItem = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request, "uploadedFile");
        File uploadedFile = uploadedFileItem.getUploadedFile();
        String fileName = uploadedFileItem.getFileName();
        if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Provided file name has Vulnerability");
        }
        Map<String,String> modifyCustomColumnObj = new HashMap<>();
        // The table is fixed to ManagedComputerCustomFields. Only the column name comes from the
        // form.
        modifyCustomColumnObj.put("tableName", "ManagedComputerCustomFields");
        modifyCustomColumnObj.put("columnName", request.getParameter("columnName"));
        // The resource ID comes from the path, so exactly one resource is updated, as a string.
        modifyCustomColumnObj.put("selectedResources", resourceID.toString());
        modifyCustomColumnObj.put("fileName", fileName);
        modifyCustomColumnObj.put("IsInputFormatAsFileType", "true");
        DCApiFactoryProvider.getDCCustomColumnHandler().saveUploadedFile(modifyCustomColumnObj, uploadedFile, customerID);
        return Response.noContent().build();
    }

    @DELETE
    @Path("computers/{fieldName}/{resourceID}/delete")
    @Consumes("application/deleteCustomFieldValue.v1+json")
    @Produces("application/deleteCustomFieldValue.v1+json")
    @CustomerSegmented
    @ValidResource
    public Hashtable deleteCustomFieldValue(@PathParam("resourceID") Long resourceID, @PathParam("fieldName") String columnName, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // Uses the same direct numeric parse of X-Customer as the computer upload.
        Long customerID = Long.valueOf((String)containerRequestContext.getProperty("X-Customer"));
        // The path's fieldName is passed as the column name to delete for this computer and
        // customer.
        return new  CustomColumnCoreService().deleteCustomFieldValue(resourceID, customerID, columnName, "ManagedComputerCustomFields");
    }

    @GET
    @Path("getAllowedValues/{dataType}")
    @Produces("application/getAllowedValues.v1+json")
    public List getAllowedValuesOfUDT(@PathParam("dataType") String columnDatatype) throws DCAPIException {
        // Returns the allowed values for the datatype named in the path. The method carries no
        // customer-segmentation annotation.
        return DCApiFactoryProvider.getDCCustomColumnHandler().getAllowedVauesOfUDT(columnDatatype);
    }

    @GET
    @Path("getAvailableDataTypes")
    @Produces("application/getAvailableDataTypes.v1+json")
    public Hashtable getAvailableDatatypes() {
        // A lookup that depends only on the shared service and not on the caller or customer.
        return customFieldService.getAvailableDataTypes();
    }

    @GET
    @Path("file/getAllowedExtensions")
    @Produces("application/getAllowedExtensions.v1+json")
    public ArrayList getAllowedExtensions() {
        return customFieldService.getAllowedExtensions();
    }

    @GET
    @Path("customer/values")
    @Produces("application/getCustomFieldValues.v1+json")
    @AllowEntityFilter
    public ArrayList getCustomFieldValues(@Context ContainerRequestContext context) throws DCAPIException {
        Long customerID = getCustomerIDFromContext();
        CustomColumnCoreService customColumnService = new CustomColumnCoreService();
        // Validation runs only for a specific customer. A null (all) or -1 skips it and goes
        // straight to the lookup.
        if(customerID!=null && customerID!=-1) {
            customColumnService.validateCustomer(customerID.toString(), getDCUserFromContext());
        }
        // The key column comes from CustomColumnCoreService.getColumnName, and customerID may be
        // null here.
        return new CustomColumnCoreService().getCustomFields("MspCustomerCustomFields",CustomColumnCoreService.getColumnName("MspCustomerCustomFields"),customerID);
    }

    @POST
    @Path("customers/values/import")
    @Consumes("application/importCustomerCustomFields.v1+json")
    @Produces("application/importCustomerCustomFields.v1+json")
    public Response importCustomerCustomFieldValues(Map fileDetails) throws DCAPIException {
        File csvFile = null;
        getCustomerIDFromContext();
        try {
            FileAccess fileAccess = new FileAccess();
            // A body without "fileID" becomes the text "null", and parseLong then throws. Parse
            // errors and file-lookup errors all end up as the same 400 EMPTY_CSV_FILE response.
            String fileIDString = String.valueOf(fileDetails.get("fileID"));
            Long fileID = Long.parseLong(fileIDString);
            // The file is looked up by ID in the "Customer_Mgmt" upload area and is not read from
            // a multipart field.
            csvFile = fileAccess.getUploadedFile(fileID, null, "Customer_Mgmt");
        }
        catch (Exception e) {
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.EMPTY_CSV_FILE, "dc.som.somListPage.RemoteOffice.csv.No_datatoimport"));
        }
        if(csvFile!=null) {
            DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
            // Passes the caller's user ID and the DCUser itself, with no customer ID, because the
            // rows are the customers.
            Map responseMap = DCApiFactoryProvider.getDCCustomColumnHandler().saveCustomerFieldDetails(csvFile,dcUser.getUserID(),dcUser);
            // Uses the log overload without a customer ID, unlike the software and computer
            // imports.
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2206, "dc.customcolumn.bulkUpdateSuccess");
            return Response.status(Response.Status.OK).entity(responseMap).build();
        }
        else{
            return DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Could not find the required fields in file:customerCSVFile");
        }
    }

    @DELETE
    @Path("customers/{displayName}/delete")
    @Consumes("application/deleteCustomFieldFile.v1+json")
    @Produces("application/deleteCustomFieldFile.v1+json")
    @CustomerSegmented
    public Hashtable deleteCustomFieldFileValue(@PathParam("displayName") String displayName, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        String customerIDStr = (String)containerRequestContext.getProperty("X-Customer");
        CustomColumnCoreService customColumnService = new CustomColumnCoreService();
        Long customerID = customColumnService.validateCustomer(customerIDStr, getDCUserFromContext());
        // The customer ID is passed both as the resource and as the customer, because on
        // MspCustomerCustomFields the customer row is the resource.
        return new CustomColumnCoreService().deleteCustomFieldValue(customerID, customerID, displayName, "MspCustomerCustomFields");
    }

    /**
     * Either throws a 401 DCAPIException or returns true, so a caller gets false only through the
     * exception.
     */
    public Boolean restrictUsersWithoutCARole() throws DCAPIException {
        DCUser dcUser = getDCUserFromContext();
        if (!dcUser.isUserInRole("CA_Write")) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        }
        return true;
    }

    /**
     * Reports CA_Write membership as a boolean and does not throw, unlike
     * restrictUsersWithoutCARole.
     */
    public Boolean restrictUsersWithCARole() throws DCAPIException {
        DCUser dcUser = getDCUserFromContext();
        if (dcUser.isUserInRole("CA_Write")) {
            return true;
        }
        return false;
    }
}
