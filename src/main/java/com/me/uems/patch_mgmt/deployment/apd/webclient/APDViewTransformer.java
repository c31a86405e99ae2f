/*
 * Renders the cells of the automated patch deployment tables, both for on-screen display and for
 * export. Each cell first gets the parent transformer's rendering. renderCell then matches the
 * localized column display name, or for some columns the alias, together with the view's unique
 * id, and overwrites the cell's VALUE with text or HTML and its PAYLOAD with JSON for the client.
 * Permission decisions read lists and a user type that must already be set as request attributes.
 * checkIfColumnRendererable decides which columns appear at all, hiding checkbox, action and
 * migration columns by export mode, role and a request flag.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.reports.action.ReportColumnTransformer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Extends the role-checking transformer, so headers and cells get the parent's rendering before
 * any view-specific override below.
 */
public class APDViewTransformer extends NewViewRolecheckerTransformer{

	/**
	 * Used for the FINE entry and exit traces and for the SEVERE log written when header rendering
	 * fails.
	 */
	private Logger logger = Logger.getLogger(APDViewTransformer.class.getName());
	
    /**
     * Header output comes entirely from the parent call. Any exception raised while reading the
     * context is logged at SEVERE and not rethrown.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
    	logger.log(Level.FINE,"Entered into apdviewtransformer.renderHeader()");
    	try{
    		super.renderHeader(tableContext);
	    	ViewContext viewCtx = tableContext.getViewContext();
	    	String viewName = viewCtx.getUniqueId();
	    	HttpServletRequest request = viewCtx.getRequest();
	    	String isExport = request.getParameter("isExport");	
	    	HashMap columnProperties= tableContext.getRenderedAttributes();
	    	String displyColumn= tableContext.getDisplayName();
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,"Exception occurred while renderHeader in APDViewTransformer",e);
    	}
    	logger.log(Level.FINE,"Finished Executing apdviewtransformer.renderHeader()");
    }
    
    /**
     * The cell is run through a chain of independent if blocks keyed on display name and view id.
     * Any block whose test matches writes into the same attribute map, so a later matching block
     * overwrites what an earlier one stored. The single catch at the end means an exception in one
     * block skips every block after it for that cell, and the cell keeps whatever had been stored
     * up to that point.
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
    	logger.log(Level.FINE,"Entering apdviewtransformer...");
    	try{
	    	// The parent runs first so the attribute map already holds default VALUE and related
	    	// keys. Blocks below only replace entries, and cells that match no block keep the
	    	// parent's output unchanged.
	    	super.renderCell(tableContext);  	
	    	HashMap columnProperties= tableContext.getRenderedAttributes();
	    	Object data= tableContext.getPropertyValue();
	    	String columnalais= tableContext.getPropertyName();
	    	tableContext.getDisplayName();
	    	ViewContext viewContext = tableContext.getViewContext();
	    	logger.log(Level.FINE,"Columnalais : "+columnalais);
	    	HttpServletRequest request =viewContext.getRequest();
	    	// These three request parameters are read once and echoed into the drill-down params
	    	// of the patch count columns further down, so the client can rebuild the same page
	    	// state.
	    	String taskID = request.getParameter("taskId");
	    	String tabSelection = request.getParameter("tabSelection");
	    	String selectedTreeElem = request.getParameter("selectedTreeElem");
	    	ViewContext viewCtx = tableContext.getViewContext();
	    	// Stays 0 for views other than the four listed, so drill-down params built in other
	    	// views carry the string "0" as the resource id.
	    	long resourceId = 0;
	    	String viewName = viewCtx.getUniqueId();
	    	if(viewName.equals("ScanDetailsView")  || viewName.equals("apdDetailedView") || viewName.equals("publishOnlyApdSystemView")){	    
	    		// The associated value is turned into a String and then parsed. If the row has no
	    		// associated resource id, toString throws and the outer catch abandons the rest of
	    		// this cell.
	    		resourceId = Long.parseLong(tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString());
	    	}
	    	if(viewName.equals("apdSystemView")){	    	
	    		resourceId = Long.parseLong(tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString());			
	    	}
	    	
	    	// In most blocks below only null versus non-null matters. Any value, even "false",
	    	// counts as export there. The remarks block near the end instead tests for "true".
	    	String isExport = request.getParameter("isExport");
	    	String displyColumn = tableContext.getDisplayName();
	    	// The display name is compared against the localized message, so the match follows the
	    	// current locale. The view must also be one of the two download tables.
	    	if(I18N.getMsg("dc.patch.dependency_of").equals(displyColumn) && (viewName.equals("APDDownloadDetailsTable") || viewName.equals("APDDSDownloadDetailsTable"))){
	    		// A zero dependency count is shown as "--". Data that is not an integer string
	    		// throws NumberFormatException, and the catch below then stops this cell.
	    		if( (data != null) && Integer.parseInt(data.toString()) == 0){
	    			columnProperties.put("VALUE","--");
	    		}
	    	}
	    	// Decides whether the row checkbox is disabled. The checkbox starts disabled, and only
	    	// users whose request has the PatchMgmt_Write role can reach a branch that enables it.
	    	if(I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn) && viewName.equals("apdListTable")){
	    		String taskId = tableContext.getAssociatedPropertyValue("ApdTasks.TASK_ID").toString();
	    		Integer type = (Integer)tableContext.getAssociatedPropertyValue("TaskDetails.TYPE");
	    		// -1 stands in when the task has no creator, so the list lookups below are made
	    		// with -1.
	    		Long userId = -1l;
	    		if(tableContext.getAssociatedPropertyValue("CREATEDUSER.USER_ID") != null){
	    			userId = (Long)tableContext.getAssociatedPropertyValue("CREATEDUSER.USER_ID");
	    		}
	    		// Checks whether the logged-in user holds the All_Managed_Computer role. Only the
	    		// type 18 branch uses this result.
	    		Boolean isAdmin = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
		    	Boolean disableCheckBox = Boolean.TRUE;
		    	// type is an Integer compared by unboxing, so a row without TaskDetails.TYPE
		    	// throws a NullPointerException here.
		    	if(type == 18){
		    		if(request.isUserInRole("PatchMgmt_Write")){
			    		ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
				    	ArrayList excludeROCGUserID = (ArrayList) request.getAttribute("excludeROCGUserID");
				    	ArrayList excludecollID = (ArrayList) request.getAttribute("excludecollID");
				    	long collectionId = (Long)tableContext.getAssociatedPropertyValue("TASKTOCOLLECTION.COLLECTION_ID");
				    	// Enabled when the viewer is an admin, or when none of these holds: the
				    	// creator is in adminUserList, the creator is in excludeROCGUserID, the
				    	// collection is in excludecollID. Example: a non-admin viewing a task
				    	// whose creator id 7 is in adminUserList gets a disabled checkbox.
				    	if(isAdmin || (!(adminUserList.contains(userId) || excludeROCGUserID.contains(userId) || excludecollID.contains(collectionId)))){
				    		disableCheckBox = Boolean.FALSE;
				    	}else
				    	{
				    		disableCheckBox = Boolean.TRUE;
				    	}							    	
		    		}
		    		
		    	}else{
		    		if(request.isUserInRole("PatchMgmt_Write")){
		    			// userType is dereferenced directly and must be set on the request.
		    			// "allComputer" enables the checkbox at once. "cgUser" takes the CG rules,
		    			// and any other value takes the RO rules in the final else.
		    			String userType = (String) request.getAttribute("userType");
		    			if(userType.equalsIgnoreCase("allComputer")){
		    				disableCheckBox = Boolean.FALSE;
		    			}
		    			else{
		    				ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
		    				ArrayList cgUserArray = (ArrayList) request.getAttribute("cgUserArray");
		    				ArrayList roUserArray = (ArrayList) request.getAttribute("roUserArray");
		    				if(userType.equalsIgnoreCase("cgUser")){
		    					// CG users cannot select tasks created by admins or by RO users.
		    					// Otherwise only tasks listed in excludedTaskForCG stay disabled.
		    					if(adminUserList.contains(userId) || roUserArray.contains(userId)){
		    						disableCheckBox = Boolean.TRUE;
		    					}
		    					else{
		    						ArrayList excludedTaskForCG = (ArrayList) request.getAttribute("excludedTaskForCG");
		    						// taskId in this branch is the String from ApdTasks.TASK_ID,
		    						// so it is converted to a Long to match the entries of
		    						// excludedTaskForCG and excludedtaskForRO.
		    						if(excludedTaskForCG.contains(Long.valueOf(taskId)))
		    						{
		    							disableCheckBox = Boolean.TRUE;
		    						}
		    						else
		    						{
		    							disableCheckBox = Boolean.FALSE;
		    						}
		    					}
		    				}
		    				else{
		    					// The mirror of the CG case. Tasks created by admins or CG users
		    					// are disabled, and otherwise the task id is checked against
		    					// excludedtaskForRO.
		    					if(adminUserList.contains(userId) || cgUserArray.contains(userId)){
		    						disableCheckBox = Boolean.TRUE;
		    					}
		    					else{
		    						ArrayList excludedtaskForRO = (ArrayList) request.getAttribute("excludedtaskForRO");
		    						if(excludedtaskForRO.contains(Long.valueOf(taskId)))
		    						{
		    							disableCheckBox = Boolean.TRUE;
		    						}
		    						else
		    						{
		    							disableCheckBox = Boolean.FALSE;
		    						}
		    					}
		    				}
		    			}			    		
		    		}
		    	}		    	
		    	// The payload is added only for on-screen rendering by users with write access. In
		    	// export or read-only mode the parent's attributes stay untouched, and
		    	// checkIfColumnRendererable hides this column in those cases anyway.
		    	if(isExport == null && request.isUserInRole("PatchMgmt_Write")){
			    	JSONObject payload = new JSONObject();
		    		if(disableCheckBox){
		    			payload.put("isDisabled",true);
		    		}
		    		else
		    		{
		    			payload.put("isDisabled",false);
		    		}
		    		columnProperties.put("PAYLOAD", payload);
	    		}
		    }
	    	if(I18N.getMsg("dc.patch.xml.checkbox").equals(displyColumn) && viewName.equals("apdDepDloadDetailsTable")){
	    		tableContext.getAssociatedPropertyValue("Patch.PATCHID").toString();
		    	
		    }		    
	    	// With null data the cell shows the not-yet-downloaded message key and the default
	    	// image. Otherwise data itself is the message key, and the image path comes from
	    	// ConfigStatusDefn.IMAGE_NAME.
	    	if(I18N.getMsg("dc.common.DOWNLOAD_STATUS").equals(displyColumn) && (viewName.equals("APDDownloadDetailsTable") || viewName.equals("APDDSDownloadDetailsTable"))){
	    		String key = "dc.patch.patchviews.Not_yetdownloaded";
	    		String imgName = "/images/yettodownload.png";
		    	if(data != null){
		    		key = (String)data;
		    		imgName = (String)tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");	    		
		    	}
		    	String label = I18N.getMsgFromPropFile(key);
		    	String displayValue = label;
		    	// On screen the label is prefixed with an img tag. Exports get the plain label.
		    	if(isExport == null){
		    		displayValue =  "<img src='"+imgName+"'>&nbsp;&nbsp;"+label;
		    	}
		    	columnProperties.put("VALUE",displayValue);

	    	}
	    	// Matched on the column alias rather than the localized display name. It applies only
	    	// to the two download detail tables.
	    	if(columnalais.equals("PATCH_SIZE") && (viewName.equals("APDDownloadDetailsTable") || viewName.equals("APDDSDownloadDetailsTable"))){
	    		Long size = 0l;
	    		if(data != null){
	    			size = (Long)data;
	    		}
	    		// The DS download table keeps its download status in BODownloadStatus, while the
	    		// other table uses PatchStoreLocation. If that status is null, the raw size is
	    		// shown.
	    		String statusCol = viewName.equals("APDDSDownloadDetailsTable") ? "BODownloadStatus.STATUS_ID" : "PatchStoreLocation.STATUS_ID";
	    		if(tableContext.getAssociatedPropertyValue(statusCol) != null){
	    			int downloadStatus = (Integer)tableContext.getAssociatedPropertyValue(statusCol);
	    			Integer uploadStatus = (Integer)tableContext.getAssociatedPropertyValue("UploadedPatchDetails.STATUS_ID");
	    			// Download status 224 zeroes the size. The upload check runs afterwards, so
	    			// upload status 221 wins. Example: with download 224 and upload 221, the size
	    			// shown is UploadedPatchDetails.SIZE, not 0.
	    			if(downloadStatus == 224){
	    				size = 0l;
	    			}
	    			if(uploadStatus != null && uploadStatus == 221){
	    				size = (Long)tableContext.getAssociatedPropertyValue("UploadedPatchDetails.SIZE");
	    			}
	    		}
	    		// The byte count is converted to a display string by PatchUtil. On screen it is
	    		// wrapped in a no-wrap span.
	    		String displySize = PatchUtil.getInstance().byteCountToDisplaySize(size);
	    		String valueStr = displySize;
	    		if(isExport == null){
	    			valueStr = "<span class='dontwrap'>"+displySize+"</span>";
	    		}
	    		size = size/1024l;
	    		columnProperties.put("VALUE",valueStr);
	    	}
	    	// The name column in three task list views, or the task name column in
	    	// ApdMappedSystemsView. data.toString throws when the name is null.
	    	if((I18N.getMsg("dc.common.NAME").equals(displyColumn) && (viewName.equals("testGroupCGReportView") || viewName.equals("apdCGListTable") || viewName.equals("apdListTable"))) 
	    	|| (I18N.getMsg("dc.common.TASK_NAME").equals(displyColumn) && (viewName.equals("ApdMappedSystemsView")) )){
	    		String name = data.toString();
	    		Integer platformId = (Integer)tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID");
	    		String imgName = "/images/windows.png";
	    		// Exports show only the raw name. On screen, testGroupCGReportView reaches the
	    		// else branch and shows an empty value.
	    		if(isExport != null){
	    			columnProperties.put("VALUE",name);	    			
	    		}
	    		else
	    		{
	    			Long taskId = (Long)tableContext.getAssociatedPropertyValue("ApdTasks.TASK_ID");
			    	if(viewName.equals("apdListTable") || viewName.equals("apdCGListTable") || viewName.equals("ApdMappedSystemsView") )
			    	{
				    	JSONObject payload = new JSONObject();
				    	// String.valueOf on a null Long yields the text "null" rather than
				    	// throwing.
				    	String taskIdStr = String.valueOf(taskId);
				    	payload.put("name",name);
				    	payload.put("taskId",taskIdStr);
				    	payload.put("platformId",platformId);
					    if(viewName.equals("apdCGListTable"))
					    {
					    	// taskIdStr is reassigned only after the payload's taskId was stored.
					    	// The payload therefore keeps the ApdTasks id, while the redirect link
					    	// uses the TaskDetails id.
					    	taskIdStr = String.valueOf(tableContext.getAssociatedPropertyValue("TaskDetails.TASK_ID"));
					    	payload.put("redirectLink","webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/"+taskIdStr);
					    }
					    columnProperties.put("PAYLOAD",payload);
					    columnProperties.put("VALUE",name);
			    	}
			    	else
			    	{
			    		columnProperties.put("VALUE","");	
			    	}
	    		}
		    }
	    	// data here is the task type. Type 18 shows "--" with payload type1. Every other type
	    	// is marked deprecated, with an icon and img flag on screen and plain text in exports,
	    	// under payload type3.
	    	if(I18N.getMsg("dc.admin.patch.apd.migration_status").equals(displyColumn) && viewName.equals("apdListTable")){
	    		JSONObject payload = new JSONObject();
	    		int type = (Integer)data;
	    		String value = "";
	    		if(type == 18){
	    			value = "--";
	    			payload.put("type", "type1");
	    		}
	    		else{
	    			payload.put("type", "type3");
	    			if(isExport == null){
	    				value = "<img src=\"/images/blacklist_app_disabled.png\" width=\"14\" height=\"14\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\">"+I18N.getMsg("dc.patch.apd_deprecated");
	    				payload.put("img", true);
	    			}else{
	    				value = I18N.getMsg("dc.patch.apd_deprecated");
	    			}
	    		}
	    		columnProperties.put("VALUE", value);
	    		columnProperties.put("PAYLOAD", payload);
	    	}
	    	// Builds the per-row action menu. data is the task id as a Long. Permission follows
	    	// the same rules as the checkbox column, and a user who is refused sees the
	    	// not_authorized text instead of a link.
	    	if(I18N.getMsg("dc.common.ACTION").equals(displyColumn) && viewName.equals("apdListTable")){
	    		JSONObject payload = new JSONObject();
	    		Boolean showActionLink = Boolean.FALSE;
	    		Long taskId = (Long)data;
	    		Integer platformId = (Integer)tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID");
	    		Integer type = (Integer)tableContext.getAssociatedPropertyValue("TaskDetails.TYPE");
	    		Long userId = -1l;
	    		if(tableContext.getAssociatedPropertyValue("CREATEDUSER.USER_ID") != null){
	    			userId = (Long)tableContext.getAssociatedPropertyValue("CREATEDUSER.USER_ID");
	    		}
	    		Boolean isAdmin = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
	    		if(type == 18){
	    			long collectionId = (Long)tableContext.getAssociatedPropertyValue("TASKTOCOLLECTION.COLLECTION_ID");
	    			// Type 18 tasks are flagged as not old, and the payload carries the deployment
	    			// type looked up for the task's collection.
	    			payload.put("oldTask",false);
	    			payload.put("deploymentType",CollectionUtil.getDeploymentTypeForCollectionId(collectionId));
	    			if(request.isUserInRole("PatchMgmt_Write")){
		    			ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
				    	ArrayList excludeROCGUserID = (ArrayList) request.getAttribute("excludeROCGUserID");
				    	ArrayList excludecollID = (ArrayList) request.getAttribute("excludecollID");
				    	
				    	
				    	if(isAdmin || (!(adminUserList.contains(userId) || excludeROCGUserID.contains(userId) || excludecollID.contains(collectionId)))){
				    		showActionLink = Boolean.TRUE;
				    	}else
				    	{
				    		showActionLink = Boolean.FALSE;
				    	}							    	
		    		}
		    		if(showActionLink){
		    			boolean suspendedstatus = false;
		    			// Collection status is unboxed without a null check. Status 5 sets the
		    			// suspended flag and 75 the expired flag. Both flags go into the payload
		    			// and also into the string arguments of the apdAction JavaScript call.
		    			int collStatus = (Integer)tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
		    			if(collStatus == 5){
		    				suspendedstatus = true;
		    				payload.put("suspended", true);
		    			}
		    			Boolean isExpired = Boolean.FALSE;
		    			if(collStatus == 75){
		    				isExpired = true;
		    				payload.put("expired", true);
		    			}
		    			String action="<a href=\"javascript:apdAction('"+taskId+"','"+suspendedstatus+"','"+platformId+"','"+isExpired+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a>";
		    			columnProperties.put("VALUE", action);
		    			columnProperties.put("PAYLOAD", payload);
		    		}
		    		else
		    		{
		    			columnProperties.put("VALUE", I18N.getMsg("dc.common.not_authorized"));
		    		}
	    		}else{
	    			// Non-18 tasks are marked old, and the raw type is passed on. The permission
	    			// check mirrors the checkbox branch, except that the Long task id is looked up
	    			// in the exclusion lists directly.
	    			payload.put("oldTask",true);
	    			payload.put("type",type);
	    			if(request.isUserInRole("PatchMgmt_Write")){
		    			String userType = (String) request.getAttribute("userType");
		    			if(userType.equalsIgnoreCase("allComputer")){
		    				showActionLink = Boolean.TRUE;
		    			}
		    			else{
		    				ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
		    				ArrayList cgUserArray = (ArrayList) request.getAttribute("cgUserArray");
		    				ArrayList roUserArray = (ArrayList) request.getAttribute("roUserArray");
		    				if(userType.equalsIgnoreCase("cgUser")){
		    					if(adminUserList.contains(userId) || roUserArray.contains(userId)){
		    						showActionLink = Boolean.FALSE;
		    					}
		    					else{
		    						ArrayList excludedTaskForCG = (ArrayList) request.getAttribute("excludedTaskForCG");
		    						if(excludedTaskForCG.contains(taskId))
		    						{
		    							showActionLink = Boolean.FALSE;
		    						}
		    						else
		    						{
		    							showActionLink = Boolean.TRUE;
		    						}
		    					}
		    				}
		    				else{
		    					if(adminUserList.contains(userId) || cgUserArray.contains(userId)){
		    						showActionLink = Boolean.FALSE;
		    					}
		    					else{
		    						ArrayList excludedtaskForRO = (ArrayList) request.getAttribute("excludedtaskForRO");
		    						if(excludedtaskForRO.contains(taskId))
		    						{
		    							showActionLink = Boolean.FALSE;
		    						}
		    						else
		    						{
		    							showActionLink = Boolean.TRUE;
		    						}
		    					}
		    				}
		    			}			    		
		    		}
	    			if(showActionLink){
	    				Long schedClassID = (Long)tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.SCHEDULER_CLASS_ID");
	    				// The scheduler state for the task's scheduler class maps true to 3 and
	    				// false to 4. The result goes into both the payload and the
	    				// apdMigrationAction arguments.
	    				Integer status = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedClassID) ? 3 : 4;
	    				payload.put("status",status);
	    				String action="<a href=\"javascript:apdMigrationAction('"+taskId+"','"+schedClassID+"','"+status+"','"+platformId+"','"+type+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a>";
		    			columnProperties.put("VALUE", action);
		    			columnProperties.put("PAYLOAD", payload);
		    		}
		    		else
		    		{
		    			columnProperties.put("VALUE", I18N.getMsg("dc.common.not_authorized"));
		    		}
	    		}
    			
	    	}
	    	if(I18N.getMsg("dc.common.DEPLOYMENT_OPTION").equals(displyColumn) && viewName.equals("apdListTable")){
	    		// The type is read through toString and parsed, so a missing type throws. Only
	    		// type 18 gets a label, and all other types show an empty string.
	    		int type = Integer.parseInt(tableContext.getAssociatedPropertyValue("TaskDetails.TYPE").toString());
	    		String value = "";
	    		if(type == 18){
	    			value = I18N.getMsg("dc.patch.apdtransformer.Downloadanddeploy_option");
	    		}
	    		columnProperties.put("VALUE", value);	    	
	    		
	    	}
	    	if(I18N.getMsg("dc.common.REMARKS").equals(displyColumn) && viewName.equals("publishOnlyApdSystemView")){
		    		// data is treated as a message key, and its localized text is shown.
		    		String remarks = (String)data;
		    		columnProperties.put("VALUE", I18N.getMsg(remarks));
	    		
	    	}
	    	// Export variant of the scan status column. Null data defaults to status 229, and the
	    	// status id selects a ConfigStatusDefn row whose LABEL key is localized. When no row
	    	// matches, "--" is shown. Each cell runs its own persistence query.
	    	if(I18N.getMsg("dc.common.SCAN_STATUS").equals(displyColumn) && isExport != null&& viewName.equals("ScanDetailsView")){
	    		int status = 229;
	    		if(data != null){
	    			String value = data.toString();
	    			status = Integer.parseInt(value);
	    		}
	    		
	    		Column resCol = Column.getColumn("ConfigStatusDefn","STATUS_ID");
    		    Criteria cri = new Criteria(resCol, status, 0);
    		    DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
    		    String currState = "--";
    		    if(!resDO.isEmpty()){
    		    	currState = (String) resDO.getFirstValue("ConfigStatusDefn", "LABEL");
    		    	currState = I18N.getMsg(currState);
    		    }
    		    columnProperties.put("VALUE", currState);  
	    	}
	    	// Screen variant of the same lookup. It also reads IMAGE_NAME from the matched row and
	    	// puts a 16x16 icon before the label.
	    	if(I18N.getMsg("dc.common.SCAN_STATUS").equals(displyColumn) && isExport == null&& viewName.equals("ScanDetailsView")){
	    		int status = 229;
	    		if(data != null){
	    			String value = data.toString();
	    			status = Integer.parseInt(value);
	    		}
	    		
	    		Column resCol = Column.getColumn("ConfigStatusDefn","STATUS_ID");
    		    Criteria cri = new Criteria(resCol, status, 0);
    		    DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
    		    String currState = "--";
    		    if(!resDO.isEmpty()){
    		    	currState = (String) resDO.getFirstValue("ConfigStatusDefn", "LABEL");
    		    	String imgName = (String)resDO.getFirstValue("ConfigStatusDefn", "IMAGE_NAME");
    		    	currState = "<img src='"+imgName+"'  width=\"16\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" >&nbsp;&nbsp;" + I18N.getMsg(currState);
    		    }
    		    columnProperties.put("VALUE", currState);  
	    	}
	    	// data is the deployment template id. A null id leaves the parent's value in place,
	    	// because VALUE is only written inside the null check.
	    	if(I18N.getMsg("dc.common.window_time").equals(displyColumn) && viewName.equals("apdListTable")){
	    		String value = "--";
	    		JSONObject payload = new JSONObject();
	    		if(data != null){
	    			long templateId = Long.parseLong(data.toString());
	    			DeploymentTemplateHandler templateHandler = new DeploymentTemplateHandler();
		    		// Only the first window row is used. An empty list makes get(0) throw, and the
		    		// catch then stops the cell.
		    		ArrayList templateHash = templateHandler.getDepWindowProps(templateId);
		    		boolean isPatchTuesday = templateHandler.isPatchTuesDayReferenceTemplate(templateId);
		    		Hashtable temp = (Hashtable)templateHash.get(0);
		    		String windowDays = (String)temp.get("WINDOW_DAY_OF_WEEK");
					String windowWeeks = (String)temp.get("WINDOW_WEEK_OF_MONTH");
					String windowStartTime = (String)temp.get("WINDOW_START_TIME");
					String windowEndTime = (String)temp.get("WINDOW_END_TIME");
					// Patch Tuesday reference templates use week type 0 and all other templates
					// use 1, which changes how getSchedulerText words the weeks and days.
					int weekType = isPatchTuesday ? 0 : 1;
			    	windowDays = templateHandler.getSchedulerText(windowWeeks, windowDays, weekType);
			    	// Start and end are joined with tab-separated "to". Example: start "10:00" and
			    	// end "12:00" give "10:00\tto\t12:00". Exports show this text, while on screen
			    	// VALUE stays "--" and the times go only into the payload.
			    	windowStartTime = windowStartTime+"\tto\t"+windowEndTime;
			    	if(isExport == null){
			    		if(viewName.equals("apdListTable")){
			    			String taskId = tableContext.getAssociatedPropertyValue("ApdTasks.TASK_ID").toString();
				    		payload.put("tempId",String.valueOf(templateId));
				    		payload.put("taskId", taskId);
				    		payload.put("startNendTime",windowStartTime);
				    		payload.put("daysNweeks",windowDays);
				    		columnProperties.put("PAYLOAD", payload);
			    		}
			    		
			    	}
			    	else{
			    		value = windowStartTime;
			    	}
			    	columnProperties.put("VALUE",value);
	    		}
	    	}
	    	// Sends the numeric platform id to the client in the payload and leaves VALUE as the
	    	// parent rendered it.
	    	if(I18N.getMsg("dc.mdm.device_mgmt.platform").equals(displyColumn) && viewName.equals("apdListTable")){
	    		if(viewName.equals("apdListTable")){
	    			int platformId = (Integer)tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID");
	    			JSONObject payload = new JSONObject();
	    			payload.put("value", platformId);
	    			columnProperties.put("PAYLOAD", payload);
	    		}
	    	}
	    	// For type 18 tasks data holds the collection id. Expired (75) and suspended (5)
	    	// collections get a status flag and the task name in the payload. In apdListTable the
	    	// on-screen VALUE stays empty, because the image text is only built for other views.
	    	if(I18N.getMsg("dc.common.CURRENT_STATUS").equals(displyColumn)&& viewName.equals("apdListTable")){
	    		JSONObject payload = new JSONObject();
	    		int type = (Integer)tableContext.getAssociatedPropertyValue("TaskDetails.TYPE");
	    		String value = "";
	    		Long taskId = (Long)tableContext.getAssociatedPropertyValue("ApdTasks.TASK_ID");
	    		int platformId = 0;
	    		if(tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID") != null){
	    			platformId = (Integer)tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID");
	    		}
	    		if(type == 18){
	    			long collectionId = Long.parseLong(data.toString());
	    			int collStatus = (Integer)tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
	    			if(collStatus == 75){
	    				if(isExport == null){
	    					String taskName = tableContext.getAssociatedPropertyValue("TaskDetails.TASKNAME").toString();
	    					payload.put("taskName",taskName);
		    				payload.put("status", "expired");
		    				String imgName = "/images/expired.gif";
				    		if(!viewName.equals("apdListTable")){
				    			value = "<img src='"+imgName+"'>&nbsp;"+I18N.getMsg("dc.db.config.status.Expired");
				    		}
		    				columnProperties.put("PAYLOAD", payload);
	    				}else{
	    					value = I18N.getMsg("dc.db.config.status.Expired");
	    				}
	    				
	    			}
	    			else if(collStatus == 5){
	    				if(isExport == null){
	    					String taskName = tableContext.getAssociatedPropertyValue("TaskDetails.TASKNAME").toString();
	    					payload.put("taskName",taskName);
	    					payload.put("status", "suspended");
	    					String imgName = "/images/suspend.png";
				    		if(!viewName.equals("apdListTable")){
				    			value = "<img src='"+imgName+"'>&nbsp;"+I18N.getMsg("dc.db.config.status.suspended");
				    		}
		    				columnProperties.put("PAYLOAD", payload);
	    				}else{
	    					value = I18N.getMsg("dc.db.config.status.suspended");
	    				}	    		
	    				
	    			}
	    			else
	    			{
	    				payload.put("status", "other");
				    	// The counts come from the collection's summary table. Failed adds
				    	// retry-in-progress to in-progress-failed, and in-progress is subtracted
				    	// from yet-to-apply. Example: succeeded 4, retry 1, in-progress-failed 1,
				    	// in-progress 2, yet-to-apply 5 gives failed 2, yetToApply 3 and total 11.
				    	Hashtable statusCountHash = CollectionUtil.getTargetResourcesCountWithStatusFromSummaryTable(collectionId);
				    	int success = (Integer)statusCountHash.get(CollectionUtil.SUCCEEDED_TARGETS_COUNT);
				    	int failed = (Integer)statusCountHash.get(CollectionUtil.RETRY_INPROGRESS_TARGETS_COUNT)+(Integer)statusCountHash.get(CollectionUtil.INPROGRESS_FAILED_TARGETS_COUNT);
				    	int inprogress = (Integer)statusCountHash.get(CollectionUtil.INPROGRESS_TARGETS_COUNT);
				    	int yetToApply = (Integer)statusCountHash.get(CollectionUtil.YET_TO_APPLY_TARGETS_COUNT);
				    	yetToApply = yetToApply - inprogress;
				    	LinkedHashMap targetCount = new LinkedHashMap();
				    	int total = success+failed+inprogress+yetToApply;
				    	// On screen, zero counts are left out of the payload. A total of 0 shows
				    	// the no-targets message instead of counts.
				    	if(isExport == null){
				    		if(total != 0){
				    			payload.put("total", total);
				    			if(success != 0){
				    				payload.put("success", success);
				    			}
				    			if(failed != 0){
				    				payload.put("failed", failed);
				    			}
				    			if(inprogress != 0){
				    				payload.put("inprogress", inprogress);
				    			}
				    			if(yetToApply != 0){
				    				payload.put("yetToApply", yetToApply);
				    			}
				    		}
				    		else
				    		{
				    			String msg = I18N.getMsg("dc.systools.execStat.notargetsavail");
				    			value = msg;
				    		}
				    		if(viewName.equals("apdListTable")){
				    			String taskName = tableContext.getAssociatedPropertyValue("TaskDetails.TASKNAME").toString();
				    			payload.put("taskName",taskName);
				    			payload.put("platformId",platformId);
				    			payload.put("taskId",String.valueOf(taskId));
				    			columnProperties.put("PAYLOAD", payload);
				    		}
				    		
				    	}
				    	else
				    	{
				    		// Exports render the LinkedHashMap's toString in insertion order:
				    		// fully patched, failed, in progress, then not fully patched. The
				    		// result looks like "{label=4, label=2, ...}".
				    		if(total != 0){
				    			targetCount.put(I18N.getMsg("dc.admin.patch.apd.fully_patched_machine"), success);
				    			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine_fail"), failed);
				    			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_patching_process_machine"), inprogress);
				    			targetCount.put(I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine"), yetToApply);
				    			value = targetCount.toString();
				    		}
				    		else
				    		{
				    			value = I18N.getMsg("dc.systools.execStat.notargetsavail");
				    		}
				    	}
	    			}
				}else
				{
					// Non-18 tasks treat data as a message key and show its localized text.
					value = I18N.getMsg(data.toString());
				}
	    		columnProperties.put("VALUE",value);
	    	}	    	
	    	// A zero or null target count shows "0" with no payload. Only non-zero counts on
	    	// screen get the drill-down payload with task name, id and platform.
	    	if(I18N.getMsg("dc.common.TOTAL_TARGETS").equals(displyColumn) && viewName.equals("apdListTable")){
	    		JSONObject payload = new JSONObject();
	    		int targetCount = 0;
	    		if(data != null){
	    			targetCount = Integer.parseInt(data.toString());
	    		}
	    		int platformId = 0;
	    		if(tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID") != null){
	    			platformId = (Integer)tableContext.getAssociatedPropertyValue("OSPLATFORMTYPE.OS_PLATFORM_ID");
	    		}
	    		Long taskId = (Long)tableContext.getAssociatedPropertyValue("ApdTasks.TASK_ID");
	    		String value = "0";
	    		if(targetCount != 0){
	    			value = String.valueOf(targetCount);
	    			if(isExport == null){
	    				String taskName = tableContext.getAssociatedPropertyValue("TaskDetails.TASKNAME").toString();
		    			payload.put("taskName",taskName);
		    			payload.put("taskId",String.valueOf(taskId));
		    			payload.put("platformId",platformId);
		    			columnProperties.put("PAYLOAD", payload);
	    			}
	    		}
	    		columnProperties.put("VALUE",value);
	    	}
	    	else if(I18N.getMsg("dc.common.APPROVE_STATUS").equals(displyColumn)){
	    		String key = "desktopcentral.patch.not_approved";
	    		String imgName = "/images/unapproved_icon.gif";
		    	if(data != null){
		    		key = (String)data;
		    		imgName = (String)tableContext.getAssociatedPropertyValue("approveStatusDefn.IMAGE_NAME");	    		
		    	}
		    	String label = I18N.getMsg(key);
		    	String displayValue = label;
		    	if(isExport == null){
		    		displayValue =  "<img src='"+imgName+"'  align='absmiddle'>&nbsp;&nbsp;"+label;
		    	}
		    	columnProperties.put("VALUE",displayValue);
	    	}
	    	// On screen VALUE keeps the not-applicable text, and the status keyword travels in the
	    	// payload. Exports replace VALUE with a localized label. Status codes outside the
	    	// listed ones keep not-applicable and get an empty payload.
	    	if(I18N.getMsg("dc.common.DEPLOY_STATUS").equals(displyColumn) && (viewName.equals("apdSystemView") || viewName.equals("ApdMappedSystemsView"))){
	    		String rename = I18N.getMsg("desktopcentral.common.not_applicable");
	    		// not deployed
	    		//yetToApply -12
	    		//inProgress -3
	    		//success - 6
	    		//failed -16, 10
	    		if(data != null){
	    			int deployStatus = (Integer)data;
	    			JSONObject payload = new JSONObject();
	    			if(deployStatus == 12){
	    				if(isExport == null){
	    					payload.put("deployStatus","yetToApply");
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine");
	    				}
	    			}
	    			else if(deployStatus == 3){
	    				if(isExport == null){
	    					payload.put("deployStatus","inProgress");
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.not_patching_process_machine");
	    				}
	    			}
	    			else if(deployStatus == 6){
	    				if(isExport == null){
	    					payload.put("deployStatus","success");
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.fully_patched_machine");
	    				}
	    			}
	    			else if(deployStatus == 16 || deployStatus == 10){
	    				if(isExport == null){
	    					payload.put("deployStatus","failed");
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.not_fully_patched_machine_fail");
	    				}
	    			}
	    			columnProperties.put("PAYLOAD", payload);
	    		}
	    		columnProperties.put("VALUE", rename);
	    	}
	    	// Unlike the deploy status column, the screen payload here carries already-localized
	    	// text instead of a keyword.
	    	if(I18N.getMsg("dc.common.published_status").equals(displyColumn) && viewName.equals("publishOnlyApdSystemView")){
	    		String rename = I18N.getMsg("desktopcentral.common.not_applicable");
	    		//yetToPublish -12
	    		//published - 6
	    		//failed -16, 10, 7
	    		if(data != null){
	    			int deployStatus = (Integer)data;
	    			JSONObject payload = new JSONObject();
	    			if(deployStatus == 12){
	    				if(isExport == null){
	    					payload.put("deployStatus",I18N.getMsg("dc.admin.patch.apd.yet_to_publish"));
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.yet_to_publish");
	    				}
	    			}	    			
	    			else if(deployStatus == 6){
	    				if(isExport == null){
	    					payload.put("deployStatus",I18N.getMsg("dc.admin.patch.apd.published"));
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.published");
	    				}
	    			}
	    			else if(deployStatus == 16 || deployStatus == 10 || deployStatus==7){
	    				if(isExport == null){
	    					payload.put("deployStatus",I18N.getMsg("dc.admin.patch.apd.published_failed"));
	    				}
	    				else
	    				{
	    					rename = I18N.getMsg("dc.admin.patch.apd.published_failed");
	    				}
	    			}
	    			columnProperties.put("PAYLOAD", payload);
	    		}
	    		columnProperties.put("VALUE", rename);
	    	}
	    	// Installed patch counts link to a drill-down only on screen and only when above zero.
	    	// The params reuse the request's taskId, taskName and tree and tab state, plus the
	    	// resource id resolved at the start.
	    	if(I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(displyColumn) && viewName.equals("apdSystemView")){
	    		String taskName = request.getParameter("taskName");
	    		int count = 0;
	    		if(data != null){
	    			count = Integer.parseInt(data.toString());
	    		}
	    		String rename = Integer.toString(count);
	    		if(isExport == null && count >0 )
	    		{
					JSONObject payload = new JSONObject();
					JSONObject params = new JSONObject();
					params.put("taskId", taskID);
					params.put("taskName", taskName);
					params.put("status", "Installed");
					params.put("resourceId", String.valueOf(resourceId));
					params.put("selectedTreeElem", selectedTreeElem);
					params.put("tabSelection", tabSelection);
					payload.put("params", params);
		    		columnProperties.put("PAYLOAD", payload);
	    		}	    		
				columnProperties.put("VALUE", rename);
	    	}
	    	// This column builds the payload even for a count of zero, because it tests count >=
	    	// 0. The params use status Missing together with a fixed depStatusId.
	    	if(I18N.getMsg("dc.patch.xml.Failed_Patches").equals(displyColumn) && viewName.equals("apdSystemView")){
	    			    		
				String taskName = request.getParameter("taskName");
	    		int count = 0;	    		
	    		if(data != null){
	    			count = Integer.parseInt(data.toString());
	    		}
	    		String rename = Integer.toString(count);
	    		if(isExport == null && count >=0 ){
					JSONObject payload = new JSONObject();
					JSONObject params = new JSONObject();
					params.put("taskId", taskID);
					params.put("taskName", taskName);
					params.put("status", "Missing");
					params.put("resourceId", String.valueOf(resourceId));
					params.put("selectedTreeElem", selectedTreeElem);
					params.put("tabSelection", tabSelection);
					params.put("depStatusId", "206");
					payload.put("params", params);
		    		columnProperties.put("PAYLOAD", payload);
	    		}
	    		columnProperties.put("VALUE", rename);
	    	}
	    	// Missing patch counts build the drill-down payload only when above zero. The params
	    	// are the same as for failed patches, but without depStatusId.
	    	if(I18N.getMsg("dc.common.MISSING_PATCHES").equals(displyColumn) && viewName.equals("apdSystemView")){
	    		String taskName = request.getParameter("taskName");
	    		int count = 0;
	    		if(data != null){
	    			count = Integer.parseInt(data.toString());
	    		}
	    		String rename = Integer.toString(count);
	    		if(isExport == null && count >0){
					JSONObject payload = new JSONObject();
					JSONObject params = new JSONObject();
					params.put("taskId", taskID);
					params.put("taskName", taskName);
					params.put("status", "Missing");
					params.put("resourceId", String.valueOf(resourceId));
					params.put("selectedTreeElem", selectedTreeElem);
					params.put("tabSelection", tabSelection);
					payload.put("params", params);
		    		columnProperties.put("PAYLOAD", payload);
	    		}
	    		
	    		columnProperties.put("VALUE", rename);
	    	}
	    	// Exports keep the parent's rendering. On screen the resource action helper is handed
	    	// the payload before the navigation params are added to it, and the payload then
	    	// replaces PAYLOAD.
	    	if(I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn) && (viewName.equals("apdSystemView") || viewName.equals("apdDetailedView") || viewName.equals("publishOnlyApdSystemView"))){
	    		String compName = (String)data;
	    		String rename = compName;
	    		String taskId = request.getParameter("taskId");
	    		String taskName = request.getParameter("taskName");	    		
	    		if(isExport == null)
	    		{	    		
	    			JSONObject payload = new JSONObject();
		    		JSONObject params = new JSONObject();
		    		String platformId = request.getParameter("platformId");
		    		String deployStatusId = request.getParameter("deployStatusId");
		    		SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, String.valueOf(resourceId), payload);
					params.put("selectedTreeElem", selectedTreeElem);
					params.put("resourceId", String.valueOf(resourceId));
					params.put("taskId", taskId);
					params.put("platformId", platformId);
					params.put("deployStatusId", deployStatusId);
					params.put("taskName", taskName);
					params.put("tabSelection", tabSelection);
					payload.put("resourceAction", true);
					payload.put("params", params);
					columnProperties.put("PAYLOAD",payload );
	    		}
			}
	    	if(I18N.getMsg("desktopcentral.patch.storedPatches.SupersedeStatus").equals(displyColumn)){
	    		// Applies in any view with this display name. data is cast and unboxed, so null
	    		// throws. 0 means not superseded and any other value means superseded.
	    		int status = (Integer) data;
	    		String value = "--";
	    		if(status == 0){
	    			value = I18N.getMsg("desktopcentral.patch.storedPatches.notsuperseded");
	    		}else{
	    			value = I18N.getMsg("desktopcentral.patch.storedPatches.superseded");
	    		}
	    		columnProperties.put("VALUE", value);
	    	}
	    	// The deployment remarks column of apdSystemView. resourceId is re-read here as a
	    	// Long, overriding the parsed value from the top of the method.
	    	if(columnalais.equals("CollnToResources.REMARKS") && "apdSystemView".equals(viewName)){
	    		String arguments = (String)tableContext.getAssociatedPropertyValue("CollnToResources.REMARKS_ARGS");
	    		Integer statusId = (Integer)tableContext.getAssociatedPropertyValue("CollnToResources.STATUS");
	    		resourceId = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
	    		String value = (data != null) ? data.toString() : null;
	    		HashMap map = new HashMap();
	    		// Only statuses 16, 6 and 7 may get a deployment log payload, and only when the
	    		// log path is present and not "--". An empty map is still stored as PAYLOAD
	    		// otherwise.
	    		if(statusId != null && (statusId == 16 || statusId == 6 || statusId == 7)) // FAILED OR SUCCESS
	    		{
	    			Long collectionId = (Long)tableContext.getAssociatedPropertyValue("TaskToCollection.COLLECTION_ID");
	    			String filePath = (String)tableContext.getAssociatedPropertyValue("DeploymentLogs.DEPLOYMENT_LOG_PATH");
	    			if((filePath == null) || filePath.isEmpty() || "--".equals(filePath))
	    			{
	    				// Do nothing
	    			}
	    			else{
						  	String checkSum	= (String)tableContext.getAssociatedPropertyValue("DeploymentLogs.CHECKSUM");
						  	String checkSumType	= (String)tableContext.getAssociatedPropertyValue("DeploymentLogs.CHECKSUM_TYPE");
						  	Long receivedTime = (Long)tableContext.getAssociatedPropertyValue("DeploymentLogs.STATUS_VERSION");				    		
				    		Long appliedTime = (Long)tableContext.getAssociatedPropertyValue("Collection.MODIFIED_TIME");
				    		// The stored log path is validated against its checksum and type, the
				    		// received time and the collection's modified time. The result then
				    		// feeds the HTML helper, which fills the JSON object.
				    		filePath = ReportColumnTransformer.validateDeploymentLogFilePath(filePath, checkSum, checkSumType, appliedTime, receivedTime);
				    		JSONObject object = new JSONObject();
				    		ReportColumnTransformer.getViewLogHTML(collectionId, resourceId, filePath, object);
				    		map.put("deploymentLogs", object);	    		
	    			}	
	    		}
	    		columnProperties.put("PAYLOAD",map);
	    		
	    		// A missing status becomes -1, which falls into the final else, so the remark
	    		// shows "--".
	    		int installStatus = (statusId != null) ? statusId : -1;
	    		if(installStatus == 12 || installStatus == 16 || installStatus == 10){ //YET TO APPLY OR FAILED
	    			//Normalize the remarks.
	    			ArrayList<String> allowedRemarksKeys = new ArrayList<String>();
	    			allowedRemarksKeys.add("dc.db.agent.patch.rh_cache_system_not_subscribed");
	    			allowedRemarksKeys.add("dc.db.agent.config.common.user_skip_colln");
	    			allowedRemarksKeys.add("dc.db.agent.patchinstall.wnd_expired");	    			
	    			allowedRemarksKeys.add("dc.db.agent.config.patchscan.apt_corrupted");
	    			allowedRemarksKeys.add("dc.db.agent.config.patchscan.yum_already_running");
	    			allowedRemarksKeys.add("dc.db.agent.patch.rh_cache_system_not_nominated");
	    			allowedRemarksKeys.add("dc.db.agent.patch.rh_not_subscribed");
	    			allowedRemarksKeys.add("dc.patch.configremarks.pre_dep_action_failed_remarks");
	    			allowedRemarksKeys.add("dc.patch.configremarks.post_dep_action_failed_remarks");
	    			allowedRemarksKeys.add("dc.patch.configremarks.pre_dep_action_failed");
	    			allowedRemarksKeys.add("dc.patch.configremarks.post_dep_action_failed");
	    			allowedRemarksKeys.add("dc.db.agent.patch.unable_to_reach_vendor");
	    			allowedRemarksKeys.add("dc.db.agent.config.patch.deployment_failed_no_offlinemeta_server");
	    			allowedRemarksKeys.add("dc.db.agent.config.patch.deployment_failed_no_offlinemeta_ds");
	    			allowedRemarksKeys.add("dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_invalid_agent_certificate");
	    			allowedRemarksKeys.add("dc.db.agent.config.patchscan.scan_succes_without_offlinemeta_unmanaged_edition");
	    			allowedRemarksKeys.add("dc.db.agent.config.common.dep_policy_error");
	    			allowedRemarksKeys.add("dc.db.agent.patch.repo_manager_already_running");
	    			allowedRemarksKeys.add("dc.db.agent.patch.repo_manager_download_fail");
	    			allowedRemarksKeys.add("dc.db.agent.patch.repo_manager_operation_fail");
	    			allowedRemarksKeys.add("dc.db.agent.patch.os_version_reached_eol");
	    			allowedRemarksKeys.add("dc.db.agent.patch.xml_download_failure");
	 	    		
	    			
	    			// Only allow-listed keys, or any key under the configremarks prefix, are
	    			// shown, expanded with their stored arguments. Every other remark, including
	    			// null, becomes "--".
	    			if(value==null ||( !(allowedRemarksKeys.contains(value) || value.startsWith("dc.patch.configremarks"))) ){
	    				value="--";
	    			}else{
	    				value = I18NUtil.transformRemarks(value, arguments);
	    			}
	    		}
	    		else
	    		{
	    			value = "--";
	    		}
	    	
	    		String valueToTrim = value;
	    		int dataLen=valueToTrim.length();	
	    		String trimdata=valueToTrim;
	    		// Example: a 30-character remark is cut to its first 25 characters plus "...",
	    		// giving 28 characters.
	    		if(dataLen > 25)
	    		{			
	    			trimdata=valueToTrim.substring(0,25)+"...";
	    		}
	    		// If the parent set no TRIMMED_VALUE, the full text goes to VALUE. Otherwise the
	    		// trimmed text goes to TRIMMED_VALUE and the full text to ACTUAL_VALUE.
	    		String trimmedVal=(String)columnProperties.get("TRIMMED_VALUE");		
	    		if(trimmedVal==null)
	    		{
	    			columnProperties.put("VALUE",value);			
	    		}
	    		else
	    		{
	    			columnProperties.put("TRIMMED_VALUE", trimdata);
	    			isExport = request.getParameter("isExport");
	    			// Here only a case-insensitive "true" counts as export. Any other non-null
	    			// value takes the escaping path.
	    			if(isExport != null && isExport.equalsIgnoreCase("true")){
	    				columnProperties.put("ACTUAL_VALUE", value);
	    			}else{
	    				// escape quotes and backslashes for the markup
	    				value = value.replaceAll("[\"]","&#34;");
	    				// Each backslash becomes two &#92; entities. Double quotes were already
	    				// turned into &#34; on the line above.
	    				value = value.replaceAll("[\\\\]","&#92;&#92;"); 
	    				columnProperties.put("ACTUAL_VALUE", value);
	    				if((installStatus==7) || (installStatus==16)) // remarks of failed statuses are shown in red
	    				{
	    					columnProperties.put("CSS", "text--red");// No I18N
	    				}
	    				else
	    				{
	    					columnProperties.put("CSS", "bodytext");
	    				}
	    			}	    			
	    		}
	    		// link to the knowledge base article for repo manager errors
	    		ArrayList<String> readKbRemarks = new ArrayList<String>();
	    		// The four repo manager keys are expanded with this row's arguments and compared
	    		// with the final remark text. On a match the cell turns red, and PAYLOAD is
	    		// replaced by the knowledge base link and error code, which drops any deployment
	    		// log payload set above.
	    		readKbRemarks.add(I18NUtil.transformRemarks("dc.db.agent.patch.repo_manager_already_running", arguments));
	    		readKbRemarks.add(I18NUtil.transformRemarks("dc.db.agent.patch.repo_manager_download_fail", arguments));
	    		readKbRemarks.add(I18NUtil.transformRemarks("dc.db.agent.patch.repo_manager_operation_fail", arguments));
	    		readKbRemarks.add(I18NUtil.transformRemarks("dc.db.agent.patch.os_version_reached_eol", arguments));
    			if(readKbRemarks.contains(value)){
    				JSONObject payLoad = new JSONObject();
					String link = "https://kb.example/patch-management/knowledge-base/troubleshooting-linux-repo-management-tool-errors.html";
					payLoad.put("link", link);
					payLoad.put("error_code", "5028");
					columnProperties.put("CSS", "text--red");
					columnProperties.put("PAYLOAD", payLoad);
    			}
	    	}
		}
    	catch(Exception e){
			// The stack trace is printed, and the cell keeps whatever attributes were stored
			// before the failure.
			e.printStackTrace();
		}
    }

	/**
	 * Runs per column to decide whether it renders. Write access is checked through DMUserHandler
	 * for the login id, not through request.isUserInRole as in renderCell.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
    	HttpServletRequest request = viewCtx.getRequest();
    	String isExport = request.getParameter("isExport");
    	String displyColumn = tableContext.getDisplayName();
    	String viewName = viewCtx.getUniqueId();
    	String columnAlias = tableContext.getPropertyName();
    	Long technicianID = SYMClientUtil.getLoginId(request);
    	boolean patchWrite = DMUserHandler.isUserInRole(technicianID, "PatchMgmt_Write");
    	// The checkbox column, matched by alias in any case, is hidden in exports and for users
    	// without PatchMgmt_Write.
    	if(columnAlias.equalsIgnoreCase("checkbox") && (isExport != null || !patchWrite)){
			return false;
		}
    	if(viewName.equals("apdListTable") && isExport != null && displyColumn.equals(I18N.getMsg("dc.common.ACTION"))){
    		return false;
    	}
    	// When migrationStatusRendering is present, any value other than a case-insensitive "true"
    	// hides the migration status and deployment option columns. When it is absent, both
    	// remain.
    	if(viewName.equals("apdListTable")){
    		String migrationStatusRendering = request.getParameter("migrationStatusRendering");
    		if(migrationStatusRendering!=null){
    			Boolean showStatus = Boolean.valueOf(migrationStatusRendering);
    			if(!showStatus){
    				if(displyColumn.equals(I18N.getMsg("dc.admin.patch.apd.migration_status"))){
    					return false;
    				}
    				if(displyColumn.equals(I18N.getMsg("dc.common.DEPLOYMENT_OPTION"))){
    					return false;
    				}
    			}
    		}
    	}
		// Columns not hidden above are left to the parent's role check.
		return super.checkIfColumnRendererable(tableContext);
	}


}
