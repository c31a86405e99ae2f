/*
 * Renders the cells of patch scan views: after the parent renderCell sets defaults, the column's
 * localized display name selects a branch that sets VALUE, PAYLOAD or both in the rendered
 * attributes. The computer-name columns get a resource-action JSON payload whose default tab
 * depends on the view id. The status and language columns are translated through
 * PatchTransformUtil.transformI18N. The patch-count columns get a payload carrying the resource,
 * the patch status and filter context copied from the request. Any exception leaves VALUE as "--".
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PatchScanColumnTransformer extends NewViewRolecheckerTransformer
{
	private static final Logger out = Logger.getLogger(PatchScanColumnTransformer.class.getName());
	
	public void renderCell(TransformerContext tableContext) 
	{
		out.log(Level.FINE,"Entered into PatchScanColumnTransformer.renderCell()");
		try{
		PatchTransformUtil patchTransformUtil = PatchTransformUtil.getInstance();	
		super.renderCell(tableContext);
		ViewContext viewContext = tableContext.getViewContext();		
		HttpServletRequest request    = viewContext.getRequest();
		 Object data            =tableContext.getPropertyValue();
		String isExportStr = request.getParameter("isExport");
		// Export mode holds only when isExport equals "true" ignoring case; for example,
		// isExport=false renders as a normal page.
		boolean isExport = isExportStr!=null && isExportStr.equalsIgnoreCase("true");
		HashMap columnProperties =tableContext.getRenderedAttributes();
		// The view's unique id decides which resource-id alias is read and which default tab the
		// payload opens.
		String viewName= tableContext.getViewContext().getUniqueId();
		 String displayName=tableContext.getDisplayName();
		if(I18N.getMsg("dc.common.COMP_NAME").equals(displayName) || I18N.getMsg("dc.common.LICENSED_SYSTEM").equals(displayName) )
		{
			JSONObject valuesPayLoad = null;
			// The id comes from Resource.RESOURCE_ID, except in the two named views, which read
			// r.RESOURCE_ID instead; a null id is sent as the string "null".
			Long resourceID = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
			if(viewName.equals("SysMCDetailedView") || viewName.equals("TechWebServerMCHardeningDetailedView") ){
				
				resourceID = (Long) tableContext.getAssociatedPropertyValue("r.RESOURCE_ID");
			}
			JSONObject dataPayload = new JSONObject();
			// renderResourceActionEmber is expected to leave a PAYLOAD JSONObject in
			// columnProperties, which is read back and extended. If none is there, the put calls
			// below throw and the catch sets "--".
			SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, String.valueOf(resourceID), dataPayload);
			valuesPayLoad = (JSONObject) columnProperties.get("PAYLOAD");
			JSONObject params = new JSONObject();
			// Only these three views set defaultTab; every other view sends params without it.
			if(viewName.equals("EndOfLifeSoftwareDetailedView")){//No i18N
				params.put("defaultTab", "end-of-life");
			}
			if(viewName.equals("PeerToPeerSoftwareDetailedView")){//No i18N
				params.put("defaultTab", "peer-to-peer");
			}
			if(viewName.equals("RemoteDesktopSharingDetailedView")){//No i18N
				params.put("defaultTab", "remote-desktop-sharing");
			}
			params.put("fromVulSystems", "true");//No i18N
			params.put("resourceId",String.valueOf(resourceID));
			
			// resourceAction is false for detailedApplicableFilterView and detailedSSPView and
			// true for every other view.
			valuesPayLoad.put("resourceAction", !viewName.equals("detailedApplicableFilterView") && !viewName.equals("detailedSSPView"));//No i18N
			valuesPayLoad.put("params", params);//No i18N
			valuesPayLoad.put("css", "anchor-text");//No i18N
			columnProperties.put("PAYLOAD", valuesPayLoad);
		}
		else if(I18N.getMsg("dc.common.AGENT_STATUS").equals(displayName))
		{
			String value = patchTransformUtil.transformI18N(data);
			
			columnProperties.put("VALUE",value);
			// ACTUAL_VALUE carries the same translated text as VALUE.
			columnProperties.put("ACTUAL_VALUE",patchTransformUtil.transformI18N(data));

		}
		
		else if(I18N.getMsg("dc.patch.xml.Last_Scan_Status").equals(displayName))
		{
			// A null REMARKS throws here and the cell shows "--". The two known remark keys show
			// fixed in-progress or initiated messages; any other remark shows the translated data,
			// plus the status payload when not exporting.
			String remarks =tableContext.getAssociatedPropertyValue("PatchClientScanStatus.REMARKS").toString();
			//No i18N
			if("dc.inventory.remark.db.Inv_data_in_Queue".equalsIgnoreCase(remarks))
			{
				String value =I18N.getMsg("dc.common.SCANNING_IN_PROGRESS");
				columnProperties.put("VALUE",value);
			}
			else if("dc.common.SCANNING_INITIATED".equalsIgnoreCase(remarks)){
				String value =I18N.getMsg("dc.common.SCANNING_INITIATED");
				columnProperties.put("VALUE",value);
			}
			else{
				String value =patchTransformUtil.transformI18N(data);
				columnProperties.put("VALUE",value);
				if(!isExport)
				{
					Integer scanStatus =(Integer)tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID");
					// 229 identifies the patch scan status payload
					columnProperties.put("PAYLOAD",  patchTransformUtil.getValuePayload(scanStatus,Integer.valueOf(229)));
				}
			}

		}
		else if(I18N.getMsg("dc.common.LANGUAGE").equals(displayName))
		{
			String value =patchTransformUtil.transformI18N(data);
			columnProperties.put("VALUE",value);
			
		}
		else if(I18N.getMsg("dc.common.MISSING_PATCHES").equalsIgnoreCase(displayName) ||  (I18N.getMsg("dc.common.INSTALLED_PATCHES").equalsIgnoreCase(displayName))   || (I18N.getMsg("dc.patch.xml.Failed_Patches").equalsIgnoreCase(displayName)) )
		{
			// The r.* aliases are tried first, falling back to Resource.* for views that select
			// those instead.
			Long resourceID = (Long)tableContext.getAssociatedPropertyValue("r.RESOURCE_ID");
			String resourceName = (String) tableContext.getAssociatedPropertyValue("r.NAME");
			if(resourceID==null){
				resourceID = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
			}
			if(resourceName==null){
				resourceName = (String) tableContext.getAssociatedPropertyValue("Resource.NAME");
			}
			// A null count shows "0"; the count is not parsed here, so a non-numeric value passes
			// through unchanged.
			String value = "0";
			if(data != null){
				value = data.toString();
			}
			columnProperties.put("VALUE", value);
			JSONObject valueJSONObject =  new JSONObject();

			// The resource id and name go into the payload only for non-export pages, while the
			// status and filter keys are added in both modes.
			if(!isExport){
				valueJSONObject.put("selectedResourceId", String.valueOf(resourceID));
				valueJSONObject.put("selectedResourceName", resourceName);

			}

			if(I18N.getMsg("dc.common.MISSING_PATCHES").equals(displayName))
			{
				valueJSONObject.put("selectedStatus", "missing");
			}
			else if(I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(displayName))
			{
				valueJSONObject.put("selectedStatus", "installed");
			}
			else
			{
				// Any column reaching this branch that is neither missing nor installed is sent as
				// "failed".
				valueJSONObject.put("selectedStatus", "failed");
			}
						
			// Filter context is passed on so the linked view keeps it: dcViewFilterID and
			// criteriaJSON come from request parameters, applicablePatchType, cgID and collId from
			// request attributes, and each is added only when non-null.
			if(request.getParameter("dcViewFilterID") !=null){
				valueJSONObject.put("dcViewFilterID",request.getParameter("dcViewFilterID"));
			}
			if(request.getParameter("criteriaJSON") !=null){
				valueJSONObject.put("criteriaJSON",request.getParameter("criteriaJSON"));
			}
			if(request.getAttribute("applicablePatchType") !=null){
				valueJSONObject.put("applicablePatchType",request.getAttribute("applicablePatchType"));
			}
			if(request.getAttribute("cgID") !=null){
				valueJSONObject.put("cgID",request.getAttribute("cgID"));
			}
			if(request.getAttribute("collId") !=null){
				valueJSONObject.put("collId",request.getAttribute("collId"));
			}
			
			columnProperties.put("PAYLOAD", valueJSONObject);
		}
	}
	catch(Exception ex)
	{
		// Unlike the filter view, the exception is handed to the logger rather than printed, then
		// VALUE falls back to "--".
		out.log(Level.WARNING,"Exception occured while rendering cell value for patch scan view ",ex);
		HashMap columnProperties      = tableContext.getRenderedAttributes();
		columnProperties.put("VALUE",  "--");
	}
	
	}
	
	
}
