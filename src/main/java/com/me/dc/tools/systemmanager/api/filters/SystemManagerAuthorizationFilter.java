/*
 * Runs as a JAX-RS request filter before system-manager resource methods and aborts the request
 * with a 401 response when a check fails. Each check is chosen by an annotation on the matched
 * resource method. One check needs a fileID path parameter to match a stored remote-file row, one
 * needs the caller to hold a role for the tool named in the query string, and one needs a JSON
 * body with history limits in range. Checks the method does not request pass by default. An
 * exception during checking also ends in a 401, but with a plain text body.
 */
package com.me.dc.tools.systemmanager.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.systemmanager.api.annotations.ValidFile;
import com.me.dc.tools.systemmanager.api.annotations.ValidRegistryExportSettingInput;
import com.me.dc.tools.systemmanager.api.annotations.ValidRole;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.ReaderWriter;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Provider
@Priority(4500)
public class SystemManagerAuthorizationFilter implements ContainerRequestFilter
{
	/**
	 * Maps each tool name accepted in the initiatedTool query parameter to the per-tool write role
	 * required when the user holds Tools_Common_Write. It is filled once in the static block and
	 * only read afterwards.
	 */
	private static Map<String, String> smToolsRoleMap = new HashMap<>();
	
	static {
		smToolsRoleMap.put("RCP","Terminal_Write");
		smToolsRoleMap.put("Terminal","Terminal_Write");
		smToolsRoleMap.put("Registry","Registry_Editor_Write");
		smToolsRoleMap.put("FileManager","FileManager_Write");
		smToolsRoleMap.put("Process","TaskManager_Write");
		smToolsRoleMap.put("TaskScheduler","TaskScheduler_Write");
		smToolsRoleMap.put("ComputerRename","ComputerRename_Write");
		smToolsRoleMap.put("Service","Service_Write");
		smToolsRoleMap.put("EventViewer","EventViewer_Write");
		smToolsRoleMap.put("DeviceManager","Devices_Write");
		smToolsRoleMap.put("Shares","Shares_Write");
		smToolsRoleMap.put("Printers","Printers_Write");
		smToolsRoleMap.put("Groups","Groups_Write");
		smToolsRoleMap.put("Hardware","Hardware_Write");
		smToolsRoleMap.put("Software","Software_Write");
		smToolsRoleMap.put("Users","Users_Write");
	}	
	
	/**
	 * Injected by JAX-RS; gives the matched resource method whose annotations decide which checks
	 * run.
	 */
	@Context
	private ResourceInfo resourceInfo;
	
