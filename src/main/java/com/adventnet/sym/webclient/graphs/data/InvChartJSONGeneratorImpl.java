/*
 * Extends the base chart JSON generator so that y-axis values carry a percent suffix and the chart
 * gains a "notes" block showing used and free disk space in GB. constructChartData takes the
 * parent's chart JSON and attaches the result of getNotesJSONObject. That method reads resourceID
 * and logicalDrive from the inherited parameterMap, fetches byte counts through InvFileScanUtil
 * and rounds them to two decimals. It then builds the note position and HTML label from the
 * inherited chart property map. constructMetaData edits the parent's metadata in place.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InvChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl{
	private static Logger logger = Logger.getLogger("InvFileScanLog");

	@Override
    public JSONObject constructChartData() {
        JSONObject chartData = super.constructChartData();
        JSONObject notesJSON = getNotesJSONObject();
        // Notes are attached after the parent has built its data; if getNotesJSONObject failed
        // part way, this key holds a partly filled or empty object.
        chartData.put("notes", notesJSON);
        return chartData;
    }
	
	@Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		JSONObject metaData = super.constructMetaData(xAxisLabel, yAxisLabel);
		JSONArray columns = (JSONArray) metaData.get("columns");
		// Relies on the second column (index 1) being the y-axis with a numeric.format object; if
		// any level is missing, the cast or get throws here, since nothing in this method catches
		// it.
		JSONObject yaxisColumn = (JSONObject) columns.get(1);
		JSONObject yaxisDataType =  (JSONObject) yaxisColumn.get("numeric");
		JSONObject yaxisDataFormat = (JSONObject) yaxisDataType.get("format");
		yaxisDataFormat.put("suffix", "%");
        return metaData;
    }
	
	public JSONObject getNotesJSONObject() {
		
		JSONObject notesJSON = new JSONObject();
			
		// Parsed outside the try, so a missing or non-numeric resourceID throws
		// NumberFormatException to the caller instead of being logged.
		Long resourceID = Long.parseLong(parameterMap.get("resourceID"));
		String logicalDrive = parameterMap.get("logicalDrive");
		try {
			
			InvFileScanUtil invFileScanUtil = new InvFileScanUtil();
			Hashtable<String, Long> diskInfo;
			// "ALL" (any case) asks for totals over every drive; any other value is passed on as a
			// single drive name.
			if (logicalDrive.equalsIgnoreCase("ALL")) {
				diskInfo = invFileScanUtil.getAllDriveInfo(resourceID);
			} else {
				diskInfo = invFileScanUtil.getLogicalDriveInfo(resourceID,
						logicalDrive);
			}

			// Rounds to two decimals: 12.3456 GB becomes 1234.56, rounds to 1235, then divides
			// back to 12.35.
			Float usedSpaceInGB = (float) Math.round(invFileScanUtil
					.convertBytesToGB(diskInfo.get("usedSpace")) * 100)
					/ (float) 100;
			Float freeSpaceInGB = (float) Math.round(invFileScanUtil
					.convertBytesToGB(diskInfo.get("freeSpace")) * 100)
					/ (float) 100;
			
			// chartValues and blockValues are each single-element arrays.
			JSONArray chartValArr = new JSONArray();
			JSONObject chartValue = new JSONObject();
			JSONArray blockValArr = new JSONArray();
			JSONObject blockValue = new JSONObject();
			
			//add chart values
			chartValue.put("x", zohoChartProps.get("NotesXPosFn"));
			chartValue.put("y", zohoChartProps.get("NotesYPosFn"));
			chartValue.put("type", zohoChartProps.get("NotesType"));
			chartValue.put("htmlEl", zohoChartProps.get("NotesHTMLFn"));
			chartValArr.add(chartValue);
			
			notesJSON.put("enabled",zohoChartProps.get("NotesEnabled"));
			notesJSON.put("chartValues",chartValArr);
			
			
			//add notes html string
			blockValue.put("type", zohoChartProps.get("NotesType"));
			// Label format: localized used-space text, then the value in bold with the GB unit, a
			// " | " separator, and the same for free space.
			blockValue.put("htmlEl", 
					I18N.getMsg("desktopcentral.inventory.computerDetails.hardware.USED") + " " + I18N.getMsg("dc.common.SPACE")
					+ ": <b>" + usedSpaceInGB + " " + I18N.getMsg("dc.common.GB") + "</b>"
					+ " | "
					+ I18N.getMsg("dc.inv.common.Free") + " " + I18N.getMsg("dc.common.SPACE")
					+ ": <b>" + freeSpaceInGB + " " + I18N.getMsg("dc.common.GB") + "</b>");
			blockValue.put("fontSize", 13);
			blockValue.put("hAlign", "center");
			blockValue.put("vAlign", "top");
			blockValue.put("id", "test");
			blockValArr.add(blockValue);
			notesJSON.put("blockValues",blockValArr);
			
		
		} catch (Exception e) {
			// Any failure leaves notesJSON with only the keys already put, for example empty when
			// the disk lookup throws.
			logger.log(Level.SEVERE, "Exception occurred while fectching Notes JSON object", e);
		}
		return notesJSON;
	}
	
}
