package com.me.dc.common.customcolumn.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

/**
 * Resource at "customColumn". Write calls resolve the customer through validateCustomer from the
 * X-Customer header. Add, modify and delete also write one security log line each. Literal
 * sub-paths such as "customColumnPage" take precedence over the "{columnID}" template, so they
 * never reach getCustomColumns.
 */
@Path("customColumn")
public class CustomColumnController {

    private CustomColumnCoreService customColumnCoreService = new CustomColumnCoreService();
    /**
     * Filled from the X-Customer header. The MspCustomerCustomFields branches overwrite it within
     * the request before validateCustomer reads it.
     */
    @HeaderParam("X-Customer")
    private String customerIDStr;
    @Context
    SecurityContext securityContext;

    //Method to get the DCUser from SecurityContext
    private DCUser getDCUserFromContext () {
        // The principal is expected to be a DCUser; any other principal type fails this cast.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return dcUser;
    }

    /**
    * API to get the custom columns
    * @return the custom column page details 
    **/
    @GET
    @Path("customColumnPage")
    @Produces("application/customColumnDetails.v1+json")
    public Map getCustomColumnPage () throws DCAPIException
    {
        return DCApiFactoryProvider.getDCCustomColumnHandler().getCustomColumnPageDetails();
    }

    /**
    * API to edit the details of a custom column
    * @param map -> the new custom column details
    * @return a map with edit status
    **/
    @PUT
    @Path("modifyCustomColumn")
    @Consumes("application/customColumnDetails.v1+json")
    @Produces("application/editCustomColumnStatus.v1+json")
    public Map editCustomColumnDetails (Map map, @Context SecurityContext securityContext) throws DCAPIException
    {
        Long customerID = customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
        // This securityContext is the method parameter, which shadows the injected field.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal(); 
        map.put("userID", dcUser.getUserID());
        // Replaces any client-sent value with null, so the key is always present but empty.
        map.put("requestFromView", null);
        JSONObject logMetaData = new JSONObject();
        logMetaData.put("DOMAIN_NAME", dcUser.getDomainName());
        logMetaData.put("AUTH_TYPE", dcUser.getAuthType());
        logMetaData.put("ACTUAL_COLUMN_NAME",map.get("actualColumnName"));
        logMetaData.put("TABLE_NAME",map.get("tableName"));
        logMetaData.put("COLUMN_NAME",map.get("columnName"));
        logMetaData.put("DATA_TYPE",map.get("dataType"));
        logMetaData.put("DEFAULT_VALUE",map.get("defaultValue"));
        logMetaData.put("DESCRIPTION",map.get("description"));
        logMetaData.put("IS_PII",map.get("isPII"));
        logMetaData.put("SIZE",map.get("size"));
        // REMARK becomes SUCCESS only after the service returns. A DCAPIException sets FAILURE and
        // is rethrown. Any other exception is still logged by the finally block, but with no
        // REMARK.
        Map result = null;
        try{
        result = customColumnCoreService.editCustomColumnDetails(map, customerID);
        logMetaData.put("REMARK", "SUCCESS");
        }catch (DCAPIException ex) {
            logMetaData.put("REMARK", "FAILURE");
            throw ex;
        }finally{
            SecurityOneLineLogger.log("Server", "Modify_customColumn", logMetaData, Level.INFO);
        }
        return result;
    }

    /**
    * API to remove a custom column
    * @param map -> custom column details of the column which is to be deleted
    * @return response of the delete operation
    **/
    @DELETE
    @Path("removeCustomColumn")
    @Consumes("application/deletedCustomColumnDetails.v1+json")    
    public Response deleteCustomColumnDetails (Map map) throws DCAPIException
    {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal(); 
        // If validateCustomer throws here, nothing is logged, because the try/finally has not been
        // entered yet.
        Long customerID = customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
        JSONObject logMetaData = new JSONObject();
        logMetaData.put("DOMAIN_NAME", dcUser.getDomainName());
        logMetaData.put("AUTH_TYPE", dcUser.getAuthType());
        logMetaData.put("CUSTOMER_ID", customerID);
        logMetaData.put("ACTUAL_COLUMN_NAME",map.get("actualColumnName"));
        logMetaData.put("TABLE_NAME",map.get("tableName"));
        Response response;
        try{
        response = customColumnCoreService.deleteCustomColumnDetails(map, customerID);
        logMetaData.put("REMARK", "SUCCESS");
        }catch (DCAPIException ex) {
            logMetaData.put("REMARK", "FAILURE");
            throw ex;
        }finally{
            SecurityOneLineLogger.log("Server", "Delete_customColumn", logMetaData, Level.INFO);
        }
        return response;
    }

