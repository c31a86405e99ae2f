/*
 * Adjusts the header and cells of tools list views, mainly the remote file list view
 * showFilesList, by rewriting the attribute map that the ToolsTransformer superclass fills.
 * renderHeader and renderCell call the superclass first and then overwrite the VALUE, PAYLOAD or
 * LINK entries in that same map. setColumnValue formats remark-style text, using getData to
 * replace a trailing 13-digit number with a formatted time, and can trim the result to the
 * column's configured length.
 */
package com.adventnet.sym.webclient.tools.filemanager;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RemoteFileManagerColTransformer extends ToolsTransformer {

	private Logger logger = Logger.getLogger("RemoteFileManagerLogger"); 

	/**
	 * renderHeader
	 * to render checkbox header value
	 */	
	@Override
	public void renderHeader(TransformerContext tableContext) {
		try {
			super.renderHeader(tableContext);
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String checkbox = tableContext.getDisplayName();
			// The display name is compared case-insensitively with the localized checkbox label,
			// so only that header gets an enabled checkbox payload; other headers keep the
			// superclass output.
			if (checkbox.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN", new Object[0]))) {
				JSONObject payloadJSON = new JSONObject();
				boolean hideCheckbox = Boolean.FALSE;
				payloadJSON.put("isDisabled", hideCheckbox);
				headerProperties.put("PAYLOAD", payloadJSON);
				headerProperties.put("VALUE", "");
			}
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
		}
	}

	/**
	 * renderCell
	 * to render file name and file size column
	 */	
	public void renderCell(TransformerContext tableContext) {
		// The request lookup is outside the try block, so a failure here is not turned into the --
		// fallback value.
		ViewContext viewContext = tableContext.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String isExport = request.getParameter("isExport");
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();			
			Object data = tableContext.getPropertyValue();
			String columnalias = tableContext.getPropertyName();
			String viewName = viewContext.getUniqueId();
			if (viewName.equalsIgnoreCase("showFilesList")) {
				if ("checkbox".equals(columnalias)) {
					JSONObject payloadJSON = new JSONObject();
					boolean hideCheckbox = Boolean.FALSE;
					payloadJSON.put("isDisabled", hideCheckbox);
					columnProperties.put("PAYLOAD", payloadJSON);
					columnProperties.put("VALUE", "");
				}
				// On screen, the name comes from the associated FILE_NAME value. When the isExport
				// parameter is present with any value, the superclass value is kept.
				if (isExport == null && columnalias.equals("RemoteFileDetails.FILE_NAME")) {

					String fileName = (String) tableContext.getAssociatedPropertyValue("RemoteFileDetails.FILE_NAME");
					columnProperties.put("VALUE", fileName);
				}
				if (columnalias.equals("RemoteFileDetails.FILE_SIZE_LONG")) {
					// The raw number gets a KB suffix with no unit conversion, so 42 becomes 42KB,
					// and 0 or a negative number shows blank. A null value throws when unboxed and
					// ends in the -- fallback.
					if ((Long) data >= 1) {
						String fileSizeInLong = String.valueOf((Long) data);
						columnProperties.put("VALUE", fileSizeInLong + "KB");
					} else {
						columnProperties.put("VALUE", "");
					}
				}
			}
			// LINK is removed for every column and view, so no cell rendered here is a hyperlink.
			columnProperties.remove("LINK");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while rendering cell value Windows Live Tools view.. . Exception:{0}", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}

	/**
	 * setColumnValue
	 * to render cell values of column names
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
		if (configRow.get("TRIM_LENGTH") != null) {
			int colTrimlength = (int) configRow.get("TRIM_LENGTH");
			data = I18NUtil.transformRemarks(data, arguments);
			// Example: with TRIM_LENGTH 10 and 25 characters of text, TRIMMED_VALUE is the first
			// 10 characters plus ..., VALUE is empty and ACTUAL_VALUE keeps all 25.
			if (data.length() > colTrimlength) {
				trimdata = data.substring(0, colTrimlength);
				trimdata = trimdata + "...";
				columnProperties.put("TRIMMED_VALUE", trimdata);
			} else {
				columnProperties.put("TRIMMED_VALUE", data);
			}
			columnProperties.put("VALUE", "");
		} else {
			data = I18NUtil.transformRemarks(data, arguments);
			columnProperties.put("VALUE", data);
		}
		columnProperties.put("ACTUAL_VALUE", data);
		columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
		return columnProperties;
	}

	/**
	 * getData
	 * to frame data from event log
	 */
	private String getData(String data,String isExport) {
		String newData = data;
		try {
			if(data != null) {
				// Input shorter than 13 characters makes substring throw. The catch logs it and
				// returns the input unchanged, as it also does when the suffix is not all digits.
				Object time = data.substring(data.length() - 13);
				if (time.toString().matches("[0-9]+")) { 
					// Only an isExport value of true, in any letter case, uses Utils.getTime.
					// Every other request, including one without the parameter, uses
					// Utils.getEventTime.
					if(isExport!=null && isExport.equalsIgnoreCase("true"))
					{
						time = Utils.getTime(Long.valueOf(Long.parseLong(time.toString())));
					}
					else {
						time = Utils.getEventTime(Long.valueOf(Long.parseLong(time.toString())));
					}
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
