/*
 * Decides whether the localized ACTION column is shown and fills cell values and payloads for a
 * table of declined custom groups. Columns are identified by comparing the display name against
 * I18N messages. The action column needs both the VulnerabilityMgmt_Admin and All_Managed_Computer
 * roles, and it is dropped for exports and for professional-edition requests that pass
 * TransformerUtils.isVMPProduct. When header or cell rendering fails, the error is logged and the
 * value is set to "--".
 */
package com.me.uems.patch_mgmt.decline_patch.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeclinedCustomGroupsTransformer extends NewViewRolecheckerTransformer {
	/**
	 * PM_LOGGER receives the stack trace at SEVERE, while the class logger records only a warning
	 * line.
	 */
	private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
	private static final Logger out = Logger.getLogger(DeclinedCustomGroupsTransformer.class.getName());
	
	/**
	 * Starts from the parent's decision. The checks below can only turn it to false, never back to
	 * true.
	 */
	@Override
	public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
		String displayColumn = tableContext.getDisplayName();
		boolean canRenderColumn = super.canRenderColumn(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String isExportStr = request.getParameter("isExport");
		// Export mode is on only when isExport equals "true", ignoring case. A missing parameter
		// means a normal view.
		boolean isExport = (isExportStr != null && isExportStr.equalsIgnoreCase("true")) ? true : false;
		Boolean profVMP = LicenseProvider.getInstance().isProfessionalEdition() && TransformerUtils.isVMPProduct(request);
		if(I18N.getMsg("dc.common.ACTION").equals(displayColumn) && (profVMP || isExport) ) {
			canRenderColumn = false;	
		}

		// Non-admins never see the action column, even outside export. An admin still loses it in
		// export or in the professional-edition case above.
		boolean isAdmin = request.isUserInRole("VulnerabilityMgmt_Admin") && request.isUserInRole("All_Managed_Computer");
		if(!isAdmin && I18N.getMsg("dc.common.ACTION").equals(displayColumn)){
			canRenderColumn = false;
		}
		return canRenderColumn;
	}

	
	/**
	 * The parent renders the header. If anything throws, the header VALUE becomes "--".
	 */
	@Override
	public void renderHeader(TransformerContext tableContext) {
		out.log(Level.FINE, "Entered into DeclinedCustomGroupsTransformer.renderHeader()");
		try{
			super.renderHeader(tableContext);
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			String isExport= request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String headerValue = tableContext.getDisplayName();
			out.log(Level.FINE, "Finished Executing SystemFilterViewTransformer.renderHeader()");
		}catch(Exception ex){
			out.log(Level.WARNING, "Exception occured while rendering header value for declined custom groups view ");
			PM_LOGGER.log(Level.SEVERE,"Exception occured while rendering header value for declined custom groups view ",ex);
			HashMap headerProperties = tableContext.getRenderedAttributes();
			headerProperties.put("VALUE", "--");
		}
	}
	/**
	 * The parent renders first, and then VALUE and PAYLOAD are overridden for three columns only.
	 * Other columns keep the parent's output.
	 */
	@Override
	public void renderCell(TransformerContext tableContext) {
		out.log(Level.FINE, "Entered into DeclinedCustomGroupsTransformer.renderCell()");
		try{
			super.renderCell(tableContext);
			ViewContext viewContext = tableContext.getViewContext();
			    HttpServletRequest request=viewContext.getRequest();
			    Object data	= tableContext.getPropertyValue();
			    HashMap columnProperties = tableContext.getRenderedAttributes();
			    String displyColumn=tableContext.getDisplayName();
			    String isExport = request.getParameter("isExport");
			    if(I18N.getMsg("dc.common.ACTION").equals(displyColumn)) {
					boolean isAdmin = request.isUserInRole("VulnerabilityMgmt_Admin") && request.isUserInRole("All_Managed_Computer");
					if(isAdmin){
						JSONObject payload = new JSONObject();
						// The remove-exclusion payload is built only for the
						// VMDeclinedCustomGroupListView view. For other views, an admin's action
						// cell keeps the parent's value.
						if(tableContext.getViewContext().getUniqueId().equals("VMDeclinedCustomGroupListView")) {
							// The cast throws ClassCastException if the value is not a Long. The
							// catch then shows "--". A null becomes the text "null" through
							// String.valueOf.
							Long groupResourceId = (Long)tableContext.getAssociatedPropertyValue("DeclinedThreatGroups.GROUP_RESOURCE_ID");
							int value = Integer.valueOf(1);  
							payload.put("groupResourceId", String.valueOf(groupResourceId));
							payload.put("hasEdit", value);
							columnProperties.put("PAYLOAD", payload);
							columnProperties.put("VALUE",	I18N.getMsg("vmp.common.remove_exclusion"));
						}
					}else{
						columnProperties.put("VALUE",I18N.getMsg("dc.common.not_authorized"));
					}
			     }else if(I18N.getMsg("dc.common.MODIFIED_TIME").equals(displyColumn)){
	                // A null time keeps the parent's value. Exports use Utils.getTime, and the
	                // on-screen view uses Utils.getEventTime.
	                if(data != null){
	                	if(isExport != null && isExport.equalsIgnoreCase("true")){
	                		columnProperties.put("VALUE", Utils.getTime((Long)data));
	                	}else{
	                		columnProperties.put("VALUE", Utils.getEventTime((Long)data));
	                	}
	                }
	     		} else if(I18N.getMsg("vmp.common.EXCLUSION_GROUP_NAME").equals(displyColumn)){
	     			JSONObject payload = new JSONObject();
	     			// The group id goes into the payload as a string, the same way as in the
	     			// action column.
	     			Long groupResourceId = (Long)tableContext.getAssociatedPropertyValue("DeclinedThreatGroups.GROUP_RESOURCE_ID");
	     			payload.put("groupResourceId", String.valueOf(groupResourceId));
					columnProperties.put("PAYLOAD", payload);					
					// The stored group name is used as an I18N key. A null value throws
					// NullPointerException, which the catch turns into "--".
					columnProperties.put("VALUE",	I18N.getMsg(data.toString()));
	            }
		}catch(Exception ex){
			out.log(Level.WARNING, "Exception occured while rendering cell value for declined custom groups view ");
			PM_LOGGER.log(Level.SEVERE,"Exception occured while rendering cell value for declined custom groups view ",ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}
}