	/**
	 * Its principal is cast to DCUser in isValidRole to test role membership.
	 */
	@Context
	private SecurityContext securityContext;
	
	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException
	{
		Method resourceMethod = resourceInfo.getResourceMethod();
		
		try{
			// All three checks run before any abort, so an exception from any of them, such as a
			// non-numeric fileID, reaches the catch block instead of the standard error response.
			boolean isFileAvailable = resourceMethod.isAnnotationPresent(ValidFile.class) ? isisFileAvailableInDataBase(containerRequestContext) : TRUE;
			boolean isValidRole = resourceMethod.isAnnotationPresent(ValidRole.class) ? isValidRole(containerRequestContext) : TRUE;
			boolean isValidInput = resourceMethod.isAnnotationPresent(ValidRegistryExportSettingInput.class) ? isValidInput(containerRequestContext) : TRUE;

			// One error response is shared by every failed check and is built even when all checks
			// pass.
			Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);

			if(!isFileAvailable)
			{
				containerRequestContext.abortWith(ACCESS_DENIED);
			}
			if(!isValidRole){
				containerRequestContext.abortWith(ACCESS_DENIED);
			}
			if(!isValidInput)
			{
				containerRequestContext.abortWith(ACCESS_DENIED);
			}
		}
		catch(Exception ex){
			
			// Responses built here carry a plain text entity rather than the DCAPIResponse error
			// format used above.
			Response ACCESS_DENIED = Response.status(Response.Status.UNAUTHORIZED).
				entity("You are not authorized to access the requested resource.").
				build();
			containerRequestContext.abortWith(ACCESS_DENIED);
		}
	}

	/**
	 * Returns false only when a fileID path parameter is present and no RemoteFileDetails row has
	 * that FILE_ID; a request without the parameter passes. Only the first value of the parameter
	 * is used.
	 */
	private boolean isisFileAvailableInDataBase(ContainerRequestContext containerRequestContext) throws Exception
	{
		MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
		
		if(pathParameters.containsKey("fileID"))
		{
			Long fileID = Long.parseLong(pathParameters.get("fileID").toArray()[0].toString());
			DataObject dataObject = SyMUtil.getCachedPersistence().get("RemoteFileDetails",
																new Criteria(Column.getColumn("RemoteFileDetails",
																		"FILE_ID"), fileID, QueryConstants.EQUAL));
			
			if(dataObject.isEmpty())
			{
				return FALSE;
			}
		}
		return TRUE;
	}
	
	private boolean isValidRole(ContainerRequestContext containerRequestContext){
		
		Boolean isValidRole = TRUE;
		// These are the query parameters, so initiatedTool is read from the query string.
		MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getQueryParameters();
		
		// Consulted only when the user lacks Tools_Common_Write.
		List<String> restrictedTools = Arrays.asList("RCP", "Registry", "FileManager");
		
		// Without initiatedTool the role check passes.
		if(pathParameters.containsKey("initiatedTool"))
		{
			String initiatedTool = pathParameters.get("initiatedTool").toArray()[0].toString();
			DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
			// Holding Tools_Common_Write switches to per-tool roles. For example,
			// initiatedTool=registry matches the key Registry and needs Registry_Editor_Write,
			// while a tool name missing from the map matches no entry and is denied.
			boolean isToolsFeatureRolesEnabled = dcUser.isUserInRole("Tools_Common_Write");
			
			if (isToolsFeatureRolesEnabled) {
				boolean hasToolSpecificRole = smToolsRoleMap.entrySet().stream()
				                                                   .filter(entry -> entry.getKey().equalsIgnoreCase(initiatedTool))
				                                                   .anyMatch(entry -> dcUser.isUserInRole(entry.getValue()));
				if (!hasToolSpecificRole) {
					isValidRole = FALSE;
				}
			} else {	
				// Without the common role, only RCP, Registry and FileManager need Tools_Write,
				// compared case-insensitively; any other tool passes.
				if(restrictedTools.stream().anyMatch(initiatedTool::equalsIgnoreCase)){
					if (!dcUser.isUserInRole("Tools_Write")) {
						return FALSE;
					}
				}
			}
		}
		return isValidRole;
	}
	
	/**
	 * Both keys must be present and in range, and a missing key leaves its flag false, so an empty
	 * body fails. For example, days 30 with size 5 passes, but size 0 or 11 fails; a non-integer
	 * value makes Integer.valueOf throw, which filter turns into a 401.
	 */
	private boolean isValidInput(ContainerRequestContext containerRequestContext){
		
		//JSON Data
		String reqBody = getEntityBody(containerRequestContext);
		JSONObject requestBody = new JSONObject(reqBody); 
		Boolean isHistoryMaxDaysValid = FALSE;
		Boolean isHistoryMaxSizeValid = FALSE;
		
		if(requestBody.has("historyMaxDays")){
			Integer historyMaxDays =  Integer.valueOf(requestBody.get("historyMaxDays").toString());
			isHistoryMaxDaysValid = historyMaxDays >= 1 && historyMaxDays <= 750;
		}
		
		if(requestBody.has("historyMaxSize")){
			Integer historyMaxSize =  Integer.valueOf(requestBody.get("historyMaxSize").toString());
			isHistoryMaxSizeValid = historyMaxSize >= 1 && historyMaxSize <= 10;
		}
		
		return isHistoryMaxDaysValid && isHistoryMaxSizeValid;
	}
	
	/**
	 * Reads the whole entity into memory and returns it as UTF-8 text, or "{}" when the body is
	 * empty.
	 */
	private String getEntityBody(ContainerRequestContext requestContext) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = requestContext.getEntityStream();
		String result = "{}";

		try {
			ReaderWriter.writeTo(in, out);
			byte[] requestEntity = out.toByteArray();

			if (requestEntity.length != 0) {
				result = new String(requestEntity, StandardCharsets.UTF_8);
			}

			// Reading consumed the original stream, so it is replaced with a copy of the same
			// bytes to let the resource method still read the body.
			requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
		} 
		catch (IOException ex) {}

		return result;
	}
}
