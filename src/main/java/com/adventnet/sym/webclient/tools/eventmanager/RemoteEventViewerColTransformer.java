/*
 * Formats the cells of the remote event log table in a web view. renderCell runs the parent
 * rendering first and then overrides the rendered attribute map per column. The logged time
 * becomes a formatted date, the resource name gets a resource action, and the event level and
 * message values are replaced unless the page is exporting; any failure shows "--". setColumnValue
 * fills VALUE, TRIMMED_VALUE and ACTUAL_VALUE for a text column, after getData swaps a trailing
 * 13-digit millisecond timestamp for a readable time and I18NUtil resolves the text with its
 * arguments.
 */
package com.adventnet.sym.webclient.tools.eventmanager;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemoteEventViewerColTransformer extends ToolsTransformer {

	private Logger logger = Logger.getLogger("RemoteEventViewerLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		// A null parameter means a normal page render; each column check below compares against
		// it.
		String isExport = request.getParameter("isExport");
		try {

			// The parent must run first so the attribute map already holds default values before
			// the overrides below replace them.
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalias = tableContext.getPropertyName();
			String viewName = viewContext.getUniqueId();

			if (viewName.equalsIgnoreCase("showRemoteEventLogs") && "RemoteEventLogs.TIME_LOGGED_IN_MS".equals(columnalias)) {
				Long datetime = (Long) data;
				String date_time = DateTime.longdateToString(datetime, "MM/dd/yyyy HH:mm:ss");
				columnProperties.put("VALUE", date_time);
			}
			// This branch needs the export parameter to be absent entirely, whereas the event
			// level and message checks also accept "false".
			if (columnalias.equals("Resource.NAME") && isExport == null) {
				// Unboxing a null RESOURCE_ID throws a NullPointerException, which the catch turns
				// into "--".
				long resourceId = ((Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID"));
				// A trimmed value from earlier rendering takes precedence over the raw cell data
				// as the action's display text.
				String trimmedVal = (String) columnProperties.get("TRIMMED_VALUE");
				if (trimmedVal != null) {
					SYMClientUtil.renderResourceAction(tableContext, columnProperties, data, String.valueOf(resourceId), trimmedVal);
				} else {
					SYMClientUtil.renderResourceAction(tableContext, columnProperties, data, String.valueOf(resourceId), (String) data);
				}
			}
			if (columnalias.equalsIgnoreCase("RemoteEventLogs.EVENT_LEVEL") && (isExport == null || isExport.equals("false"))) {
				String eventLevel = ((String) tableContext.getAssociatedPropertyValue("RemoteEventLogs.EVENT_LEVEL"));
				columnProperties.put("VALUE", eventLevel);
			}
			if (columnalias.equalsIgnoreCase("RemoteEventLogs.EVENT_MESSAGE") && (isExport == null || isExport.equals("false"))) {
				// The message cell text is blanked on screen, while exports keep the original
				// value.
				columnProperties.put("VALUE", "");

			}
			// LINK is removed for every column, so no cell in this view keeps a default link.
			columnProperties.remove("LINK");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while rendering cell value Windows Live Tools view.. . Exception:{0}", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}

	/**
	 * The argsColumn value supplies the arguments that I18NUtil.transformRemarks substitutes into
	 * the cell text.
	 */
	public HashMap setColumnValue(TransformerContext tableContext, String argsColumn) {
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Row configRow = tableContext.getColumnConfigRow();
		String data = (String) tableContext.getPropertyValue();
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		data = getData(data, isExport);
		String arguments = (String) tableContext.getAssociatedPropertyValue(argsColumn);
		String trimdata = "";
		// With a configured TRIM_LENGTH, VALUE is emptied and the text goes to TRIMMED_VALUE. For
		// example, a length of 5 and the text "abcdefgh" give "abcde...".
		if (configRow.get("TRIM_LENGTH") != null) {
			int colTrimlength = (int) (Integer) configRow.get("TRIM_LENGTH");
			data = I18NUtil.transformRemarks(data, arguments);
			if (data.length() > colTrimlength) {
				trimdata = data.substring(0, colTrimlength) + "...";
				columnProperties.put("TRIMMED_VALUE", trimdata);
			} else {
				columnProperties.put("TRIMMED_VALUE", data);
			}
			columnProperties.put("VALUE", "");
		} else {
			data = I18NUtil.transformRemarks(data, arguments);
			columnProperties.put("VALUE", data);
		}
		// ACTUAL_VALUE always holds the full, untrimmed text, which the customShowMessage
		// displayer can show.
		columnProperties.put("ACTUAL_VALUE", data);
		columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
		return columnProperties;
	}

	private String getData(String data, String isExport) {
		Object time;
		String newData = data;
		try {
			if (data != null) {
				// If the text is shorter than 13 characters, substring throws; the catch logs it
				// and the original text is returned unchanged.
				time = data.substring(data.length() - 13);
				// Only an all-digit tail is treated as epoch milliseconds. Text ending in letters
				// is returned unchanged.
				if (time.toString().matches("[0-9]+")) {
					if (isExport != null && isExport.equalsIgnoreCase("true")) {
						time = Utils.getTime(Long.parseLong(time.toString()));
					} else {
						time = Utils.getEventTime(Long.parseLong(time.toString()));
					}
					// Drops the 13 digits and appends the formatted time in their place.
					newData = newData.toString().substring(0, newData.toString().length() - 13);
					newData = newData + time;
				}

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while parsing data for remarks column of system manager...", e);
		}
		return newData;
	}
}
