/*
 * Renders the header and cells of an inventory schedule-scan table on top of
 * InventoryTransformer's own rendering. When exporting, the header pass blanks the Action column.
 * Every cell first reads the row's scheduler class ID. The value is then set by column: enabled or
 * disabled text plus an ISENABLED payload from the scheduler API, the next execution time, or a
 * localized repeat frequency. Any exception during a cell sets its value to "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvScheduleScanTransformer extends InventoryTransformer {
	static String className = InvScheduleScanTransformer.class.getName();
	static Logger out = Logger.getLogger(className);
	
	@Override
	public void renderHeader(TransformerContext tableContext) 
	{
		super.renderHeader(tableContext);
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String displayName = tableContext.getDisplayName();
		out.log(Level.FINE, "Entered into InvScheduleScanTransformer.renderHeader()");
		// The column is found by comparing with localized text, so the match follows the current
		// message bundle. Here any non-null isExport blanks the header, while renderCell needs the
		// exact string "true".
		if(displayName.equals(I18N.getMsg("dc.common.ACTION"))){
			if(isExport!=null) {
				headerProperties.put("VALUE", "");
			}	
		}
		out.log(Level.FINE, "Finished Executing InvScheduleScanTransformer.renderHeader()");
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		out.log(Level.FINE, "Entered into InvScheduleScanTransformer.renderCell()");
		try {
			// The base renderer runs first, so the VALUE entries set below overwrite what it put
			// there.
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object columnValue = tableContext.getPropertyValue();

			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			String selectedTab = request.getParameter("tab");
			if(selectedTab == null){
				selectedTab ="Inventory";
			}

			Long technicianID = null;
			if (tableContext.getAssociatedPropertyValue("AaaLogin.LOGIN_ID") != null) {
				technicianID = Long.parseLong(tableContext.getAssociatedPropertyValue("AaaLogin.LOGIN_ID").toString());
			}
			String technicianName = (String) tableContext.getAssociatedPropertyValue("CreatedUser.FIRST_NAME");
			Long loggedInTechnicianID = SYMClientUtil.getLoginId(request);
			if(technicianID == null){
				technicianID = loggedInTechnicianID;
			}
			
			String columnAlias = tableContext.getPropertyName();
			String displayName = tableContext.getDisplayName();
			// This is parsed for every cell whatever the column, so a row without
			// SCHEDULER_CLASS_ID throws and the catch shows "--" in that cell.
			Long schedulerClassID = Long.parseLong(tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.SCHEDULER_CLASS_ID").toString());

			if(columnAlias.equals("TaskDetails.TASK_ID")) {
				// Only the exact string "true" blanks this cell; the Status column matched below
				// is not blanked on export.
				if("true".equals(isExport)) {
					columnProperties.put("VALUE", "");
				} else {
					boolean isEnabled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassID);
					JSONObject payload = new JSONObject();
					payload.put("ISENABLED", isEnabled);

					String value=I18N.getMsg("dc.common.ENABLED");
					if(!isEnabled) {
						value=I18N.getMsg("dc.common.DISABLED");
					}
					columnProperties.put("VALUE",value);
					columnProperties.put("PAYLOAD",payload);
				}
			}

			// Matched by localized display name rather than alias, so one cell can pass both this
			// and the TASK_ID branch; both write the same VALUE and PAYLOAD.
			if(displayName.equals(I18N.getMsg("dc.common.STATUS"))){
				boolean isEnabled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassID);
				JSONObject payload = new JSONObject();
				payload.put("ISENABLED", isEnabled);
				String value=I18N.getMsg("dc.common.ENABLED");
				if(!isEnabled) {
					value=I18N.getMsg("dc.common.DISABLED");
				}
				columnProperties.put("VALUE",value);
				columnProperties.put("PAYLOAD",payload);
			}

			if(columnAlias.equals("SCHEDULE_TIME")) {
				// The next run is looked up by the row's TASK_ID and formatted with
				// Utils.getEventTime.
				Long taskID = Long.parseLong(tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.TASK_ID").toString());
				Long nextTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskID);
				columnProperties.put("VALUE", Utils.getEventTime(nextTime));
			}
			if(columnAlias.equals("ScheduledTaskDetails.REPEAT_FREQUENCY")){
				String repeatFreq = String.valueOf(tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.REPEAT_FREQUENCY").toString());
				// Matching ignores case; any other frequency keeps the value the base renderer
				// set.
				if(repeatFreq.equalsIgnoreCase("weekly")) {
					columnProperties.put("VALUE", I18N.getMsg("dc.common.WEEKLY"));
				}
				else if(repeatFreq.equalsIgnoreCase("daily")) {
					columnProperties.put("VALUE", I18N.getMsg("dc.common.DAILY"));
				}
				else if(repeatFreq.equalsIgnoreCase("monthly")) {
					columnProperties.put("VALUE", I18N.getMsg("dc.common.MONTHLY"));
				}
			}
		}catch (Exception ex) {
			out.log(Level.WARNING,"Inventory Management : Exception occurred while rendering cell value for inventory scan view ");
			ex.printStackTrace();
			// The fallback goes into the same attribute map, so a cell that fails partway shows
			// "--" rather than a partial value.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE","--");
		}
	
	}
}
