/*
 * Renders the cells of a table that reports disk-tool runs per resource, after the default
 * transformer has rendered each cell. For rows carrying tool_id, getQueryValues reads six
 * comma-separated associated properties (each a byte stream or a String) into positional arrays.
 * getParams turns those arrays into per-tool lookup tables inside a columnHash that is rebuilt for
 * every cell. getColumnTransformed then picks one tool id for the current column and writes VALUE,
 * ICON and PAYLOAD from those tables. The res.name column instead becomes a resource action whose
 * payload names a drill-down view chosen from the current view's id.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.common.SYMClientUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PMToolsStatusReportTransformer extends DefaultTransformer {

	/**
	 * One logger per instance, used for FINEST traces of each rendered cell and for WARNING
	 * entries when rendering fails.
	 */
	private Logger logger = Logger.getLogger(PMToolsStatusReportTransformer.class.getName());
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			// The default rendering runs first, so every attribute written below replaces what it
			// produced.
			super.renderCell(tableContext);
			// Any value of isExport selects plain-text output; only a missing parameter gives HTML
			// with markup and links.
			String isExport = request.getParameter("isExport");
			// Maps five section names to inner tables keyed by tool id string; getParams fills
			// them and getColumnTransformed reads them, and nothing carries over between cells.
			Hashtable columnHash = new Hashtable();
			columnHash.put("STATUS", new Hashtable());
			columnHash.put("LOGPATH", new Hashtable());
			columnHash.put("START_TIME", new Hashtable());
			columnHash.put("END_TIME", new Hashtable());
			columnHash.put("HISTORY_ID", new Hashtable());

			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();

			// execution_date keeps the default rendering unchanged; returning here also skips the
			// trace logged at the end.
			if(columnalais.equals("execution_date")){
				return;
			}
			// Placeholder that stays for tool columns with null data, unmatched column names and
			// rows without tool_id.
			columnProperties.put("VALUE", "-");

			// If TOOLID ends up absent (the property is neither stream nor String, or the stream
			// is empty), getParams reads the length of a null array, and the catch block leaves
			// "-" in the cell.
			if(tableContext.getAssociatedPropertyValue("tool_id")!=null){

				Hashtable qparams = getQueryValues(tableContext);
				getParams((String[])qparams.get("TOOLID"), (String[])qparams.get("TOOLSTATUS"),(String[])qparams.get("TOOLSTARTTIME"),(String[])qparams.get("TOOLENDTIME"),(String[])qparams.get("TOOLLOGPATH"),(String[]) qparams.get("HISTORY_ID"), columnHash);

				if(data!=null){

					// Column aliases map to tool ids 201 (check_disk), 202 (clean_disk) and 200
					// (defragmenter); each _cp variant passes the same id with
					// "computerStatusPage" as the page argument.
					if(columnalais.equals("check_disk")){
						getColumnTransformed("201",tableContext,"statusPage",columnHash);
					}
					else if(columnalais.equals("clean_disk")){
						getColumnTransformed("202",tableContext,"statusPage",columnHash);
					}
					else if(columnalais.equals("defragmenter")){
						getColumnTransformed("200",tableContext,"statusPage",columnHash);
					}
					else if(columnalais.equals("check_disk_cp")){
						getColumnTransformed("201",tableContext,"computerStatusPage",columnHash);
					}
					else if(columnalais.equals("clean_disk_cp")){
						getColumnTransformed("202",tableContext,"computerStatusPage",columnHash);
					}
					else if(columnalais.equals("defragmenter_cp")){
						getColumnTransformed("200",tableContext,"computerStatusPage",columnHash);
					}
				}
			}
			// The resource-name column shows the raw name; in HTML mode it also becomes an action
			// carrying the next view name.
			if(columnalais.equals("res.name")){

				if(data!=null){

					columnProperties.put("VALUE", data);
					if(isExport==null){
						// resid is read only when not exporting; a missing value makes toString
						// throw, and the catch block resets the cell to "-".
						String resourceId = tableContext.getAssociatedPropertyValue("resid").toString();
						JSONObject payload = new JSONObject();
						ViewContext viewCtx = tableContext.getViewContext();
						String viewName = viewCtx.getUniqueId();
						String nextViewName ="";
						// Maps each listed status view to its computer-level counterpart; any
						// other view id leaves nextViewName empty.
						switch(viewName){
						case "PMToolsStatusView":
							nextViewName ="PMToolsComputerStatusView";
							break;
						case "PMStatusDefragmenterView":
							nextViewName = "PMComputerStatusDefragmenterView";
							break;
						case "PMStatusCleanDiskView":
							nextViewName = "PMComputerStatusCleanDiskView";
							break;
						case "PMStatusCheckDiskView":
							nextViewName = "PMComputerStatusCheckDiskView";
							break;
						case "PMStatusCleanDefragView":
							nextViewName = "PMComputerStatusCleanDefragView";
							break;
						case "PMStatusCheckDefragView":
							nextViewName = "PMComputerStatusCheckDefragView";
							break;
						case "PMStatusCheckCleanView":
							nextViewName = "PMComputerStatusCheckCleanView";
							break;
						}

						payload.put("nextViewName", nextViewName);
						columnProperties.put("PAYLOAD", payload);
						// The payload is already stored under PAYLOAD before being handed to the
						// resource-action renderer as well.
						SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resourceId, payload);
					}
				} 
			}
			// Logged only for cells that did not return early and did not throw.
			String Message = "**** Rendering cell value for tool status columnalais : "+tableContext.getPropertyName()+", collection id : "+tableContext.getAssociatedPropertyValue("collectionID")+", resource id: "+tableContext.getAssociatedPropertyValue("resid")+", execution date : "+tableContext.getAssociatedPropertyValue("execution_date")+" ****";
			logger.log(Level.FINEST, Message);
		}
		catch (Exception ex) {
			String exMessage = "Exception occured while rendering cell value for tool status columnalais : "+tableContext.getPropertyName()+", collection id : "+tableContext.getAssociatedPropertyValue("collectionID")+", resource id: "+tableContext.getAssociatedPropertyValue("resid")+", execution date : "+tableContext.getAssociatedPropertyValue("execution_date");
			logger.log(Level.WARNING, exMessage, ex);
			// On any failure the cell falls back to "-", so a bad number or missing property shows
			// the placeholder instead of partial text.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "-");
		}
	}

	/**
	 * Each of the six properties is read as a ByteArrayInputStream or a String and split on commas
	 * into an array stored under a fixed key; a property of another type, or an empty stream,
	 * leaves its key out. For example tool_id "200,201" becomes TOOLID ["200","201"].
	 */
	public Hashtable getQueryValues(TransformerContext tableContext) throws IOException{
		Hashtable queryValues = new Hashtable();

		String toolid = null;
		if(tableContext.getAssociatedPropertyValue("tool_id") instanceof ByteArrayInputStream){
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("tool_id");
			// toByteArray reads the stream to its end; reset() moves it back to its mark so later
			// reads of the same value in this row see the bytes again.
			byte[] byteToolId = IOUtils.toByteArray(bArrayInput);

			if(byteToolId.length > 0) {
				// Decoded with the platform default charset.
				toolid = new String(byteToolId);				
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("tool_id") instanceof String){
			toolid = (String)tableContext.getAssociatedPropertyValue("tool_id");
		}

		if(toolid!=null){
			// Array positions line up across properties, so index i in every array describes the
			// same tool; String.split drops trailing empty strings, which can make one array
			// shorter than another.
			queryValues.put("TOOLID", toolid.split(","));
		}
		String toolstatus = null;
		if(tableContext.getAssociatedPropertyValue("tool_status") instanceof ByteArrayInputStream) {
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("tool_status");
			byte[] byteToolStatus = IOUtils.toByteArray(bArrayInput);

			if(byteToolStatus.length > 0) {
				toolstatus = new String(byteToolStatus);
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("tool_status") instanceof String){
			toolstatus = (String)tableContext.getAssociatedPropertyValue("tool_status");
		}

		if(toolstatus!=null){
			queryValues.put("TOOLSTATUS", toolstatus.split(","));
		}

		String starttime = null;	
		if(tableContext.getAssociatedPropertyValue("execution_start_time") instanceof ByteArrayInputStream) {
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("execution_start_time");
			byte[] byteExecutionStartTime = IOUtils.toByteArray(bArrayInput);

			if(byteExecutionStartTime.length > 0) {
				starttime = new String(byteExecutionStartTime);				
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("execution_start_time") instanceof String) {
			starttime = (String)tableContext.getAssociatedPropertyValue("execution_start_time");
		}

		if(starttime!=null){
			queryValues.put("TOOLSTARTTIME", starttime.split(","));
		}		

		String endtime = null;
		if(tableContext.getAssociatedPropertyValue("execution_end_time") instanceof ByteArrayInputStream) {
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("execution_end_time");
			byte[] byteExecutionEndTime = IOUtils.toByteArray(bArrayInput);

			if(byteExecutionEndTime.length > 0) {
				endtime = new String(byteExecutionEndTime);				
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("execution_end_time") instanceof String) {
			endtime = (String)tableContext.getAssociatedPropertyValue("execution_end_time");
		}
		if(endtime!= null){
			queryValues.put("TOOLENDTIME",endtime.split(","));
		}
		String LogPath = null;
		if(tableContext.getAssociatedPropertyValue("log_path") instanceof ByteArrayInputStream) {
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("log_path");
			byte[] byteLogPath = IOUtils.toByteArray(bArrayInput);

			if(byteLogPath.length > 0) {
				LogPath = new String(byteLogPath);				
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("log_path") instanceof String) {
			LogPath = (String)tableContext.getAssociatedPropertyValue("log_path");
		}
		if(LogPath!= null){
			queryValues.put("TOOLLOGPATH",LogPath.split(","));
		}
		String historyId = null;
		if(tableContext.getAssociatedPropertyValue("history_id") instanceof ByteArrayInputStream) {
			ByteArrayInputStream bArrayInput =  (ByteArrayInputStream)tableContext.getAssociatedPropertyValue("history_id");
			byte[] byteLogPath = IOUtils.toByteArray(bArrayInput);

			if(byteLogPath.length > 0) {
				historyId = new String(byteLogPath);				
			}
			bArrayInput.reset(); 
		}
		else if(tableContext.getAssociatedPropertyValue("history_id") instanceof String) {
			historyId = (String)tableContext.getAssociatedPropertyValue("history_id");
		}
		if(historyId!= null){
			queryValues.put("HISTORY_ID",historyId.split(","));
		}


		return queryValues;
	}
	/**
	 * Walks the tool ids in order and stores, per id, its status, start time, end time, log path
	 * and history id. A missing status array gives -1 and missing time arrays give 0. Status and
	 * time arrays shorter than tool_id, or non-numeric entries, throw into renderCell's catch. Log
	 * path and history id default to "" and are length-checked instead. A duplicate tool id keeps
	 * the values of its last position. Example: tool_id ["200","201"] and tool_status ["6","7"]
	 * give STATUS {200=6, 201=7}.
	 */
	public void getParams(String[] tool_id,String[] tool_status,String[] start_time,String[] end_time,String[] log_path,String[] history_id,Hashtable columnHash){


		for(int i=0;i<tool_id.length;i++){			
			logger.log(Level.FINEST, "selected tool_id{0}", tool_id[i]);
		}
		for(int i=0;i<tool_id.length;i++){
			// Stored boxed as Integer; getColumnTransformed casts it back with (Integer).
			int status = 0; 
			if(tool_status!=null){
				status = Integer.parseInt(tool_status[i]);
			}
			else{
				status = -1;
			}
			Hashtable st = (Hashtable)columnHash.get("STATUS");
			st.put(tool_id[i], status);
		}

		for(int i=0;i<tool_id.length;i++){
			// Stored boxed as Long, matching the (Long) cast when the start time is read.
			long time = 0;
			if(start_time!=null){
				time = Long.parseLong(start_time[i]);
			}

			Hashtable stime = (Hashtable)columnHash.get("START_TIME");
			stime.put(tool_id[i], time);
		}
		for(int i=0;i<tool_id.length;i++){
			long time = 0;
			if(end_time!=null){
				time = Long.parseLong(end_time[i]);
			}

			Hashtable etime = (Hashtable)columnHash.get("END_TIME");
			etime.put(tool_id[i], time);

		}

		for(int i=0;i<tool_id.length;i++){
			Hashtable logHash = (Hashtable)columnHash.get("LOGPATH");
			// Every tool id gets a non-null entry first, so getColumnTransformed can call equals
			// on the log path without a null check.
			logHash.put(tool_id[i],"");
			if(log_path!=null && i<log_path.length){
				logHash.put(tool_id[i], log_path[i]);
			}
		}
		for(int i=0;i<tool_id.length;i++){
			Hashtable historyIDHash = (Hashtable)columnHash.get("HISTORY_ID");
			// Same default as the log path, so the history id used in the log link is never null
			// for a known tool.
			historyIDHash.put(tool_id[i],"");
			if(history_id!=null && i<history_id.length){
				historyIDHash.put(tool_id[i], history_id[i]);
			}
		}

	}
	/**
	 * Renders one tool's cell: if the tool id has a status and the row has an execution_date, it
	 * builds a start/end time tooltip and chooses icon and text by status; otherwise the value is
	 * "-". PAYLOAD is always written, and holds keys only for status 6 or 7.
	 */
	public void getColumnTransformed(String toolID,TransformerContext tableContext,String page,Hashtable columnHash) throws Exception{ 

		logger.log(Level.FINEST, "After Constructing hash :: {0}", columnHash);
		JSONObject payload = new JSONObject();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String export = null;
		ViewContext viewCtx = tableContext.getViewContext();
		if (viewCtx.getRequest().getParameter("isExport") != null) {
			export = viewCtx.getRequest().getParameter("isExport");
		}


		Hashtable statusHash = (Hashtable)columnHash.get("STATUS");
		// execution_date must be a Long here; any other type throws ClassCastException into
		// renderCell's catch.
		Long executiondate = (Long)tableContext.getAssociatedPropertyValue("execution_date");
		if(statusHash.get(toolID)!=null && executiondate!=null){


			int status = (Integer)statusHash.get(toolID) ;
			Hashtable stimeHash = (Hashtable)columnHash.get("START_TIME");
			long starttime = (Long)stimeHash.get(toolID);
			// Formatting as "yyyy-MM-dd HH:mm:ss" and splitting on the space leaves two parts;
			// index 1 is the HH:mm:ss clock time shown in the tooltip.
			String start_date_time =  DateTime.longdateToString(starttime,"yyyy-MM-dd HH:mm:ss");
			String[] startresult = start_date_time.split(" ");
			String start_time = startresult[1];

			Hashtable etimeHash = (Hashtable)columnHash.get("END_TIME");
			long endtime = (Long)etimeHash.get(toolID);
			String end_date_time =  DateTime.longdateToString(endtime,"yyyy-MM-dd HH:mm:ss");
			String[] endresult = end_date_time.split(" ");
			String end_time = endresult[1];

			// Used as both alt and title of the status text and copied into the payload for status
			// 6 and 7.
			String time = "Start Time : "+start_time+"\n End Time : "+end_time;

			// -1 is the status getParams stores when no tool_status array exists. Statuses other
			// than 72, 73, 6 and 7 set no icon and keep the "-" written by renderCell.
			if(status !=-1){
				Hashtable logHash = (Hashtable)columnHash.get("LOGPATH");
				String logPath = (String) logHash.get(toolID);

				Hashtable historyHash = (Hashtable)columnHash.get("HISTORY_ID");
				String historyID = (String)historyHash.get(toolID);

				// status 72: scheduled, 73: schedule failed, 6: success, 7: failure
				if(status == 72)
				{
					tableContext.getRenderedAttributes().put("ICON","/images/readytodeploy.png");

					if(export ==null){
						// The &nbsp; prefix is HTML-only; export output gets a plain space.
						columnProperties.put("VALUE", "&nbsp;"+I18N.getMsg("dc.db.announ.status.Scheduled"));
					}
					else{
						columnProperties.put("VALUE", " "+I18N.getMsg("dc.db.announ.status.Scheduled"));
					}
				}
				else if(status == 73){
					tableContext.getRenderedAttributes().put("ICON","/images/scheduled.gif");
					// This text is fixed rather than localized and is the same for HTML and
					// export.
					columnProperties.put("VALUE", " Schedule Failed");
				}
				else if(status == 6)
				{
					tableContext.getRenderedAttributes().put("ICON","/images/success.gif");
					// A log link is offered only when the path is neither empty nor "Not
					// Available"; the link passes the history id to viewLogFile, not the path.
					if(!logPath.equals("") && !logPath.equals("Not Available")){
						if(export ==null){
							columnProperties.put("VALUE", "&nbsp;"+"<a ignoreQuickLoad=\"true\" href='javascript:viewLogFile("+historyID+");' alt=\""+time+"\" title=\""+time+"\" >"+I18N.getMsg("dc.common.SUCCESS")+"</a>");
						}
						else{
							columnProperties.put("VALUE",I18N.getMsg("dc.common.SUCCESS"));
						}

						// Tells the client whether this success cell has a viewable log.
						payload.put("logAvailable", Boolean.TRUE);
					}
					else{
						if(export ==null){
							columnProperties.put("VALUE", "&nbsp;"+"<span alt=\""+time+"\" title=\""+time+"\" >"+I18N.getMsg("dc.common.SUCCESS")+"</span>");
						}
						else{
							columnProperties.put("VALUE",I18N.getMsg("dc.common.SUCCESS"));
						}

						payload.put("logAvailable", Boolean.FALSE);
					}

					payload.put("time", time);
				}
				else if(status == 7)
				{
					tableContext.getRenderedAttributes().put("ICON","/images/failureicon.gif");
					// Same log-availability rule as the success case, with the failure icon and
					// message.
					if(!logPath.equals("") && !logPath.equals("Not Available")){
						if(export ==null){
							columnProperties.put("VALUE", "&nbsp;"+"<a ignoreQuickLoad=\"true\" href='javascript:viewLogFile("+historyID+");'  alt=\""+time+"\" title=\""+time+"\" >"+I18N.getMsg("dc.common.FAILURE")+"</a>" );
						}
						else{
							columnProperties.put("VALUE",I18N.getMsg("dc.common.FAILURE"));
						}

						payload.put("logAvailable", Boolean.TRUE);
					}
					else{
						if(export ==null){
							columnProperties.put("VALUE", "&nbsp;"+"<span alt=\""+time+"\" title=\""+time+"\" >"+I18N.getMsg("dc.common.FAILURE")+"</span>" );
						}
						else{
							columnProperties.put("VALUE",I18N.getMsg("dc.common.FAILURE"));
						}
						payload.put("logAvailable", Boolean.FALSE);
					}


					payload.put("time", time);
				}

			}
			else
			{
				// Tools whose status was never supplied render as "-".
				columnProperties.put("VALUE", "-");

			}


		}
		else{
			// Reached when this column's tool id is absent from the row or the row has no
			// execution_date.
			columnProperties.put("VALUE", "-");

		}	
		// Written on every path, replacing any PAYLOAD already set for this cell.
		columnProperties.put("PAYLOAD", payload);

	}



}