    /**
    * API to check if a custom column name exists for a table
    * @param columnName -> the name of the custom column
    * @param tableName -> the name of the table
    * @return response object if the column exists for the table or not
    **/
    @GET
    @Path("customColumnNameExists")
    @Consumes("application/customColumnNameExists.v1+json")
    public Response customColumnNameExists (@QueryParam("columnName") String columnName, @QueryParam("tableName") String tableName) throws DCAPIException
    {
        // A missing or empty parameter gets PRECONDITION_FAILED with NO_CONTENT and the names of
        // the expected parameters. The other query checks in this class follow the same rule.
        if((columnName == null) || columnName.isEmpty() || (tableName == null) || tableName.isEmpty())
        {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"columnName / tableName"});
        }

        return customColumnCoreService.customColumnNameExists(columnName, tableName);
    }

    /**
    * API to check if a UDT name exists
    * @param udtName -> the name of UDT
    * @return response object if the UDT exists or not
    **/
    @GET
    @Path("udtNameExists")
    @Consumes("application/udtExistsDetails.v1+json")
    public Response udtNameExists (@QueryParam("udtName") String udtName) throws DCAPIException
    {
        if((udtName == null) || udtName.isEmpty())
        {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"udtName"});
        }
        return customColumnCoreService.udtNameExists(udtName);
    }

    /**
    * API to add a new custom column data type
    * @param map -> details of the new custom column data type
    * @return a map with the result of the addition
    **/
    @POST
    @Path("customDataType")
    @Produces("application/newCustomDataDetails.v1+json")
    public Map addCustomDataType (Map map) throws DCAPIException
    {
       Long customerID = customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
       map.put("requestFromView", null);     
       return customColumnCoreService.addCustomDataType(map, customerID);
    }

    /**
    * API to get the details of a custom data type
    * @param dataType -> name of the data type whose details are to be retrieved
    * @return a map with the details of the data type
    **/
    @GET
    @Path("customDataType")
    @Produces("application/customDataType.v1+json")
    public Map getCustomDataType (@QueryParam("dataType") String dataType) throws DCAPIException
    {
        if((dataType == null) || dataType.isEmpty())
        {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"dataType"});
        }

        return DCApiFactoryProvider.getDCCustomColumnHandler().getCustomDataType(dataType);
    }

    /**
    * API to get all the allowed values for a UDT data type
    * @param dataType -> name of the UDT data type
    * @param columnName -> name of the column
    * @return a list of all the allowed values of the UDT data type
    **/
    @GET
    @Path("udtAllowed")
    @Produces("application/udtAllowedValues.v1+json")
    public List getAllowedValuesOfUDT (@QueryParam("dataType") String dataType, @QueryParam("columnName") String columnName) throws DCAPIException
    {
        // Only dataType is checked; columnName is passed on as received and may be null.
        if((dataType == null) || dataType.isEmpty())
        {

            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"dataType"});
        }

        return DCApiFactoryProvider.getDCCustomColumnHandler().getAllowedValuesOfUDT(dataType,columnName);
    }

    /**
    * API to get the length of the custom column
    * @param columnName -> name of the column
    * @param tableName -> name of the table
    * @return a map with data type length of the column
    **/
    @GET
    @Path("udtLength")
    @Produces("application/udtLengthDetails.v1+json")
    public Map getLengthOfUDT (@QueryParam("actualColumnName") String columnName, @QueryParam("tableName") String tableName) throws DCAPIException
    {
        // The query parameter is named actualColumnName but is bound to columnName.
        if((columnName == null) || columnName.isEmpty() || (tableName == null) || tableName.isEmpty())
        {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"columnName / tableName"});
        }

        return customColumnCoreService.getLengthOfUDT(columnName, tableName);
    }

    /**
    * API to get the details of a custom column
    * @return details of the custom column
    **/
    @GET
    @Path("customColumnDetails")
    @Produces("application/getCustomColumnDetails.v1+json")
    public Map getCustomColumnDetails () throws DCAPIException
    {
        return customColumnCoreService.getCustomColumnDetails();
    }

    /**
    * API to modify the custom column values of resources
    * @param details -> details like new custom field value, resource ID and so on.
    * @return the status of the modification
    */
    @PUT
    @Path("modifyCustomColumnValue")
    @Produces("application/modifyCustomColumn.v1+json")
    public Response modifyCustomColumnValue(Map details) throws Exception {
        String tableName = (String) details.get("tableName");
        String selectedResources = (String)details.get("selectedResources");
        // For the customer custom fields table, the selected resources are treated as the customer
        // ID. That value then becomes customerIDStr, so validateCustomer checks it, and the caller
        // must also hold CA_Write.
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")){
            customerIDStr = (String)details.get("selectedResources");
            restrictUsersWithoutCARole();
        }
        else {    
    		// For every other table, the resources must pass isNotValidResource for the caller's
    		// login ID; a true result is rejected as UNAUTHORIZED.
    		if (customColumnCoreService.isNotValidResource(tableName,getDCUserFromContext().getLoginID(),selectedResources)){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized",new String[]{});
            }
        }
        // Runs after the branch above, so for customer custom fields it validates the selected
        // resources rather than the header value.
        Long customerID = customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
        // Replaces any caller-supplied value with the string "false" before the values are
        // modified.
        details.put("IsInputFormatAsFileType","false");
        return new CustomColumnCoreUtil().modifyCustomColumnValue(details,customerID);
    }

     /**
     * API to download the file of a custom column
     * @param selectedResource -> selected resource IDs in String format
     * @param tableName -> tableName
     * @param actualColumnName -> actualColumnName
     * @return Response object with the file
     */
    @GET
    @Path("file")
    public Response downloadFile(@QueryParam("selectedResource") String selectedResource, @QueryParam("tableName") String tableName, @QueryParam("actualColumnName") String actualColumnName) throws DCAPIException
    {  
        
        // Same authorization rule as modifyCustomColumnValue: customer custom fields need CA_Write
        // and use selectedResource as the customer ID; other tables use a per-resource check.
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")){
                customerIDStr = selectedResource;
                restrictUsersWithoutCARole();
        }
        else {
        if (customColumnCoreService.isNotValidResource(tableName,getDCUserFromContext().getLoginID(),selectedResource)){
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized",new String[]{});
                }
        }
                    
        // The returned ID is not used; this call is made only so that it can throw for an invalid
        // customer.
        customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
        Map downloadFileDetails = new HashMap();
        downloadFileDetails.put("selectedResource", selectedResource);
        downloadFileDetails.put("tableName", tableName);
        downloadFileDetails.put("actualColumnName", actualColumnName);
        return DCApiFactoryProvider.getDCCustomColumnHandler().downloadFile(downloadFileDetails);
       
    }

    /**
    * API to add a custom column
    * @param customColumnDetails -> the custom column details
    * @return a map with the result of the addition
    **/
    @POST
    @Path("addCustomColumn")
    @Produces("application/addCustomColumnStatus.v1+json")
    @Consumes("application/customColumnDetails.v1+json")
    public Map addCustomColumn (Map customColumnDetails,  @Context SecurityContext securityContext) throws DCAPIException
    {
        // Only the name checks below run before this user is read, so the log line can always
        // carry the domain and auth type.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal(); 
        customColumnDetails.put("userID", dcUser.getUserID());
        customColumnDetails.put("requestFromView", null);
        JSONObject logMetaData = new JSONObject();
        logMetaData.put("DOMAIN_NAME", dcUser.getDomainName());
        logMetaData.put("AUTH_TYPE", dcUser.getAuthType());
        logMetaData.put("IS_PII",customColumnDetails.get("isPII"));
        logMetaData.put("DESCRIPTION",customColumnDetails.get("description"));
        logMetaData.put("DATA_TYPE",customColumnDetails.get("dataType"));
        logMetaData.put("SIZE",customColumnDetails.get("size"));
        logMetaData.put("DEFAULT_VALUE",customColumnDetails.get("defaultValue"));
    
        String tableName = (String)customColumnDetails.get("tableName");
        String columnName = (String)customColumnDetails.get("columnName");
        logMetaData.put("TABLE_NAME",tableName);
        logMetaData.put("COLUMN_NAME",columnName);

        // The customer is validated before the name checks. A failure here throws before anything
        // is logged.
        Long customerID = customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext()); 
        // These early failures happen outside the try/finally below, so each one writes its own
        // FAILURE log line before throwing.
        if((columnName == null) || columnName.isEmpty() || (tableName == null) || tableName.isEmpty())
        {
            logMetaData.put("REMARK", "FAILURE");
            SecurityOneLineLogger.log("Server", "Add_customColumn", logMetaData, Level.INFO);
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"columnName / tableName"});
        }
        Map result;
        // A true result means the display name is already used on this table, and the add is
        // rejected.
        if((DCApiFactoryProvider.getDCCustomColumnHandler().isDisplayNameAvailable(tableName, columnName)))
        {   
            logMetaData.put("REMARK", "FAILURE");
            SecurityOneLineLogger.log("Server", "Add_customColumn", logMetaData, Level.INFO);
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.columnName_already_exists",new String[]{});
        }
        
        try{
        result = new CustomColumnCoreService().addCustomColumn(customColumnDetails, customerID);
        logMetaData.put("REMARK", "SUCCESS");
        }catch (DCAPIException ex) {
            logMetaData.put("REMARK", "FAILURE");
            throw ex;
        }finally{
            SecurityOneLineLogger.log("Server", "Add_customColumn", logMetaData, Level.INFO);
        }
        return result;
    }

    /**
    * API to get the details of a custom column
    * @param columnID -> the ID of the custom column whose details are to be retrieved
    * @return a map with the details of the column
    **/
    @GET
    @Path("{columnID}")
    @Produces("application/customColumn.v1+json")
    public Map getCustomColumns(@PathParam("columnID") Long columnID) throws DCAPIException
    {
        if(columnID == null)
        {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_param_missing", new String[]{"columnID"});
        }

        return customColumnCoreService.getCustomColumnMetaData(columnID);
    }

    /**
    * API to modify the custom column values of many resources
    * @param details -> details like actualColumnName, resource ID and so on.
    * @return a status message
    */
    @PUT
    @Path("values")
    @Consumes("application/modifyBulkCustomColumnValues.v1+json")
    public Response modifyBulkCustomColumnValues(Map details) throws DCAPIException
    {
        String tableName = (String) details.get("tableName");

        // For customer custom fields, resourceID holds the customer ID. It replaces customerIDStr,
        // so validateCustomer checks it, and CA_Write is required.
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")){
            customerIDStr = (String)details.get("resourceID");
            restrictUsersWithoutCARole();
        }
        else {
            String resourceIDs = (String)details.get("resourceID");
            if (customColumnCoreService.isNotValidResource(tableName,getDCUserFromContext().getLoginID(),resourceIDs)){
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized",new String[]{});
            }
        }
        // Called only for its exception; the details are then handed on unchanged.
        customColumnCoreService.validateCustomer(customerIDStr, getDCUserFromContext());
        return DCApiFactoryProvider.getDCCustomColumnHandler().modifyBulkCustomColumnValues(details);
    }

    /**
     * Throws UNAUTHORIZED unless the current user has the CA_Write role. It never returns false.
     */
    public Boolean restrictUsersWithoutCARole() throws DCAPIException {
        DCUser dcUser = getDCUserFromContext();
        if (!dcUser.isUserInRole("CA_Write")) {
             throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized",new String[]{});
        }
        return true;
    }

    /**
     * API to get all the allowed basic data types
     * @return list of basic data types
     */
    @GET
    @Path("basicDataTypes")
    @Produces("application/basicDataTypes.v1+json")
    public List getBasicDataTypes () throws DCAPIException {
        return customColumnCoreService.getBasicDataTypeList();
    }
}
