/*
 * Renders the cells of deployment troubleshooting views by first letting the parent transformer
 * render each cell and then overwriting entries in the cell's rendered-attribute map: VALUE,
 * ACTUAL_VALUE, CSS and PAYLOAD, a JSON object that usually describes a drill-down to a child view
 * through viewName, parentView, displayName and filterParams. Which branch runs depends on the
 * column's localized display name, its raw I18N key, its alias and the view's unique id, and
 * several separate if-blocks run in sequence, so more than one can write to the same cell. Most
 * branches fall back to plain values with no payload when the request carries an isExport
 * parameter. The getTableContextValue helper reads a row value by trying alternative column
 * aliases in turn. Any exception is logged, and the cell keeps whatever was rendered before the
 * failure.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeploymentTSViewColTransformer  extends NewViewRolecheckerTransformer {
    /**
     * Views whose checkbox column gets an isDisabled flag in its payload; the list is built by
     * Arrays.asList, so its size is fixed.
     */
    public List<String> checkBoxApplicableView = Arrays.asList("cbsCorruptionView", "appAlreadyRunningView", "dotNetCorruptView", "appCorruptView","RebootPendingMachinesView");
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Each step reads the current row through tableContext and writes into the map from
     * getRenderedAttributes; because later blocks can overwrite keys set by earlier ones, the
     * order of the blocks below decides the final attributes.
     */
    @Override
    public void renderCell(final TransformerContext tableContext) {
        try {
            // The parent renders first so default attributes are already in the map; every put
            // below replaces one of those defaults or adds a new key.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnAlias = tableContext.getPropertyName();
            // This is the raw I18N key from the column configuration, compared later against
            // literal keys, while displayColumn is the localized name, compared against
            // I18N.getMsg results.
            String displayNameI18N = (String) tableContext.getColumnConfigRow().get("DISPLAYNAME");
            ViewContext viewContext = tableContext.getViewContext();
            String viewName = viewContext.getUniqueId();
            HttpServletRequest request = viewContext.getRequest();
            String displayColumn = tableContext.getDisplayName();
            // A null value means on-screen rendering and any value means export; a few branches
            // also treat the text "false" as on-screen.
            String isExport = request.getParameter("isExport");
            
            // Problem-computer count column; it drills down either from distribution server
            // problems or from the replication and download failure views.
            if((I18N.getMsg("dc.pmp.deployment.ts.no_of_problem_computers")).equalsIgnoreCase(displayColumn)) {
                if(viewName.equalsIgnoreCase("dsProblemView") && columnAlias.equalsIgnoreCase("no_of_machine_pblm_count")) {
                    // A null or non-numeric cell makes parseInt throw, which the outer catch logs,
                    // leaving the parent's rendering in place.
                    Integer compCount = Integer.parseInt(String.valueOf(data));
                    Object officeID = tableContext.getAssociatedPropertyValue("BranchMemberResourceRel.BRANCH_OFFICE_ID");
                    Object collectionId = request.getParameter("collectionID");
                    // In export mode the count is written as a plain number with no payload.
                    if (isExport == null){
                    // A zero count shows "--" with no link; for example, 5 becomes VALUE 5 plus a
                    // payload that opens dsProblemCompView filtered to this branch office, error
                    // group and collection.
                    if (compCount != null && compCount != 0) {
                        String viewRedirectName = "dsProblemCompView";
                        // Long.valueOf throws when errorGroupID is absent from the request, so
                        // this drill-down requires that parameter.
                        Long errId = Long.valueOf(request.getParameter("errorGroupID"));                        
                        JSONObject payload = new JSONObject();
                        JSONObject filterParams = new JSONObject();
                        // String.valueOf turns a missing office id or collection id into the text
                        // "null" instead of skipping the key.
                        filterParams.put("branchOfficeId", String.valueOf(officeID));
                        filterParams.put("errorGroupID", errId);
                        filterParams.put("collectionID", String.valueOf(collectionId));
                        payload.put("filterParams", filterParams);
                        payload.put("parentView", viewName);
                        payload.put("displayName", I18N.getMsg("dc.pmp.deployment.ts.ds_problem_comp_view"));
                        payload.put("distributionDescription", com.adventnet.i18n.I18N.getMsg("dc.admin.RO.DS_DistributionServer"));
                        payload.put("viewName", viewRedirectName);
                        columnProperties.put("PAYLOAD", payload);
                        columnProperties.put("VALUE", compCount);
                    } else {
                        columnProperties.put("VALUE", "--");
                    }
                }else {
                	columnProperties.put("VALUE", compCount);
                }
                }
                else if (viewName.equalsIgnoreCase("FileReplicationFileView") 
                   	 		   || viewName.equalsIgnoreCase("PatchReplicationPatchView")
                   	 		   || viewName.equalsIgnoreCase("PatchDownloadFailedTSView")
                   	 		   || viewName.equalsIgnoreCase("FileDownloadFailedTSView")) {
                   	// One shared payload and filter set is built here for the four replication and
                   	// download-failure views, and each view-specific block below adds its own
                   	// keys.
                   	JSONObject payload = new JSONObject();
                       JSONObject filterParams = new JSONObject();
                       // Either id may be absent from the row, so each one is added only when
                       // present, unlike the distribution-server branch above.
                       Object branchOfficeId = getTableContextValue(tableContext, "BranchOfficeDetails.BRANCH_OFFICE_ID");
                       if(branchOfficeId != null){
                           filterParams.put("branchOfficeId",branchOfficeId.toString());
                       }
                       String collectionID = request.getParameter("collectionID");
                   	if (collectionID != null) {                   				                   		
                   		filterParams.put("collectionID", collectionID);
                   	}
                   	if(viewName.equalsIgnoreCase("PatchReplicationPatchView")) {
                   		// The patch id may come from either alias; for example, if Patch.PATCHID
                   		// is null and p.PATCHID is 42, then 42 is used.
                   		Long patchId = (Long)getTableContextValue(tableContext, "Patch.PATCHID", "p.PATCHID");
                   		Integer languageId = (Integer)getTableContextValue(tableContext, "PMPatchLocation.LANGUAGEID");
                   		// The language id is added only together with a patch id; org.json removes
                   		// a key when it is put with a null value, so a null language id leaves no
                   		// languageId entry.
                   		if(patchId != null) {
                   			filterParams.put("patchId",patchId);
                   			filterParams.put("languageId",languageId);
                   		}
                   		String viewRedirectName =  "PatchReplicationResourceView";
                   		String dispName = com.adventnet.i18n.I18N.getMsg("dc.pmp.ts.deployment.Replication_Resource");
                   		payload.put("viewName", viewRedirectName);
                   		payload.put("parentView",viewName);
                   		payload.put("displayName",dispName);
   		             	filterParams.put("viewType", "PatchReplicationResourceView");
   		             	payload.put("filterParams", filterParams);
                   		
                   	}
                   	if(viewName.equalsIgnoreCase("FileReplicationFileView")) {
                   		Long fileId = (Long)getTableContextValue(tableContext, "DeploymentFileDetails.FILE_ID");
                   		if(fileId != null) {
                   			filterParams.put("fileId",fileId);
                   		}
                   		String viewRedirectName = "FileReplicationResourceView";
   		             	String displayName = com.adventnet.i18n.I18N.getMsg("dc.pmp.ts.deployment.Replication_Resource");
   		             	payload.put("viewName", viewRedirectName);
   		             	payload.put("parentView", viewName);
   		             	payload.put("displayName",displayName);
   		             	filterParams.put("viewType", "FileReplicationResourceView");
  		             	payload.put("filterParams", filterParams);
                   	}
                   	// For both download-failure views, displayName and filterParams are set only
                   	// when the id is found; without it the payload carries only viewName and
                   	// parentView.
                   	if(viewName.equalsIgnoreCase("PatchDownloadFailedTSView")) {
                   		Long patchId = (Long)getTableContextValue(tableContext, "PatchStoreLocation.PATCHID");
                   		Integer languageId = (Integer)getTableContextValue(tableContext, "PatchStoreLocation.LANGUAGEID");
                   		if(patchId != null) {
                   			filterParams.put("patchId",patchId);
                   			filterParams.put("languageId",languageId);
                    		filterParams.put("viewContext","PatchDownloadFailedTSView");
                    		payload.put("displayName",com.adventnet.i18n.I18N.getMsg("dc.patch.common.patch_download_failed_rs_ts_view"));
  		             	   	payload.put("filterParams", filterParams);
                   		}
                   		String viewRedirectName =  "PatchDownloadFailedResourceTSView";
                   		payload.put("viewName", viewRedirectName);
                   		payload.put("parentView", "PatchDownloadFailedTSView");
                   	}
               		if(viewName.equalsIgnoreCase("FileDownloadFailedTSView")) {
                   		Long fileId = (Long)getTableContextValue(tableContext, "DeploymentFileDetails.FILE_ID");
                   		if(fileId != null) {
                   			filterParams.put("fileId",fileId);
                    		filterParams.put("viewContext","FileDownloadFailedTSView");
                    		payload.put("displayName",com.adventnet.i18n.I18N.getMsg("dc.patch.common.file_download_failed_rs_ts_view"));
  		             	   	payload.put("filterParams", filterParams);
                   		}
                   		String viewRedirectName =  "FileDownloadFailedResourceTSView";
                   		payload.put("viewName", viewRedirectName);
                   		payload.put("parentView", "FileDownloadFailedTSView");
                   	}
                   	// The payload is attached even when none of its optional keys were filled.
                   	columnProperties.put("PAYLOAD", payload);
                      }
            }
            // Remarks column: in three views the cell value is itself an I18N key, and in the
            // distribution server problem view it is a parsed remark with an optional
            // knowledge-base link.
            if(I18N.getMsg("dc.common.REMARKS").equalsIgnoreCase(displayColumn)) {
                if(viewName.equalsIgnoreCase("agentUpgradeFailureView") || viewName.equalsIgnoreCase("agentNotInContactView") || viewName.equalsIgnoreCase("dsProblemCompView")) {
                    // A null cell here throws on toString and ends in the outer catch.
                    columnProperties.put("VALUE", I18N.getMsg(data.toString()));
                }
               else if(viewName.equalsIgnoreCase("dsProblemView") && columnAlias.equalsIgnoreCase("DisServerDetails.REMARKS")) {
                if(data != null) {
                    String remarks = "--";
                    remarks = data.toString();
                    // The first element of the parsed remark is looked up as a key; when a second
                    // element is present, transformRemarks builds the text from both and replaces
                    // that plain lookup.
                    String[] rem = I18NUtil.parseI18NString(remarks);
                    remarks = I18N.getMsg(rem[0]);
                    if(rem[1]!=null && rem[1]!="NO_I18N") {
                        remarks=I18NUtil.transformRemarks(rem[0], rem[1]);
                    }
                    // With isExport set to "false" the cell still gets red styling and a payload,
                    // but the link below is added only when the parameter is absent entirely.
                    if (isExport == null || isExport.equalsIgnoreCase("false")) {
                        String kbURL = (String) tableContext.getAssociatedPropertyValue("ErrorCodeToKBUrl.KB_URL");
                        JSONObject payload = new JSONObject();
                        // Empty or "--" URLs are skipped, so the payload stays an empty object and
                        // no link is shown.
                        if(kbURL != null && !kbURL.equals("") && !kbURL.equals("--") && isExport == null) {
                            kbURL = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
                            payload.put("link", kbURL);
                        }
                        columnProperties.put("CSS", "text--red");
                        columnProperties.put("VALUE",remarks);
                        columnProperties.put("ACTUAL_VALUE",remarks);
                        columnProperties.put("PAYLOAD", payload);
                    }
                    else {
                        columnProperties.put("VALUE", remarks);
                    }
                }
                else {
                    columnProperties.put("VALUE", "--");
                }
            }
            }
            if((I18N.getMsg("dc.pmp.ts.deployment.failed_patch_count")).equalsIgnoreCase(displayColumn)) {
                if(viewName.equalsIgnoreCase("diskSpacePblmView") && columnAlias.equalsIgnoreCase("Failed_Patches")) {
                    // Same pattern as the problem-computer count: a zero count shows "--", a
                    // positive count links to the patches of one resource with a disk space
                    // problem, and export shows the bare number.
                    Integer patchCount = Integer.parseInt(String.valueOf(data));
                        if(isExport == null){
                    	if(patchCount!=null && patchCount != 0) {
                    		String viewRedirectName = "diskSpacePblmPatchView";
                    		Long errId = Long.valueOf(request.getParameter("errorGroupID"));
                    		// Both request parameters must be numeric and present, or Long.valueOf
                    		// throws; the collection id is parsed and then turned back into a
                    		// string for the filter.
                    		Long collectionId = Long.valueOf(request.getParameter("collectionID"));
                    		JSONObject payload = new JSONObject();
                    		Object resId = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                    		JSONObject jsonObject = new JSONObject();
                    		jsonObject.put("resourceId", String.valueOf(resId));
                    		jsonObject.put("errorGroupID", errId);
                    		jsonObject.put("collectionID", String.valueOf(collectionId));
                    		payload.put("filterParams", jsonObject);
                    		payload.put("parentView", viewName);
                    		payload.put("displayName", I18N.getMsg("dc.pmp.deployment.ts.disk_space_pblm_patch_view"));
                    		payload.put("viewName", viewRedirectName);
                    		columnProperties.put("PAYLOAD", payload);
                    		columnProperties.put("VALUE", patchCount);
                    	}else {
                    		columnProperties.put("VALUE", "--");
                    	}
                    }else{
                    	columnProperties.put("VALUE", patchCount);
                    }
            }
            }
        	// Checkbox column: matched on the raw key rather than the localized name, and affects
        	// only the views listed in checkBoxApplicableView.
        	if("dc.common.CHECKBOX_COLUMN".equals(displayNameI18N)) {
        		if(checkBoxApplicableView.contains(viewName)) {
        		JSONObject payload = new JSONObject();
        		Object fixId = tableContext.getAssociatedPropertyValue("EPMERRORActionToFix.FIX_ID");
        		// A row with no linked fix has its checkbox disabled, so only fixable rows can be
        		// selected.
        		if(fixId!=null) {
        			payload.put("isDisabled", false);
        		}
        		else {
        			payload.put("isDisabled", true);
        		}
        		columnProperties.put("PAYLOAD", payload);
        	}
        	}
            // This chain runs for every column except the reboot-required patch column and the
            // failed-patch-count column in the agent download-failure and reboot-pending views;
            // those two cases go to the final else, which builds a per-resource patch drill-down.
            if(!((I18N.getMsg("dc.pmp.ts.deployment.patches_req_reboot")).equals(displayColumn)) && 
            		!((I18N.getMsg("dc.pmp.ts.deployment.failed_patch_count")).equals(displayColumn) && (viewName.equalsIgnoreCase("PatchDownloadFailedInAgentView") || viewName.equalsIgnoreCase("RebootPendingMachinesView")))) {
                // Computer-name cells in the install failures view become resource action links
                // that open the install failure detail tab.
                if((I18N.getMsg("dc.common.COMP_NAME")).equalsIgnoreCase(displayColumn) && viewName.equalsIgnoreCase("installFailuresView")){
                        if(data != null){
                    	Long resourceID = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                            if (isExport == null){
                    	    JSONObject payload = new JSONObject();
                    	    // The helper is given the row data, the resource id and a fresh
                    	    // payload; the PAYLOAD entry is then read back from the map so the
                    	    // keys added next go onto the object it left there.
                    	    SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, String.valueOf(resourceID), payload);
                    	    payload = (JSONObject) columnProperties.get("PAYLOAD");
                            payload.put("resourceAction", true);
                            payload.put("css", "anchor-text");
                            payload.put("targetTabName", "installFailureDetailView");
                    	    columnProperties.put("PAYLOAD", payload);
                            }else{
                        	columnProperties.put("VALUE", data); 
                            }
                        }
                        else{
                    	columnProperties.put("VALUE", "--");
                        }
                }
                else if((I18N.getMsg("dc.pmp.ts.deployment.failed_patch_count")).equals(displayColumn) && (viewName.equalsIgnoreCase("cbsCorruptionView") || viewName.equalsIgnoreCase("dotNetCorruptView") || viewName.equalsIgnoreCase("appCorruptView") || viewName.equalsIgnoreCase("appAlreadyRunningView") || viewName.equalsIgnoreCase("installFailuresView"))) {
                	Integer patchCount =0;
                	// The cell is parsed through toString, so a null cell throws and is logged by
                	// the outer catch.
                	patchCount = Integer.valueOf(data.toString());
                	if(isExport == null){
                    	if(patchCount!=0 && patchCount != null) {
                        	JSONObject payload = new JSONObject();
                        	Long resId = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                        	payload.put("resourceId", String.valueOf(resId));
                        	String viewRedirectName = null;
                        	// The enclosing condition allows only these five view names, so one
                        	// case always matches and viewRedirectName is never left null.
                        	switch (viewName){
                        	case "cbsCorruptionView":
                        		 viewRedirectName = "cbsCorruptDetailView";
                                 break;
                        	case "appCorruptView":
                        		 viewRedirectName = "appCorruptDetailView";
                                 break;
                        	case "appAlreadyRunningView":
                        		viewRedirectName = "appAlreadyRunningDetailView";
                        		break;
                        	case "dotNetCorruptView":
                        		viewRedirectName = "dotNetCorruptDetailView";
                        		break;
                        	case "installFailuresView":
                        		viewRedirectName = "installFailureDetailView";
                        		break;
                        	}
                        	// The target is sent as targetTabName with the resource id rather than
                        	// as a viewName with filterParams, unlike the drill-downs above.
                        	payload.put("targetTabName", viewRedirectName);   
                        	columnProperties.put("PAYLOAD", payload);
                        	columnProperties.put("VALUE", patchCount);
                    	}else {
                    		columnProperties.put("VALUE", "--");
                    	}
                	}else{
                		columnProperties.put("VALUE", patchCount);
                	}
                	}
                else if(columnAlias.equalsIgnoreCase("no_of_machine_pblm_count") && viewName.equalsIgnoreCase("installFailureReasonView")){
                	Integer machineCount = 0;
            		// Machine count per install failure reason; a non-zero count links to the
            		// detail tab filtered by the row's install error code.
            		machineCount = Integer.valueOf(String.valueOf(data));
            		if(isExport == null){
                    	if(machineCount!=0 && machineCount != null) {
                        	JSONObject payload = new JSONObject();
                        	String viewRedirectName = null;
                        	Integer ipsErrorCode = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.ERROR_CODE");
                        	viewRedirectName = "installFailureDetailView";
                        	payload.put("errorCode", ipsErrorCode);
                        	payload.put("targetTabName", viewRedirectName);   
                        	columnProperties.put("PAYLOAD", payload);
                        	columnProperties.put("VALUE", machineCount);
                    	}else {
                    		columnProperties.put("VALUE", "--");
                    	}
                	}else{
                    	columnProperties.put("VALUE", machineCount);
                	}
                	}
                
                else if(columnAlias.equalsIgnoreCase("EPMErrorCodes.REMARKS_I18N")) {
                  if(data!=null) {
                    String remarks = "--";
                    String remarks_i18n = String.valueOf(data); // I18N remark
                    // The key is rejected if it is the text "null", empty or "--", so those rows
                    // go straight to the plain-remark fallback.
                    if (remarks_i18n != null && !remarks_i18n.equalsIgnoreCase("null")
                            && !remarks_i18n.isEmpty() && !remarks_i18n.equals("--")) {
                        String value = I18N.getMsg(remarks_i18n);
                        // A translation that is empty or equal to the key itself counts as
                        // missing, leaving remarks at "--".
                        if (!value.equals("") && !value.equals(remarks_i18n)) {
                            remarks = value;
                        }
                    }
                    // Example: key "x.y" with no translation and a stored remark of "--" gives the
                    // support-contact message in installFailureReasonView, or the install status
                    // remark filled with its arguments in installFailureDetailView.
                    if (remarks.equals("--")) {
                        Object remark = tableContext.getAssociatedPropertyValue("EPMErrorCodes.REMARKS");
                        if (remark != null && !String.valueOf(remark).equals("--") && !String.valueOf(remark).isEmpty()) {
                            remarks = String.valueOf(remark);
                        } else {
                            remarks = "--";
                            if (viewName
                                    .equals("installFailureReasonView")) {
                                remarks = I18N.getMsg("dc.patch.common.patch_install_fail_support_contact");
                            } else if (viewName
                                    .equalsIgnoreCase("installFailureDetailView")) {
                                String remarks_ips = String.valueOf(tableContext.getAssociatedPropertyValue("InstallPatchStatus.REMARKS"));
                                String args = (String) tableContext
                                        .getAssociatedPropertyValue("InstallPatchStatus.REMARKS_ARGS");
                                remarks = I18NUtil.transformRemarks(remarks_ips, args);
                            }
                        }
                    }
                    // The payload carries the install error code of the row, which may be absent.
                    JSONObject payload = new JSONObject();
                    Integer errorCode = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.ERROR_CODE");
                    payload.put("error_code", errorCode);
                    if(remarks.isEmpty()) remarks = "--";
                    // Export mode, or a remark that is still "--", writes only the value, so no
                    // red styling or error-code payload is shown.
                    if ((isExport != null && !isExport.equalsIgnoreCase("false")) || remarks.equalsIgnoreCase("--")) {
                        columnProperties.put("VALUE", remarks);
                    } else {
                        columnProperties.put("PAYLOAD", payload);
                        columnProperties.put("VALUE", remarks);
                        columnProperties.put("ACTUAL_VALUE", remarks);
                        columnProperties.put("CSS", "text--red");
                    }
                  }
                  else{
                      // When the I18N key cell is null, only the stored remark and the
                      // view-specific fallbacks are used.
                      Object remark = tableContext.getAssociatedPropertyValue("EPMErrorCodes.REMARKS");
                      // A null remark becomes the text "null" and stays so in views other than the
                      // two handled below.
                      String remarks = String.valueOf(remark);
                      if (remark == null || String.valueOf(remark).equals("--")){
                          if (viewName
                          .equals("installFailureReasonView")) {
                      remarks = I18N.getMsg("dc.patch.common.patch_install_fail_support_contact");
                  } 
                  else if (viewName
                          .equalsIgnoreCase("installFailureDetailView")) {
                      String remarks_ips = String.valueOf(tableContext.getAssociatedPropertyValue("InstallPatchStatus.REMARKS"));
                      String args = (String) tableContext
                              .getAssociatedPropertyValue("InstallPatchStatus.REMARKS_ARGS");
                      remarks = I18NUtil.transformRemarks(remarks_ips, args);
                  }
              }
                      Integer errorCode = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.ERROR_CODE");
                      // An error code of -1 gets no payload, and the payload is added only on
                      // screen.
                      if(errorCode != (-1) && (isExport == null || isExport.equalsIgnoreCase("false"))) {
                      JSONObject payload = new JSONObject();
                      payload.put("error_code", errorCode);
                      columnProperties.put("PAYLOAD", payload);
                      }
                      if(remarks.isEmpty()) remarks = "--";
                      // On screen the remark is shown in red; the VALUE put that follows applies
                      // in every mode.
                      if(isExport == null || isExport.equalsIgnoreCase("false")) {
                      columnProperties.put("CSS", "text--red");
                      columnProperties.put("VALUE", remarks);
                      columnProperties.put("ACTUAL_VALUE", remarks);
                      }
                      columnProperties.put("VALUE", remarks);
                  }
                }
                else if(I18N.getMsg("dc.common.DS_DOWNLOAD_STATUS").equals(displayColumn)){
                    String dsDownloadStatus = (String) tableContext.getAssociatedPropertyValue("DsDownloadStatus");
                    if(dsDownloadStatus!=null){
                        columnProperties.put("VALUE", I18N.getMsg(dsDownloadStatus));
                    }
                    else{
                        columnProperties.put("VALUE", "--");
                    }
                }
            	else if(("dc.pmp.ts.deployment.failed_file_count").equalsIgnoreCase(displayNameI18N) || ("dc.pmp.ts.deployment.failed_patch_count").equalsIgnoreCase(displayNameI18N)) {
                	if(viewName.equalsIgnoreCase("PatchReplicationBOView") 
                   	 	 		|| viewName.equalsIgnoreCase("FileReplicationBOView")) {
                    	JSONObject payload = new JSONObject();
                        JSONObject filterParams = new JSONObject();
                        String viewRedirectName = null;
                        String displayName = null;
                        Object branchOfficeId = getTableContextValue(tableContext, "BranchOfficeDetails.BRANCH_OFFICE_ID");
                        if(branchOfficeId != null){
                            filterParams.put("branchOfficeId",branchOfficeId.toString());
                        }
                        String collectionID = request.getParameter("collectionID");
                    	if (collectionID != null) {                   				                   		
                    		filterParams.put("collectionID", collectionID);
                    	}
                     	// The payload is stored in the map before it is filled; the map keeps a
                     	// reference to the same object, so the keys added below still reach the
                     	// rendered cell.
                     	columnProperties.put("PAYLOAD", payload);
                        if(viewName.equalsIgnoreCase("PatchReplicationBOView")) {
                        	displayName = com.adventnet.i18n.I18N.getMsg("dc.pmp.deployment.ts.patch_replication_failure");
                        	viewRedirectName = "PatchReplicationPatchView";
                        }else if(viewName.equalsIgnoreCase("FileReplicationBOView")) {
                        	displayName = com.adventnet.i18n.I18N.getMsg("dc.pmp.deployment.ts.file_replication_failure");
                        	viewRedirectName = "FileReplicationFileView";
                        }
                        // Only the two view names in the enclosing condition set a target, so the
                        // null guard never skips in practice, while displayName is written as it
                        // stands.
                        if(viewRedirectName!=null)
                        	payload.put("viewName", viewRedirectName);
                        payload.put("parentView",viewName);
                        payload.put("displayName",displayName);
                        payload.put("filterParams", filterParams);
                	}
            	}
                else if(viewName.equalsIgnoreCase("installFailureDetailView") && columnAlias.equalsIgnoreCase("InstallPatchStatus.REMARKS")){
                String remarks = "--";
                if(data!=null) {
                    String args = (String)tableContext.getAssociatedPropertyValue("InstallPatchStatus.REMARKS_ARGS");
                    remarks = I18NUtil.transformRemarksInEnglish((String)data, args);
                }
                columnProperties.put("VALUE", remarks);
                columnProperties.put("ACTUAL_VALUE", remarks);
                }
            }
            else {
            	// Reached only for the two column and view pairs excluded at the head of the
            	// chain; the count opens a per-resource patch view with the error group and
            	// collection as filters.
            	Integer patchCount = Integer.valueOf(String.valueOf(data));
            	if(isExport == null){
            	if(patchCount!=null && patchCount != 0) {
            		JSONObject payload = new JSONObject();
            		String viewRedirectName = null;
            		String displayName = null;
            		// Only these two views set a target and a name; any other view reaching here
            		// builds a payload whose viewName and displayName are null, which org.json
            		// drops.
            		if(viewName.equalsIgnoreCase("PatchDownloadFailedInAgentView")){
            		viewRedirectName = "PatchDownloadFailureInAgentPatchView";
            		displayName = com.adventnet.i18n.I18N.getMsg("dc.pmp.common.patch_download_failed_patch_view");            		}
            		if(viewName.equalsIgnoreCase("RebootPendingMachinesView")){
            			viewRedirectName = "RebootPendingMachinesPatchView";
            			displayName = com.adventnet.i18n.I18N.getMsg("dc.pmp.common.reboot_pending_machines_patch_view");
            		}
            		// Both request parameters must be numeric and present, or Long.valueOf throws
            		// and the count keeps its default rendering.
            		Long errId = Long.valueOf(request.getParameter("errorGroupID"));
            		Long collectionId = Long.valueOf(request.getParameter("collectionID"));
            		JSONObject jsonObject = new JSONObject();
            		Long resId = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
            		jsonObject.put("resourceId", String.valueOf(resId));
            		jsonObject.put("errorGroupID", errId);
            		jsonObject.put("collectionID", String.valueOf(collectionId));
            		payload.put("filterParams", jsonObject);
            		payload.put("parentView", viewName);
            		payload.put("displayName", displayName);
            		payload.put("viewName", viewRedirectName);
            		// The resource id is placed in the filter and also at the top level of the
            		// payload.
            		payload.put("resourceId", String.valueOf(resId));
            		columnProperties.put("PAYLOAD", payload);
            		columnProperties.put("VALUE", patchCount);
            	}else {
            		columnProperties.put("VALUE", "--");
            	}
            	}else{
            		columnProperties.put("VALUE", patchCount);
            	}
            }
        }
        catch(Exception e){
            apdlogger.log(Level.SEVERE, "Exeception Occured in transformer class DeploymentTSViewColTransformer ", e);
        }
    }
	/**
	 * Returns the first non-null value among the given aliases in order, or null when all are null
	 * or none are given; for example, aliases A and B with A null and B 7 return 7.
	 */
	private Object getTableContextValue(TransformerContext tableContext, String... columnAlias) {
        Object data = null;
        for(String alias : columnAlias) {
            data=tableContext.getAssociatedPropertyValue(alias);
            if(data!=null) {
                return data;
            }
        }
        return data;
    }
}
