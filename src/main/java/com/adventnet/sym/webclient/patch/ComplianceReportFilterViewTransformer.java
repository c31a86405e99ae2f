/*
 * Formats each cell of the compliance report views, picking the treatment by comparing the
 * column's display name with localized labels. renderCell first lets the parent transformer render
 * the cell. It then reads the cell value and the request's isExport flag. For interactive
 * rendering it stores a JSON PAYLOAD, and sometimes VALUE or LINK, in the cell's rendered
 * attributes; exports get plain text or keep the parent's output. The SystemComplianceReport view
 * builds resource-level payloads and other views build branch-office payloads, while
 * checkIfColumnRendererable hides the customer name column outside MSP mode.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 *Transformer Class which extends from NewViewRolecheckerTransformer 
 * 
 *
 */

public class ComplianceReportFilterViewTransformer extends NewViewRolecheckerTransformer {
	 private static final Logger out =   Logger.getLogger(ComplianceReportFilterViewTransformer.class.getName());
	 @Override
	    public void renderCell(TransformerContext tableContext) {
	       out.log(Level.FINE,"Entered into ComplianceReportFilterViewTransformer.renderCell()");
	        try {
	        	// The parent renders first, so the attributes changed below start from its output;
	        	// any exception from here on is caught and the cell shows "--".
	        	super.renderCell(tableContext);
	        	String displyColumn = tableContext.getDisplayName();
	        	Object data = tableContext.getPropertyValue();
	        	HashMap columnProperties = tableContext.getRenderedAttributes();
	        	ViewContext viewCtx = tableContext.getViewContext();
	        	HttpServletRequest request = viewCtx.getRequest();
	        	// Only null or a case-insensitive "false" counts as interactive rendering; any
	        	// other value is treated as an export, and most branches then skip the JSON
	        	// payload.
	        	String isExport = request.getParameter("isExport");
				String viewName = tableContext.getViewContext().getUniqueId();
	            String selectedTab="";
	            String selectedTreeElem = "";
	            if (request.getParameter("selectedTab") != null) {
	                selectedTab = request.getParameter("selectedTab");
	            }
	            // A selectedTab request attribute, when present, overrides the request parameter
	            // of the same name.
	            if (request.getAttribute("selectedTab") != null) {
					selectedTab = (String)request.getAttribute("selectedTab");
				}
	            if (request.getAttribute("selectedTreeElem") != null) {
	    			selectedTreeElem = (String)request.getAttribute("selectedTreeElem");
	    		}
	    		// For selectedTreeElem the order is reversed: the attribute is read first and a
	    		// request parameter overwrites it.
	    		if (request.getParameter("selectedTreeElem") != null) {
	    			selectedTreeElem = request.getParameter("selectedTreeElem");
	    		}
	        	// Columns are matched by localized display name, so each test depends on the
	        	// current locale's message; the first matching branch handles the cell and
	        	// unmatched columns keep the parent's rendering.
	        	if(I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn)){
	        		if (isExport == null || isExport.equalsIgnoreCase("false")) {
		        		// The cast expects the name column to hold a String; any other type throws
		        		// ClassCastException and the cell falls back to "--".
		        		String rename = (String) data;
		        		Long resourceID = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
		        		Object obj = tableContext.getPropertyValue();
		        		JSONObject payload = new JSONObject();
		        		columnProperties.put("VALUE", rename);
		        		// The payload object goes to the helper before the keys below are added,
		        		// and that same object is then stored as PAYLOAD.
		        		SYMClientUtil.renderResourceActionEmber( tableContext, columnProperties,obj, String.valueOf(resourceID), payload);
		        		JSONObject params = new JSONObject();
						params.put("selectedTreeElem", selectedTreeElem);
						params.put("resourceId", String.valueOf(resourceID));
						params.put("selectedTab",selectedTab);
						payload.put("resourceAction", true);
						payload.put("params", params);
						payload.put("css","anchor-text");
						columnProperties.put("PAYLOAD", payload);
	        		}
				}
				else if (I18N.getMsg("dc.common.MISSING_PATCHES").equalsIgnoreCase(displyColumn) || I18N.getMsg("dc.common.INSTALLED_PATCHES").equalsIgnoreCase(displyColumn) || I18N.getMsg("dc.patch.common.APPLICABLE_PATCHES").equalsIgnoreCase(displyColumn)){
					if (isExport == null || isExport.equalsIgnoreCase("false")) {
						// The system report builds per-resource payloads; every other view
						// reaching this branch is handled as a branch-office summary keyed by
						// branch ID.
						if(viewName.equals("SystemComplianceReport")){
							Long resourceID = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
							String resourceName = (String)tableContext.getAssociatedPropertyValue("Resource.NAME");
							String value = "0";
							if(data!=null){
								value = data.toString();
							}
							JSONObject payload = new JSONObject();
							JSONObject params = new JSONObject();
							params.put("resourceId", String.valueOf(resourceID));
							params.put("selectedTab", selectedTab);
							// STATUS starts as Missing and only the installed-patches column
							// changes it, so the applicable-patches column also carries Missing.
							params.put("STATUS", "Missing");
							payload.put("css","text--red");
		            		if (I18N.getMsg("dc.common.MISSING_PATCHES").equals(displyColumn)) {
		            			params.put("STATUS", "Missing");
		            		} 
		            		else if (I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(displyColumn)) {
		            			params.put("STATUS", "Installed");
		            		}
		                    else {
		                    	params.put("STATUS", "Missing");
		                    }
							payload.put("params", params);
							columnProperties.put("PAYLOAD", payload);
						}
						else{
			                 Long branchId = (Long)tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID");
			                 String branchName = (String)tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_NAME");
			                 // Parsed from the cell text; null data or non-numeric text throws and
			                 // ends in the "--" fallback.
			                 Integer count = Integer.parseInt(data.toString());
			                 JSONObject payload = new JSONObject();
			                 payload.put("branchId",String.valueOf(branchId));
			                 payload.put("branchName",branchName);
			                 payload.put("count",count);
			                 // Applicable-patches cells in this view get a payload with branch,
			                 // name and count but no status and no link.
			                 if (I18N.getMsg("dc.common.MISSING_PATCHES").equals(displyColumn)) {
		            			 payload.put("status","missing");
		            			 // A detail link is added only for a positive count, e.g. a cell
		            			 // with 0 missing patches renders without LINK.
		            			 if (count > 0) {
		            				 columnProperties.put("LINK", "remote-office-patch-summary.patch-details");
				                 }
		            		} 
		            		else if (I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(displyColumn)) {
		            			payload.put("status","installed");
		            			if (count > 0) {
		            				columnProperties.put("LINK", "remote-office-patch-summary.patch-details");
				                }
		            		}
							columnProperties.put("PAYLOAD", payload);
						}
					}
				}else if(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS").equals(displyColumn)){
					// 0 maps to the non-compliant label and any other integer, such as 1, to the
					// compliant label; null data fails on unboxing and falls to "--".
					Integer value = (Integer)data;
					String status;
					if(value == 0){
						status = I18N.getMsg("bmp.common.NON_COMPLIANT_COMPUTERS");
					}else{
						status = I18N.getMsg("bmp.common.COMPLIANT_COMPUTERS");
					}
					if(isExport == null || isExport.equalsIgnoreCase("false")){
						JSONObject payload = new JSONObject();
						payload.put("status", status);
		                columnProperties.put("PAYLOAD", payload);
					}
					else{
						// Exports show the label text itself instead of a payload.
						columnProperties.put("VALUE", status);
					}
				}
				else if(I18N.getMsg("dc.common.COMPLIANCE_PERCENTAGE").equals(displyColumn)){
					String valueStr = data.toString();
					// Example: data 75 gives payload percentage 75 and VALUE "75%". Parsing runs
					// before the export check, so non-integer text fails and shows "--" even when
					// exporting.
					Integer value = Integer.parseInt(valueStr);
					if(isExport == null || isExport.equalsIgnoreCase("false")){
						JSONObject payload = new JSONObject();
						payload.put("percentage", value);
						payload.put("viewName", (String)viewCtx.getUniqueId());
		                columnProperties.put("PAYLOAD", payload);
		                String percantage = value +"%";
		                columnProperties.put("VALUE", percantage);
					}
					else{
						columnProperties.put("VALUE", String.valueOf(data)+"%");
					}
				}
				else if((I18N.getMsg("dc.common.MANAGED_COMPUTERS").equals(displyColumn) || I18N.getMsg("dc.common.non_compliant_machines").equals(displyColumn) || I18N.getMsg("dc.common.compliant_machines").equals(displyColumn))){
					if(isExport == null || isExport.equalsIgnoreCase("false")){
							Long branchId = (Long)tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID");
							String countstr = data.toString();
		                	Integer count = Integer.valueOf(countstr);
		                	JSONObject payload = new JSONObject();
		                	payload.put("branchId", String.valueOf(branchId));
		                	payload.put("count", count);
		                	// Non-compliant cells get compliantStatus 0 and compliant cells 1; the
		                	// managed computers column carries only branch ID and count.
		                	if(displyColumn.equals(I18N.getMsg("dc.common.non_compliant_machines"))){
	                			payload.put("compliantStatus",0);
	                		}
		                	else if(displyColumn.equals(I18N.getMsg("dc.common.compliant_machines"))){
		                		payload.put("compliantStatus",1);
	                		}
		                    columnProperties.put("PAYLOAD", payload);
					}
				}
			}
	        catch(Exception ex){
	            out.log(Level.WARNING,"Exception occured while rendering cell value for ComplianceReportFilterViewTransformer view ");
	            ex.printStackTrace();
	            // On any failure the cell shows "--" in place of what the parent rendered.
	            HashMap columnProperties = tableContext.getRenderedAttributes();
	            columnProperties.put("VALUE","--");
	        }
	    }
	 @Override
	    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	    {
	        String columnAlias=tableContext.getPropertyName();
	        // Only the customer name column is gated here: outside MSP mode it is never rendered,
	        // and every other case defers to the parent's check.
	        if ("CustomerInfo.CUSTOMER_NAME".equalsIgnoreCase(columnAlias)) {
	            if (!CustomerInfoUtil.getInstance().isMSP()) {
	                return false;
	            }
	        }
	        return super.checkIfColumnRendererable(tableContext);
	    }
}
