/*
 * Exposes the REST endpoints under patch/autopatchdeployment for listing, creating, editing,
 * suspending, resuming and deleting automatic patch deployment tasks and their target,
 * notification, expiry and deployment-policy settings. Each handler takes the caller from the
 * security context and the customer from the X-Customer request property or a request helper. It
 * puts these, with the MIME version and task IDs, into a HashMap and hands that map to APDService,
 * whose returned map becomes the response. Most handlers that address existing tasks first call
 * validateTaskIdWithUser, which uses getUserIDsFromTaskIDs to confirm every ID exists and, unless
 * the caller is an admin or task sharing is enabled, that the caller owns it. Most write handlers
 * then also check that the task belongs to the request's customer before calling the service.
 */
package com.me.uems.patch_mgmt.deployment.apd.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtilCore;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.deployment.apd.api.v1.service.APDService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("patch/autopatchdeployment")
public class AutoPatchSettingsController {
	/**
	 * Each controller instance creates its own service and request helper, while cfgUtil comes
	 * from the configuration utility's getInstance accessor; every handler goes through these
	 * three fields.
	 */
	APDService apdObj = new APDService();
	PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
	ConfigCollectionUtilCore cfgUtil = ConfigCollectionUtilCore.getInstance();
	
	@GET
	@Path("listPageDetails")
	@Produces("application/listPageDetails.v1+json")
	@Consumes("application/listPageDetails.v1+json")
	public HashMap showAPDTaskList(@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException {
		// The list request is described entirely by this map (MIME version, customer and user)
		// rather than by separate arguments to the service.
		HashMap requestParam = new HashMap();
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long customerId= patchRequestUtils.getCustomerIdFromReq(requestContext);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		requestParam.put("mimeVersion",version);
		requestParam.put("customerId",customerId);
		requestParam.put("dcUser",dcUser);
		HashMap response = apdObj.showAPDTaskList(requestParam);
		// The service's response map may carry the request inputs back, so these four keys are
		// stripped to keep the user object, tab selection, MIME version and customer ID out of the
		// returned JSON.
		response.remove("dcUser");
		response.remove("selectedTab");
		response.remove("mimeVersion");
		response.remove("customerId");
		return response;

	}

	@GET
	@Path("taskCollnIDDetails")
	@Produces("application/taskCollnIDDetails.v1+json")
	@Consumes("application/taskCollnIDDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public HashMap getTaskAndCollnIds(@QueryParam("migrateAllTechTasks") Boolean migrateAllTechTasks,
			@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws Exception {
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long customerId= patchRequestUtils.getCustomerIdFromReq(requestContext);
		Long userId = dcUser.getUserID();
		Long loginID = dcUser.getLoginID();
		// A null query flag counts as false. The wider lookup is used only when the flag is true
		// and the login is mapped to neither a custom group nor a read-only role. In that case the
		// IDs of every user holding the All_Managed_Computer role are queried; otherwise only the
		// caller's own user ID is.
		if(migrateAllTechTasks!= null && migrateAllTechTasks && !DCCoreUserHandler.isUserMappedWithCustomGroup(loginID) && !DCCoreUserHandler.isUserMappedWithRO(loginID)){
			return apdObj.getApdTaskAndCollnIds(DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("All_Managed_Computer")), customerId);
		}
		return apdObj.getApdTaskAndCollnIds(Arrays.asList(userId), customerId);
	}
	
	@GET
	@Path("isNameExists")
	@Produces("application/isNameExists.v1+json")
	@Consumes("application/isNameExists.v1+json")
	public HashMap validateTaskName(@QueryParam("taskID") String taskIDStr, @QueryParam("taskName") String taskName,@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws Exception {
		HashMap requestParam = new HashMap();
		cfgUtil.getMimeVersionFromContentType(requestContext);
		// An absent or empty taskID becomes -1, so the name check runs without an existing task to
		// compare against; a non-numeric value makes Long.valueOf throw NumberFormatException.
		Long taskID = -1L;
		if(taskIDStr != null && !taskIDStr.isEmpty()){
			taskID=Long.valueOf(taskIDStr);
		}
		requestParam.put("taskId",taskID);
		requestParam.put("taskName",taskName);
		HashMap response = apdObj.validateTaskName(requestParam);
		// The echoed task ID is removed so that the response carries only the service's validation
		// result.
		response.remove("taskId");
		return response;
	}
	
	@POST
	@Path("")
	@Consumes("application/addTask.v1+json")
	@Produces("application/addTask.v1+json")
    @CustomerSegmented
	public HashMap addTask(HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception {

		// The customer ID comes from the X-Customer request property. When it is missing or equals
		// "all" in any case, this handler falls back to customer 1, and a non-numeric value makes
		// Long.parseLong throw.
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : 1L;

		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		// The MIME version is written into the client's body map so the service sees it with the
		// task fields; a client-supplied mimeVersion key is overwritten.
		configFieldsMap.put("mimeVersion",version);
		return apdObj.addTaskDetails(customerID, configFieldsMap, dcUser);
	}

	@PUT
	@Path("{taskID}")
	@Consumes("application/addModifyTask.v1+json")
	@Produces("application/addModifyTask.v1+json")
	@CustomerSegmented
	public HashMap addModifyTask(@PathParam("taskID")Long taskID,HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		// Ownership is checked before the customer is parsed or checked, so an unknown or foreign
		// task fails with the ownership error first.
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : 1L;
		// The raw X-Customer string is passed here, unlike the parsed customerID handed to the
		// service.
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID.toString())), customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		configFieldsMap.put("mimeVersion",version);
		// The path's task ID overwrites any taskID in the body, so the task addressed in the URL
		// is the one the service modifies.
		configFieldsMap.put("taskID",taskID);
		return apdObj.addModifiedTaskDetails(customerID, configFieldsMap, dcUser);
	}

	@PUT
	@Path("{taskID}/targetData")
	@Consumes("application/targetData.v1+json")
	@Produces("application/targetData.v1+json")
	@CustomerSegmented
	public HashMap updateTargetData(@PathParam("taskID")Long taskID,HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws Exception {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		// Unlike addTask, which falls back to customer 1, this handler falls back to the
		// installation's default customer when X-Customer is missing or "all".
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		configFieldsMap.put("mimeVersion",version);
		// This handler uses the class's own Long-based customer check instead of the PatchUtils
		// string variant, so the fallback customer resolved above is the one compared.
		validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID + "")), customerID);
		configFieldsMap.put("taskID",taskID);
		return apdObj.updateTargets(customerID, configFieldsMap, dcUser);
	}
	
	/**
	 * Loads every TaskToCustomerRel row for the given task IDs. If any row names a customer other
	 * than customerId, an UNAUTHORIZED DCAPIException is thrown. If no rows are found at all, the
	 * IDs are treated as invalid and an internal-error DCAPIException is thrown. Unlike
	 * validateTaskIdWithUser, the number of rows is not compared with the number of IDs.
	 */
	public static void validateTaskAssociatedWithCustomer(ArrayList taskId, Long customerId) throws DataAccessException, DCAPIException {
		DataObject taskToCustomerDO = SyMUtil.getPersistence().get("TaskToCustomerRel",new Criteria(Column.getColumn("TaskToCustomerRel", "TASK_ID"), taskId.toArray(),8));
		if(taskToCustomerDO != null && !taskToCustomerDO.isEmpty()) {
			Iterator taskToCustomerRows = taskToCustomerDO.getRows("TaskToCustomerRel");
			while(taskToCustomerRows.hasNext()) {
				Row taskToCustomerRow = (Row) taskToCustomerRows.next();
				Long taskCustomerId = (Long) taskToCustomerRow.get("CUSTOMER_ID");
				if(!customerId.equals(taskCustomerId)){
					throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
							"dc.rest.authentication.unauthorized",
							new String[]{});
				}
			}
			// Reaching here means at least one row matched and every matched row carried the
			// expected customer.
			return;
		}
		throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid taskID",new String[]{});
	}
	
	@GET
	@Path("{taskID}/targetData")
	@Consumes("application/targetData.v1+json")
	@Produces("application/targetData.v1+json")
	public HashMap getTargetDetails(@PathParam("taskID")Long taskID, @Context ContainerRequestContext requestContext) throws Exception {
		// Reading targets requires only the ownership check; no customer check is made before the
		// service returns the targets.
		DCUser dcUser = (DCUser)requestContext.getSecurityContext().getUserPrincipal();
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		return apdObj.getTargetDetails(taskID);
	}
	
	@GET
	@Path("{taskID}")
	@Produces("application/viewtaskstatus.v1+json")
	@Consumes("application/viewtaskstatus.v1+json")
	public HashMap viewTaskStatus(@PathParam("taskID")Long taskId,@QueryParam("excludeTargets") Boolean excludeTargets,@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		HashMap requestParam = new HashMap();
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		// The caller must pass the ownership check before the status is built.
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskId + "")), dcUser);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		requestParam.put("mimeVersion",version);
		requestParam.put("taskId",taskId);
		requestParam.put("dcUser",dcUser);
		// excludeTargets is forwarded as given, so it may be null when the query parameter is
		// absent.
		HashMap response = apdObj.viewTaskStatus(requestParam, excludeTargets);
		// The user object placed into the request map is removed in case the service echoes it
		// back.
		response.remove("dcUser");
		return response;
	}

	@GET
	@Path("{taskID}/notificationsettings")
	@Produces("application/notificationsettings.v1+json")
	@Consumes("application/notificationsettings.v1+json")
	public HashMap getNotificationSettingForTask(@PathParam("taskID")Long taskID,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		// The principal is cast straight from the injected SecurityContext, and the ownership
		// check must pass before the task's notification settings are read.
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), (DCUser) securityContext.getUserPrincipal());
		HashMap response = apdObj.getNotificationSettingForTask(taskID);
		return response;
	}

	@PUT
	@Path("{taskID}/notificationsettings")
	@Consumes("application/notificationsettings.v1+json")
	@Produces("application/notificationsettings.v1+json")
	@CustomerSegmented
	public HashMap modifyNotificationSettingForTask(@PathParam("taskID")Long taskID, HashMap configFieldsMap,@Context ContainerRequestContext requestContext) throws Exception {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		// The customer check uses the raw X-Customer string, after ownership has already been
		// confirmed.
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID.toString())), customerIDStr);
		configFieldsMap.put("mimeVersion",version);
		// The task ID and user are added to the client's body map, overwriting any taskId or
		// dcUser keys the client sent.
		configFieldsMap.put("taskId",taskID);
		configFieldsMap.put("dcUser",dcUser);
		return apdObj.modifyTaskNotification(configFieldsMap);
	}

	@GET
	@Path("{taskID}/expirySettings")
	@Produces("application/expirySettings.v1+json")
	@Consumes("application/expirySettings.v1+json")
	public HashMap getExpirySettingForTask(@PathParam("taskID")Long taskID,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		// Expiry settings are returned only after the ownership check passes; no customer check is
		// made here.
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), (DCUser) securityContext.getUserPrincipal());
		HashMap response = apdObj.getExpirySettingForTask(taskID);
		return response;
	}

	@PUT
	@Path("{taskID}/expirySettings")
	@Consumes("application/expirySettings.v1+json")
	@Produces("application/expirySettings.v1+json")
	@CustomerSegmented
	public HashMap modifyExpirySettingForTask(@PathParam("taskID")Long taskID, HashMap configFieldsMap,@Context ContainerRequestContext requestContext) throws Exception {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		cfgUtil.getMimeVersionFromContentType(requestContext);
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID.toString())), customerIDStr);
		// Here the key is taskID (capital ID), whereas the notification handler uses taskId; each
		// service method reads its own spelling.
		configFieldsMap.put("taskID",taskID);
		configFieldsMap.put("dcUser",dcUser);
		return apdObj.modifyExpiryTimePeriodSettings(configFieldsMap);
	}

	@GET
	@Path("{taskID}/deploymentPolicy")
	@Produces("application/deploymentPolicy.v1+json")
	@Consumes("application/deploymentPolicy.v1+json")
	public HashMap getDeploymentSettingsForTask(@PathParam("taskID")Long taskID,@Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws Exception {
		// The user is read from the request context's security context; the separately injected
		// SecurityContext is not consulted.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		HashMap requestParam = new HashMap();
		requestParam.put("taskId",taskID);
		requestParam.put("dcUser",dcUser);
		HashMap response = apdObj.getDeploymentSettingsForTask(requestParam);
		return response;
	}

	@PUT
	@Path("{taskID}/deploymentPolicy")
	@Produces("application/deploymentPolicy.v1+json")
	@Consumes("application/deploymentPolicy.v1+json")
	@CustomerSegmented
	public HashMap modifyDeploymentPolicy(@PathParam("taskID")Long taskID,HashMap request,@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException {
		HashMap response = null;
		// All validation and request preparation sit inside this try, so failures there come out
		// as DCAPIExceptions before the service is called.
		try {
			DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
			validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
			String version = cfgUtil.getMimeVersionFromContentType(requestContext);
			String customerIDStr = (String) requestContext.getProperty("X-Customer");
			PatchUtils.getInstance().validateTaskAssociatedWithCustomer(new ArrayList<>(Arrays.asList(taskID.toString())), customerIDStr);
			// X-Customer must be numeric here: a missing value or "all" makes Long.parseLong
			// throw, and the generic catch below turns that into an internal-server-error
			// response.
			Long customerID = Long.parseLong(customerIDStr);
			request.put("mimeVersion",version);
			request.put("dcUser",dcUser);
			request.put("taskId",taskID);
			request.put("customerId",customerID);
		}
		catch(DCAPIException ex){
			// Validation errors are rethrown unchanged so ownership and customer failures keep
			// their own status and error code instead of becoming a generic 500.
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error",new String[]{});
		}
		// The service call sits outside the try, so its exceptions propagate as thrown rather than
		// being wrapped as internal errors.
		response = apdObj.modifyDeploymentPolicy(request);
		return response;
	}

	@POST
	@Path("suspend")
	@Produces("application/suspend.v1+json")
	@Consumes("application/suspend.v1+json")
	@CustomerSegmented
	public HashMap suspendTasks(ArrayList<String> taskIDs,@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		// The whole body list is validated in one query; a single unknown, duplicated or foreign
		// ID rejects the entire suspend request.
		validateTaskIdWithUser(taskIDs, (DCUser)securityContext.getUserPrincipal());
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(taskIDs, customerIDStr);
		// The service receives the SecurityContext itself rather than a DCUser.
		return apdObj.suspendTask(taskIDs,securityContext);
	}
	
	@POST
	@Path("resume")
	@Produces("application/resume.v1+json")
	@Consumes("application/resume.v1+json")
	@CustomerSegmented
	public HashMap resumeTasks(ArrayList<String> taskIDs,@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		// As with suspend, every listed ID must exist, be owned by the caller where ownership
		// applies, and belong to the request's customer before any task is resumed.
		validateTaskIdWithUser(taskIDs, (DCUser)securityContext.getUserPrincipal());
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(taskIDs, customerIDStr);
		return apdObj.resumeTask(taskIDs,securityContext);
	}
	
	@DELETE
	@Path("delete")
	@Produces("application/deletetask.v1+json")
	@Consumes("application/deletetask.v1+json")
	@CustomerSegmented
	public HashMap deleteTasks(ArrayList<String> taskIDs,@Context ContainerRequestContext requestContext,@Context SecurityContext securityContext) throws DCAPIException, DataAccessException {
		// Deletion applies the same all-or-nothing ownership and customer checks to the list taken
		// from the DELETE body.
		validateTaskIdWithUser(taskIDs, (DCUser)securityContext.getUserPrincipal());
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		PatchUtils.getInstance().validateTaskAssociatedWithCustomer(taskIDs, customerIDStr);
		return apdObj.deleteTask(taskIDs,securityContext);
	}

	@GET
	@Path("defaultSettings")
	@Produces("application/defaultSettings.v1+json")
	@Consumes("application/defaultSettings.v1+json")
	public HashMap defaultSettings(@QueryParam("platFormID")Long platFormID,@QueryParam("isModified")Boolean isModified) throws DCAPIException {
		// platFormID and isModified are passed through unchecked and may be null when the query
		// parameters are absent.
		HashMap response = apdObj.showPatchSettings(platFormID, isModified);
		// When isModified is true, the label entry is dropped from the returned settings;
		// otherwise it stays in the response.
		if(isModified != null && isModified) {
			response.remove("label");
		}
		return response;
	}

	@GET
	@Path("nextTaskName")
	@Produces("application/nextTaskName.v1+json")
	@Consumes("application/nextTaskName.v1+json")
	public HashMap nextTaskName(@QueryParam("existingTaskName")String taskName) throws DCAPIException {
		HashMap response= new HashMap();
		String nextTaskName = null;
		// A non-empty existing name asks the service for a name derived from it; a null or empty
		// one asks for a fresh default name.
		if(taskName!=null && !taskName.isEmpty()) {
			nextTaskName = apdObj.nextTaskName(taskName);
		}else {
			nextTaskName = apdObj.nextTaskName();
		}
		// The generated name is returned under the label key.
		response.put("label", nextTaskName);
		return response;
	}

	@PUT
	@Path("{taskID}/taskName")
	@Produces("application/taskName.v1+json")
	public HashMap taskName(@PathParam("taskID")Long taskID,HashMap request,@Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Renaming requires the ownership check, and the path's task ID is then written into the
		// request map as taskId.
		validateTaskIdWithUser(new ArrayList<>(Arrays.asList(taskID + "")), dcUser);
		request.put("taskId",taskID);
		// The customer falls back to the installation's default customer when X-Customer is
		// missing or "all"; a non-numeric value makes Long.parseLong throw.
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
		return apdObj.updateTaskName(request,dcUser,customerID);
	}
	
	@GET
	@Path("macADMessageRequired")
	@Consumes("application/macADMessageRequired.v1+json")
	@Produces("application/macADMessageRequired.v1+json")
	public HashMap isMACADMessageRequired(@QueryParam("taskID")Long taskId){
		// The query parameter is forwarded directly and is null when absent; no ownership or
		// customer validation runs for this endpoint.
		return apdObj.isMACADMessageRequired(taskId);
	}
	
	/**
	 * Throws unless every given ID matches a TaskToUserRel row that has an APDTasks task. Then,
	 * for a non-admin caller with task sharing disabled, it requires every owning user ID to equal
	 * the caller's.
	 */
	public void validateTaskIdWithUser(ArrayList<String> taskIds, DCUser dcUser) throws DCAPIException, DataAccessException {
		HashMap<String, Object> userIDMap = getUserIDsFromTaskIDs(taskIds);
		HashSet<Long> userIds =(HashSet) userIDMap.get("userIDs");
		// Existence is judged by count: the number of input IDs must equal the number of matched
		// rows. For example, ["5","7"] where only task 5 has a row gives 2 versus 1 and is
		// rejected, and a duplicate such as ["5","5"] also fails because the query returns task
		// 5's row only once.
		Boolean isTaskIDExist = taskIds.size() == (int)userIDMap.get("size") ? true :false;
		if(!isTaskIDExist) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"Invalid TaskID", new String[]{});
		}
		// The sharing switch is read as a string from user-management parameters; Boolean.valueOf
		// treats null or anything other than "true" in any case as false, which keeps the
		// ownership check on.
		String paramValue = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
		boolean isTaskSharingEnabled = Boolean.valueOf(paramValue);
			// Without task sharing, non-admin users may only act on tasks they own
			if (!dcUser.isAdminUser() && !isTaskSharingEnabled) {
				// userIds is a set, so several tasks owned by the same user are compared once; any
				// differing owner rejects the whole request.
				Iterator setItr = userIds.iterator();
				while (setItr.hasNext()) {
					if (((Long) setItr.next()).longValue() != dcUser.getUserID()) {
						throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
								"dc.rest.authentication.unauthorized",
								new String[]{});
					}
				}
			}
			
		}
		/**
		 * Returns a map with two entries: userIDs, the distinct owner IDs, and size, the number of
		 * matched rows. Rows are taken from TaskToUserRel by TASK_ID against the supplied IDs and
		 * joined to APDTasks on TASK_ID.
		 */
		public HashMap<String, Object> getUserIDsFromTaskIDs(List<String> taskIDs) throws DataAccessException {
			int size = 0;
			HashMap<String, Object> userIDMap = new HashMap<>();
			HashSet<Long> userIDs = new HashSet<>();
			SelectQueryImpl sq = new SelectQueryImpl((Table)Table.getTable("TaskToUserRel"));
			Join apdTaskJoin = new Join("TaskToUserRel", "APDTasks", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2);
			Criteria userIdCrit = new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskIDs.toArray(),8, false);
			sq.setCriteria(userIdCrit);
			sq.addJoin(apdTaskJoin);
			sq.addSelectColumn(new Column("TaskToUserRel", "*"));
			DataObject userIdDo = DataAccess.get(sq);
			// When nothing matches, the map still holds an empty set and a size of 0, so the
			// caller's count comparison rejects any non-empty input list.
			if (userIdDo != null && !userIdDo.isEmpty()) {
				Iterator userIdsRows = userIdDo.getRows("TaskToUserRel");
				while (userIdsRows.hasNext()) {
					// size counts every matched row, including repeated owners, while the set
					// below keeps each owner only once; the caller relies on the row count for its
					// existence check.
					++size;
					Row userIdRow = (Row)userIdsRows.next();
					Long userId = (Long)userIdRow.get("USER_ID");
					userIDs.add(userId);
				}
			}
			userIDMap.put("userIDs", userIDs);
			userIDMap.put("size", size);
			return userIDMap;
		}
}
