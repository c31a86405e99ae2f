/*
 * Renders the header and cells of custom-column report tables on top of DefaultTransformer. The
 * header label is HTML-encoded. Each cell's text starts from the property value, with the default
 * text as fallback and "--" for blank. The text goes into either VALUE or TRIMMED_VALUE depending
 * on whether the parent rendered a trimmed form. When the isExport parameter is set, PII columns
 * may be masked using a redact type taken from the schedule's task or from export settings.
 * File-upload cells are shown as the row's primary key value joined to the column name. LINK is
 * cleared for every cell that renders without an exception.
 */
package com.me.dc.common.customcolumn;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomColumnTransformer extends DefaultTransformer {

    private Logger logger = Logger.getLogger(CustomColumnTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        HashMap headerProperties = tableContext.getRenderedAttributes();
        // Replaces whatever VALUE the parent set with the encoded display name, so the header text
        // cannot inject HTML.
        headerProperties.put("VALUE", DMIAMEncoder.encodeHTML(tableContext.getDisplayName()));

    }

    /**
     * Looks up ColumnDetails by column name, ANDed with the custom column handler's criteria when
     * it returns one. Returns COLUMN_DESC of the first row, or null when nothing matches or any
     * exception occurs.
     */
    private String getDescriptionForColumn(String columnName) {
        try{
            Criteria columnCriteria = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
            Criteria dynamicColCriteria = DCApiFactoryProvider.getDCCustomColumnHandler().getOPCriteria();
            if (dynamicColCriteria != null) {
                columnCriteria = columnCriteria.and(dynamicColCriteria);
            }
            DataObject dataObject = SyMUtil.getPersistence().get("ColumnDetails", columnCriteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ColumnDetails");
            return (String) row.get("COLUMN_DESC");
            }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred while getting the descriptoin for the Column : "+columnName,e);
         return null;
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request= tableContext.getViewContext().getRequest();
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object dataOb = tableContext.getPropertyValue();
        String columnName = tableContext.getPropertyName();
        // Falls back to the default text, which getDefaultText makes "--" when none is set; a
        // non-null property value replaces it, trimmed.
        String data = getDefaultText();
        tableContext.getViewContext().getUniqueId();
        if (dataOb != null) {
            data = dataOb.toString().trim();
        }
        // An empty or whitespace-only result, including a blank default text, is shown as "--".
        if (data == null || data.toString().trim().length() == 0) {
            data = "--";
        }
        int rowIdx = tableContext.getRowIndex();
        DataObject dataObject = tableContext.getColumnConfiguration();
        String actionName = (String) dataObject.getFirstValue("ACColumnConfiguration", "ACTIONNAME");
        String action = data;
        String refId = tableContext.getViewContext().getReferenceId() + "_" + rowIdx + "_" + tableContext.getColumnIndex();
        String primaryColumnName = (String) request.getAttribute("PRIMARY_KEY_COLUMN_NAMES");
        // PII_CUSTOM_COLUMNS holds column names separated by "###": "A###B" gives [A, B]. When it
        // is absent or blank, the list stays null and no cell counts as PII.
        String piiEnabledColumnsStr = (String) request.getAttribute("PII_CUSTOM_COLUMNS");
        List<String>  piiEnabledColumns=null;
        if(piiEnabledColumnsStr!=null && !piiEnabledColumnsStr.trim().equals("")){
        piiEnabledColumns = Arrays.asList(piiEnabledColumnsStr.split("###"));
        }  
        String columnType = (String) tableContext.getColumnConfigRow().get("COLUMN_TYPE");
        String index = rowIdx + "_" + tableContext.getColumnIndex() + "_" + columnAlias + "_" + defaultText + "_" + primaryColumnName;
        
        boolean isExport =false;
        String isExportString = request.getParameter("isExport");
        String rowData=data;
        String trimmedData = (String)columnProperties.get("TRIMMED_VALUE");

        actionName=actionName==null?"":actionName;
        
        if (trimmedData!= null){
            rowData = trimmedData;
        }
        // Any non-empty isExport parameter turns on export handling, whatever its value.
        if(isExportString!=null && !isExportString.equals("")){
        	isExport= true;
        }
        // Exactly one of TRIMMED_VALUE and VALUE holds rowData here, and the other is null.
        if(trimmedData!= null){
        	columnProperties.put("TRIMMED_VALUE", rowData);
            columnProperties.put("VALUE", null);
        }else{
	        columnProperties.put("TRIMMED_VALUE", null);	
	        columnProperties.put("VALUE", rowData);
        }
	     if(isExport){
    		String forced_type = null;
    		// A file-upload column is recognised by its action name together with cell text "--",
    		// which comes from a blank value or from a "--" default text.
    		boolean isFileUploadColumn=actionName.equalsIgnoreCase("modifyCustomColumnFile") && data.equalsIgnoreCase("--");
    		// Redaction is considered only for listed PII columns, and only when the cell is a
    		// file-upload cell or its property value is null.
    		if((isFileUploadColumn || dataOb == null) && (piiEnabledColumns!=null && piiEnabledColumns.contains(columnName))){
    			String schedule_id = null;
    			String task_id = null;
    			// Only the first scheduleID parameter is used. A schedule with a task takes its
    			// redact type from that task; otherwise export settings decide.
    			String[] schedule_rep_id = request.getParameterValues("scheduleID");
    			if (schedule_rep_id !=null)
    				schedule_id = schedule_rep_id[0].toString();
    			if(schedule_id != null && !schedule_id.isEmpty())
    			{
    				task_id = ScheduleReportUtil.getTaskIdFromScheduleId(schedule_id);
    			}
    			if(task_id == null)
    			{
    				JSONObject export_redact_json = (JSONObject) ExportSettingsUtil.getExportConfiguration().get("fw_export_redact_type");
    				forced_type = export_redact_json.get("enable").toString();
    				// An "enable" value of "0" falls back to the configured "default". A resulting
    				// "4" is replaced by the current user's setting from
    				// getUserSpecifiedRedactType.
    				if (forced_type.equals("0"))
    				{
    					forced_type = export_redact_json.get("default").toString();
    				}
    				if (forced_type.equals("4"))
    				{
    					Long user_id = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    					forced_type = ExportSettingsUtil.getUserSpecifiedRedactType(user_id);
    				}
    			}
    			else
    			{
    				forced_type = ScheduleReportUtil.getRedactTypeFromTaskId(task_id);
    			}
    			
    			// A switch on a null String throws NullPointerException, hence the empty string.
    			// Types other than "2" and "1" leave data unchanged.
    			if (forced_type == null)
                    forced_type = "";
    			switch (forced_type) {
                case "2":
                       data="--";
                       break;
                case "1":
                       data="*****";
                       break;
                }
    			if(isFileUploadColumn){
                // Outside SAS, and when not redacted, the cell becomes the primary key value,
                // looked up with every "#@#$#" removed from the key name, plus "-" and the column
                // name after its first dot. Key 42 and column "CF.Photo" give "42-Photo"; a name
                // without a dot is used whole.
                if(!CustomerInfoUtil.isSAS() && !forced_type.equalsIgnoreCase("2") && !forced_type.equalsIgnoreCase("1")){
            	    data=tableContext.getAssociatedPropertyValue(primaryColumnName.replaceAll("#@#\\$#", "")).toString()+"-"+columnName.substring(columnName.indexOf(".")+1);
                    }
            	// ACTUAL_VALUE is overwritten only when the parent already set it to a non-empty
            	// value.
            	Object value = columnProperties.get("ACTUAL_VALUE");
            	if(value!=null && !value.equals("")){
            		columnProperties.put("ACTUAL_VALUE", data);
                    }
    			}
	       }else{
	    	  // Export cells outside the PII condition skip redaction, but file-upload cells still
	    	  // get the key-and-name form, again outside SAS only.
	    	  if(isFileUploadColumn){
	    	    if(!CustomerInfoUtil.isSAS()){
		    	    data=tableContext.getAssociatedPropertyValue(primaryColumnName.replaceAll("#@#\\$#", "")).toString()+"-"+columnName.substring(columnName.indexOf(".")+1);
	    	    }
	    	    Object value = columnProperties.get("ACTUAL_VALUE");
		    	if(value!=null && !value.equals("")){
		    		columnProperties.put("ACTUAL_VALUE", data);
	    	    }
	    	  }
	       }
	   // In export, VALUE always ends up holding the final data, even when the branch above set it
	   // to null beside TRIMMED_VALUE.
	   columnProperties.put("VALUE", data);
       }
        // resetting link value
        columnProperties.put("LINK", null);
    }

    /**
     * defaultText is an inherited field; a null value yields "--".
     */
    private String getDefaultText() {
        if (defaultText == null) {
            return "--";
        } else {
            return defaultText;
        }
    }

    /**
     * True when the request's user has either SOM_Write or Inventory_Write; the loop returns on
     * the first match, so set order does not matter.
     */
    private boolean isEditAllowed(HttpServletRequest request) {
        HashSet<String> roleList = new HashSet<>();
        boolean isEditAllowed = false;
        roleList.add("SOM_Write");
        roleList.add("Inventory_Write");
        Iterator roleIterator = roleList.iterator();
        while (roleIterator.hasNext()) {
            isEditAllowed = request.isUserInRole((String) roleIterator.next());
            if (isEditAllowed) {
                return isEditAllowed;
            }
        }
        return isEditAllowed;
    }

}
