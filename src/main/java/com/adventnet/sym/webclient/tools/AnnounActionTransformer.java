/*
 * Table cell transformer for announcement views. It hides the action column on export or for users
 * without a tools write role. It rewrites each cell after the parent renderer has filled its
 * attributes: time columns become formatted dates, the status column is derived from start and end
 * times and the announcement action, and several internal columns are blanked in the web view.
 * Exports and the AnnouncementStatusCGReportView get plain text or JSON payloads, the normal page
 * gets HTML fragments, and errors are logged instead of thrown.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AnnounActionTransformer extends ToolsTransformer {

	private static Logger logger = Logger.getLogger(AnnounActionTransformer.class.getName());

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String displyColumn = tableContext.getDisplayName();
		String isExport = request.getParameter("isExport");
		// The column is matched by its localized display name, so the test depends on the header
		// containing the translated Action text.
		if (displyColumn.contains(I18N.getMsg("dc.common.ACTION"))) {
			if (isExport != null) {
				return false;
			}
			if (!(request.isUserInRole("Tools_Write") || request.isUserInRole("Tools_Common_Write"))) {
				return false;
			}
		}
		// Every other column, and the action column when allowed, falls back to the parent's
		// decision.
		return super.checkIfColumnRendererable(tableContext);

	}

	@Override
	public void renderCell(TransformerContext context) {
		HashMap columnProperties = null;
		String export = null;
		ViewContext viewContext = context.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		try {
			// The parent call must run first because it fills the rendered attributes that VALUE
			// is read from and written back to.
			super.renderCell(context);
			columnProperties = context.getRenderedAttributes();
			export = request.getParameter("isExport");
			Long collectionId = (Long) context.getAssociatedPropertyValue("CfgDataToCollection.COLLECTION_ID");
			String value = (String) columnProperties.get("VALUE");
			String viewName = viewContext.getUniqueId();
			// Start and end time columns go to the final else branch. Every other property is
			// matched by name in the order below, so the first test that matches wins.
			if (!context.getPropertyName().contains("START_TIME") && !context.getPropertyName().contains("END_TIME")) {
				if (context.getPropertyName().contains("ANNOUNCEMENT_HEADING")) {
					if ("AnnouncementStatusCGReportView".equals(viewName)) {
						columnProperties.put("VALUE", value);
						JSONObject payload = new JSONObject();
						payload.put("deploymentName", value);
						payload.put("redirectLink",
								"/webclient#/uems/tools/announcement/details-announcement?announcementId=" + IAMEncoder.encodeURL(String.valueOf(collectionId)));
						columnProperties.put("PAYLOAD", payload);
					}
					else{
						if(export!=null){
							columnProperties.put("VALUE", value);
						}
					}
				} else if (context.getPropertyName().contains("COLLECTION_TYPE")) {
					// Type 1 exports as Computer and any other value exports as User; outside
					// export the parent's value stays.
					int category = (Integer) context.getAssociatedPropertyValue("Collection.COLLECTION_TYPE");
					if (export != null) {
						if(category ==1 ){
							columnProperties.put("VALUE", "Computer");
						}
						else{
							columnProperties.put("VALUE","User");
						}
					}
				} else if (context.getPropertyName().contains("COLLECTION_ID")) {
					columnProperties.put("VALUE", "");
				} else if (context.getPropertyName().contains("STATUS")) {
					String colValue = "";
					String statusValue ="";
					int action = ((Integer) context.getAssociatedPropertyValue("AnnouncementToolConfig.ANNOUNCEMENT_ACTION")).intValue();
					long currentTime =AnnouncementUtil.getCurrentTimeinUserTimeZone();
					Long startTime = (Long) context.getAssociatedPropertyValue("AnnouncementToolConfig.START_TIME");
					Long endTime = (Long) context.getAssociatedPropertyValue("AnnouncementToolConfig.END_TIME");
					// Stored times are in seconds and are compared with a time in milliseconds,
					// hence the factor 1000; an end time of -1 skips the expiry test. Order sets
					// priority: expired beats suspended (action 2), which beats yet to start.
					// Example: start 100, end -1, action 1 and a current time of 200000 ms gives
					// 200000 > 100000, so the status is in progress.
					if (endTime != -1 && currentTime >= endTime * 1000) {
						colValue = " <div  class='bodytext'  id='" + collectionId + "' >" + I18N.getMsg("dc.common.EXPIRED") + "</div>";
						statusValue = I18N.getMsg("dc.common.EXPIRED");
					} else if (action == 2) {
						colValue = " <div  class='bodytext' id='" + collectionId + "'  >" + I18N.getMsg("dc.db.config.status.suspended") + "</div>";
						statusValue = I18N.getMsg("dc.db.config.status.suspended");
					} else if (currentTime <= startTime * 1000) {
						colValue = " <div  class='bodytext' id='" + collectionId + "'  >" + I18N.getMsg("dc.common.status.yet_to_start") + "</div>";
						statusValue = I18N.getMsg("dc.common.status.yet_to_start");
					} else {
						colValue = " <div  class='bodytext' id='" + collectionId + "'  >" + I18N.getMsg("dc.common.status.in_progress") + "</div>";
						statusValue = I18N.getMsg("dc.common.status.in_progress");
					}

					// Exports and the status report view get the bare label; the page gets a div
					// whose id is the collection ID.
					if (export != null || "AnnouncementStatusCGReportView".equals(viewName)) {
						columnProperties.put("VALUE", statusValue);
					}else {
						columnProperties.put("VALUE", colValue);
					}

				} else if (context.getPropertyName().equals("c2r.remarks")) {
					String arguments = (String) context.getAssociatedPropertyValue("c2r.remarks_args");
					Integer statusId = (Integer) context.getAssociatedPropertyValue("csd.status_id");
					value = (String) columnProperties.get("VALUE");
					// An empty VALUE means the remark has to be built from ACTUAL_VALUE and its
					// arguments.
					if (value.equals("")) {
						value = (String) columnProperties.get("ACTUAL_VALUE");
						value = I18NUtil.transformRemarks(value, arguments);
						String trimdata = value;
						// Remarks over 25 characters show the first 25 plus an ellipsis, while
						// ACTUAL_VALUE keeps the full text; e.g. a 30-character remark shows 28
						// characters.
						if (value.length() > 25) {
							trimdata = value.substring(0, 25) + "...";
						}
						if (statusId != null) {
							int installStatus = statusId;
							// Status ID 7 wraps the trimmed text in the red text style.
							if (installStatus == 7) {
								trimdata = "<span class=\"bodytextred\" >" + trimdata + "</span>";
							}
						}
						columnProperties.put("TRIMMED_VALUE", trimdata);
						columnProperties.put("ACTUAL_VALUE", value);
					} else {
						columnProperties.put("VALUE", value);
					}
				} else if (export == null && context.getPropertyName().equals("resource.name")) {
					
					columnProperties.put("VALUE", "");
				} else if (context.getPropertyName().equals("csd.label")) {
					// On export the stored label is used as an i18n key and translated.
					if (export == null) {
						columnProperties.put("VALUE", "");
					} else {
						columnProperties.put("VALUE", I18N.getMsg(value));
					}
				}
				else if (context.getPropertyName().contains("CONFIG_DATA_ITEM_ID")) {
					HashMap targetDetails = AnnouncementUtil.getInstance().getTargets(collectionId);
					String targets = (String) targetDetails.get("targets");
					// The page receives the target details as a JSON payload; exports get the
					// target string passed through getRedactedValue.
					if (export == null) {
						JSONObject payload = new JSONObject();
						payload.put("targetDetails", targetDetails);
						columnProperties.put("PAYLOAD", payload);
					} else {
						columnProperties.put("VALUE", getRedactedValue(viewContext, targets));
					}
				}
			} else {
				boolean isSAS = CustomerInfoUtil.isSAS;
				// A stored -1 means no time and is shown as --; other values are seconds,
				// multiplied by 1000 for the formatters.
				value = value.equals("-1") ? "--" : value;
				if (!value.equals("--")) {
					Long time = context.getPropertyName().contains("START_TIME") ? (Long) context.getAssociatedPropertyValue("AnnouncementToolConfig.START_TIME"):(Long) context.getAssociatedPropertyValue("AnnouncementToolConfig.END_TIME");
					// Only isExport equal to true, ignoring case, forces getTime. Otherwise SAS
					// deployments use getEventTime and others use getTime.
					if ((export != null) && (export.equalsIgnoreCase("true"))) {
						value = Utils.getTime(time.longValue() * 1000);
					} else {
						if (isSAS)
							value = Utils.getEventTime(time.longValue() * 1000);
						else {
							value = Utils.getTime(time.longValue() * 1000);
						}
					}

				}
				columnProperties.put("VALUE", value);
			}

		} catch (Exception e) {
			// The exception is logged rather than thrown, so the cell keeps whatever was written
			// before the failure, and the attribute map is logged to show it.
			logger.log(Level.SEVERE, "Exception occur in AnnouncementSummary Transformer", e);
			logger.log(Level.INFO, "columnProperties--> {0}", columnProperties);
		}
	}

}
