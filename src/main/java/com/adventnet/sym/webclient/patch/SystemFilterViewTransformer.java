/*
 * Renders the cells of a table of systems and their patch status. The parent renderer runs first,
 * then the cell's value is chosen by matching the column's localized display name: computer names
 * get an action payload, nonzero patch counts become filter links, timestamps become formatted
 * text and OS names get icons. The row's resource ID is embedded in checkboxes, links and
 * payloads. When an isExport parameter is present, most columns keep plain values; the checkbox
 * column is also hidden unless the selected tab is a patch management tab.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SystemFilterViewTransformer extends NewViewRolecheckerTransformer{

	static Logger out = Logger.getLogger(SystemFilterViewTransformer.class
			.getName());

	@Override
	public void renderCell(TransformerContext tableContext) {
		out.log(Level.FINE,
				"Entered into SystemFilterViewTransformer.renderCell()");
		try {
			// The parent renders first, so each branch below overwrites the VALUE attribute it
			// already set.
			super.renderCell(tableContext);
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			boolean isPMP = TransformerUtils.isPMP(request);
			Object data = tableContext.getPropertyValue();
			java.util.HashMap columnProperties = tableContext
					.getRenderedAttributes();
			String displyColumn = tableContext.getDisplayName();
			tableContext.getViewContext().getUniqueId();
			String resourceId = null;
			
			// The resource ID is read from the "r.RESOURCE_ID" alias when present, otherwise from
			// "Resource.RESOURCE_ID"; if neither exists it stays null.
			if(tableContext.getAssociatedPropertyValue("r.RESOURCE_ID") != null){
			    resourceId = tableContext.getAssociatedPropertyValue(
                        "r.RESOURCE_ID").toString();
			}else if(tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID") != null){
			    resourceId = tableContext.getAssociatedPropertyValue(
	                    "Resource.RESOURCE_ID").toString();
			}

			String isExport = request.getParameter("isExport");
			
			// A checkbox is drawn only when not exporting and the user holds the PatchMgmt_Write
			// role; its value carries the resource ID, so selections submit under system_list.
			if (I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn)
					&& isExport == null && request.isUserInRole("PatchMgmt_Write")){
					String checkvalue = resourceId;
					String rename = "<input type=\"checkbox\" value=\""
							+ checkvalue + "\" name=\"system_list\" onclick=\""
							+ "\">";
					columnProperties.put("VALUE", rename);
				
			}else if (I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn)) {
				String rename = (String)data;
				Object obj = tableContext.getPropertyValue();
				JSONObject payload = new JSONObject();
				
				columnProperties.put("VALUE", rename);
				// The payload object is passed here and then filled below with the action flag,
				// params and CSS class before being stored under PAYLOAD.
				SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, obj, String.valueOf(resourceId), payload);
				JSONObject params = new JSONObject();
				params.put("fromVulSystems", "true");
				// PMP requests open the scanNetwork tree element; all other requests open
				// systemVulnerability.
				String selectedTreeElem = isPMP ? "scanNetwork" : "systemVulnerability";
				params.put("selectedTreeElem", selectedTreeElem);
				params.put("resourceId", resourceId);
				
				payload.put("resourceAction", true);
				payload.put("params", params);
				payload.put("css", "anchor-text");
				columnProperties.put("PAYLOAD",payload);
				
			} else if (I18N.getMsg("dc.common.MISSING_PATCHES").equals(
					displyColumn)) {
				if (data != null) {
					String missingPatch = data.toString();
					// A count of "0" or an export keeps plain text; for example, data 3 with no
					// isExport becomes a red link calling applySystemFilter with the resource ID
					// and 'missing'.
					if (isExport == null && !missingPatch.equals("0")) {

						columnProperties.put("AUTOLINK", true);
						columnProperties.put("LINK","javascript:applySystemFilter('"+resourceId+"', 'missing');");
						columnProperties.put("INVOKESTYLE","text--red");
					}
				}
				// VALUE is always the raw count, even when it is null or a link was added.
				columnProperties.put("VALUE", data);
			} else if (I18N.getMsg("dc.patch.xml.Failed_Patches").equals(
					displyColumn)) {
				if (data != null) {
					String failedPatch = data.toString();
					if (isExport == null && !failedPatch.equals("0")) {
						columnProperties.put("AUTOLINK", true);
						columnProperties.put("LINK","javascript:applySystemFilter('"+resourceId+"', 'failed');");
						columnProperties.put("INVOKESTYLE",  "text--red");
					}
				}
				columnProperties.put("VALUE", data);
			} else if (I18N.getMsg("dc.common.INSTALLED_PATCHES").equals(
					displyColumn)) {
				if (data != null) {
					String installedPatch = data.toString();
					if (isExport == null && !installedPatch.equals("0")) {
						columnProperties.put("AUTOLINK", true);
						// Installed counts get a link like the other counts but no red style.
						columnProperties.put("LINK","javascript:applySystemFilter('"+resourceId+"', 'installed');");
					}
				}
				columnProperties.put("VALUE", data);
			} else if (I18N.getMsg("dc.common.LAST_SCAN")
					.equals(displyColumn) || I18N.getMsg("dc.common.LAST_SUCCESSFUL_SCAN")
					.equals(displyColumn) || I18N.getMsg("dc.common.LAST_BOOTUP_TIME")
					.equals(displyColumn) || I18N.getMsg("dc.common.LAST_CONTACT_TIME")
					.equals(displyColumn)) {
				String rename = "--";
				if (data != null) {
					// The value must be a Long; -1 and 0 mean no time, so the cell shows "--".
					// Here isExport must equal "true" (ignoring case) to use Utils.getTime, while
					// any other value uses Utils.getEventTime.
					Long date = (Long) data;
					if (date != -1 && date != 0) {
						
						String isExport1 = request.getParameter("isExport");
						if (isExport1 != null
								&& isExport1.equalsIgnoreCase("true")) {
							rename = Utils.getTime(date);
						} else {
							rename = Utils.getEventTime(date);
						}
					}
				}

				columnProperties.put("VALUE", rename);
			}else if ( I18N.getMsg("dc.som.allSoMComputers.os_platform").equals(
                    displyColumn) 
                    && isExport == null) {
                // Only Mac and Linux (ignoring case) get their own icons; any other value gets the
                // Windows icon. A null value throws and falls to the catch block, which shows
                // "--".
                String value = data.toString();
                String imgName =  "/images/windows.png";
                if (value.equalsIgnoreCase("Mac")) {
                    imgName = "/images/mac_icon.png";
                }
                else if (value.equalsIgnoreCase("Linux")) {
                    imgName = "/images/linux_icon.png";
                }
                String displayValue = "<img src='"+imgName+"'>&nbsp;"+value;
                columnProperties.put("VALUE", displayValue);
            }
			else if ( I18N.getMsg("dc.common.LANGUAGE").equals(displyColumn) ) {
				// The cell value is used as a message key and shown translated.
				columnProperties.put("VALUE", I18N.getMsg((String)data));
			}
			
		} catch (Exception ex) {
			out.log(Level.WARNING,
					"Exception occured while rendering cell value for SystemFilterViewTransformer view ");
			ex.printStackTrace();
			// After any exception the cell displays "--" instead of whatever was partly rendered.
			HashMap columnProperties = tableContext
					.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String displyColumn = tableContext.getDisplayName();
		if (displyColumn.equalsIgnoreCase(I18N
				.getMsg("dc.common.CHECKBOX_COLUMN"))) {
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			String isExport = request.getParameter("isExport");
			// The session's selectedTab is read first and then replaced by a request attribute of
			// the same name when one is set.
			String selectedTab = "";
			if(request.getSession()!=null){
				selectedTab= (String)request.getSession().getAttribute("selectedTab");
			}
			String attr = (String) request.getAttribute("selectedTab");
			if(attr!=null){
				selectedTab= attr;
			}
			// The checkbox column is left to the parent's check only outside exports on the
			// PatchMgmt or PatchMgmt_Patch tab; otherwise returning false hides it.
			if(isExport ==null && ("PatchMgmt".equalsIgnoreCase(selectedTab) || "PatchMgmt_Patch".equalsIgnoreCase(selectedTab))){
				return super.checkIfColumnRendererable(tableContext);
			}
			return false;
		}
		// Every column other than the checkbox uses the parent's rule.
		return super.checkIfColumnRendererable(tableContext);
	}

	
}
